/*
 * Seeds the audio database with two spans of /music/a.mp3 and one of /music/b.mp3, then opens the
 * file list on it. It checks that selection toggles, that a tapped file shows its spans, and that
 * deleting spans shows up in both the adapters and the tables.
 */
package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file list (TitleActivity) and the span list (SentenceActivity). */
@RunWith(RobolectricTestRunner.class)
public class FileListsTest extends Screens {
    private static final String DB = "db_collectedAudiosentence";

    private TitleActivity files() {
        // a.mp3 gets spans at 83500 and 2000 ms and b.mp3 gets one at 1000 ms, and each B is A +
        // 2000.
        collectedSpans(DB, new Object[][] {{"/music/a.mp3", 83500}, {"/music/b.mp3", 1000}, {"/music/a.mp3", 2000}});
        // The AudioOrVideo extra names the database the list reads.
        return start(TitleActivity.class, new Intent().putExtra("AudioOrVideo", DB));
    }

    private static CTitleoffile title(ListView list, int position) {
        return (CTitleoffile) list.getAdapter().getItem(position);
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewPotAB)).getText().toString();
    }

    @Test
    public void longPressTogglesSelectionAndSavesIt() {
        TitleActivity files = files();
        ListView list = files.findViewById(R.id.listView1);
        // b.mp3 is expected first even though a.mp3 was inserted first.
        assertEquals("b.mp3", title(list, 0).title);
        assertEquals("a.mp3", title(list, 1).title);
        // Each long press flips the row's flag both in memory and in the filename table, so a
        // second press sets both rows back to 'y'.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertFalse(title(list, 1).isselected);
        assertEquals(1, DatabaseUtils.queryNumEntries(files.db, "filename", "fullpath = '/music/a.mp3' and isselected = 'n'"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(2, DatabaseUtils.queryNumEntries(files.db, "filename", "isselected = 'y'"));
    }

    @Test
    public void spansOfATappedFileMarkedAndDeleted() {
        TitleActivity files = files();
        ListView titles = files.findViewById(R.id.listView1);
        titles.performItemClick(null, 1, 1);
        SentenceActivity spans = opened(files, SentenceActivity.class);
        assertEquals("a.mp3", text(spans, R.id.textViewS));
        ListView list = spans.findViewById(R.id.listViewSen);
        // Rows sort by A and show whole seconds, so A at 83500 ms prints as 01:23 and B at 85500
        // ms as 01:25.
        assertEquals("[A: 00:02     B: 00:04]", row(list, 0));
        assertEquals("[A: 01:23     B: 01:25]", row(list, 1));

        list.performItemClick(null, 0, 0);
        // After the tap on row 0 and two long presses on row 1, only row 0 is expected to be
        // deleted, leaving the 01:23 span.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickText(spans, "删除");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[A: 01:23     B: 01:25]", row(list, 0));

        // The button's label alternates between select-all and select-none, and the third press
        // selects every span.
        click(spans, R.id.btnDeleteAll);
        assertEquals("全不选", text(spans, R.id.btnDeleteAll));
        click(spans, R.id.btnDeleteAll);
        assertEquals("全选", text(spans, R.id.btnDeleteAll));
        click(spans, R.id.btnDeleteAll);
        clickText(spans, "删除");
        assertEquals(0, list.getAdapter().getCount());
        // Deleting a file's last span also removes its row from the filename table.
        assertEquals(0, DatabaseUtils.queryNumEntries(spans.db, "filename", "fullpath = '/music/a.mp3'"));
        clickText(spans, "确定");
        assertTrue(spans.isFinishing());
    }
}
