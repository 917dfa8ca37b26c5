/*
 * IOException subtype that tunnel code can throw and catch apart from other I/O failures, with or
 * without a message.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;

public class  TunnelException extends IOException {
	private static final long serialVersionUID = -5135433622888458790L;

	public TunnelException() {
        super();
    }
    public TunnelException(String message) {
        super(message);
    }
}
