/*
 * Lists the saved A-B repeat segments of one media file and lets the user mark and delete them.
 * onCreate reads the path, title and database name from the launching intent, opens that database
 * and loads the segment rows for the path into sentenceList, which the adapter shows. Taps toggle
 * each entry's mark, and the delete and select-all buttons act on those marks. The database stays
 * open from onCreate until onDestroy, and when a file's last segment is deleted, its row in the
 * file table is removed too.
 */
package android.jiangsp.avrepeaterble;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SentenceActivity extends AppCompatActivity {
    private SentenceitemAdapter adapterOfSentence;
    public ListView listViewSentence;
    public TextView txv;
    private List<CSentenceofTitle> sentenceList = new ArrayList<CSentenceofTitle>();
    private String fullpath;
    /**
     * Records whether the select-all button last marked everything, which decides what its next
     * press does.
     */
    private boolean isAllSelected = false;

    //数据库
    static final String tb_filename = "filename";
    static final String tb_sentence = "sentence";
    /**
     * The database name arrives as the "AudioOrVideo" extra.
     */
    static String db_name;
    SQLiteDatabase db;
    private Button btnSelectAll;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentence);
        getSupportActionBar().hide();
        isAllSelected = false;

        btnSelectAll = findViewById(R.id.btnDeleteAll);


        Intent intent = this.getIntent();
        this.fullpath = intent.getStringExtra("fullpath");
        String title =  intent.getStringExtra("title");
        db_name = intent.getStringExtra("AudioOrVideo");

        txv = findViewById(R.id.textViewS);
        txv.setText(title);

        listViewSentence = findViewById(R.id.listViewSen);

        //database
        db = openOrCreateDatabase(db_name,Context.MODE_PRIVATE,null);
        // Both tables are created if absent so the query below works on a fresh database; the
        // schema matches the one TitleActivity creates.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename + "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence + "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");

        // Rows come back sorted by repeatPointA descending and the loop walks them from last to
        // first, so sentenceList ends up ascending by point A. For example, rows with points
        // 12000, 5000 and 3000 are added as 3000, 5000, 12000.
        Cursor cursor = db.query(tb_sentence,new String[]{"fullpath","repeatPointA", "repeatPointB"},"fullpath = ? ",new String[]{this.fullpath},null,null,"repeatPointA desc"); //倒序排序
        sentenceList.clear();
        // The count check is needed because the do-while reads a row before testing any move.
        if (cursor.getCount() > 0)
        {
            cursor.moveToLast();
            do{
                int repeatPointA = cursor.getInt(cursor.getColumnIndex("repeatPointA"));
                int repeatPointB = cursor.getInt(cursor.getColumnIndex("repeatPointB"));
                CSentenceofTitle sentence = new CSentenceofTitle(repeatPointA,repeatPointB,false);
                sentenceList.add(sentence);
            }while (cursor.moveToPrevious());//倒序排序
        }
        cursor.close();
        adapterOfSentence = new SentenceitemAdapter(SentenceActivity.this,R.layout.sentence_item,sentenceList);
        listViewSentence.setAdapter(adapterOfSentence);
        listViewSentence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (sentenceList.get(position).isselected) {
                    sentenceList.get(position).isselected = false;
                }else {
                    sentenceList.get(position).isselected = true;
                }
                adapterOfSentence.notifyDataSetChanged();
            }
        });
        // A long press does the same toggle as a tap, and returning true consumes the event so the
        // tap listener does not also fire.
        listViewSentence.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (sentenceList.get(position).isselected) {
                    sentenceList.get(position).isselected = false;
                }else {
                    sentenceList.get(position).isselected = true;
                }
                adapterOfSentence.notifyDataSetChanged();
                return true;
            }
        });
    }

    /**
     * Each marked entry is deleted by path plus both points, so duplicate rows with the same pair
     * go too. The list is then reloaded from the database in the same ascending order rather than
     * patched in place, with all marks cleared.
     */
    public void onClickBtnDeleteSelected(View view) {
        for (CSentenceofTitle o: sentenceList ) {
            if (o.isselected) {
                String[] keys = new String[]{this.fullpath, Integer.toString(o.repeatPointA), Integer.toString(o.repeatPointB)};
                db.delete(tb_sentence, "fullpath = ? and repeatPointA = ? and repeatPointB = ? ",keys);
            }
        }
        Cursor cursor = db.query(tb_sentence,new String[]{"fullpath","repeatPointA", "repeatPointB"},"fullpath = ? ",new String[]{this.fullpath},null,null,"repeatPointA desc");
        sentenceList.clear();
        if (cursor.getCount() > 0)
        {
            cursor.moveToLast();
            do{
                int repeatPointA = cursor.getInt(cursor.getColumnIndex("repeatPointA"));
                int repeatPointB = cursor.getInt(cursor.getColumnIndex("repeatPointB"));
                CSentenceofTitle sentence = new CSentenceofTitle(repeatPointA,repeatPointB,false);
                sentenceList.add(sentence);
            }while (cursor.moveToPrevious());
        }
        cursor.close();
        // With no segments left, the file's row is dropped so it no longer appears in the file
        // list.
        if (sentenceList.isEmpty()) {
            db.delete(tb_filename,"fullpath = ? ", new String[]{this.fullpath});
        }
        adapterOfSentence.notifyDataSetChanged();
    }

    public void onClickBtnDeleteAll(View view) {
        //如果全都选
        int count = sentenceList.size();
        // The first press marks every entry and relabels the button, and the next press clears
        // them all.
        if (isAllSelected) {
            for (int i=0; i< count; i++){
                sentenceList.get(i).isselected = false;
            }
            isAllSelected = false;
            btnSelectAll.setText("全选");
        } else {
            for (int i=0; i< count; i++){
                sentenceList.get(i).isselected = true;
            }
            isAllSelected = true;
            btnSelectAll.setText("全不选");

        }
        adapterOfSentence.notifyDataSetChanged();
    }

    public void onClickBtnOK(View view) {
        this.finish();
    }

    /**
     * Closes the database opened in onCreate, which every delete handler depends on.
     */
    protected void onDestroy() {

        //关闭数据库
        db.close();
        super.onDestroy();
    }


}
