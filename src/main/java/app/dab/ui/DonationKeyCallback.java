/*
 * Callback taking a validity flag together with the email and the donation key.
 */
package app.dab.ui;

public interface DonationKeyCallback {
    void onKeyResult(boolean valid, String email, String donationKey);
}
