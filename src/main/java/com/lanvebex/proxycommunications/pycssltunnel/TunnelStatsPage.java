/*
 * Renders tunnel statistics as an HTML page and returns it as bytes. generatePageContent first
 * writes one row of totals from the global TunnelStats instance while holding its lock. It then
 * copies the live TunnelInstance entries out of the shared table under that table's lock, sorts
 * them, and writes one row per tunnel from each tunnel's own stats. The static fragments are
 * joined in a fixed order: each table's header fragment leaves a row open, the cells fill it, and
 * the next fragment closes it, so the number of cells appended must match the header columns.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class TunnelStatsPage
{
	
	private static final String header  = "<html>\n"+
											"<head>\n"+
											"<meta http-equiv=\"Content-Language\" content=\"en-us\">\n"+
											"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">\n"+
											"<title>CATHttpTunnelServer statistics</title>\n"+
											"</head>\n";
											
																		 
	private static final String beginBody =	"<body bgcolor=\"#FFFFE6\">\n"+
											"<p align=\"center\"><font size=\"6\">Global statistics</font></p>\n";
	
											
	/**
	 * Sixteen header columns, then an open row; the sixteen cells appended under the global stats
	 * lock fill it.
	 */
	private static final String beginGlobalTable = 	"<table border=\"0\" width=\"100%\" id=\"table1\" bgcolor=\"#66FFFF\" cellspacing=\"0\">\n" +
											    "\t<tr>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">total connections</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">alive</th>\n" +											    
											    "\t\t<th bgcolor=\"#9BC1F4\">finished</th>\n" +											    
											    "\t\t<th bgcolor=\"#9BC1F4\">aborted</th>\n" +											    
											    "\t\t<th bgcolor=\"#9BC1F4\">nb messages</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">min time</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">avg time</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">max time</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">min read</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">avg read</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">max read</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">min write</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">avg write</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">max write</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">total read</th>\n" +
											    "\t\t<th bgcolor=\"#9BC1F4\">total write</th>\n" +
											    "\t</tr>\n" +
							    				"\t<tr>\n" ;
	
	
	private static final String  beginGlobalCell	= "\t<td bgcolor=\"#D7E8FD\" align=\"right\">" ;
	private static final String  endGlobalCell		= "</td>\n";

	
	/**
	 * Closes the global row and table and writes the heading for the per-tunnel table.
	 */
	private static final String endGlobalTable	= "\t</tr>\n" +
							    				"</table>\n"+
							    				"<p align=\"center\"><font size=\"6\">Current active connections</font></p>\n";
	
	
	/**
	 * Fifteen columns per tunnel row, with the first row already open; endBody or
	 * betweenCurrentRows closes it.
	 */
	private static final String beginCurrentTable =	"<table border=\"0\" width=\"100%\" id=\"table2\" cellspacing=\"0\" bgcolor=\"#66FFFF\">"+
	"\t<tr>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">ID</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">start time</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">state</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">nb messages</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">min time</th>\n" +    
    "\t\t<th bgcolor=\"#9BC1F4\">avg time</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">max time</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">min read</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">avg read</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">max read</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">min write</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">avg write</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">max write</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">total read</th>\n" +
    "\t\t<th bgcolor=\"#9BC1F4\">total write</th>\n" +
	"\t</tr>\n" +
	"\t<tr>\n" ;

	/**
	 * The S variants leave text left-aligned (ID, start time, state) and the N variants
	 * right-align numbers; odd and even rows use different background shades.
	 */
	private static final String  beginCurrentCellNodd	= "\t\t<td bgcolor=\"#D7E8FD\" align=\"right\">" ;
	private static final String  beginCurrentCellSodd	= "\t\t<td bgcolor=\"#D7E8FD\">";
	
	private static final String  beginCurrentCellNeven	= "\t\t<td bgcolor=\"#B0CEF7\" align=\"right\">" ;
	private static final String  beginCurrentCellSeven	= "\t\t<td bgcolor=\"#B0CEF7\">";
	
	private static final String endCurrentCell		= "</td>\n";

	private static final String betweenCurrentRows 	= "\t</tr>\n\t<tr>\n";
	
	/**
	 * Closes the last tunnel row, so with no tunnels the page ends with one empty row.
	 */
	private static final String endBody = "\t</tr>\n</table>\n</body>\n</html>\n" ;

	
	/**
	 * Shared by all callers and not thread-safe, so each use locks it; the pattern gives
	 * month/day/two-digit year, then hours:minutes:seconds:milliseconds.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM'/'dd'/'yy HH':'mm':'ss':'SSS");

	public static byte[] generatePageContent()
	{
		StringBuffer sb = new StringBuffer();
		
		TunnelStats stats = TunnelStats.globalInstance();
		
		// General information	
		synchronized(stats)
		{
		 
			sb.append(header).append(beginBody).append(beginGlobalTable) ;
			sb.append(beginGlobalCell).append(stats.getTotalConnections()).append(endGlobalCell) ;
			// Tunnels neither finished nor aborted; for example 10 total, 3 finished and 2 aborted
			// give 5 alive.
			long nb_alive = stats.getTotalConnections()-stats.getTotalAborted()-stats.getTotalFinished();
			sb.append(beginGlobalCell).append(nb_alive).append(endGlobalCell) ;
			
			sb.append(beginGlobalCell).append(stats.getTotalFinished()).append(endGlobalCell) ;						
			sb.append(beginGlobalCell).append(stats.getTotalAborted()).append(endGlobalCell) ;			
			sb.append(beginGlobalCell).append(stats.getNumberOfTransactions()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMinServiceTime()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getAverageServiceTime()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMaxServiceTime()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMinReadBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getAverageReadBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMaxReadBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMinWrittenBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getAverageWrittenBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getMaxWrittenBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getTotalReadBytes()).append(endGlobalCell) ;
			sb.append(beginGlobalCell).append(stats.getTotalWrittenBytes()).append(endGlobalCell) ;
			sb.append(endGlobalTable).append(beginCurrentTable) ;
		}
		
		// All alive tunnels instances
		Hashtable tunnels = TunnelInstance.getTunnels();
		
		// we get all the "alive" tunnels objects
		TunnelInstance[] objects = null ;

		// Sizing and filling happen under one lock on the table, so code locking that table cannot
		// add or remove entries in between and overrun or underfill the array.
		synchronized(tunnels)
		{
			objects = new TunnelInstance[tunnels.size()] ;
			int i = 0 ;		
			Enumeration e = TunnelInstance.getTunnels().elements();
			while(e.hasMoreElements())
			{
				TunnelInstance tunnel = (TunnelInstance) e.nextElement();
				objects[i++] = tunnel ;
			}		
		}
		
		// we sort them now...
		Arrays.sort(objects);
		
		// The first row gets the odd shade; the flag flips only when another row follows.
		boolean odd = true ;
		// we add them 
		StringBuffer tunnel_id = new StringBuffer() ;
		for(int i = 0; i < objects.length;i++)
		{
			TunnelInstance object = objects[i];
			// Reuses the variable for this tunnel's own stats; these reads are not done under the
			// global lock.
			stats = object.getStats() ;

			// compute the color of the row
			String beginCellNorm = null ;
			String beginCellDiff = null ;
			
			if (odd)
			{
				beginCellNorm = beginCurrentCellSodd ;
				beginCellDiff = beginCurrentCellNodd ;
			}
			else
			{
				beginCellNorm = beginCurrentCellSeven ;
				beginCellDiff = beginCurrentCellNeven ;			
			}

			// computes the actual ID: clientNumber_ip0.ip1.ip2.ip3:port
			byte[] raw_id = TunnelBase64.decode(object.getID());
			// A 12-byte ID is laid out as: bytes 2-5 are the IP octets, bytes 6-7 the port as a
			// little-endian short, bytes 8-11 the client number as a little-endian int. Bytes 0-1 are not
			// shown. Any other length is shown as the encoded string.
			if ( raw_id.length == 12 )
			{
				int clientNumber = TunnelMessageCodec.readLittleEndianInteger(raw_id, 8);
				int tunnel_port = TunnelMessageCodec.readLittleEndianShort(raw_id, 6);
				int tunnel_ip0 = raw_id[2]&0xFF ;
				int tunnel_ip1 = raw_id[3]&0xFF ;
				int tunnel_ip2 = raw_id[4]&0xFF ;
				int tunnel_ip3 = raw_id[5]&0xFF ;
				tunnel_id.setLength(0);
				tunnel_id.append(clientNumber).append('_').append(tunnel_ip0).append('.').append(tunnel_ip1).append('.').append(tunnel_ip2).append('.').append(tunnel_ip3).append(':').append(tunnel_port);
			}
			else
			{
				tunnel_id.setLength(0);
				tunnel_id.append(object.getID());
			}
			
			// ID
			sb.append(beginCellNorm).append(tunnel_id.toString()).append(endCurrentCell) ;
			
			// Start time
			 synchronized(dateFormatter)
			 {
			    sb.append(beginCellNorm).append(dateFormatter.format(new Date(stats.getStartTime()))).append(endCurrentCell);
			 }
			 // State
			 String state = object.isDisconnected()?"DISC":"OPEN" ;
			 sb.append(beginCellNorm).append(state).append(endCurrentCell) ;			 
		
			sb.append(beginCellDiff).append(stats.getNumberOfTransactions()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMinServiceTime()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getAverageServiceTime()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMaxServiceTime()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMinReadBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getAverageReadBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMaxReadBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMinWrittenBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getAverageWrittenBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getMaxWrittenBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getTotalReadBytes()).append(endCurrentCell) ;
			sb.append(beginCellDiff).append(stats.getTotalWrittenBytes()).append(endCurrentCell) ;
			
			if ( ( i + 1 ) < objects.length )
			{
				sb.append(betweenCurrentRows);
				odd = !odd ;
			}
		}
		
		sb.append(endBody) ;		
		// Encoded with the platform default charset.
		return sb.toString().getBytes();
	}
}
