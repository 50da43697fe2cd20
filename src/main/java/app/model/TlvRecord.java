/*
 * Record of header and body bytes plus scalar fields. setBody parses the body into a SparseArray
 * of byte entries that getEntry reads back by key, and reset, run by the constructor, clears the
 * entries through setBody(null).
 */
package app.model;

import android.util.SparseArray;

public class TlvRecord {

  private byte[] header = null;

  private byte[] body = null;

  /**
   * Replaced with a new map on each setBody call, even for a null body, so entries from an earlier
   * body do not linger.
   */
  SparseArray<byte[]> entries = new SparseArray<byte[]>();

  private int count = 0;
  private long timestamp = 0;
  private int priority = 0;
  private int width = 0;
  private int height = 0;
  private int code = 0;
  private int status = 0;
  private java.lang.String title = null;
  private java.lang.String subtitle = null;

  public TlvRecord() {
    reset();
  }

  public void reset() {
    setHeader(null);
    setBody(null);
    ignoreValue(0L);
    setCount(0);
    setTimestamp(0);
    setPriority(0);
    setWidth(0);
    setHeight(0);
    setCode(0);
    setStatus(0);
    setTitle(null);
    setSubtitle(null);
  }

  public int getCount() {
    return count;
  }

  public byte[] getHeader() {
    return header;
  }

  public int getHeaderLength() {
    return header != null ? header.length : 0;
  }

  public byte[] getBody() {
    return body;
  }
  /**
   * Returns null for an absent key, and also if the package-visible map has been set to null.
   */
  public byte[] getEntry(int index) {
    if (entries != null && entries.indexOfKey(index) >= 0) {
      return entries.get(index);
    } else {
      return null;
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public java.lang.String getTitle() {
    return title;
  }

  public java.lang.String getSubtitle() {
    return subtitle;
  }

  public int getPriority() {
    return priority;
  }

  public int getCode() {
    return code;
  }

  public int getStatus() {
    return status;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setCount(int value) {
    count = value;
  }

  public void setHeader(byte[] value) {
    header = value;
  }

  /**
   * Stores the body and splits it into entries, each laid out as a
   * 4-byte key, a 2-byte length and that many bytes of data.
   */
  public void setBody(byte[] value) {
    body = value;
    int offset = 0;
    entries = new android.util.SparseArray<byte[]>();
    if (body != null) {
      while (offset < body.length) {
        // Fewer than 6 bytes left cannot hold a key and a length, so the tail is dropped: a 9-byte
        // body with one 1-byte entry uses 7 bytes and discards the last 2.
        if (body.length - offset < 6) {
          break;
        }
        // The key is read from 4 bytes via bytesToLong and narrowed to int.
        int key = (int) ksp.protocol.ByteUtils.bytesToLong(app.common.ByteArrays.copyRange(body, offset, 4));
        offset += 4;
        int size = ksp.protocol.ByteUtils.bytesToUint16(app.common.ByteArrays.copyRange(body, offset, 2));
        offset += 2;
        // A length reaching past the end stops parsing but keeps earlier entries: with 10 bytes
        // and a size of 8 read at offset 6, only 4 bytes remain, so nothing is stored.
        if (size < 0 || size > body.length - offset) {
          break;
        }
        // A repeated key replaces the earlier entry.
        entries.put(key, app.common.ByteArrays.copyRange(body, offset, size));
        offset += size;
      }
    }
  }

  public void setWidth(int value) {
    width = value;
  }

  public void setHeight(int value) {
    height = value;
  }

  public void setTitle(java.lang.String value) {
    title = value;
  }

  public void setSubtitle(java.lang.String value) {
    subtitle = value;
  }

  public void setPriority(int value) {
    priority = value;
  }

  public void setCode(int value) {
    code = value;
  }

  public void setStatus(int value) {
    status = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setTimestamp(long value) {
    timestamp = value;
  }
}
