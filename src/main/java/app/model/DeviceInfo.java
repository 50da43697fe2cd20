/*
 * Mutable record of a device's identifiers, status readings, text descriptors and an icon byte
 * array. Every field is a plain get/set pair with no validation, and the constructor calls reset,
 * so a fresh instance has its numbers at 0 and its references null.
 */
package app.model;

public class DeviceInfo {

  private byte[] icon = null;

  private int vendorId = 0;

  private int productId = 0;

  private int revision = 0;

  private int batteryLevel = 0;

  private int signal = 0;

  private int mode = 0;

  /**
   * Held as a long, unlike the int identifiers, so serial numbers beyond the int range fit.
   */
  private long serial = 0;

  private java.lang.String model = null;

  private java.lang.String firmware = null;

  private java.lang.String name = null;

  public DeviceInfo() {
    reset();
  }

  /**
   * Clears every field: the ints and the long serial go to 0, and the icon and the three strings
   * go to null. The ignoreValue and ignoreFlag calls discard their arguments and change no state.
   */
  public void reset() {
    setIcon(null);
    ignoreValue(0L);
    setVendorId(0);
    setProductId(0);
    setRevision(0);
    setBatteryLevel(0);
    ignoreFlag(0);
    setSignal(0);
    setMode(0);
    setSerial(0L);
    setFirmware(null);
    setName(null);
    setModel(null);
  }

  public int getVendorId() {
    return vendorId;
  }

  public byte[] getIcon() {
    return icon;
  }

  /**
   * A null icon reports 0, the same as an empty array.
   */
  public int getIconLength() {
    return icon != null ? icon.length : 0;
  }

  public int getSignal() {
    return signal;
  }

  public java.lang.String getModel() {
    return model;
  }

  public java.lang.String getFirmware() {
    return firmware;
  }

  public java.lang.String getName() {
    return name;
  }

  public int getProductId() {
    return productId;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public long getSerial() {
    return serial;
  }

  public int getRevision() {
    return revision;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Takes a value and does nothing with it.
   */
  public void ignoreFlag(int value) {
    // no op
  }

  public void setVendorId(int value) {
    vendorId = value;
  }

  public void setIcon(byte[] value) {
    icon = value;
  }

  public void setSignal(int value) {
    signal = value;
  }

  public void setModel(java.lang.String value) {
    model = value;
  }

  public void setFirmware(java.lang.String value) {
    firmware = value;
  }

  public void setName(java.lang.String value) {
    name = value;
  }

  public void setProductId(int value) {
    productId = value;
  }

  public void ignoreValue(long value) {
    // no op
  }

  public void setBatteryLevel(int value) {
    batteryLevel = value;
  }

  public void setSerial(long value) {
    serial = value;
  }

  public void setRevision(int value) {
    revision = value;
  }

  public void setMode(int value) {
    mode = value;
  }
}
