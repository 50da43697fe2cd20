/*
 * Holds the identity fields in memory with a load, update and save cycle: init reads four stored
 * values, update replaces all five, and nothing is stored until save runs.
 */
package app.model;

import android.content.Context;

import app.settings.AppPreferences;

/**
 * The connected accessory's identity. Maker code, model name, serial number and firmware version
 * are loaded from and saved to AppPreferences' accessory settings; the model code is held in memory
 * only.
 */
public class AppInfo {

  /**
   * -1 until init or update has run.
   */
  private int makerCode = -1;

  /**
   * init leaves this untouched and save does not write it, so it is 0 after a restart until update
   * runs.
   */
  private int modelCode = 0;

  private java.lang.String model = null;

  private java.lang.String serial = null;

  private java.lang.String version = null;

  public void init(Context context) {
    makerCode = AppPreferences.getAccessoryMakerCode(context);
    model = AppPreferences.getAccessoryModelName(context);
    serial = AppPreferences.getAccessorySerialNumber(context);
    version = AppPreferences.getAccessoryFirmwareVersion(context);
  }

  public void update(int makerCode, int modelCode, java.lang.String model, java.lang.String serial,
      java.lang.String version) {
    // Every field is replaced, nulls included; nothing is checked.
    this.makerCode = makerCode;
    this.modelCode = modelCode;
    this.model = model;
    this.serial = serial;
    this.version = version;
  }

  public void save(Context context) {
    // Writes the values currently in memory, whatever init or update last set.
    AppPreferences.setAccessoryMakerCode(context, makerCode);
    AppPreferences.setAccessoryModelName(context, model);
    AppPreferences.setAccessorySerialNumber(context, serial);
    AppPreferences.setAccessoryFirmwareVersion(context, version);
  }

  public int getMakerCode() {
    return makerCode;
  }

  public int getModelCode() {
    return modelCode;
  }

  public java.lang.String getModel() {
    return model;
  }

  public java.lang.String getSerial() {
    return serial;
  }

  public java.lang.String getVersion() {
    return version;
  }
}
