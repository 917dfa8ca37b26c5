package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.IOException;
import java.util.Stack;

/**
 * <p>
 * Implementation of the reception part of a tunnel instance 
 * </p>
 */

public class TunnelClientHTTP2IIOP extends TunnelMessageCodec implements Runnable {
	/**
	 * Messages awaiting a reply, popped in the order they were queued
	 */
	private Stack messages = new Stack();
	/**
	 * Inserting at index 0 while pop takes from the end makes this FIFO: replies match messages in
	 * send order.
	 */
	protected synchronized void queueMessage(TunnelMessage msg) {
		TunnelTraces.debug("queueMessage " + msg.getNumber());
		messages.insertElementAt(msg,0);
	}
	private synchronized TunnelMessage popMessage() {
		TunnelMessage msg=(TunnelMessage) messages.pop();
		TunnelTraces.debug("popMessage " + msg.getNumber());
		return msg;
	}
	/**
	 * TunnelClientHTTP2IIOP constructor (void protected)
	 * With TunnelInstance tc as an argument
	 * 
	 * @param tc : TunnelInstance
	 */
	protected TunnelClientHTTP2IIOP(TunnelInstance tc) {

		// Initialize the context of communication through the TunnelMessageCodec
		super(TunnelHttpHeaders.RESPONSE);

		// Set communication through TunnelInstance tc
		setTunnelInstance(tc);

		// Record that a tunnel has been created
		TunnelClientSocketServer.setTunnelInited();
	}

	/*
	*    Loop which receives the HTTP messages while
	*	 the tunnel instance is opened
	*/
	public void run() {
		TunnelTraces.info("starting tunneling session");
		try {
			// An IOException while still open drops only the HTTP connection and keeps looping;
			// protocol or other errors close the whole tunnel.
			while (_tunnelInstance.isOpened()) {

				// Next message
				_tunnelInstance.waitForNextMessage();
				// Read headers
				if (_tunnelInstance.isReady()) {
					try {
						receiveHeadersAndCommand();

					} catch (TunnelException te) {
						// Received data does not match the protocol
						TunnelTraces.error( "Inconsistent data received from HTTP "
											+ _tunnelInstance.getHTTPSocket() + " : "
											+ te.getMessage());
						_tunnelInstance.close(true);
					} catch (IOException ioe) {
						// IOException other than expected
						if (_tunnelInstance.isOpened()) {
							TunnelTraces.info("error on HTTP "
											+_tunnelInstance.getHTTPSocket());

							// Drop the HTTP connection
							_tunnelInstance.disconnect();
							continue;
						}
					} catch (Throwable t) {
						TunnelTraces.error( "error on HTTP "
											+ _tunnelInstance.getHTTPSocket(), t);
						_tunnelInstance.close(true);
					}
				}
				// Check the headers properties
				if (_tunnelInstance.isReady()) {
					// Each reply consumes the oldest queued message. An empty queue throws, which
					// ends the session through the outer catch.
					TunnelMessage msg=popMessage();
					
					if ("close".equals(_httpHeaders.getHeaderValue("Connection"))) {
						// Socket to be closed next time
						TunnelTraces.info("\"Connection: close\" received in HTTP stream");
						// The disconnect happens at the end of this iteration, after the current
						// message is handled.
						_tunnelInstance.prepareToDisconnect();
					}

					// Determine the command contained in the stream
					int cmd = getCommand();
					switch (cmd) {
					case ACK:
						TunnelTraces.info("ACK message received");
						// ACK wakes the sender before ending the transaction; CLOSE ends it
						// without posting completion.
						msg.postCompletion();
						_tunnelInstance.endTransaction(msg);
						break;
					case CLOSE:
						TunnelTraces.info("CLOSE message received");
						_tunnelInstance.endTransaction(msg);
						_tunnelInstance.close(false);
						break;
					case DATA:
						int size = getUtilLength();
						TunnelTraces.info("DATA message received of size "+size);
						try {
							// Synchronized to the current tunnel instance
							synchronized (_tunnelInstance) {
								transferData(getHTTPInputStream(), size, getIIOPOutputStream());
								_tunnelInstance.setReadTransactionBytes(msg,size);
								_tunnelInstance.endTransaction(msg);
							}
						} catch (IOException ioe) {
							TunnelTraces.error("exception occurred during data transfer", ioe);
							_tunnelInstance.close(true);
						}
						break;
					default:
						// Unknown command
						TunnelTraces.error("unexpected message ( code " + cmd + " ) received");
						_tunnelInstance.close(true);
						break;
					}
				}
				if (_tunnelInstance.hasToDisconnect()) {
					_tunnelInstance.disconnect();
				}
			}
		} catch (Throwable t) { // Catch all other exception
			TunnelTraces.error("unexpected error terminating tunneling session", t);
		} finally {
			_tunnelInstance.close(true);
			// Every message still queued is completed so no sender stays blocked after the session
			// ends.
			synchronized(this) {
				while(!messages.isEmpty()) {
					TunnelMessage msg=popMessage();
					msg.postCompletion();
				}
			}
			
		}
		TunnelTraces.info("ending tunneling session");
	}

}
