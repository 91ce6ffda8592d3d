/*
 * Shows a title in the action bar above one padded plain text view, and subclasses choose both
 * string resources through the protected constructor.
 */
package android.jiangsp.avrepeaterble;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the user terms: a title and a text. PrivacyPolicyActivity shows its own the same way.
 */
public class TermsActivity extends AppCompatActivity {
    private final int titleId, textId;

    /**
     * Android creates activities through a no-argument constructor, so this one shows the user
     * terms.
     */
    public TermsActivity() {
        this(R.string.terms_title, R.string.terms_text);
    }

    protected TermsActivity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(titleId);
        TextView textView = new TextView(this);
        // The padding values are in pixels, not dp.
        textView.setPadding(32, 32, 32, 32);
        textView.setText(textId);
        setContentView(textView);
    }
}
