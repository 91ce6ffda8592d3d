/*
 * Stand-in for Android's media store (the "media" content provider), which Robolectric lacks.
 * It lists the real files of one folder on the device's storage: .mp3 as audio/mpeg rows and
 * .mp4 as video/mp4 rows, with _id, _display_name, _data and mime_type, and answers queries on
 * the audio and video tables with their own selection, arguments and order.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {
    /** The folder whose files the store lists. */
    public static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Media");
    }

    /** The _id of a file, as the store gives it: its place among the folder's sorted files. */
    public static int idOf(String name) {
        return Arrays.asList(sortedNames()).indexOf(name) + 1;
    }

    private static String[] sortedNames() {
        String[] names = folder().list();
        if (names == null) names = new String[0];
        Arrays.sort(names);
        return names;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().get(1);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER, _display_name TEXT, _data TEXT, mime_type TEXT)");
        String[] names = sortedNames();
        for (int i = 0; i < names.length; i++) {
            String mime = names[i].endsWith(".mp3") ? "audio/mpeg" : names[i].endsWith(".mp4") ? "video/mp4" : "";
            if (!mime.startsWith(kind)) continue;
            ContentValues row = new ContentValues();
            row.put("_id", i + 1);
            row.put("_display_name", names[i]);
            row.put("_data", new File(folder(), names[i]).getAbsolutePath());
            row.put("mime_type", mime);
            db.insert("media", null, row);
        }
        return db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
