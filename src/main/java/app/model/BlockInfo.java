/*
 * Named block of raw content bytes; the constructor runs reset, so name and content start null.
 */
package app.model;

public class BlockInfo {

  private byte[] content = null;

  private java.lang.String name = null;

  public BlockInfo() {
    reset();
  }

  public void reset() {
    setContent(null);
    ignoreValue(0L);
    setName(null);
  }

  public byte[] getContent() {
    return content;
  }

  /**
   * Yields 0 for null content, so an unset block and an empty array look alike here.
   */
  public int getContentLength() {
    return content != null ? content.length : 0;
  }

  public java.lang.String getName() {
    return name;
  }

  public void setContent(byte[] value) {
    content = value;
  }

  public void setName(java.lang.String value) {
    name = value;
  }

  public void ignoreValue(long value) {
    // no op
  }
}
