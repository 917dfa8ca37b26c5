/*
 * Builds, serializes and parses the HTTP request or response headers that wrap tunnel traffic.
 * readHeaders pulls raw bytes off a stream up to the blank line. The StringBuffer constructor or
 * update turns that text into a start line, a name-to-values table and separate body-length state.
 * fill or getHeadersToContentLength turn that state back into header text. Content-Length and
 * Transfer-Encoding are never kept in the table: they live only in _contentLength and _isChunked
 * and are written last, so addHeader drops them and parsing moves them into those fields.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * th class to manage HTTP headers in the Tunnel
 */
public class TunnelHttpHeaders
{

  /**
   * Read and fill a string buffer with HTTP headers
   * 
   * @param buffer receives the HTTP headers
   * @param is source of data
   * @throws IOException if something goes wrong
   */
  public static final void readHeaders( final StringBuffer buffer, final InputStream is ) throws IOException
  {
    // Small state machine: cr means the previous byte was CR, lf that a CR LF has been seen, crlf
    // that a CR followed it, and the next LF completes CR LF CR LF. For "A\r\n\r\n" the bytes set
    // cr, then lf, then crlf, and the last LF sets done.
    int b;
    boolean cr = false ;
    boolean lf = false ;
    boolean done = false;
    boolean crlf = false ;

    // The buffer is cleared first and ends up holding every byte read, terminator included, each
    // byte widened one to one to a char.
    buffer.setLength( 0 ) ;
    while( !done )  // Read the header...
    {
      b = is.read();
      // A stream that ends before the blank line is an error, so callers never get a partial
      // header block.
      if( b == -1 ) throw new EOFException( "EOF occurred when reading HTTP headers" );
      buffer.append((char)b);
      
      if( b == '\n' && crlf && lf && cr ) done = true;  // All done
      else if( b == '\r' && lf && cr ) crlf = true ;
      else if( b == '\n' && cr ) lf = true;
      else cr = ( b == '\r' ); // Update CR/LF FSM
    }
  }

/** = STATE= request *****************************************************************************************/

  public static final int REQUEST = 1;
  public static final int RESPONSE = 2;
  /**
   * False for any constructor type other than REQUEST; parsing sets it again from the shape of the
   * start line.
   */
  private boolean _isRequest;
  
  private String _protocol;
  private int _code;
  private String _msg;
  private String _method;
  private String _url;
  /**
   * -1 means no length is known, and fill then needs _isChunked or it throws.
   */
  private long _contentLength = -1L;
  private boolean _isChunked;
  /**
   * Maps each header name, compared case-sensitively, to a String[] of its values in the order
   * added; Hashtable gives no key order, so headers are written in hash order.
   */
  private Hashtable _headers = new Hashtable();

  /**
   * Create an empty headers structure
   * @param type REQUEST, RESPONSE
   */
  public TunnelHttpHeaders( final int type )
  {
    // Any value other than REQUEST, RESPONSE included, builds a response.
    _isRequest = ( type == REQUEST );
    _protocol = "HTTP/1.1" ;
    if( _isRequest )
    {
      // A request has no URL yet; set it with setUrl before fill or getHeadersToContentLength,
      // which write the field as it stands.
      _method = "POST" ;
      addHeader( "User-Agent", "HttpTunnel V2"  );
    }
    else
    {
      _code = HttpURLConnection.HTTP_OK ;
      _msg = "OK" ;
      addHeader( "Server", "HttpTunnel V2" );
    }
    addHeader( "Proxy-Connection", "Keep-Alive" );
    addHeader( "Connection", "Keep-Alive" );
    addHeader( "Pragma", "no-cache" );
    addHeader( "Cache-Control","no-cache,no-transform" );
    addHeader( "Content-Type", "application/octet-stream" ); 
  }  

  private static final String EOL = "\r\n" ;

