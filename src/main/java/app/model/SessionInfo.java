/*
 * Mutable session record holding a payload, connection details, counters, timestamps and flag
 * bits. Each field is a plain get/set pair without validation. Reset, which the constructor calls,
 * returns every field to 0 or null, and isFlagged reads one bit of flags.
 */
package app.model;

public class SessionInfo {

  private byte[] payload = null;

  private int state = 0;
  private int port = 0;
  /**
   * attempts, retryCount and maxRetries are independent values; no method here compares or
   * increments them.
   */
  private int attempts = 0;
  private int flags = 0;
  /**
   * The time fields are longs stored as given; nothing here ties startTime, duration, lastSeen and
   * deadline to each other.
   */
  private long startTime = 0;
  private long duration = 0;
  private long lastSeen = 0;
  private long deadline = 0;
  private long sentBytes = 0;
  private int errorCode = 0;
  private int maxRetries = 0;
  private int retryCount = 0;
  private int priority = 0;
  private java.lang.String host = null;
  private java.lang.String token = null;

  public SessionInfo() {
    reset();
  }

  public void setPriority(int value) {
    priority = value;
  }

  public void setDeadline(long value) {
    deadline = value;
  }

  public void setSentBytes(long value) {
    sentBytes = value;
  }

  public void setToken(java.lang.String value) {
    token = value;
  }

  public void setHost(java.lang.String value) {
    host = value;
  }

  public void setStartTime(long value) {
    startTime = value;
  }

  public void setPayload(byte[] value) {
    payload = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setFlags(int value) {
    flags = value;
  }

  public void setErrorCode(int value) {
    errorCode = value;
  }

  /**
   * Clears every field, including the payload, host and token; ignoreValue(0L) discards its
   * argument. A field added without a line here would keep its old value across a reset.
   */
  public void reset() {
    setPayload(null);
    ignoreValue(0L);
    setState(0);
    setPort(0);
    setAttempts(0);
    // Clearing flags to 0 also makes isFlagged false.
    setFlags(0);
    setStartTime(0L);
    setDuration(0L);
    setLastSeen(0L);
    setDeadline(0L);
    setSentBytes(0L);
    setErrorCode(0);
    setMaxRetries(0);
    setRetryCount(0);
    setPriority(0);
    setHost(null);
    setToken(null);
  }

  public int getState() {
    return state;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public long getDuration() {
    return duration;
  }

  public long getLastSeen() {
    return lastSeen;
  }

  public int getPort() {
    return port;
  }

  public int getAttempts() {
    return attempts;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /**
   * True when the bit of value 8 is set, whatever the other bits are: flags 12 (binary 1100) gives
   * true, and flags 7 (0111) gives false.
   */
  public boolean isFlagged() {
    return (flags & 8) != 0;
  }

  public int getPriority() {
    return priority;
  }

  public long getDeadline() {
    return deadline;
  }

  public long getSentBytes() {
    return sentBytes;
  }

  public java.lang.String getToken() {
    return token;
  }

  public java.lang.String getHost() {
    return host;
  }

  public long getStartTime() {
    return startTime;
  }

  public byte[] getPayload() {
    return payload;
  }

  /**
   * A null payload yields 0.
   */
  public int getPayloadLength() {
    return payload != null ? payload.length : 0;
  }

  public int getFlags() {
    return flags;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setState(int value) {
    state = value;
  }

  public void setMaxRetries(int value) {
    maxRetries = value;
  }

  public void setDuration(long value) {
    duration = value;
  }

  public void setLastSeen(long value) {
    lastSeen = value;
  }

  public void setPort(int value) {
    port = value;
  }

  public void setAttempts(int value) {
    attempts = value;
  }

  public void setRetryCount(int value) {
    retryCount = value;
  }
}
