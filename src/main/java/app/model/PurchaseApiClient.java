/*
 * Keeps five purchase strings in memory, all set together by savePurchaseInfo; each call replaces
 * every field, nulls included, and the fields start as null.
 */
package app.model;

/**
 * The purchase info last answered by the API server's purchase_info request, kept by the
 * application for the life of the process.
 */
public class PurchaseApiClient {

  private java.lang.String model = null;

  private java.lang.String serial = null;

  private java.lang.String token = null;

  /**
   * Held apart from model and serial, so both pairs are kept side by side.
   */
  private java.lang.String serverModel = null;

  private java.lang.String serverSerial = null;

  public void savePurchaseInfo(java.lang.String model, java.lang.String serial,
      java.lang.String token, java.lang.String serverModel, java.lang.String serverSerial) {
    this.model = model;
    this.serial = serial;
    this.token = token;
    this.serverModel = serverModel;
    this.serverSerial = serverSerial;
  }
}