  /**
   * Fill a StringBuffer... QUICK
   * @param sb
   */
  public void fill(final StringBuffer sb)
  {
    // Request/Status line..
    sb.setLength(0);
    // For a POST to /x with length 10 this writes "POST /x HTTP/1.1", then the table headers, then
    // "Content-Length: 10", then an empty line, each ended by CRLF.
    if( _isRequest )
      sb.append( _method ).append( ' ' ).append( _url ).append( ' ' ).append( _protocol ).append( EOL );
    else
      sb.append( _protocol ).append( ' ' ).append( _code ).append( ' ' ).append( _msg ).append( EOL );
    
    // Headers
    String s,v[];
    for( Enumeration e = _headers.keys(); e.hasMoreElements(); )
    {
      s = (String)e.nextElement();
      v = (String[])_headers.get( s );
      for( int i=0; i<v.length; i++ )
      {
        sb.append( s ).append( ':' ).append( ' ' ).append( v[i] ).append( EOL );
      }
    }
    // Only responses and POST requests carry a body length, so a GET request ends its headers with
    // no length line; Content-Length wins over chunked when both are set.
    if( !_isRequest || "POST".equals( _method ) )
    {
      if( _contentLength != -1 )
        sb.append( "Content-Length: " ).append( String.valueOf( _contentLength ) ).append( EOL );
      else if( _isChunked )
        sb.append( "Transfer-Encoding: chunked" ).append( EOL );
      else
        throw new IllegalStateException( "Missing contentLength" );
    }

    // The empty line ends the header block, matching the terminator readHeaders waits for.
    sb.append( EOL );
  }

  /**
   * Get headers up to the Content-Length header name, without its value and the final EOL 
   * @return the headers bytes
   */
  public byte[] getHeadersToContentLength()
  {
    // Repeats fill's start line and table headers but stops after the "Content-Length: " label, so
    // the caller must append the digits, CRLF and the closing CRLF; neither _contentLength nor
    // _isChunked is consulted.
    StringBuffer sb = new StringBuffer() ;
 
    // Request/Status line..
    if( _isRequest )
      sb.append( _method ).append( ' ' ).append( _url ).append( ' ' ).append( _protocol ).append( EOL );
    else
      sb.append( _protocol ).append( ' ' ).append( _code ).append( ' ' ).append( _msg ).append( EOL );
    
    // Headers
    String s,v[];
    for( Enumeration e = _headers.keys(); e.hasMoreElements(); )
    {
      s = (String)e.nextElement();
      v = (String[])_headers.get( s );
      for( int i=0; i<v.length; i++ )
      {
        sb.append( s ).append( ':' ).append( ' ' ).append( v[i] ).append( EOL );
      }
    }
    sb.append("Content-Length: ");
    // getBytes encodes with the platform default charset.
    return  sb.toString().getBytes();
  }
  
/** = STATE= request *****************************************************************************************/

