/*
 * Stand-in for the system document picker: answers the activity's pending OPEN_DOCUMENT request
 * with the document URI that the picker gives for a media store file ("audio:<_id>" or
 * "video:<_id>" as its document id).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import org.robolectric.shadows.ShadowActivity;

public class DocumentPicker {
    public static void pick(Activity activity, String name) {
        String kind = name.endsWith(".mp4") ? "video" : "audio";
        Intent data = new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", kind + ":" + MediaStoreProvider.idOf(name)));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }
}
