/*
 * Tests the settings screen against its stored settings string: the stored values are shown on
 * start, changes are written only when confirmed, and the shop link, terms and privacy screens
 * open with the right content. Each test starts a fresh RegisterActivity through the Screens
 * helpers and checks the views, the settings file or the started intents.
 */
package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (RegisterActivity), the shop link, the user terms and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {
    @Test
    public void showsTheStoredSettings() throws Exception {
        // The stored "0.6;1;1" must show as spinner position 3, the 5-minute switch off and the
        // repeat-once switch on.
        writeSettings("0.6;1;1");
        RegisterActivity settings = start(RegisterActivity.class);
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(((Switch) settings.findViewById(R.id.ble5minOff_switch)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.repeatOnce_switch)).isChecked());
    }

    private RegisterActivity changed() {
        RegisterActivity settings = start(RegisterActivity.class);
        Spinner spinner = settings.findViewById(R.id.spinner);
        spinner.setSelection(2);
        // Calling the listener by hand gives the activity position 2 at once, as a user's pick
        // would.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        ((Switch) settings.findViewById(R.id.ble5minOff_switch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.repeatOnce_switch)).setChecked(true);
        return settings;
    }

    @Test
    public void okWritesTheChoiceAndCloseDiscardsIt() throws Exception {
        RegisterActivity discarded = changed();
        clickText(discarded, "关闭");
        assertTrue(discarded.isFinishing());
        // After close, the settings file "myspeedfile" must not exist, so the discarded changes
        // left nothing behind.
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("myspeedfile").exists());

        Locale locale = Locale.getDefault();
        // Under a German default locale a decimal would normally format with a comma, so the check
        // on "0.8;1;1" shows the value is written with a dot whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            RegisterActivity settings = changed();
            clickText(settings, "确定");
            assertTrue(settings.isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
        // Spinner position 2 is written as 0.8, followed by the two switch fields.
        assertEquals("0.8;1;1", readSettings());
    }

    @Test
    public void shopTermsAndPrivacyOpen() {
        RegisterActivity settings = start(RegisterActivity.class);
        clickText(settings, "网店");
        Intent shop = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Only the scheme of the shop address is checked, not the full link.
        assertTrue(shop.getData().toString().startsWith("https://"));

        clickText(settings, "用户协议");
        TermsActivity terms = opened(settings, TermsActivity.class);
        assertEquals(settings.getString(R.string.terms_title), terms.getSupportActionBar().getTitle());
        assertEquals(settings.getString(R.string.terms_text), shown(terms));
        clickText(settings, "隐私政策");
        PrivacyPolicyActivity privacy = opened(settings, PrivacyPolicyActivity.class);
        assertEquals(settings.getString(R.string.privacy_title), privacy.getSupportActionBar().getTitle());
        assertEquals(settings.getString(R.string.privacy_text), shown(privacy));
    }

    /**
     * Returns the text of the first view under the screen's content root, which must be a
     * TextView.
     */
    private static String shown(android.app.Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