  /**
   * This method initializes itself from the specified raw headers
   * @param sb raw HTTP headers
   */
  public TunnelHttpHeaders( final StringBuffer sb )
  {
    // Splitting on LF alone leaves a trailing CR on each line, which the trim calls remove;
    // StringTokenizer skips empty tokens, so the blank-line check only sees lines that held just a
    // CR.
    StringTokenizer st = new StringTokenizer( sb.toString(), "\n" );
    String tmp, headerName, headerValue;
    Object header;
    int i;
    boolean rc;
    
    // Parse request/status line
    if( st.hasMoreTokens() )
    {
      tmp = st.nextToken().trim() ;
      // The start line is cut at its first two spaces; a line with no space makes substring throw
      // StringIndexOutOfBoundsException.
      i = tmp.indexOf( ' ' );
      headerName = tmp.substring( 0, i );
      tmp = tmp.substring(i+1);
      // For "HTTP/1.1 200" the added space gives code "200" and an empty reason, while a reason
      // such as "Not Found" keeps its inner spaces.
      if( tmp.indexOf( ' ' ) == -1 ) tmp += ' ';  // empty reason phrase
      i = tmp.indexOf( ' ' );
      headerValue = tmp.substring( 0, i );
      tmp = tmp.substring(i+1);
      
      // A first word starting with HTTP marks a response, and anything else is read as method, URL
      // and protocol; a non-numeric code throws NumberFormatException.
      rc = headerName.startsWith( "HTTP" );
      _isRequest = !rc;
      if( rc )
      {
        // Response
        _protocol = headerName;
        _code = Integer.parseInt( headerValue );
        _msg = tmp;
      }
      else
      {
        // request
        _method = headerName;
        _url = headerValue;
        _protocol = tmp;
      }
    }
    
    // Parse all the others headers
    while( st.hasMoreTokens())
    {
      tmp = st.nextToken().trim();
      // The first blank line ends the headers, and anything after it, such as body bytes, is
      // ignored.
      if( tmp.length()==0 )
        break;
      // A line without a colon makes indexOf return -1 and substring throw.
      i = tmp.indexOf( ':' );
      headerName = tmp.substring( 0, i ).trim();
      headerValue = tmp.substring(i+1).trim();
      
      // Length and transfer encoding go to fields, not the table, so a later fill writes them from
      // those fields; a Transfer-Encoding other than chunked just clears the flag.
      if( "Content-Length".equalsIgnoreCase( headerName ) )
      {
        _contentLength = Long.parseLong( headerValue );
        continue;
      }
      if( "Transfer-Encoding".equalsIgnoreCase( headerName ) )
      {
        _isChunked = "chunked".equalsIgnoreCase( headerValue );
        continue;
      }
      
      // Repeated names, compared exactly, are merged by copying into an array one longer, so
      // "Accept: a" then "Accept: b" stores {a, b}.
      rc = (header = _headers.get( headerName )) == null;
      if( rc ) header = new String[]{ headerValue };
      else if (header instanceof String[])
      {
        Object newHeader[] = new String[((String[])header).length+1];
        System.arraycopy( header, 0, newHeader, 0, ((String[])header).length );
        header = newHeader;
        ((String[])header)[((String[])header).length-1] = headerValue;
      }
      _headers.put( headerName, header );
    }
  }

  /**
   * This method updates the headers from the specified raw headers
   * @param sb raw HTTP headers
   */
  public void update( final StringBuffer sb )
  {
    // Same parsing as the StringBuffer constructor, applied to an existing object; if sb is empty
    // the old start line is kept, but the table and body-length state are still cleared below.
    StringTokenizer st = new StringTokenizer( sb.toString(), "\n" );
    String tmp, headerName, headerValue;
    Object header;
    int i;
    boolean rc;
    
    // Parse request/status line
    if( st.hasMoreTokens() )
    {
      tmp = st.nextToken().trim() ;
      i = tmp.indexOf( ' ' );
      headerName = tmp.substring( 0, i );
      tmp = tmp.substring(i+1);
      if( tmp.indexOf( ' ' ) == -1 ) tmp += ' ';  // empty reason phrase
      i = tmp.indexOf( ' ' );
      headerValue = tmp.substring( 0, i );
      tmp = tmp.substring(i+1);
      
      rc = headerName.startsWith( "HTTP" );
      _isRequest = !rc;
      if( rc )
      {
        // Response
        _protocol = headerName;
        _code = Integer.parseInt( headerValue );
        _msg = tmp;
      }
      else
      {
        // request
        _method = headerName;
        _url = headerValue;
        _protocol = tmp;
      }
    }
    
    // Clear old headers, length and chunked flag before fill the new one.
    _headers.clear();
    // Without this reset, values from the previous parse would merge with the new ones and a stale
    // length could be written by fill.
    _contentLength = -1L;
    _isChunked = false;
    
    // Parse all the others headers
    while( st.hasMoreTokens())
    {
      tmp = st.nextToken().trim();
      if( tmp.length()==0 )
        break;
      i = tmp.indexOf( ':' );
      headerName = tmp.substring( 0, i ).trim();
      headerValue = tmp.substring(i+1).trim();
      
      if( "Content-Length".equalsIgnoreCase( headerName ) )
      {
        _contentLength = Long.parseLong( headerValue );
        continue;
      }
      if( "Transfer-Encoding".equalsIgnoreCase( headerName ) )
      {
        _isChunked = "chunked".equalsIgnoreCase( headerValue );
        continue;
      }
      
      rc = (header = _headers.get( headerName )) == null;
      if( rc ) header = new String[]{ headerValue };
      else if (header instanceof String[])
      {
        Object newHeader[] = new String[((String[])header).length+1];
        System.arraycopy( header, 0, newHeader, 0, ((String[])header).length );
        header = newHeader;
        ((String[])header)[((String[])header).length-1] = headerValue;
      }
      _headers.put( headerName, header );
    }
  }
  
/** = STATE= Code *****************************************************************************************/

