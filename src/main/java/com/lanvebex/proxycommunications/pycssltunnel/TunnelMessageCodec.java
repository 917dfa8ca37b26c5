package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *          Implements the encoding and decoding of message streams transported through HTTP POST.
 *          <br>A message is made of the command byte, followed, for a non simple command,
 *          by a 4 bytes Little Endian length and the payload.
 */
public class TunnelMessageCodec
{
   protected static final int SIMPLE     = 0x10;
   
   protected static final int OPEN       = 0x01;
   protected static final int FORWARD    = 0x02;
   protected static final int CONNOK     = 0x03;
   protected static final int CLOSE      = 0x14;
   protected static final int DATA       = 0x05;
   protected static final int DATACLOSE  = 0x06;
   protected static final int ACK        = 0x19;

   protected static final int IIOPHEADERSIZE = 12;  // IIOP header size
   protected static final int POOPHEADERSIZE = 4;   // POOP header size
   
   protected static final String DEFAULT_URL0 = "/cgi-bin/CATHttpTunnelHandler";
   protected static final String DEFAULT_URL  = "/cgi-bin/CATHttpTunnelHandler?ID=";
   
   // tunnel instance associated with this codec
   protected TunnelInstance    _tunnelInstance;
   
   // 4 bytes buffers
   private byte[]              _4bytes = new byte[4];
   
