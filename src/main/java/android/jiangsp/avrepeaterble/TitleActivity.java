/*
 * Lists the media files that have saved repeat segments, lets a long press mark or unmark a file
 * and stores that mark in the database, and opens the segment list for a tapped file. titleList
 * and pathList are parallel lists filled together in onResume, so one position indexes both. Each
 * onResume opens the database and reloads the lists, and onPause closes it, so returning from
 * SentenceActivity shows any files it removed.
 */
package android.jiangsp.avrepeaterble;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class TitleActivity extends AppCompatActivity {
    private TitleitemAdapter adapterOfTitle;
    public ListView listViewTitle;
    public TextView txv;
    private List<CTitleoffile> titleList = new ArrayList<CTitleoffile>();
    /**
     * Holds the full path for the entry at the same position in titleList; paths are the key for
     * database updates and for the segment screen.
     */
    private List<String> pathList = new ArrayList<String>();

    //数据库
    static final String tb_filename = "filename";
    static final String tb_sentence = "sentence";
    static String db_name;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        getSupportActionBar().hide();

        Intent mIntent = this.getIntent();
        db_name = mIntent.getStringExtra("AudioOrVideo");

        txv = findViewById(R.id.textViewTitle);
        listViewTitle = findViewById(R.id.listView1);
        adapterOfTitle = new TitleitemAdapter(TitleActivity.this, R.layout.title_item, titleList);

        listViewTitle.setAdapter(adapterOfTitle);
        listViewTitle.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The new mark is written as "y" or "n" to every row with this path, and onResume
                // reads "y" as marked.
                String flag = "n";
                if (titleList.get(position).isselected) {
                    titleList.get(position).isselected = false;
                    flag = "n";
                }else {
                    titleList.get(position).isselected = true;
                    flag = "y";
                }

                adapterOfTitle.notifyDataSetChanged();

                //flag
                ContentValues values = new ContentValues();
                values.put("isselected", flag);
                // Relies on db having been opened in onResume.
                db.update(tb_filename, values,"fullpath = ? ",new String[]{pathList.get(position)});
                return true;
            }
                    });
        listViewTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent myIntent = new Intent();
                myIntent.setClass(TitleActivity.this, SentenceActivity.class);
                myIntent.putExtra("fullpath", pathList.get(position));
                myIntent.putExtra("title", titleList.get(position).title);
                myIntent.putExtra("AudioOrVideo", db_name);
                // The request code is not read back in this class; the list refreshes through
                // onResume instead.
                startActivityForResult(myIntent, 110);
            }
        });

    }

    public void ClickBtnOK(View view) {
        setResult(RESULT_OK, new Intent());

        this.finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
//数据库

        db = openOrCreateDatabase(db_name,Context.MODE_PRIVATE,null);

        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename + "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence + "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");

        // Columns are read by position, so this relies on the column order fullpath, title,
        // isselected from the CREATE statement above. The loop walks the rows from last to first,
        // reversing the order the query returns them.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tb_filename,null);
        titleList.clear();
        pathList.clear();
        if (cursor.getCount() > 0)
        {
            cursor.moveToLast();
            do{
                String fullpathC = cursor.getString(0);
                String titleC = cursor.getString(1);
                String isselected = cursor.getString(2);
                // Any value other than "y" counts as unmarked.
                CTitleoffile titleoffile = new CTitleoffile(titleC,isselected.equals("y"));
                titleList.add(titleoffile);
                pathList.add(fullpathC);
            }while (cursor.moveToPrevious());
        }
        cursor.close();
        adapterOfTitle.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Closing here pairs with the open in onResume, and each resume opens a new handle.
     */
    protected void onPause() {
        //关闭数据库
        db.close();
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }
}
