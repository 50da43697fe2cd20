/*
 * Checked exception whose response code survives only inside the message text.
 */
package billing;

/**
 * A billing operation failed with the given response code.
 */
public class BillingException extends Exception {

    public BillingException(int responseCode) {
        super("Billing error, response code " + responseCode);
    }
}