  public int getCode()
  {
    return _code;
  }
  
  public void setCode( final int c )
  {
    _code = c;
  }

/** = STATE= ContentLength *****************************************************************************************/

  public long getContentLength()
  {
    return _contentLength;  
  }

  public void setContentLength( final long l )
  {
    _contentLength = l;  
  }

/** = STATE= isChunked *****************************************************************************************/

  public boolean isChunked()
  {
    return _isChunked;
  }

  public void setChunked( final boolean chunked )
  {
    _isChunked = chunked;
  }

/** = STATE= method *****************************************************************************************/

  public String getMethod()
  {
    return _method;
  }

  public void setMethod( final String m )
  {
    _method = m;
  }

/** = STATE= msg *****************************************************************************************/

  public String getMsg()
  {
    return _msg;
  }

  public void setMsg( final String s )
  {
    _msg = s;
  }

/** = STATE= protocol *****************************************************************************************/

  public String getProtocol()
  {
    return _protocol;
  }

  public void setProtocol( final String p )
  {
    _protocol = p;
  }

/** = STATE= url *****************************************************************************************/

  public String getUrl()
  {
    return _url;
  }

  public void setUrl( final String s )
  {
    _url = s;
  }

/** = STATE= headers *****************************************************************************************/

  public Enumeration getHeaders()
  {
    // Returns a live enumeration of the table's names, in which Content-Length and
    // Transfer-Encoding never appear.
    return _headers.keys();
  }

  public String getHeaderValue( final String key )
  {
    // Returns only the first value of a repeated header, or null when the exact name is absent.
    String r = null;
    Object o = _headers.get( key );
    if( o != null )
      r = o instanceof String ? (String)o : ((String[])o)[0];
    
    return r;
  }
  
  public String[] getHeaderValues( final String key )
  {
    // Returns the stored array itself, so writes into it change the headers; null when the name is
    // absent.
    String r[] = null;
    Object o = _headers.get( key );
    if( o != null )
      r = o instanceof String ? new String[]{(String)o} : (String[])o;
      
    return r;
  }
  
/** = STATE= isRequest *****************************************************************************************/

  public boolean isRequest()
  {
    return _isRequest;
  }

/** = STATE= add/setHeader *****************************************************************************************/

  /**
   * Add an header
   * @param key
   * @param value
   */
  public void addHeader( final String key, final String value )
  {
    // Body-length headers are ignored here; setContentLength or setChunked set that state, and
    // fill turns it into the right line.
    if( "Content-Length".equalsIgnoreCase( key ) ) return ;
    if( "Transfer-Encoding".equalsIgnoreCase( key ) ) return ;
    
    Object oldValue = _headers.get( key );
    // An existing name gets a new array one longer, with the old values copied in front and the
    // new value last.
    Object newValues[] = oldValue == null
                       ? new String[]{value}
                       : new String[((String[])oldValue).length+1];
    
    if( oldValue != null )
    {
      System.arraycopy( oldValue, 0, newValues, 0, ((String[])oldValue).length );
      newValues[ newValues.length-1 ] = value;
    }
    _headers.put( key, newValues );
  }

  /**
   * Set an header ( instead of add ).
   * @param key
   * @param value
   */
  public void setHeader( final String key, final String value )
  {
    // Removing first leaves exactly one value; for Content-Length or Transfer-Encoding nothing
    // changes, since the table never holds them and addHeader ignores them.
    _headers.remove( key );
    addHeader( key, value );
  }

}
