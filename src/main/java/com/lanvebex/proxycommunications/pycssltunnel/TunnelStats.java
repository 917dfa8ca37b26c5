/*
 * Accumulates process-wide connection and transaction statistics in one shared instance. It counts
 * connections, finished and aborted connections, and per transaction it keeps totals, minimums and
 * maximums of service time and of bytes read and written. All updates are synchronized. Averages
 * are integer divisions of totals by the transaction count, and minimums report 0 until a
 * transaction is recorded.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

public class TunnelStats {
	private final static TunnelStats _globalInstance = new TunnelStats();

	/**
	 * Set when the instance is created, which for the global instance is at class load;
	 * setStartTime may replace it.
	 */
	private long startTime = System.currentTimeMillis();
    
	private long totalConnections = 0;
    private long totalFinished = 0;
    private long totalAborted = 0;
    
    private long numberOfTransactions = 0;
    
    private long totalServiceTime = 0;
    /**
     * Long.MAX_VALUE marks "no sample yet", so the first increment replaces it; the getters map it
     * to 0.
     */
    private long minServiceTime = Long.MAX_VALUE;
    private long maxServiceTime = 0;
    
    private long totalReadBytes = 0;
    private long minReadBytes = Long.MAX_VALUE;
    private long maxReadBytes = 0;
    private long totalWrittenBytes = 0;
    private long minWrittenBytes = Long.MAX_VALUE;
    private long maxWrittenBytes = 0;
    
    /**
     * Records one transaction. For example, durations 10 then 30 give a total of 40, a minimum of
     * 10, a maximum of 30 and an average of 20.
     */
    protected synchronized void increment(long duration, long readBytes, long writtenBytes){
        numberOfTransactions++;
        
        totalServiceTime += duration;
        totalReadBytes += readBytes;
        totalWrittenBytes += writtenBytes;
        if (duration<minServiceTime){
        	minServiceTime = duration;
        }
        if (duration>maxServiceTime){
        	maxServiceTime = duration;
        }
        if (readBytes<minReadBytes){
        	minReadBytes = readBytes;
        }
        if (readBytes>maxReadBytes){
        	maxReadBytes = readBytes;
        }
        if (writtenBytes<minWrittenBytes){
        	minWrittenBytes = writtenBytes;
        }
        if (writtenBytes>maxWrittenBytes){
        	maxWrittenBytes = writtenBytes;
        }
    }
    
    public long getNumberOfTransactions(){
        return numberOfTransactions;
    }
    
    /**
     * Integer division truncates, so a total of 7 over 2 transactions gives 3; the result is 0
     * when nothing is recorded, which avoids dividing by zero.
     */
    public synchronized long getAverageServiceTime(){
        return numberOfTransactions>0?totalServiceTime/numberOfTransactions:0;
    }
    
    public synchronized long getAverageReadBytes(){
        return numberOfTransactions>0?totalReadBytes/numberOfTransactions:0;
    }
    
    public synchronized long getAverageWrittenBytes(){
        return numberOfTransactions>0?totalWrittenBytes/numberOfTransactions:0;
    }
    
    public static TunnelStats globalInstance(){
        return _globalInstance;
    }
    
    public long getTotalAborted() {
        return totalAborted;
    }
    public long getTotalConnections() {
        return totalConnections;
    }
    public long getTotalFinished() {
        return totalFinished;
    }
    
    /**
     * These counters are separate from increment, so totalConnections need not match
     * numberOfTransactions.
     */
    public synchronized void incrementConnections(){ totalConnections++;};
    public synchronized void incrementFinished(){ totalFinished++;};
    public synchronized void incrementAborted(){ totalAborted++;};
    public long getMaxReadBytes() {
        return maxReadBytes;
    }
    public long getMaxServiceTime() {
        return maxServiceTime;
    }
    public long getMaxWrittenBytes() {
        return maxWrittenBytes;
    }
    public long getMinReadBytes() {
        return minReadBytes==Long.MAX_VALUE?0L:minReadBytes;
    }
    public long getMinServiceTime() {
        return minServiceTime==Long.MAX_VALUE?0L:minServiceTime;
    }
    public long getMinWrittenBytes() {
        return minWrittenBytes==Long.MAX_VALUE?0L:minWrittenBytes;
    }
    public long getTotalReadBytes() {
        return totalReadBytes;
    }
    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
