package android.jiangsp.avrepeaterble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small values, such as the privacy choice, in the app's SharedPreferences.
 */
class SPUtil {
    private static final String FILE_NAME = "sp_data";

    /**
     * Returns the stored value of key, or defaultObject when nothing is stored.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? defaultObject : value;
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }
}
