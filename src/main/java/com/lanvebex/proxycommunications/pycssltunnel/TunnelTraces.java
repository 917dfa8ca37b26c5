/*
 * Writes timestamped, level-filtered log lines to one shared PrintStream. init sets the level
 * flags and the stream and must run before any message, because every write locks the stream. info
 * and debug are dropped unless their level is on, while error is always written. Each message,
 * with an optional stack trace, is split into lines, and each line gets date, thread name and tag
 * prefixes; the byte-array debug overloads add a hex and text dump.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class TunnelTraces {
	/**
	 * Bytes shown in a dump unless full debug is on; longer input is cut and followed by "...".
	 */
	public final static int BINARYDUMPSIZE = 640 ;
	private final static String sInfo = "[I]" ; 
	private final static String sError = "[E]" ;
	private final static String sDebug = "[D]" ;
	
	private final static SimpleDateFormat dateFormatter = new SimpleDateFormat("MM'/'dd'/'yy HH':'mm':'ss':'SSS");
	
	private final static char [] d2h = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'} ;
	private static PrintStream output ;	
	
	protected static boolean traceInfo = false ;
	private static boolean traceDebug = false ; 
	private static boolean traceFullDebug = false ; 
	
	/**
	 * Reused by text for each output line and guarded by the lock on output.
	 */
	private static StringBuffer sb = new StringBuffer();
	
	/**
	 * Levels are cumulative: level 6, for example, enables info and debug but not full debug, so
	 * dumps stop at BINARYDUMPSIZE bytes.
	 */
	public static void init(int level,PrintStream output)
	{
		traceInfo = level > 0 ;
		traceDebug = level >= 6 ;
		traceFullDebug = level > 7 ;
		
		TunnelTraces.output = output ;
	}
	
	public static boolean isInfo()
	{
		return traceInfo ;
	}
	public static boolean isDebug()
	{
		return traceDebug ;
	}
	public static boolean isFullDebug()
	{
		return traceFullDebug ;
	}
	
	public static void info(String s)
	{
		if (traceInfo)
		{
			text(TunnelTraces.sInfo,s,null);
		}
	}
	public static void error(String s)
	{
		// no check at this level ....
		text(TunnelTraces.sError,s,null);
	}
	public static void debug(String s)
	{
		if (traceDebug)
		{
			text(TunnelTraces.sDebug,s,null);
		}
	}
	public static void error(String s,Throwable e)
	{
		// no check at this level ....
		text(TunnelTraces.sError,s,e);
	}
	public static void debug(String s,Throwable e)
	{
		if (traceDebug)
		{
			text(TunnelTraces.sDebug,s,e);
		}
	}
	public static void debug(String s,byte [] bytes)
	{
		debug(s,bytes,0,bytes.length,bytes.length);
	}
	public static void debug(String s,byte [] bytes,int size)
	{
		debug(s,bytes,0,bytes.length,size);
	}
	
	/**
	 * Each dump line covers 32 bytes: an 8-digit hex offset and colon, hex pairs with a space
	 * before every fourth byte, three spaces, then the same bytes as characters.
	 */
	private static void debug(String s,byte [] bytes,int index,int number,int size)
	{
		if (!traceDebug)
			return ;
		
		StringBuffer sb = new StringBuffer();
		
		int max = number ;
		
		if (!traceFullDebug)
			max = max > BINARYDUMPSIZE ? BINARYDUMPSIZE : max ;
		
		int lowerbound = index ;
		char c ;
		int bv ;
		String istr ;
		String tmp ;
		for( int i = lowerbound ; i < max ; i+=32)
		{
			istr = Integer.toHexString(i);
			for(int padding = 8 - istr.length();padding-- > 0;)
			{
				sb.append('0');
			}
			sb.append(istr).append(':');
			for(int j = i ; j < i+32;j++)
			{
				if (j % 4 == 0)
				{
					sb.append(' ');
				}
				if (j < max)
				{
					bv = bytes[j] ;
					// A negative byte is shifted into 0 to 255, so -1 becomes 255 and prints as
					// "ff".
					if (bv<0) bv+=256;
					
					sb
						.append(d2h[bv/16])
						.append(d2h[bv%16]);
				}
				else
				{
					// no value ...
					sb.append(' ').append(' ');
				}
			}
			sb.append(' ').append(' ').append(' ');
			for(int j = i ; j < i+32;j++)
			{
				if (j < max)
				{
					c = (char) bytes[j] ;
					// Only values below 32 are shown as '.'; other bytes are appended as
					// characters.
					if (c<32)
						sb.append('.');
					else
						sb.append(c);
				}
				else
				{
					// no value ...
					sb.append(' ');
				}
			}
			
			sb.append('\n');
		}
		
		if ( max < number )
		{
			sb.append("...");
		}

		// Holding the stream lock across all three text calls keeps the heading, range and dump
		// together; text takes the same lock again, which Java allows for the same thread.
		synchronized(output)
		{
			text(TunnelTraces.sDebug, s, null) ;
			tmp = "dumping from 0 to " + max + " size(" + size + ")";
			text(TunnelTraces.sDebug,tmp,null);
			text(TunnelTraces.sDebug,sb.toString(),null);			
		}
		
	}
	
	
	private static void text(String what,String s,Throwable t)
	{
		String temp = s ;
		
		if (t != null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(s).append("\n");
			StringWriter writer = new StringWriter();
			//Transform the Throwable in a String...
			t.printStackTrace(new PrintWriter(writer));
			sb.append(writer.toString());

			temp = sb.toString();
		}
		
		synchronized(output)
		{
			// StringTokenizer skips empty tokens, so blank lines in a message or stack trace are
			// not written.
			StringTokenizer tokens = new StringTokenizer(temp,"\n");
			while(tokens.hasMoreTokens())
			{
				// This is the static buffer, since the local one declared above ends with its
				// block; trim strips surrounding whitespace from each line.
				sb.setLength(0);
				sb.append(TunnelTraces.dateFormatter.format(new Date())).append(" - ");
				sb.append(Thread.currentThread().getName()).append(" - ");
				sb.append(what).append(' ');
				sb.append(tokens.nextToken());
				output.println(sb.toString().trim());
			}
		}
	}
}
