/*
 * Writes bytes through unchanged while keeping the first BINARYDUMPSIZE of them, or all of them in
 * full debug, and dump traces the kept bytes with the total count.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TunnelDebugOutputStream extends FilterOutputStream {
    private ByteArrayOutputStream baos;
    private int                   limit = TunnelTraces.BINARYDUMPSIZE;
    private int                   count = 0;

    public TunnelDebugOutputStream(OutputStream out) {
        super(out);
        int size = TunnelTraces.BINARYDUMPSIZE;
        if (TunnelTraces.isFullDebug()) {
            limit = Integer.MAX_VALUE;
            size = 8192;
        }
        baos  = new ByteArrayOutputStream(size);
    }
    /**
     * Bytes past the limit are still written and counted but not kept.
     */
    public void write(int ch) throws IOException {
        out.write(ch);
        count++;
        if (count <= limit)
            baos.write(ch);
    }    
    /**
     * With limit 16 and count 10, writing 20 bytes keeps 6 and makes count 30.
     */
    public void write(byte[] buf,int off,int len) throws IOException {
        out.write(buf,off,len);
        int rem = limit - count;
        if (rem > 0) {
            int kept = len;
            if (kept > rem)
                kept = rem;
            baos.write(buf,off,kept);
        }
        count += len;
    }
    public void write(byte buf[]) throws IOException {
        write(buf,0,buf.length);
    }    
    /**
     * Dumps and resets only when something was kept since the last dump.
     */
    public void dump() {
        if (baos.size() > 0) {
            TunnelTraces.debug(
                    "sent data ...", baos.toByteArray(), 
                    count
            );
            baos.reset();
            count = 0;
        }
    }
}