   // buffer for transfer BODY
   protected byte[]            _transferBuffer;         // used to send a POOP message
   
   
   // ... for the server :
   // HTTP headers
   protected TunnelHttpHeaders _httpHeaders;
   // preinitialized headers (till the Content-Length header 
   private byte[]              _beginHttpHeaders;      
   // String buffer used for
   //    - receiving headers and analyze them waiting for a message -
   //    - accumulating headers before sending(in the transfer buffer)
   //      the message -
   protected StringBuffer      _httpHeadersStringBuffer;
   // command analyzed when receiving headers
   private int                 _command;
   // util length (length of content after the mandatory byte)
   private int                 _utilLength;
   
   
   // ... variables for the final header constitution
   private byte[] contentLengthBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 10, 13, 10 };
   

   // constructors & configuration methods
   private TunnelMessageCodec()
   {
   }
   
   protected TunnelMessageCodec( int headersType )
   {
      // The 32768-byte buffer serves both for building outgoing messages and as the copy buffer in
      // transferData.
      _transferBuffer = new byte[32768];
      _httpHeaders = new TunnelHttpHeaders( headersType );
      _httpHeadersStringBuffer = new StringBuffer(512);
   }
   
   protected TunnelInstance getTunnelInstance()
   {
      return _tunnelInstance;
   }
   
   protected void setTunnelInstance( TunnelInstance tunnelInstance )
   {
      _tunnelInstance = tunnelInstance;
   }
   
   /** 
    * Receive the headers from the underlying HTTPST if necessary and set
    * the result of analysis(getCommand/getUtilLength).
    *
    *  @exception java.io.IOException if an exception occurs with the stream
    */ 
   protected void receiveHeadersAndCommand() throws IOException
   {
      InputStream inputStream = getHTTPInputStream();
         
      // Read the headers
      TunnelHttpHeaders.readHeaders( _httpHeadersStringBuffer, inputStream );
         
      // Analyze the headers and the command
      analyzeHeadersAndGetCommand(inputStream);
   }
   
   // Analyze the headers held in _httpHeadersStringBuffer and get the
   // command code by reading one byte in the stream
   protected void analyzeHeadersAndGetCommand( InputStream inputStream )
      throws IOException
   {
      // Starts as true so that, if the headers are rejected before the command byte is read, the
      // finally block still dumps the debug stream.
      boolean simpleCommand = true;
      
      try {
         // Analyze the headers
         try
         {
            // Any parsing failure, including runtime errors, is reported as invalid headers.
            _httpHeaders.update(_httpHeadersStringBuffer);
         }
         catch(Throwable exc)
         {
            throw new TunnelException("invalid HTTP headers received");
         }
         
         // If no 200 (OK) HTTP header, trace the received stream
         if ( _httpHeaders.getCode() != 200 )
         {
            // On a non-200 status, the body is read only to enrich the trace. Any failure while
            // reading it is logged, and the status message is still thrown.
            byte[] arrayWithBody = null;
            try
            {
               int contentLength = (int)_httpHeaders.getContentLength();
               // -1 means no Content-Length header, in which case only a chunked body is
               // attempted.
               if ( contentLength != -1 )
               {
                  // If there is a content, try to get it
                  arrayWithBody = readBody( inputStream, contentLength );
               }
               else if ( "chunked".equals(_httpHeaders.getHeaderValue("Transfer-Encoding")) )
               {
                  // support for chunked encoding
                  arrayWithBody = readChunked( inputStream );
               }
            }
            catch(Throwable exc)
            {
               TunnelTraces.error( "cannot read error body" );
            }
   
            String bodyStr = _httpHeadersStringBuffer.toString();
            if ( arrayWithBody != null )
            {
               // Decodes the body with the platform default charset, for tracing only.
               bodyStr = bodyStr + new String(arrayWithBody);
            }
   
            TunnelTraces.error( "HTTP stream received\n" + bodyStr );
   
            // throw an exception
            throw new TunnelException(_httpHeaders.getMsg());
         }
         
         // Start the analysis of command
         _command = inputStream.read();
         if ( _command == -1 ) throw new EOFException("Premature end of data");
         // Bit 0x10 marks a simple command, which carries no length or payload. CLOSE (0x14) and
         // ACK (0x19) have this bit set; OPEN, FORWARD, CONNOK, DATA and DATACLOSE do not.
         simpleCommand = ((_command & SIMPLE) == SIMPLE);
         
         // calculate the utility length
         if ( simpleCommand )
         {
            _utilLength = 0;
         }
         else
         {
            // Read only for non simple commands: a 4-byte little endian payload length follows the
            // command byte.
            _utilLength = readLittleEndianInteger(inputStream);
         }
   
         int contentLength = (int)_httpHeaders.getContentLength();
         // check the relation between content-length and command + utility length
         if ( simpleCommand && contentLength != 1 )
         {
            throw new TunnelException( "Content-Length != 1 for a simple command ( current value " + contentLength + ")" );
         }
         // A non simple message must hold exactly the command byte, the 4-byte length and
         // utilLength payload bytes. For example, utilLength 100 requires Content-Length 105.
         if ( !simpleCommand && contentLength != 5+_utilLength )
         {
            throw new TunnelException( "Content-Length incorrect for a non simple command ( current value "
                                       + contentLength + " should be " + (5+_utilLength) + ")");
         }
      }
      finally
      {
         // on a simple command (or before the command is known),
         // dump the debug stream if possible
         if ( simpleCommand && inputStream instanceof TunnelDebugInputStream )
         {
            ((TunnelDebugInputStream)inputStream).dump();
         }
      }
   }

   /** 
    * Returns the command code of the last message received.
    * @return The command code.
    */
   protected int getCommand()
   {
      return _command;
   }
   
   /** 
    * Returns the length of utility information of the last message received.
    * @return The length of information following the Body length in header and
    * the command code.
    */
   protected int getUtilLength()
   {
      return _utilLength;
   }

   /** 
    * Finish the HTTP headers by writing in specified buffer at specified offset.
    * This buffer should have already the HTTP headers before the Content-Length header.
    * @param buffer The prepared buffer 
    * @param offset The buffer offset to write next content.
    * @param length The length to set as a content of the Content-Length header. 
    *               This length should be greater or equal to 1.
    * @return The new buffer offset to write next content.
    */
   private final int finishHttpHeaders( byte[] buffer, int offset, int length )
   {
      // verify the length
      if ( length <= 0 )
         throw new IllegalArgumentException("argument length is invalid : "+length);
      
      // Builds the decimal digits of the length from the right, ending at index 11, so the CR LF
      // CR LF stored in slots 12 to 15 follows them directly. For example, length 1234 leaves i at
      // 8, and the eight bytes "1234\r\n\r\n" are copied. An int has at most 10 digits, so the 12
      // leading slots always suffice.
      int digit, i = 12;
      do {
         // decompose the body length in decimal digits
         digit = length % 10;
         length = length / 10;
         contentLengthBytes[--i] = (byte)(digit + '0');
      }
      while(length != 0);
      
      // write the digits and the final CR LF CR LF in the buffer
      System.arraycopy(contentLengthBytes,i,buffer,offset,contentLengthBytes.length - i);
      offset += contentLengthBytes.length - i;
      return offset;
   }
   
   /** 
    * Write the headers and command into specified stream
    * @param command     The command to send
    * @param utilLength  The length to write into the bytes following 
    *                    the command
    * @param utilBytes   The buffer to write after the utility length
    *                    It's possible not to indicate such a buffer
    * @param utilOffset  The length of utilBytes to write from utilBytes
    *                    0 if it doesn't exist.
    * @throws IOException
    */
   protected void sendHeadersAndCommand(int command, int utilLength, byte[] utilBytes, int utilOffset )
      throws IOException
   {
      // Write the headers
      OutputStream outputStream = getHTTPOutputStream();
      
      boolean simpleCommand = (command & SIMPLE) == SIMPLE;
      
      // The header prefix is fetched once and cached. Header changes made after the first send are
      // not reflected in later messages.
      if (_beginHttpHeaders == null) {
         _beginHttpHeaders = _httpHeaders.getHeadersToContentLength();
      }
      // Headers, digits, the 5-byte command and length, and utilOffset bytes must all fit in the
      // 32768-byte transfer buffer.
      System.arraycopy(_beginHttpHeaders,0,_transferBuffer,0,_beginHttpHeaders.length);
      // Content-Length is 1 for a simple command (the command byte alone). Otherwise it is 1
      // command byte plus 4 length bytes plus utilLength, for example 5+100=105. Only utilOffset
      // payload bytes are written here, so the caller must write the remaining
      // utilLength-utilOffset bytes afterwards.
      int transferBufferOffset = finishHttpHeaders(_transferBuffer,_beginHttpHeaders.length,simpleCommand?1:(5+utilLength));
      
      _transferBuffer[transferBufferOffset++] = (byte)command; 
      
      // write the length, only if the command is not a simple one
      if ( !simpleCommand )
      {
         writeLittleEndianInteger( utilLength, _transferBuffer, transferBufferOffset );
         transferBufferOffset += 4;
      }
      
      // write the utility buffer
      if ( utilBytes != null && utilOffset > 0 )
      {
         System.arraycopy(utilBytes,0,_transferBuffer,transferBufferOffset,utilOffset);
         transferBufferOffset += utilOffset;
      }
      
      outputStream.write(_transferBuffer,0,transferBufferOffset);

      if ( simpleCommand )
      {
         // With a zero length the copy loop never runs, so the null input stream is never read.
         // This call only dumps the debug output stream and flushes.
         transferData(null, 0, outputStream);
      }
      else
      {
         // For a non simple command the payload follows in a later write, so only a flush is done
         // here and the debug stream is not dumped yet.
         outputStream.flush();
      }
   }
   
   /** 
    * Transfer data from input stream to output stream. This method is
    * limited to the message length. So, it doesn't read inputStream
    * until an end of stream arrived.
    * Then, it flushes the outputStream.
    *
    * @param inputStream  The input stream to read the data.
    * @param messageLen   The length of data to transfer
    * @param outputStream The output stream to write the data.
    *
    * @exception java.io.IOException if an I/O exception occurs transferring
    * data.
    */
   protected void transferData( InputStream inputStream, int messageLen, OutputStream outputStream )
      throws IOException
   {
      try
      {
         // Copies at most one transfer-buffer length per read. For example, 40000 bytes move as
         // 32768 and then 7232, or in more pieces if read returns fewer bytes. This overwrites the
         // headers built by sendHeadersAndCommand, which are already written by then.
         for ( int offset = 0; offset < messageLen; )
         {
            // calculate the length to write
            int length = messageLen - offset;
            // take the rest of the buffer if the length is superior
            if ( length >= _transferBuffer.length ) length = _transferBuffer.length;
      
            // read from input stream
            // read on the buffer from the start
            int len = inputStream.read( _transferBuffer, 0, length );
      
            // test end of stream
            if ( len == -1 ) throw new EOFException();
      
            // write to output stream
            // write the buffer from the start
            outputStream.write( _transferBuffer, 0, len );
      
            offset += len;
         }
      }
      finally
      {
         if ( inputStream instanceof TunnelDebugInputStream )
         {
            ((TunnelDebugInputStream)inputStream).dump();
         }
         if ( outputStream instanceof TunnelDebugOutputStream )
         {
            ((TunnelDebugOutputStream)outputStream).dump();
         }
      }
      // Runs only after a complete transfer; an exception skips the flush.
      outputStream.flush();
   }

   /** 
    * Returns the input stream from which can be read the content 
    * of HTTP POST requests from the Web server.
    *
    * @return An InputStream
    * @exception java.io.IOException if the stream cannot be get.
    */
   public InputStream getHTTPInputStream()
      throws IOException
   {
      return _tunnelInstance.getHTTPInputStream();
   }   
   
   /** 
    * Returns the output stream from which can be written the content 
    * of HTTP responses for the Web server.
    *
    * @return An OutputStream
    * @exception java.io.IOException if the stream cannot be get.
    */
   public OutputStream getHTTPOutputStream()
      throws IOException
   {
      return _tunnelInstance.getHTTPOutputStream();
   } 
   
   /** 
    * Returns the input stream from which can be read the content  coming 
    * from the IIOP Server.
    *
    * @return An InputStream
    * @exception java.io.IOException if the stream cannot be get.
    */
   public InputStream getIIOPInputStream()
      throws IOException
   {
      return _tunnelInstance.getIIOPInputStream();
   }   
   
   /** 
    * Returns the output stream from which can be written the content 
    * of the IIOP Server.
    *
    * @return An OutputStream
    * @exception java.io.IOException if the stream cannot be get.
    */
   public OutputStream getIIOPOutputStream()
      throws IOException
   {
      return _tunnelInstance.getIIOPOutputStream();
   } 

   
   /**
    * Flush the content output stream
    */
   public void flushBodyOutput()
   {
      // Only dumps a debug stream; no flush of the underlying stream takes place here. Failures to
      // get the stream are traced, not thrown.
      try {
         OutputStream outputStream = getHTTPOutputStream() ;
         if ( outputStream instanceof TunnelDebugOutputStream )
         {
            ((TunnelDebugOutputStream)outputStream).dump();
         }
      } catch(IOException exc) {
         TunnelTraces.debug("", exc);
      }
   }
   
   /**
    * Flush the content input stream
    */
   public void flushBodyInput()
   {
      try {
         InputStream inputStream = getHTTPInputStream() ;
         if ( inputStream instanceof TunnelDebugInputStream )
         {
            ((TunnelDebugInputStream)inputStream).dump();
         }
      } catch(IOException exc) {
         TunnelTraces.debug("", exc);
      }
   }
   
   /** 
    * Reads a 4 bytes Little Endian integer from specified InputStream.
    * @param inputStream The InputStream object to read the integer.
    * @return The integer field read.
    * @exception java.io.IOException if an I/O exception occurs reading
    * the stream.
    */
   public final int readLittleEndianInteger(InputStream inputStream)
      throws IOException
   {
      // Reuses the per-instance 4-byte buffer, so concurrent calls on one codec share it.
      byte array[] = _4bytes;
      readFully(inputStream,array,0,4);
      // Byte 0 is the least significant. For example, 0x10 0x00 0x00 0x00 gives 16.
      return (array[0] & 0xFF)       |
             ((array[1] & 0xFF) << 8)  |
             ((array[2] & 0xFF) << 16) |
             ((array[3] & 0xFF) << 24);
   }

   /** 
    * Reads a 4 bytes BigEndian integer in the specified byte array.
    * @param array The array from which to read the integer.
    * @return The integer field read.
    */
   public final static int readBigEndianInteger(byte[] array)
   {
      return readBigEndianInteger(array,0);
   }

   /** 
    * Reads a 4 bytes BigEndian integer in the specified byte array
    * at specified offset.
    * @param array The array from which to read the integer.
    * @param offset The offset from which to read the integer.
    * @return The integer field read.
    */
   public final static int readBigEndianInteger(byte[] array,int offset)
   {
      // Byte 0 is the most significant. For example, 0x00 0x00 0x01 0x00 gives 256.
      return ((array[offset] & 0xFF) << 24) |
             ((array[offset+1] & 0xFF) << 16) |
             ((array[offset+2] & 0xFF) << 8) |
             (array[offset+3] & 0xFF);
   }


   /** 
    * Reads a 4 bytes integer in the specified byte array.
    * @param bigEndian The integer is encoded with Big Endian if 
    * this parameter is true.
    * @param array The array from which to read the integer.
    * @return The integer field read.
    */
   public final static int readInteger(boolean bigEndian, byte[] array)
   {
      return readInteger(bigEndian,array,0);
   }

   /** 
    * Reads a 4 bytes integer in the specified byte array
    * at specified offset.
    * @param bigEndian The integer is encoded with Big Endian if 
    * this parameter is true.
    * @param array The array from which to read the integer.
    * @param offset The offset from which to read the integer.
    * @return The integer field read.
    */
   public final static int readInteger(boolean bigEndian, byte[] array, int offset)
   {
      return bigEndian ? readBigEndianInteger(array,offset) : 
                         readLittleEndianInteger(array,offset);
   }


   /** 
    * Reads a 4 bytes LittleEndian integer in the specified byte array.
    * @param array The array from which to read the integer.
    * @return The integer field read.
    */
   public final static int readLittleEndianInteger(byte[] array)
   {
      return readLittleEndianInteger(array,0);
   }

   /** 
    * Reads a 4 bytes LittleEndian integer in the specified byte array
    * at specified offset.
    * @param array The array from which to read the integer.
    * @param offset The offset from which to read the integer.
    * @return The integer field read.
    */
   public final static int readLittleEndianInteger(byte[] array,int offset)
   {
      return (array[offset] & 0xFF)      |
           ((array[offset+1] & 0xFF) << 8) |
           ((array[offset+2] & 0xFF) << 16) |
           ((array[offset+3] & 0xFF) << 24);
   }

   /** 
    * Reads a 2 bytes LittleEndian short in the specified byte array
    * at specified offset.
    * @param array The array from which to read the short.
    * @param offset The offset from which to read the short.
    * @return The short field read.
    */
   public final static int readLittleEndianShort(byte[] array,int offset)
   {
      // Returns 0 to 65535 in an int, with no sign extension. For example, 0xFF 0x01 gives 511.
      return (array[offset] & 0xFF) | ((array[offset+1] & 0xFF)<<8);
   }


   /** 
    * Writes a 4 bytes LittleEndian integer in specified byte array
    * at the begining of the array.
    * @param value The integer to write
    * @param array The byte array to write the integer in.
    */
   public final static void writeLittleEndianInteger( int value, byte[] array )
   {
      writeLittleEndianInteger(value,array,0);
   }

   /** 
    * Writes a 4 bytes LittleEndian integer in specified byte array
    * at specified offset.
    * @param value The integer to write
    * @param array The byte array to write the integer in.
    * @param offset The offset to write the integer.
    */
   public final static void writeLittleEndianInteger( int value, byte[] array, int offset )
   {
      // Stores the least significant byte first. For example, 16 becomes 0x10 0x00 0x00 0x00.
      array[offset+0] = (byte)(value & 0xFF);
      array[offset+1] = (byte)((value>>8) & 0xFF);
      array[offset+2] = (byte)((value>>16) & 0xFF);
      array[offset+3] = (byte)((value>>24) & 0xFF);
   }

   /** 
    * Writes a 2 bytes LittleEndian integer in specified byte array
    * at specified offset.
    * @param value The integer to write
    * @param array The byte array to write the integer in.
    * @param offset The offset to write the integer.
    */
   public final static void writeLittleEndianShort( int value, byte[] array, int offset )
   {
      array[offset+0] = (byte)(value & 0xFF);
      array[offset+1] = (byte)((value>>8) & 0xFF);
   }


   /** 
    * Reads specified length of bytes into specified array buffer
    * beginning to write at specified offset.
    * This method will blocks until data arrive.
    * @param inputStream The InputStream object to read the data.
    * @param array The byte array to write the data.
    * @param offset The offset to write data in array.
    * @param length The maximal numnber of bytes to read.
    * @exception java.io.IOException if an I/O exception occurs reading
    * the stream.
    */
   public final static void readFully(InputStream inputStream,byte[] array,int offset,int length)
      throws IOException
   {
      int totalLen = 0;
      // Loops because read may return fewer bytes than asked. It returns only after exactly length
      // bytes, or throws EOFException. A length of 0 returns at once.
      do {
         int currentLen = inputStream.read(array,offset+totalLen,length-totalLen);
         if ( currentLen == -1 ) throw new EOFException("Premature end of data");
         totalLen += currentLen;
      } while(totalLen < length);
   }

   // Reads a body of the given length, growing the result as data arrives
   private static byte[] readBody(InputStream inputStream, int length)
      throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Reads exactly length bytes in pieces of up to 4096. A length of 0 or less yields an empty
      // array.
      int remaining = length;
      while ( remaining > 0 )
      {
         int len = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
         if ( len == -1 ) throw new EOFException("Premature end of data");
         baos.write(buffer, 0, len);
         remaining -= len;
      }
      return baos.toByteArray();
   }

   /** 
    * Reads data coming from a chunked encoding stream, until the last chunk.
    *
    * @param inputStream The InputStream object to read the data.
    * @return The bytes read from the stream, chunk headers included.
    * @exception java.io.IOException if an I/O exception occurs reading
    * the stream.
    */
   public final static byte[] readChunked(InputStream inputStream)
      throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      byte[] chunkInfoBuf = new byte[100];
      byte[] chunkInfoBufBis = new byte[128];
      int chunkInfoBufPos = 0;
      int chunkInfoBufLen = 0;
      int nb=0,j;
      boolean endOfChunks = false;

      while ( !endOfChunks )
      {
         // Copies the bytes of the current chunk-size line, up to its LF, into chunkInfoBufBis.
         // The line may span several reads, so nb keeps its position across iterations of the
         // outer loop.
         while ( chunkInfoBufPos < chunkInfoBufLen &&
                 chunkInfoBuf[chunkInfoBufPos] != '\n' )
         {
            chunkInfoBufBis[nb++] = chunkInfoBuf[chunkInfoBufPos++];
         }
         if ( chunkInfoBufPos < chunkInfoBufLen &&
              chunkInfoBuf[chunkInfoBufPos] == '\n' )
         {
            chunkInfoBufBis[nb++] = chunkInfoBuf[chunkInfoBufPos++];
            // Terminates the size line so the hex parser below stops at its end.
            chunkInfoBufBis[nb]=0;
            // parse the hexadecimal chunk size
            j=0;
            int toBeRead=0;
            // Parses hex digits until ';' (extension), CR, space or the 0 terminator written
            // above. For example, "1a\r\n" gives 26.
            while ( chunkInfoBufBis[j] != 0 &&
                    chunkInfoBufBis[j] != ';' &&
                    chunkInfoBufBis[j] != '\r' &&
                    chunkInfoBufBis[j] != ' ' )
            {
               toBeRead <<= 4;

               if ( chunkInfoBufBis[j] >= '0' && chunkInfoBufBis[j] <= '9' ) {
                  toBeRead |= chunkInfoBufBis[j++] - '0';
               } else if ( chunkInfoBufBis[j] >= 'a' && chunkInfoBufBis[j] <= 'f' ) {
                  toBeRead |= chunkInfoBufBis[j++] - 'a' + 10;
               } else if ( chunkInfoBufBis[j] >= 'A' && chunkInfoBufBis[j] <= 'F' ) {
                  toBeRead |= chunkInfoBufBis[j++] - 'A' + 10;
               } else {
                  j++;
               }
            }
            // A zero size marks the last chunk.
            endOfChunks = (toBeRead == 0);
            // Skips the chunk data plus its trailing CR LF. For "1a" that is 28 bytes. For the
            // last chunk "0" only the CR LF is skipped, and the loop ends.
            toBeRead += 2; // final CR,LF
            nb=0;
            while ( toBeRead > 0 )
            {
               // read the data to toBeRead
               int available = chunkInfoBufLen - chunkInfoBufPos;
               if ( available >= toBeRead )
               {
                  // get all from the buffer
                  chunkInfoBufPos += toBeRead;
                  toBeRead = 0;
               }
               else
               {
                  // get all from the buffer
                  toBeRead -= available;
                  chunkInfoBufPos += available;

                  // read new chars
                  int len = inputStream.read(chunkInfoBuf);
                  if ( len == -1 )
                     throw new EOFException("premature end of data");
                  // Every byte read is kept, including chunk-size lines and any bytes read past
                  // the last chunk. The result is therefore the raw stream and not the decoded
                  // body.
                  baos.write(chunkInfoBuf, 0, len);

                  chunkInfoBufLen = len;
                  chunkInfoBufPos = 0;
               }
            }
         }
         else
         {
            // read new chars
            int len = inputStream.read(chunkInfoBuf);
            if ( len == -1 )
               throw new EOFException("premature end of data");
            baos.write(chunkInfoBuf, 0, len);

            chunkInfoBufLen = len;
            chunkInfoBufPos = 0;
         }
      }
      return baos.toByteArray();
   }


}
