/*
 * Reuses the TermsActivity screen with the privacy title and text resources.
 */
package android.jiangsp.avrepeaterble;

/**
 * Shows the privacy policy.
 */
public class PrivacyPolicyActivity extends TermsActivity {
    public PrivacyPolicyActivity() {
        super(R.string.privacy_title, R.string.privacy_text);
    }
}
