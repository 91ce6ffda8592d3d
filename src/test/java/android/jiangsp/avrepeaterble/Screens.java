/*
 * Runs screens under Robolectric the same way for every test class. start builds and fully sets up
 * each activity and keeps its controller, opened follows the intent a screen just started, and
 * closeScreens tears all screens down after each test. pass advances the looper clock for
 * main-thread timers and media positions, while settle sleeps so the app's real threads can work
 * and then runs what they posted. Other helpers find and press views, seed the collected database,
 * write the settings file and read static fields.
 */
package android.jiangsp.avrepeaterble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Helpers for the tests: start screens as the app does, let time pass, find views. */
public abstract class Screens {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Ends every screen, so the app's polling threads and timers stop. */
    @After
    public void closeScreens() {
        // Works backwards so that later screens end before the screens that opened them, and skips
        // screens already destroyed.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready on
        // return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** MainActivity after the privacy prompt was agreed to once. */
    MainActivity agreedStart() {
        // Storing the privacy choice as agreed keeps the first-start prompt from showing.
        SPUtil.put(RuntimeEnvironment.getApplication(), "sp_privacy", true);
        return start(MainActivity.class);
    }

    /** MainActivity connected to the remote, its battery read. */
    MainActivity connected() {
        // Fine location is granted beforehand so that Connect skips the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = agreedStart();
        click(main, R.id.btnBleConnect);
        // One second of device time and one of real time let the connection and the battery read
        // finish.
        pass(1000);
        settle(1000);
        return main;
    }

    <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the screen that from last asked for, as Android would. */
    <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // A wrong target fails with the intent in the message, and the intent stays queued, so a
        // test can still fetch it afterwards.
        if (!type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
        return start(type, intent);
    }

    /** Device time passes (media positions, timers on the main thread). */
    static void pass(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Real time passes, for the app's own threads, then the main thread runs what they posted. */
    static void settle(long ms) {
        try {
            // Sleeps on the test thread, and the looper clock does not move, so main-thread timers
            // do not fire here.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(Activity activity, int id) {
        long now = SystemClock.uptimeMillis();
        // Sends only a down event, and the looper is not idled afterwards.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The view whose text is the given word, as a person finds a button. */
    static View byText(View view, String word) {
        // Searches depth-first, so the first matching view wins, and returns null when none
        // matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(word)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), word);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickText(Activity activity, String word) {
        byText(activity.getWindow().getDecorView(), word).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Spans as the players collect them: a file row once a path, a span row each ({path, A}). */
    static void collectedSpans(String db, Object[][] spans) {
        SQLiteDatabase data = RuntimeEnvironment.getApplication().openOrCreateDatabase(db, 0, null);
        // Creates both tables from scratch, so the database must not already have them.
        data.execSQL("CREATE TABLE filename(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        data.execSQL("CREATE TABLE sentence(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");
        for (Object[] span : spans) {
            ContentValues row = new ContentValues();
            row.put("fullpath", (String) span[0]);
            row.put("title", new File((String) span[0]).getName());
            // Only the first span of a path adds a file row, marked selected, and the same
            // ContentValues then takes the span columns without isselected.
            if (DatabaseUtils.queryNumEntries(data, "filename", "fullpath = ?", new String[] {(String) span[0]}) == 0) {
                row.put("isselected", "y");
                data.insert("filename", null, row);
                row.remove("isselected");
            }
            row.put("repeatPointA", (Integer) span[1]);
            // B is always A + 2000, so {path, 83500} stores 83500 to 85500.
            row.put("repeatPointB", (Integer) span[1] + 2000);
            data.insert("sentence", null, row);
        }
        data.close();
    }

    static void writeSettings(String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("myspeedfile", 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    static String readSettings() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("myspeedfile")) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads a static field, which is how mediaPlayer and db are reached on the
        // screen classes.
        return (T) field.get(null);
    }
}
