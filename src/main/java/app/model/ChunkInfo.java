/*
 * Tagged chunk of data bytes with an integer offset; construction calls reset, so data and tag
 * begin null and offset begins at 0.
 */
package app.model;

public class ChunkInfo {

  private byte[] data = null;

  private int offset = 0;
  private java.lang.String tag = null;

  public ChunkInfo() {
    reset();
  }

  public void reset() {
    setData(null);
    ignoreValue(0L);
    setOffset(0);
    setTag(null);
  }

  public int getOffset() {
    return offset;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Returns 0 for null data; the offset is stored as given and is never checked against this
   * length.
   */
  public int getDataLength() {
    return data != null ? data.length : 0;
  }

  public java.lang.String getTag() {
    return tag;
  }

  public void setOffset(int value) {
    offset = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setTag(java.lang.String value) {
    tag = value;
  }
}
