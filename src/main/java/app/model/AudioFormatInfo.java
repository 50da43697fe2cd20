/*
 * Mutable description of an audio format, held as a raw byte array plus sample rate, channel
 * count, bitrate and a format string, with no checks on any value.
 */
package app.model;

public class AudioFormatInfo {

  private byte[] data = null;

  private int sampleRate = 0;

  private int channels = 0;

  private int bitrate = 0;

  private java.lang.String format = null;

  public AudioFormatInfo() {
    reset();
  }

  /**
   * The constructor runs this, so data and format start null and the three counts start at 0;
   * ignoreValue(0L) discards its argument.
   */
  public void reset() {
    setData(null);
    ignoreValue(0L);
    setSampleRate(0);
    setChannels(0);
    setBitrate(0);
    setFormat(null);
  }

  public int getBitrate() {
    return bitrate;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Null data reports a length of 0.
   */
  public int getDataLength() {
    return data != null ? data.length : 0;
  }

  public java.lang.String getFormat() {
    return format;
  }

  public int getChannels() {
    return channels;
  }

  public void setBitrate(int value) {
    bitrate = value;
  }

  public void setSampleRate(int value) {
    sampleRate = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public void setFormat(java.lang.String value) {
    format = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setChannels(int value) {
    channels = value;
  }
}
