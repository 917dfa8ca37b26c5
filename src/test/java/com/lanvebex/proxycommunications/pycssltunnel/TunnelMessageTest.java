package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand-off between the thread that sends a message and the one that receives its answer. */
public class TunnelMessageTest {

    @Test(timeout = 10000)
    public void waitReturnsOnceCompletionIsPostedEvenWhenPostedFirst() throws Exception {
        TunnelMessage early = new TunnelMessage();
        early.postCompletion();
        early.waitForCompletion();

        TunnelMessage late = new TunnelMessage();
        Thread waiter = new Thread(late::waitForCompletion);
        waiter.start();
        waiter.join(300);
        assertTrue("returned before the completion", waiter.isAlive());
        late.postCompletion();
        waiter.join();
    }
}
