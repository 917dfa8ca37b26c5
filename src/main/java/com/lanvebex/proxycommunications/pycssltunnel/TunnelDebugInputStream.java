/*
 * Passes reads through unchanged while copying up to TunnelTraces.BINARYDUMPSIZE bytes, with no
 * cap in full debug, into a buffer. dump hands the kept bytes and the total count to
 * TunnelTraces.debug, then resets both.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TunnelDebugInputStream extends FilterInputStream {
    private ByteArrayOutputStream baos;
    private int                   limit = TunnelTraces.BINARYDUMPSIZE;
    private int                   count = 0;

    public TunnelDebugInputStream(InputStream in) {
        super(in);
        int size = TunnelTraces.BINARYDUMPSIZE;
        // Full debug removes the cap and starts the buffer at 8192 bytes.
        if (TunnelTraces.isFullDebug()) {
            limit = Integer.MAX_VALUE;
            size = 8192;
        }
        baos  = new ByteArrayOutputStream(size);
    }
    public int read() throws IOException {
        int ch = in.read();
        if (ch != -1) {
            count++;
            if (count <= limit)
                baos.write(ch);
        }
        return ch;
    }    
    /**
     * count keeps growing past the limit, so dump reports everything read. With limit 16 and count
     * 10, a 20-byte read keeps 6 bytes and makes count 30.
     */
    public int read(byte[] buf,int off,int len) throws IOException {
        int lg = in.read(buf,off,len);
        if (lg != -1) {
            int rem = limit - count;
            if (rem > 0) {
                int kept = lg;
                if (kept > rem)
                    kept = rem;
                baos.write(buf,off,kept);
            }
            count += lg;
        }
        return lg;
    }
    public int read(byte buf[]) throws IOException {
        return read(buf,0,buf.length);
    }    
    public void dump() {
        if (baos.size() > 0) {
            byte[] buf = baos.toByteArray();
            baos.reset();
            TunnelTraces.debug(
                    "received data ...", buf, 
                    count
            );
            count = 0;
        }
    }
}
