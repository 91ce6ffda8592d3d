package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file list (TitleActivity) and the span list (SentenceActivity). */
@RunWith(RobolectricTestRunner.class)
public class FileListsTest extends Screens {
    private static final String DB = "db_collectedAudiosentence";

    private TitleActivity files() {
        SQLiteDatabase data = RuntimeEnvironment.getApplication().openOrCreateDatabase(DB, 0, null);
        data.execSQL("CREATE TABLE filename(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        data.execSQL("CREATE TABLE sentence(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            ContentValues row = new ContentValues();
            row.put("fullpath", "/music/" + name);
            row.put("title", name);
            row.put("isselected", "y");
            data.insert("filename", null, row);
        }
        int[][] spans = {{83500, 90000}, {2000, 4000}};
        for (int[] span : spans) {
            ContentValues row = new ContentValues();
            row.put("fullpath", "/music/a.mp3");
            row.put("title", "a.mp3");
            row.put("repeatPointA", span[0]);
            row.put("repeatPointB", span[1]);
            data.insert("sentence", null, row);
        }
        data.close();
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
        assertEquals("b.mp3", title(list, 0).title);
        assertEquals("a.mp3", title(list, 1).title);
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
        assertEquals("[A: 00:02     B: 00:04]", row(list, 0));
        assertEquals("[A: 01:23     B: 01:30]", row(list, 1));

        list.performItemClick(null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickText(spans, "删除");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[A: 01:23     B: 01:30]", row(list, 0));

        click(spans, R.id.btnDeleteAll);
        assertEquals("全不选", text(spans, R.id.btnDeleteAll));
        click(spans, R.id.btnDeleteAll);
        assertEquals("全选", text(spans, R.id.btnDeleteAll));
        click(spans, R.id.btnDeleteAll);
        clickText(spans, "删除");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(spans.db, "filename", "fullpath = '/music/a.mp3'"));
        clickText(spans, "确定");
        assertTrue(spans.isFinishing());
    }
}
