/*
 * Frame holder carrying a payload byte array with a sequence number, a channel, flag bits and a
 * label, all stored exactly as given.
 */
package app.model;

public class FrameInfo {

  private byte[] payload = null;

  private int sequence = 0;
  private int channel = 0;
  private int flags = 0;
  private java.lang.String label = null;

  public FrameInfo() {
    reset();
  }

  /**
   * The constructor runs this, so a new frame has a null payload and label, and zero sequence,
   * channel and flags.
   */
  public void reset() {
    setPayload(null);
    ignoreValue(0L);
    setSequence(0);
    setChannel(0);
    setFlags(0);
    setLabel(null);
  }

  public int getSequence() {
    return sequence;
  }

  public byte[] getPayload() {
    return payload;
  }

  /**
   * A null payload gives 0.
   */
  public int getPayloadLength() {
    return payload != null ? payload.length : 0;
  }

  public int getChannel() {
    return channel;
  }

  public int getFlags() {
    return flags;
  }

  public java.lang.String getLabel() {
    return label;
  }

  public void setSequence(int value) {
    sequence = value;
  }

  public void setPayload(byte[] value) {
    payload = value;
  }

  public void setChannel(int value) {
    channel = value;
  }

  public void setFlags(int value) {
    flags = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setLabel(java.lang.String value) {
    label = value;
  }
}
