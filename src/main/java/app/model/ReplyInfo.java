/*
 * Reply holder with a kind code, a text and a payload byte array; construction calls reset, which
 * clears kind to 0 and the rest to null.
 */
package app.model;

public class ReplyInfo {

  private byte[] payload = null;

  private int kind = 0;
  private java.lang.String text = null;

  public ReplyInfo() {
    reset();
  }

  public void reset() {
    setPayload(null);
    ignoreValue(0L);
    setKind(0);
    setText(null);
  }

  public int getKind() {
    return kind;
  }

  public byte[] getPayload() {
    return payload;
  }

  /**
   * Length is 0 for a null payload, so it cannot tell a missing payload from an empty one.
   */
  public int getPayloadLength() {
    return payload != null ? payload.length : 0;
  }

  public java.lang.String getText() {
    return text;
  }

  public void setKind(int value) {
    kind = value;
  }

  public void setPayload(byte[] value) {
    payload = value;
  }

  public void setText(java.lang.String value) {
    text = value;
  }

  public void ignoreValue(long value) {
    // no op
  }
}
