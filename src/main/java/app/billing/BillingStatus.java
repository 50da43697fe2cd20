/*
 * Wraps a billing response code with success tests and a printable form; for example, new
 * BillingStatus(3) is a failure and prints as BillingStatus: 3.
 */
package app.billing;

/**
 * The result of a billing operation as a response code: 0 is success, anything else a failure.
 */
public final class BillingStatus {

    private final int responseCode;

    public BillingStatus(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int responseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingStatus: " + responseCode;
    }
}
