/*
 * Each player case runs on both the audio and the video screen. The constructor chooses the
 * screen, the media file the picker returns with its expected length, and the view ids. picked()
 * selects the file through the document picker and waits for it to load, playing() then presses
 * Play, and spanMarked() adds an A–B span from 3 s to 5 s. The cases check positions, labels,
 * enabled states, the effect of the settings file, and the rows written to the collected database,
 * which is read by reflection.
 */
package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import standin.DocumentPicker;
import standin.JspSmartRemote;

/** The audio and the video player, the same cases on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest extends Screens {
    private final Class<? extends Activity> screen;
    private final String file, duration, db;
    private final int select, play, backward, forward, markA, markB, collect, title, current, total, textA, textB, edit, seek;
    private final int opener;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[] {"audio"}, new Object[] {"video"});
    }

    public PlayersTest(String kind) {
        boolean audio = kind.equals("audio");
        screen = audio ? AudioActivity.class : VideoActivity.class;
        file = audio ? "lesson1.mp3" : "movie1.mp4";
        // These are the expected lengths of the two media files, as the duration view prints them.
        duration = audio ? "01:38" : "02:04";
        db = audio ? "db_collectedAudiosentence" : "db_collectedVideosentence";
        opener = audio ? R.id.btnAudioPlay : R.id.btnVideoPlay;
        select = audio ? R.id.btnSelectAudio : R.id.btnSelectVideo;
        play = audio ? R.id.btnPlayAudio : R.id.btnPlayVideo;
        backward = audio ? R.id.btnBackwardA : R.id.btnbackwardV;
        forward = audio ? R.id.btnForwardA : R.id.btnForwardV;
        markA = audio ? R.id.btnRepeatPointA : R.id.btnRepeatPointV;
        markB = audio ? R.id.btnDoRepeatA : R.id.btnDoRepeatV;
        collect = audio ? R.id.btnCollectSentenceA : R.id.btnColletSentenceV;
        title = audio ? R.id.textAudioName : R.id.textViewTitleV;
        current = audio ? R.id.textViewCurrentA : R.id.textViewCurrentV;
        total = audio ? R.id.textViewDurationA : R.id.textViewDurationV;
        textA = audio ? R.id.textViewAA : R.id.textViewAV;
        textB = audio ? R.id.textViewBA : R.id.textViewBV;
        edit = audio ? R.id.editTextRegcoA : R.id.editTextRegcoV;
        seek = audio ? R.id.seekBarA : R.id.seekBarV;
    }

    private Activity picked(Activity player) {
        click(player, select);
        DocumentPicker.pick(player, file);
        settle(1000);
        return player;
    }

    private Activity playing() {
        Activity player = picked(start(screen));
        click(player, play);
        return player;
    }

    private MediaPlayer mediaPlayer() throws Exception {
        return field(screen, "mediaPlayer");
    }

    /** Marks A, lets time pass, marks B. */
    private void markSpan(Activity player, long ms) {
        touch(player, markA);
        // pass advances device time, so the marked span is ms long, and the marks are sent as
        // touches, not clicks.
        pass(ms);
        touch(player, markB);
    }

    /** Playing with a span marked from 3 s to 5 s. */
    private Activity spanMarked() {
        Activity player = playing();
        pass(3000);
        markSpan(player, 2000);
        return player;
    }

    @Test
    public void pickShowsTitleAndDuration() {
        Activity player = picked(start(screen));
        assertEquals(file, text(player, title));
        assertEquals(duration, text(player, total));
        assertTrue(player.findViewById(play).isEnabled());
    }

    @Test
    public void playAtStoredSpeedStepAndSeek() throws Exception {
        writeSettings("0.6;0;0");
        Activity player = playing();
        assertTrue(mediaPlayer().isPlaying());
        // The first settings field sets the playback speed.
        assertEquals(0.6f, mediaPlayer().getPlaybackParams().getSpeed(), 0);
        pass(10000);
        // Forward and Backward move 5 s, from 10000 to 15000 and back to 10000 ms, within 100 ms.
        click(player, forward);
        assertEquals(15000, mediaPlayer().getCurrentPosition(), 100);
        assertTrue(text(player, textA).endsWith("00:15"));
        click(player, backward);
        assertEquals(10000, mediaPlayer().getCurrentPosition(), 100);
        SeekBar bar = player.findViewById(seek);
        // Progress 50 lands at half the duration, so 98 s gives 00:49 and 124 s gives 01:02.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(text(player, textA).endsWith(duration.equals("01:38") ? "00:49" : "01:02"));
        click(player, play);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals("播放", text(player, play));
        click(player, play);
        // A player error resets the Play label and leaves looping off.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("播放", text(player, play));
        assertFalse(mediaPlayer().isLooping());
    }

    @Test
    public void abRepeatLoopsOnlyFromHalfASecond() throws Exception {
        Activity player = playing();
        pass(3000);
        // A 400 ms span is too short and keeps Collect disabled, while the 2000 ms span enables
        // it.
        markSpan(player, 400);
        assertFalse(player.findViewById(collect).isEnabled());
        markSpan(player, 2000);
        assertTrue(player.findViewById(collect).isEnabled());
        // The second span runs 3400–5400 ms, and 2100 ms more would reach 7500 without looping, so
        // a position under 5500 shows playback jumped back.
        pass(2100);
        settle(300);
        assertTrue(mediaPlayer().getCurrentPosition() < 5500);
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void repeatOncePausesAtA() throws Exception {
        // Setting the third settings field to 1 makes the span play once and then pause at A
        // instead of looping.
        writeSettings("1.0;0;1");
        Activity player = spanMarked();
        pass(2100);
        settle(300);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(3000, mediaPlayer().getCurrentPosition(), 100);
        assertEquals("播放", text(player, play));
    }

    @Test
    public void collectAddsFileOnceAndASpanEachTime() throws Exception {
        Activity player = spanMarked();
        // Collect stays disabled until a new span is marked.
        click(player, collect);
        assertFalse(player.findViewById(collect).isEnabled());
        markSpan(player, 1000);
        click(player, collect);
        SQLiteDatabase data = field(screen, "db");
        // The file is stored once while each collect adds a span row, and one row matches the
        // first span, with A near 3000 ms and a length of about 2000 ms.
        assertEquals(1, DatabaseUtils.queryNumEntries(data, "filename"));
        assertEquals(2, DatabaseUtils.queryNumEntries(data, "sentence"));
        assertEquals(1, DatabaseUtils.queryNumEntries(data, "sentence", "repeatPointA between 3000 and 3100 and repeatPointB - repeatPointA between 2000 and 2100"));
    }

    @Test
    public void reopeningResumesFileAndPosition() throws Exception {
        playing();
        pass(30000);
        settle(1000);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        closeScreens();
        settle(0);
        Activity again = start(screen);
        settle(0);
        assertEquals(file, text(again, title));
        assertEquals("00:30", text(again, current));
    }

    @Test
    public void clearTextAndGoBack() {
        Activity player = start(screen);
        ((EditText) player.findViewById(edit)).setText("note");
        clickText(player, "清除");
        assertEquals("", text(player, edit));
        clickText(player, "返回");
        assertTrue(player.isFinishing());
    }

    @Test
    public void remoteKeysActOnTheOpenPlayer() throws Exception {
        MainActivity main = connected();
        click(main, opener);
        Activity player = picked(opened(main, screen));
        // With no span marked yet, this key adds no span row.
        JspSmartRemote.get().pressKey(0x22);
        settle(0);
        assertEquals(0, DatabaseUtils.queryNumEntries(field(screen, "db"), "sentence"));
        JspSmartRemote.get().pressKey(0x21);
        settle(0);
        assertTrue(mediaPlayer().isPlaying());
        pass(3000);
        // Collect is expected to be enabled after these keys, pressed 1 s apart, and disabled
        // again after the next key.
        JspSmartRemote.get().pressKey(0x20);
        pass(1000);
        JspSmartRemote.get().pressKey(0x24);
        settle(0);
        assertTrue(player.findViewById(collect).isEnabled());
        JspSmartRemote.get().pressKey(0x22);
        settle(0);
        assertFalse(player.findViewById(collect).isEnabled());
    }
}
