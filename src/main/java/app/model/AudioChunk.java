/*
 * Mutable holder pairing a byte array with an integer volume; the constructor calls reset, so a
 * new instance starts with null data and volume 0.
 */
package app.model;

public class AudioChunk {

  private byte[] data = null;

  private int volume = 0;

  public AudioChunk() {
    reset();
  }

  public void reset() {
    setData(null);
    // ignoreValue discards its argument, so this call changes no state.
    ignoreValue(0L);
    setVolume(0);
  }

  public int getVolume() {
    return volume;
  }

  public byte[] getData() {
    return data;
  }

  public int getDataLength() {
    return data != null ? data.length : 0;
  }

  public void setVolume(int value) {
    volume = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public void ignoreValue(long value) {
    // no op
  }
}
