package com.lanvebex.proxycommunications.pycssltunnel;

/**
 * One message carried through a tunnel: its number, its timing and byte counts for the statistics,
 * and the hand-off between the thread that sends it and the one that receives its answer.
 */
public class TunnelMessage
{
  private int _number;
  private long _beginTime;
  private long _endTime;
  private long _readBytes;
  private long _writtenBytes;
  private boolean _completed;

  public int getNumber()
  {
    return _number;
  }

  public void setNumber( final int number )
  {
    _number = number;
  }

  public long getBeginTime()
  {
    return _beginTime;
  }

  public void setBeginTime( final long time )
  {
    _beginTime = time;
  }

  public long getEndTime()
  {
    return _endTime;
  }

  public void setEndTime( final long time )
  {
    _endTime = time;
  }

  public long getReadBytes()
  {
    return _readBytes;
  }

  public void setReadBytes( final long bytes )
  {
    _readBytes = bytes;
  }

  public long getWrittenBytes()
  {
    return _writtenBytes;
  }

  public void setWrittenBytes( final long bytes )
  {
    _writtenBytes = bytes;
  }

  /**
   * Marks the message as answered and wakes the thread waiting for it. The mark stays, so a waiter
   * that comes later returns at once.
   */
  public synchronized void postCompletion()
  {
    _completed = true;
    notifyAll();
  }

  public synchronized void waitForCompletion()
  {
    while( !_completed )
    {
      try
      {
        wait();
      }
      catch( InterruptedException ie )
      {
        TunnelTraces.debug( "InterruptedException" );
        return;
      }
    }
  }
}
