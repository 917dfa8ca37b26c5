/*
 * Holds the state of one tunnel session: an HTTP-side socket and an IIOP-side socket, their lazily
 * buffered streams, status bit flags and per-session statistics, plus a static registry of
 * sessions keyed by ID. setID puts a session in the registry, and close removes it while counting
 * it as finished or aborted. Each message is bracketed by beginTransaction and endTransaction.
 * prepareToDisconnect asks finishCurrentMessage to drop the HTTP socket after the newest message.
 * waitForNextMessage then blocks on the instance monitor until setHTTPSocket or close calls notify
 * or the configured time runs out, and closes the session if no fresh connection came.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class TunnelInstance implements Comparable
{
  /**
   * Status bits combined in _status; OPENED is only set through setStatus here, and close replaces
   * all bits with CLOSED.
   */
  public static final int OPENED = 0x0001;
  public static final int CLOSED = 0x0002;
  public static final int DISCONNECTED = 0x0004;
  public static final int INACTIVE = 0x0008;
  public static final int HAVETODISCONNECT = 0x0010;

  /**
   * Registry of tunnels by ID, shared by every instance; setID adds entries, and setID or close
   * removes them.
   */
  private static Hashtable _tunnels = new Hashtable();
  private static int _count;

  //-----------------------------
  // pour les statistiques.
  //-----------------------------
  private int _messageCount;

  private String _hostName;
  private int _port;
  
  private String _ID;
  protected final Object synchro = new Object();
  private final TunnelStats _stats = new TunnelStats();
  private int _status;
  private TunnelMessage _lastMessage;

  private Socket _httpSocket;
  private InputStream _httpInput;
  private OutputStream _httpOutput;
  private Socket _iiopSocket;
  private InputStream _iiopInput;
  private OutputStream _iiopOutput;
  private TunnelMessageCodec _httpMessageCodec;

  /**
   * Longest wait for a reconnect in milliseconds; -1 means not yet read from configuration, and 0
   * makes wait block until notified.
   */
  private static long _maxDisconnectedTime = -1L;

  protected TunnelInstance()
  {
    this( null );
  }

  protected TunnelInstance( final TunnelMessageCodec mc )
  {
    _httpMessageCodec = mc;
    int count;
    synchronized( TunnelInstance.class )
    {
      // The counter is shared, so it is bumped under the class lock; the third instance built gets
      // ID "Tunnel3".
      count = ++_count;
    }
    // The instance is not in the registry until setID is called.
    _ID = "Tunnel" + count;

    // Read on first construction only; a negative configured value becomes 0, which means no time
    // limit.
    if( _maxDisconnectedTime == -1 )
    {
      int tmp = TunnelConfig.getInt( "maxDisconnectedTime" );
      if( tmp>=0 ) 
      {
        _maxDisconnectedTime = tmp; 
      }
      else
      {
        _maxDisconnectedTime = 0;
      }
    }
  }

  protected TunnelMessageCodec getTunnelMessageCodec()
  {
    return _httpMessageCodec;
  }

  protected void updateHTTPConnection( final Socket socket, final InputStream is, final OutputStream os )
  {
    _httpSocket = socket;
    _httpInput = is;
    _httpOutput = os;
  }

  protected void resetHTTPConnection()
  {
    _httpSocket = null;
    _httpInput = null;
    _httpOutput = null;
  }

  public static Hashtable getTunnels()
  {
    return _tunnels;
  }

  public String getHostName() 
  {
    return _hostName;
  }

  public void setHostName( final String hostName ) 
  {
    _hostName = hostName;
  }

  public int getPort() 
  {
    return _port;
  }

  public void setPort( final int port ) 
  {
    _port = port;
  }

  protected void setID( final String id ) 
  {
    // The old key is removed first so a renamed tunnel is not listed twice; each call also counts
    // a new connection in the global stats.
    if( _ID != null ) _tunnels.remove( _ID );
    _ID = id; 
    _tunnels.put( _ID, this );
    TunnelStats.globalInstance().incrementConnections();
  }

  public String getID() 
  {
    return _ID;
  }
 
  protected synchronized void close( final boolean error )
  {
    // Repeat calls return at once, so logs and counters run once per session.
    if( (_status & CLOSED) == CLOSED ) return;  // already closed ?

    if( error ) TunnelTraces.error( "tunneling problem : close connection " + _ID );
    else TunnelTraces.info( "normal end of connection " + _ID );
    // Assignment, not OR: every other bit, OPENED included, is dropped.
    _status = CLOSED;

    if( TunnelTraces.isDebug() )
    {
      // The casts expect the debug wrappers built by getHTTPInputStream and getHTTPOutputStream,
      // which are dumped before the sockets close.
      if( _httpInput != null ) ((TunnelDebugInputStream)_httpInput).dump();
      if( _httpOutput != null ) ((TunnelDebugOutputStream)_httpOutput).dump();
    }
    
    try 
    {
      // Close failures are only logged, so both sockets are attempted and both references cleared.
      if( _httpSocket != null ) _httpSocket.close();
    }
    catch( IOException e ) { TunnelTraces.debug("",e); }
    _httpSocket = null;

    try 
    {
      if( _iiopSocket != null ) _iiopSocket.close();
    }
    catch( IOException e ) { TunnelTraces.debug("",e); }
    _iiopSocket = null;
      
    // Only a tunnel still registered is counted, so a session that never went through setID adds
    // to neither counter.
    if( _tunnels.get( _ID ) != null )
    {
      if( error ) 
      { 
        TunnelStats.globalInstance().incrementAborted(); 
      }
      else 
      { 
        TunnelStats.globalInstance().incrementFinished(); 
      }
      _tunnels.remove( _ID );
    }

    // Wakes a thread blocked in waitForNextMessage, which then sees OPENED gone and calls close
    // again, which returns at once.
    notify();
  } 

  protected synchronized TunnelMessage beginTransaction()
  {
    // Messages are numbered from 1 per tunnel, and the newest becomes _lastMessage.
    _messageCount++;
    TunnelTraces.info( "starting processing of message number " + _messageCount );
    _lastMessage = new TunnelMessage();
    _lastMessage.setNumber( _messageCount );
    _lastMessage.setBeginTime( System.currentTimeMillis() );

    // no more inactive
    _status &= ~INACTIVE;
    
    return _lastMessage;
  }

  protected synchronized void endTransaction( final TunnelMessage message )
  {

    // A null message is ignored and records nothing.
    if( message != null )
    { 

      message.setEndTime( System.currentTimeMillis() );
      long elapsedTime = message.getEndTime() - message.getBeginTime();
      long receivedBytes = message.getReadBytes();
      long sentBytes = message.getWrittenBytes();

      _stats.increment( elapsedTime, receivedBytes, sentBytes );

      TunnelStats.globalInstance().increment( elapsedTime, receivedBytes, sentBytes ); 

      TunnelTraces.info( "ending processing of message number " + message.getNumber() + 
                         " : elapsed time " + elapsedTime +
                         " sent bytes " + sentBytes +
                         " received bytes " + receivedBytes 
                       );

      // Only the end of the newest message marks the tunnel idle; an older message finishing while
      // a newer one runs leaves INACTIVE clear.
      if( message == _lastMessage )
      {
        _lastMessage = null;
        _status |= INACTIVE;
      }
    }
  }

  public Socket getHTTPSocket()
  {
    return _httpSocket;
  }

  public synchronized void setHTTPSocket( final Socket s )
  {
    // The previous socket is replaced without being closed, and the streams are reset so the
    // getters wrap the new socket on next use.
    _httpSocket = s;

    if( TunnelTraces.isDebug() )
    {
      if( _httpInput != null ) ((TunnelDebugInputStream)_httpInput).dump();
      if( _httpOutput != null ) ((TunnelDebugOutputStream)_httpOutput).dump();
    }

    _httpInput = null;
    _httpOutput = null;
    
    // Clearing both flags before notify lets a thread in waitForNextMessage resume on the new
    // connection.
    _status &= ~DISCONNECTED;
    _status &= ~HAVETODISCONNECT;
    
    notify();
  }
  
  public InputStream getHTTPInputStream() throws IOException
  {
    // Created on first use from the current socket, which must be set; in debug mode the buffered
    // stream is wrapped again so close can dump it.
    if( _httpInput == null )
    {
      _httpInput = new BufferedInputStream( _httpSocket.getInputStream() );
                  
      if( TunnelTraces.isDebug() )
      {
        _httpInput = new TunnelDebugInputStream( _httpInput );
      }
    }
    
    return _httpInput;
  }

  public OutputStream getHTTPOutputStream() throws IOException
  {
    if( _httpOutput == null )
    {
      _httpOutput = new BufferedOutputStream( _httpSocket.getOutputStream() );
      
      if( TunnelTraces.isDebug() )
      {
        _httpOutput = new TunnelDebugOutputStream( _httpOutput );
      }
    }
    
    return _httpOutput;
  }

  public InputStream getIIOPInputStream() throws IOException
  {
    if( _iiopInput == null )
    {
      // Buffered once per IIOP socket; setIIOPSocket drops the stream so the next call wraps the
      // new socket.
      _iiopInput = new BufferedInputStream( _iiopSocket.getInputStream() );
    }
    
    return _iiopInput;
  }
  
  public OutputStream getIIOPOutputStream() throws IOException
  {
    if( _iiopOutput == null )
    {
      _iiopOutput = new BufferedOutputStream( _iiopSocket.getOutputStream() );
    }
    
    return _iiopOutput;
  }
 
  public Socket getIIOPSocket()
  {
    return _iiopSocket;
  }

  public synchronized void setIIOPSocket( final Socket s )
  {
    _iiopSocket = s;
    _iiopInput = null;
    _iiopOutput = null;
  }

  public long getBeginTransactionTime( final TunnelMessage message )
  {
    return message.getBeginTime();
  }

  public long getEndTransactionTime( final TunnelMessage message)
  {
    return message.getEndTime();
  }

  public long getReadTransactionBytes( final TunnelMessage message )
  {
    return message.getReadBytes();
  }

  public void setReadTransactionBytes( final TunnelMessage message, final long bytes )
  {
    message.setReadBytes( bytes );
  }

  public long getWrittenTransactionBytes( final TunnelMessage message )
  {
    return message.getWrittenBytes();
  }

  public void setWrittenTransactionBytes( final TunnelMessage message, final long bytes )
  {
    message.setWrittenBytes( bytes );
  }

  public TunnelStats getStats()
  {
    return _stats;
  }

  public int getStatus()
  {
    return _status;
  }
   
  public void setStatus( final int status )
  {
    _status = status;
  }

  public final boolean isOpened()
  {
    return ( (_status & OPENED) == OPENED );
  }

  public final boolean isReady()
  {
    // Ready means opened and not disconnected; a CLOSED status has no OPENED bit, so it is never
    // ready.
    return ( (_status & OPENED) == OPENED &&    
             (_status & DISCONNECTED) == 0 
           );
  }

  public final boolean isDisconnected()
  {
    return ( (_status & OPENED) == OPENED &&    
             (_status & DISCONNECTED) == DISCONNECTED 
           );
  }
  
  public final boolean isClosed()
  {
    return ( (_status & CLOSED) == CLOSED );
  }

  public final synchronized void prepareToDisconnect()
  {
    _status |= HAVETODISCONNECT;
  }

  public final boolean hasToDisconnect()
  {
    return ( (_status & HAVETODISCONNECT) == HAVETODISCONNECT );
  }

  public int compareTo( final Object o )
  {
    TunnelInstance ti = (TunnelInstance)o;
    // Sorts newest first: with this start 100 and the other 200, Long.compare(200, 100) is 1, so
    // this tunnel comes after; a null argument sorts after this one.
    return ti == null ? -1 : Long.compare(ti.getStats().getStartTime(), this.getStats().getStartTime()); 
  }

  protected synchronized void disconnect()
  {
    // Does nothing unless ready and holding a socket; the streams stay set until setHTTPSocket
    // replaces them.
    if( isReady() && _httpSocket != null )
    {
    TunnelTraces.info( "disconnect " + _httpSocket );
      try 
      {
        _httpSocket.close();
      }
      catch(IOException e) { TunnelTraces.debug("",e); }
      _httpSocket = null;
      // DISCONNECTED keeps OPENED, so isDisconnected becomes true and waitForNextMessage will
      // block.
      _status |= DISCONNECTED;
      _status &= ~HAVETODISCONNECT;
    }
  }

  public synchronized void waitForNextMessage()
  {
    // Returns at once while connected; only a pending or completed disconnect makes the caller
    // wait.
    if( (_status & DISCONNECTED) != 0 ||
        (_status & HAVETODISCONNECT) != 0 )
    {
      try
      {
        TunnelTraces.debug( "wait for disconnect/reconnect" );
        // Waits up to _maxDisconnectedTime ms, or with no limit when it is 0, for notify from
        // setHTTPSocket or close.
        wait( _maxDisconnectedTime );
        // After a timeout, or a wakeup that brought no fresh socket, the tunnel is closed as a
        // normal end.
        if( ( (_status & OPENED) == OPENED ) &&
            (_status & (DISCONNECTED|HAVETODISCONNECT)) == 0
          )
        {
          TunnelTraces.debug( "new connection available" );
        }
        else
        {
          TunnelTraces.info( "Tunnel is ending ( timeout or close )" );
          close( false );
        }
      }
      catch( InterruptedException ie )
      {
        // An interrupt is logged and returns without closing or changing status.
        TunnelTraces.debug( "InterruptedException" );
      }
    }
  }

  public synchronized  void finishCurrentMessage( final TunnelMessage message )
  {
    message.postCompletion();
    // Only the newest message can trigger the pending disconnect; finishing an older one leaves
    // the socket open.
    if( message == _lastMessage )
    {
      if( (_status & HAVETODISCONNECT) == HAVETODISCONNECT )
      {
        disconnect();
      }
    }
  }

}
