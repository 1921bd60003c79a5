/*
 * Holds one ping request (host, count and timeout in milliseconds) together with what PingNet
 * writes back: the raw output in the caller's buffer, and the time and ttl as text.
 */
package com.beldelin.platform.android.klTracking;

/** One ping of a host: what to ping, and the time and ttl that came back. */
public class PingNetEntity {
    private final String host;
    private final int pingCount;
    private final int timeOut;
    /**
     * Supplied by the caller and appended to, never replaced, so one buffer can collect several
     * pings.
     */
    private final StringBuffer resultBuffer;
    /**
     * Stays empty until a line with both a time and a ttl is parsed, so an empty value means no
     * reply was read.
     */
    private String pingTime = "";
    private String pingTTL = "";

    public PingNetEntity(String host, int pingCount, int timeOut, StringBuffer resultBuffer) {
        this.host = host;
        this.pingCount = pingCount;
        this.timeOut = timeOut;
        this.resultBuffer = resultBuffer;
    }

    public String getHost() { return host; }
    public int getPingCount() { return pingCount; }
    public int getTimeOut() { return timeOut; }
    public StringBuffer getResultBuffer() { return resultBuffer; }

    public String getPingTime() { return pingTime; }
    public void setPingTime(String pingTime) { this.pingTime = pingTime; }

    public String getPingTTL() { return pingTTL; }
    public void setPingTTL(String pingTTL) { this.pingTTL = pingTTL; }
}
