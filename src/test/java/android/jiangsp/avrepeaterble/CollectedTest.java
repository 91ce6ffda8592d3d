/*
 * Each play-list case runs twice, once on the collected-audio screen and once on the
 * collected-video screen. The constructor picks that screen's class, database name and view ids.
 * Most cases seed spans with collected(), start the screen and wait for it to load. They then
 * press buttons or remote keys and check labels, players and table rows, reading players and the
 * database from the screen class by reflection.
 */
package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import standin.JspSmartRemote;
import standin.MediaStoreProvider;

/** The collected-audio and collected-video play lists, the same cases on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CollectedTest extends Screens {
    private final Class<? extends Activity> screen;
    private final String db;
    private final int opener, select, play, previous, next, readAfter, title, textA, state;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> lists() {
        return Arrays.asList(new Object[] {"audio"}, new Object[] {"video"});
    }

    public CollectedTest(String kind) {
        boolean audio = kind.equals("audio");
        screen = audio ? CollectedAudioActivity.class : CollectedVideoActivity.class;
        db = audio ? "db_collectedAudiosentence" : "db_collectedVideosentence";
        opener = audio ? R.id.btnPlayCollectAudio : R.id.btnPlayCollect;
        select = audio ? R.id.btnSelectAudioC : R.id.btnSelectVideoC;
        play = audio ? R.id.btnPlayAudioC : R.id.btnPlayVideoC;
        previous = audio ? R.id.btnPreviouseSentenceA : R.id.btnPreviouseSentenceV;
        next = audio ? R.id.btnNextSentenceA : R.id.btnNextSentenceV;
        readAfter = audio ? R.id.btnReadAfterA : R.id.btnReadAfterV;
        title = audio ? R.id.textViewTitleCA : R.id.textViewTitleCV;
        textA = audio ? R.id.textViewACA : R.id.textViewACV;
        state = audio ? R.id.connect_stateCA : R.id.connect_stateCV;
    }

    /** Spans collected from two files that are in the media store and one that is gone. */
    private void collected() {
        // Each entry is {file name, A in ms}, and collectedSpans sets B to A + 2000, so the
        // lesson1 spans run 2–4 s and 10–12 s and the lesson2 span runs 20–22 s.
        Object[][] spans = {{"lesson2.mp3", 20000}, {"lesson1.mp3", 10000}, {"gone.mp3", 1000}, {"lesson1.mp3", 2000}};
        // Turns each name into a path in the media-store folder, so lesson1 and lesson2 can be
        // found by path.
        for (Object[] span : spans) span[0] = new File(MediaStoreProvider.folder(), (String) span[0]).getPath();
        collectedSpans(db, spans);
    }

    private Activity loaded() {
        collected();
        Activity list = start(screen);
        // Gives the screen real time for its loading work to post results to the main thread.
        settle(1000);
        return list;
    }

    private MediaPlayer player(String name) throws Exception {
        return field(screen, name);
    }

    @Test
    public void playListByPathThenAPurgesGoneFiles() throws Exception {
        Activity list = loaded();
        // Spans are expected in order of path, then A, so lesson1 at 2000 ms comes first and shows
        // as 00:02, and the rows of the missing file are dropped from both tables.
        assertEquals("lesson1.mp3", text(list, title));
        assertEquals("[A:00:02", text(list, textA));
        assertTrue(list.findViewById(play).isEnabled());
        assertFalse(list.findViewById(next).isEnabled());
        SQLiteDatabase data = field(screen, "db");
        assertEquals(2, DatabaseUtils.queryNumEntries(data, "filename"));
        assertEquals(0, DatabaseUtils.queryNumEntries(data, "sentence", "title = 'gone.mp3'"));
    }

    @Test
    public void emptyListLeavesControlsDisabled() {
        MainActivity main = connected();
        click(main, opener);
        Activity list = opened(main, screen);
        settle(1000);
        // No spans were seeded, so these keys must leave the controls disabled and the title
        // empty.
        JspSmartRemote.get().pressKey(0x24);
        JspSmartRemote.get().pressKey(0x20);
        settle(0);
        assertFalse(list.findViewById(play).isEnabled());
        assertFalse(list.findViewById(readAfter).isEnabled());
        assertEquals("", text(list, title));
    }

    @Test
    public void spanLoopsAndNextPreviousWrap() throws Exception {
        Activity list = loaded();
        click(list, play);
        // The span runs 2000–4000 ms, and 2100 ms past its start would reach 4100 without the
        // loop, so a position under 4000 shows playback jumped back to A.
        pass(2100);
        settle(300);
        assertTrue(player("mediaPlayer").getCurrentPosition() < 4000);
        // Traced order: 00:02, then 00:10 in lesson1, then lesson2 at 00:20, after which Next
        // wraps to 00:02 and Previous wraps back to 00:20.
        click(list, next);
        assertEquals("[A:00:10", text(list, textA));
        click(list, next);
        assertEquals("lesson2.mp3", text(list, title));
        click(list, next);
        assertEquals("[A:00:02", text(list, textA));
        click(list, previous);
        assertEquals("[A:00:20", text(list, textA));
        assertTrue(player("mediaPlayer").isPlaying());
    }

    @Test
    public void readAfterRecordsComparesAndCancels() throws Exception {
        Activity list = loaded();
        click(list, play);
        // The cycle is to record for 3 s, press again to hear the recording, let the span and the
        // recording alternate, and then press a third time to restore the plain label and keep the
        // span playing.
        click(list, readAfter);
        assertEquals("正在录音......", text(list, state));
        assertEquals("对比", text(list, readAfter));
        assertFalse(list.findViewById(select).isEnabled());
        assertFalse(player("mediaPlayer").isPlaying());
        pass(3000);
        click(list, readAfter);
        assertEquals("取消", text(list, readAfter));
        assertTrue(player("recordPlayer").isPlaying());
        // The 3100 ms covers the 3 s recording played back, after which the span is expected to
        // play again.
        pass(3100);
        assertTrue(player("mediaPlayer").isPlaying());
        // The 2100 ms covers the 2 s span, so the recording is expected to be playing once more.
        pass(2100);
        settle(300);
        assertTrue(player("recordPlayer").isPlaying());
        click(list, readAfter);
        assertEquals("跟读", text(list, readAfter));
        assertTrue(player("mediaPlayer").isPlaying());
        assertTrue(list.findViewById(select).isEnabled());
    }

    @Test
    public void selectThenOkReloadsThePlayList() {
        Activity list = loaded();
        click(list, select);
        TitleActivity files = opened(list, TitleActivity.class);
        ListView view = files.findViewById(R.id.listView1);
        // A long press on the first file row deselects it, and once the list reloads with only
        // lesson2.mp3 selected, that file becomes the first title.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        clickText(files, "确定");
        assertTrue(files.isFinishing());
        // Hands the result to the play list by hand, matched to the intent that opened
        // TitleActivity, the way Android does on return.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        settle(1000);
        assertEquals("lesson2.mp3", text(list, title));
    }

    @Test
    public void remoteKeysActOnTheOpenPlayList() throws Exception {
        collected();
        MainActivity main = connected();
        click(main, opener);
        Activity list = opened(main, screen);
        settle(1000);
        JspSmartRemote.get().pressKey(0x21);
        settle(0);
        assertTrue(player("mediaPlayer").isPlaying());
        JspSmartRemote.get().pressKey(0x24);
        settle(0);
        assertEquals("[A:00:10", text(list, textA));
        // After this pair of keys the span stays at 00:10 and playback is expected to be stopped.
        JspSmartRemote.get().pressKey(0x23);
        JspSmartRemote.get().pressKey(0x24);
        settle(0);
        assertEquals("[A:00:10", text(list, textA));
        assertFalse(player("mediaPlayer").isPlaying());
    }
}
