package android.jiangsp.avrepeaterble;

import android.app.Dialog;
import android.content.Context;

/**
 * The privacy prompt shown on first start. The content view is set here, so its views can be
 * looked up before show().
 */
class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
