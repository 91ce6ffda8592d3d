/*
 * Plays short A–B segments ("sentences") of audio or video files whose paths and repeat points are
 * kept in a local SQLite database. It loops each segment and offers a record-and-compare
 * read-after mode, with on-screen buttons and Bluetooth key bytes calling the same static
 * handlers. RefrushToPlay loads the selected sentences into parallel lists and flags a deferred
 * load. The worker thread's main-thread refresh then prepares the clip, and onPrepared seeks to A
 * and sets the buttons. Every 20 ms the worker seeks back to A once the position reaches B, and in
 * compare mode it hands over to the recording player, whose completion hands back in onCompletion.
 * Players, lists, views and mode flags are static fields shared by all these paths, and
 * mRecordState steps 0, 1, 2 and back to 0 through readAfter.
 */
package android.jiangsp.avrepeaterble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity listens to both players, so its onCompletion runs when either mediaPlayer or
 * recordPlayer finishes; onPrepared, onError and onVideoSizeChanged are registered on mediaPlayer
 * only.
 */
public class CollectedVideoActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // mediaPlayer is created in onCreate before this callback is added, so it exists when
            // a surface appears, and the display is attached on every new surface.
            mediaPlayer.setDisplay(surfaceHolder);
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    //bluetooth key names
    static final int BLE_KEY_RELEASE = 0x00;
    /**
     * These are matched against the first byte of the key characteristic in onCharacteristicRead.
     * All are below 0x80, so a sign-extended byte compares equal to them. SP03 is matched but does
     * nothing.
     */
    static final int BLE_KEY_SP00 = 0x24;
    static final int BLE_KEY_SP01 = 0x20;
    static final int BLE_KEY_SP02 = 0x21;
    static final int BLE_KEY_SP03 = 0x22;
    static final int BLE_KEY_SP04 = 0x23;
    /**
     * Last key byte received, overwritten by every key read.
     */
    static byte keyValue_save;

    /**
     * Shows Bluetooth status text from onBleMessage and the recording notice from readAfter;
     * onBleMessage leaves it alone while mRecordState is 1.
     */
    private static TextView connect_state;
    private static String DeviceName;
    /**
     * Cleared on every handled key press.
     */
    static boolean DeviceNameFlag;
    /**
     * Created during class initialization, so each is bound to the looper of the thread that first
     * initializes this class; key and status runnables run there.
     */
    static Handler mHandlerKey = new Handler();
    static Handler mHandlerState = new Handler();

    //RSSI
    static final int rssibufferSize = 10;
    int[] rssibuffer = new int[rssibufferSize];
    int rssibufferIndex = 0;
    boolean rssiUsedFalg = false;
    private final String ACTION_NAME_RSSI = "AMOMCU_RSSI";
    private final String ACTION_CONNECT = "AMOMCU_CONNECT";

    /**
     * Database name, also sent to TitleActivity as the AudioOrVideo extra.
     */
    static final String db_name = "db_collectedVideosentence";
    /**
     * filename rows mark whole media files and whether they are selected ('y'); sentence rows each
     * hold one A–B segment and are linked to a file by fullpath.
     */
    static final String tb_filename = "filename";
    static final String tb_sentence = "sentence";
    /**
     * Opened in onCreate and closed in onDestroy; the queries here run on the main thread, from
     * onCreate and onActivityResult.
     */
    private static SQLiteDatabase db;
    /**
     * Static so the static key handlers and the worker can reach them; onDestroy releases them and
     * sets them to null.
     */
    private static MediaPlayer mediaPlayer = null;
    private static MediaPlayer recordPlayer = null;
    private static MediaRecorder mediaRecorder = null;
    /**
     * Only readAfter moves it between 0, 1 and 2; onDestroy resets it to 0.
     */
    private static int mRecordState = 0;//0:normal playing 1:recording 2:playing myShadowing
    private static TextView txvTitle;
    private static TextView txvCurrent;
    private static TextView txvDuration;
    private static TextView txvRepeatPointA;
    private static TextView txvRepeatPointB;
    /**
     * Progress is a percentage of the duration: for example, position 45000 of 180000 ms gives 25.
     */
    public static SeekBar seekBar;
    /**
     * True while mediaPlayer should be advancing; the worker's A–B check and the seek-bar refresh
     * act only when it is set.
     */
    private static boolean isPlaying;
    /**
     * Segment bounds in milliseconds, the unit of seekTo and getCurrentPosition, copied from the
     * current sentence.
     */
    private static int RepeatPosA;
    private static int RepeatPosB;
    /**
     * Set in onPrepared, so the worker does not loop A–B until the first clip has been prepared.
     */
    private boolean isRepeating;
    private static String recordFilename;
    private static String mediaFilepath;
    private static String mediaTitle;
    /**
     * Duration and current position in milliseconds, written by both the worker and the main
     * thread.
     */
    private static int mperdur;
    private static int mpercp;
    /**
     * Loaded by getSpeed and applied in playVideo each time playback resumes outside compare mode.
     */
    private static float  m_speed =1.0f;
    /**
     * Index into both sentence lists; navigation wraps it at either end.
     */
    private static int m_CurrentSentence = 0;
    private static List<String> ListOfSelectedFile = new ArrayList<String>();
    /**
     * ListOfSelectedSentence and ListOfSelectedSentenceTitle are parallel. RefrushToPlay adds to
     * both in the same step, so one index selects a segment and its title.
     */
    private static List<CSelectedSentence> ListOfSelectedSentence = new ArrayList<CSelectedSentence>();
    private static List<String> ListOfSelectedSentenceTitle = new ArrayList<String>();
    /**
     * In compare mode these mark which player is the current side, so playVideo resumes the right
     * one after a pause; playRecord and onCompletion swap them.
     */
    private static boolean m_isPlayingMedia = false;
    private static boolean m_isPlayingRecord = false;
    /**
     * When true, reaching B pauses at A, and the recording waits for a play press instead of
     * starting on its own.
     */
    private static boolean m_repeatOnlyOne = false;//定义是否单句重复播放
    /**
     * Read from the settings file by getSpeed; defaults to true.
     */
    private static boolean m_5minOff=true;
    private static Button btnSelect;
    private static Button btnPlayVideo;
    private static Button btnPreviouseSentence;
    private static Button btnNextSentence;
    private static Button btnReadAfter;

    /**
     * Created with the activity on the main thread; the worker posts its periodic refresh here, so
     * UI and player setup happen on that thread.
     */
    Handler JspHandler = new Handler();
    /**
     * Both are reset when the worker starts; count counts 20 ms ticks between refreshes.
     */
    private static int rpDelay;
    private static int count;
    /**
     * Volatile so the worker sees onDestroy's write at its next loop check.
     */
    volatile boolean bExitThread;
    MyVideoThread videoThread;
    /**
     * 0 means idle and 1 means a sentence list was loaded and awaits preparing. 2 means the
     * worker's refresh has started preparing it; onPrepared then leaves the clip paused and
     * returns the state to 0.
     */
    private int m_RefrushState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen, with the screen kept on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_collected_video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // getSupportActionBar returns null when the theme has no action bar, and the catch
            // covers that case.
            this.getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        //申请读取SD卡权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Each permission is requested on its own with request code 1; setup carries on
            // without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        //申请录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        //录音文件名
        recordFilename = getExternalCacheDir().getAbsolutePath();//获得私有存储目录（不需要申请权限）
        // Every read-after records into this one file, overwriting the previous take.
        recordFilename += "/AVReplyingrecord.3gp";
        //预录音放音器
        recordPlayer = new MediaPlayer();
        // Only its completion is listened to; that ends the recording side of compare mode.
        recordPlayer.setOnCompletionListener(this);
        //视频播放器
        mediaPlayer = new MediaPlayer();
        // Listeners are set before any prepareAsync call, so onPrepared is never missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        isPlaying=false;

        surfaceView = findViewById(R.id.surfaceView2);
        holder = surfaceView.getHolder();
        holder.addCallback(surfaceHolderCallback);

        btnSelect = findViewById(R.id.btnSelectVideoC);
        btnSelect.setOnClickListener(this);

        btnPlayVideo = findViewById(R.id.btnPlayVideoC);
        btnPlayVideo.setOnClickListener(this);

        btnPreviouseSentence = findViewById(R.id.btnPreviouseSentenceV);
        btnPreviouseSentence.setOnClickListener(this);

        btnNextSentence = findViewById(R.id.btnNextSentenceV);
        btnNextSentence.setOnClickListener(this);

        btnReadAfter = findViewById(R.id.btnReadAfterV);
        btnReadAfter.setOnClickListener(this);

        // Controls stay disabled until onPrepared enables them for a prepared clip.
        btnPlayVideo.setEnabled(false);
        btnPreviouseSentence.setEnabled(false);
        btnNextSentence.setEnabled(false);
        btnReadAfter.setEnabled(false);

        connect_state = findViewById(R.id.connect_stateCV);

        txvCurrent = findViewById(R.id.textViewCurrentCV);
        txvDuration = findViewById(R.id.textViewDurationCV);
        txvRepeatPointA = findViewById(R.id.textViewACV);
        txvRepeatPointB = findViewById(R.id.textViewBCV);
        txvTitle = findViewById(R.id.textViewTitleCV);

        seekBar = findViewById(R.id.seekBarCV);
        seekBar.setProgress(0);

        // Settings are read before the first clip, so speed and single-repeat apply from the
        // start.
        getSpeed();

        Intent intent = getIntent();
        intent.getStringExtra("IsBleConnected");

        //create table if not exist
        db = openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        // fullpath links the two tables; isselected holds 'y' for files chosen for playback.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename + "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence + "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");

        //显示选择的字幕
        RefrushToPlay();

        //创建线程
        bExitThread = false;
        // Its first refresh, after about 25 ticks, prepares the clip that RefrushToPlay flagged.
        videoThread = new MyVideoThread();
        videoThread.start();

    }

    /**
     * Runs until onDestroy sets bExitThread. Each 20 ms tick enforces the A–B loop and the compare
     * hand-over, and every 25th tick posts JspRunnable to the main thread.
     */
    public class MyVideoThread extends Thread {
        @Override
        public void run() {
            count = 0;
            rpDelay = 0;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (!Thread.currentThread().isInterrupted() && bExitThread == false) {
                count++;
                if (mediaPlayer != null) {
                    // Example with A at 5000 and B at 8000: the first tick that reads 8000 or more
                    // seeks back to 5000, so playback can pass B by about one tick before looping.
                    if (isPlaying && isRepeating) {
                            mpercp = mediaPlayer.getCurrentPosition();
                            if (mpercp >= RepeatPosB) {
                                mediaPlayer.seekTo(RepeatPosA);

                                // Single-repeat mode stops at A after each pass. Label updates go
                                // through runOnUiThread because this code runs on the worker.
                                if (m_repeatOnlyOne == true) {
                                    mediaPlayer.pause();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                btnPlayVideo.setText("播放");
                                            }
                                    });
                                }
                                // In compare mode, reaching B plays the recording. Inside this
                                // branch mRecordState is 2, so both tests reduce to
                                // m_repeatOnlyOne. In continuous mode the clip pauses, the label
                                // reads pause and playRecord starts the recording. In single mode
                                // the clip is already paused, and the recording waits for a play
                                // press.
                                if (mRecordState == 2) {
                                    if (m_repeatOnlyOne == false) mediaPlayer.pause();
                                    if (m_repeatOnlyOne == false || mRecordState == 1) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    btnPlayVideo.setText("暂停");
                                                }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    btnPlayVideo.setText("播放");
                                                }
                                        });
                                    }
                                    playRecord();
                                }
                            }
                    }

                    // The refresh runs roughly every half second: 25 ticks plus the work done in
                    // them.
                    if (count >= 25) {
                        count = 0;
                        JspHandler.post(JspRunnable);
                    }
                }

                try {
                    Thread.sleep(20);//等待20ms
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * Runs on the main thread through JspHandler, so the deferred prepare and the seek-bar
         * update happen there.
         */
        Runnable JspRunnable = new Runnable() {
            public synchronized void run() {

                // A flagged load is prepared once; moving to 2 tells onPrepared to leave it
                // paused.
                if (m_RefrushState == 1) {
                    CollectedVideoActivity.prepareVideo();
                    m_RefrushState = 2;
                }
                if (isPlaying == true) {
                    mperdur = mediaPlayer.getDuration();
                    // A zero or negative duration skips the update and avoids dividing by zero.
                    if (mperdur > 0) {
                        mpercp = mediaPlayer.getCurrentPosition();
                        seekBar.setProgress(mpercp * 100 / mperdur);
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Each button maps to one action; Bluetooth keys in onCharacteristicRead reach the same
        // actions, except selectSentence.
        switch (v.getId()) {
            case R.id.btnSelectVideoC: {
                selectSentence();
                break;
            }
            case R.id.btnPlayVideoC: {
                playVideo();
                break;
            }
            case R.id.btnPreviouseSentenceV: {
                previouseSentence();
                break;
            }
            case R.id.btnNextSentenceV: {
                nextSentence();
                break;
            }
            case R.id.btnReadAfterV: {
                readAfter();
                break;
            }
            default:
                break;
        }
    }

    private static void playVideo() {
        // Bluetooth keys call this directly, so the button's enabled state is checked here too.
        if (btnPlayVideo.isEnabled() == false) return;

        // Outside compare mode this toggles mediaPlayer. Pausing also disables navigation and
        // read-after, so those work only while playing.
        if (mRecordState != 2) {
            if (mediaPlayer.isPlaying()) {
                isPlaying = false;
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");

                btnPreviouseSentence.setEnabled(false);
                btnNextSentence.setEnabled(false);
                btnReadAfter.setEnabled(false);
            } else {
                isPlaying = true;
                // Speed is reapplied from m_speed on every resume.
                PlaybackParams pp = mediaPlayer.getPlaybackParams();
                pp.setSpeed(m_speed);
                mediaPlayer.setPlaybackParams(pp);
                mediaPlayer.start();
                btnPlayVideo.setText("暂停");

                btnPreviouseSentence.setEnabled(true);
                btnNextSentence.setEnabled(true);
                btnReadAfter.setEnabled(true);
            }
        }
        // Pauses whichever player is running; if neither runs, resumes the side flagged by
        // m_isPlayingMedia or m_isPlayingRecord.
        if (mRecordState == 2) {//the sentence is repeating(the video and my shadowing is played)
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");
            } else if (recordPlayer.isPlaying()) {
                recordPlayer.pause();
                btnPlayVideo.setText("播放");
            } else {
                if (m_isPlayingMedia) {
                    mediaPlayer.start();
                    btnPlayVideo.setText("暂停");
                }
                if (m_isPlayingRecord) {
                    recordPlayer.start();
                    btnPlayVideo.setText("暂停");
                }
            }
        }
    }

    /**
     * Wraps to the first sentence. Bluetooth keys reach this without the button-enabled check, so
     * it does nothing itself on an empty list or during a read-after.
     */
    private static void nextSentence() {
        if (ListOfSelectedSentence.isEmpty() || mRecordState != 0) return;
        m_CurrentSentence++;
        if (m_CurrentSentence >= ListOfSelectedSentence.size()) {
            m_CurrentSentence = 0;
        }

        // Path, title and A–B are all copied from the new index before preparing, because
        // prepareVideo and onPrepared read these fields.
        mediaFilepath = ListOfSelectedSentence.get(m_CurrentSentence).fullpath;
        mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
        RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
        RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;

        // After stop, prepareVideo resets the player. onPrepared then seeks to the new A and
        // starts playback unless m_RefrushState is 2.
        mediaPlayer.stop();
        CollectedVideoActivity.prepareVideo();

    }

    /**
     * Wraps to the last sentence, with the same conditions as nextSentence.
     */
    private static void previouseSentence() {
        if (ListOfSelectedSentence.isEmpty() || mRecordState != 0) return;
        // Example with three sentences: index 0 goes to -1, which wraps to 2.
        m_CurrentSentence--;
        if (m_CurrentSentence < 0) {
            m_CurrentSentence = ListOfSelectedSentence.size()-1;
        }

        mediaFilepath = ListOfSelectedSentence.get(m_CurrentSentence).fullpath;
        mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
        RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
        RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;

        // Same preparation path as in nextSentence.
        CollectedVideoActivity.prepareVideo();

    }

    /**
     * Pauses a playing clip and opens TitleActivity for choosing; the result comes back to
     * onActivityResult under request code 130.
     */
    private void selectSentence() {
        if (btnPlayVideo.isEnabled() == true) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");

                btnPreviouseSentence.setEnabled(false);
                btnNextSentence.setEnabled(false);
                btnReadAfter.setEnabled(false);
            }
        }

        Intent intent = new Intent();
        intent.setClass(CollectedVideoActivity.this, TitleActivity.class);
        intent.putExtra("AudioOrVideo", db_name);
        startActivityForResult(intent, 130);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result reloads the sentence lists; a cancelled pick leaves the current clip
        // in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 130: {
                    //显示选择的字幕
                    RefrushToPlay();
                }
            }
        }
    }

    /**
     * Rebuilds the sentence lists in three passes. It prunes database rows whose files MediaStore
     * no longer lists, collects the selected files, then reads each file's sentences. A non-empty
     * result selects the first sentence and flags it for the worker; an empty one disables the
     * playback controls.
     */
    private void RefrushToPlay() {
        ListOfSelectedFile.clear();
        ListOfSelectedSentence.clear();
        ListOfSelectedSentenceTitle.clear();

        //consistency check and synchronizes the files in db with the disk files
        final String []selectedFlagArgs = {"y"};
        // Sorted by fullpath descending and walked from the last row back, so files are visited in
        // ascending path order; the two later queries use the same pattern.
        Cursor cali_filequery = db.query(tb_filename, new String[] {"fullpath"}, null, null, null, null, "fullpath desc");

        if(cali_filequery.getCount() > 0 ) {
            cali_filequery.moveToLast();
            do {
                String filename = cali_filequery.getString(cali_filequery.getColumnIndex("fullpath"));
                boolean existed = false;

                // Each stored path is compared with the DATA column (index 2) of every audio/mpeg
                // or audio/amr entry, then of every video/mp4, video/avi or video/flv entry. A
                // match in either scan keeps it, and both scans are repeated for each stored file.
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA},
                        "mime_type=? or mime_type=? ", new String[]{"audio/mpeg", "audio/amr"}, null);
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(2) != null) {
                            if (filename.equals(cursor.getString(2))) {
                                existed = true;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA},
                        "mime_type=? or mime_type=? or mime_type=? ", new String[]{"video/mp4", "video/avi", "video/flv"}, null);
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(2) != null) {
                            if (filename.equals(cursor.getString(2))) {
                                existed = true;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // A file's sentences are deleted along with its file row, so no sentence points at
                // a missing file.
                if (existed == false) {
                    //delete the file record in db
                    final String[] filearg = {filename};
                    db.delete(tb_sentence,"fullpath = ? ",filearg);
                    db.delete(tb_filename,"fullpath = ? ",filearg);
                }
            }while (cali_filequery.moveToPrevious());
        }
        cali_filequery.close();

        // Only files flagged 'y' contribute sentences.
        Cursor filequery = db.query(tb_filename, new String[] {"fullpath, isselected"}, "isselected = ? ", selectedFlagArgs, null, null, "fullpath desc");
        if(filequery.getCount() > 0 ) {
            filequery.moveToLast();
            do {
                String filename = filequery.getString(filequery.getColumnIndex("fullpath"));
                ListOfSelectedFile.add(filename);
            }while (filequery.moveToPrevious());
        }
        filequery.close();

        for (String filename:ListOfSelectedFile) {
            final String [] filearg = {filename};
            // Reading repeatPointA descending from the back gives ascending A: A values 9000, 2000
            // and 5000 come out as 2000, 5000, 9000. The list is therefore grouped by file in path
            // order, with each group in A order.
            final Cursor sentencequery = db.query(tb_sentence, new String[] {"fullpath, title, repeatPointA, repeatPointB"}, "fullpath = ? ", filearg, null, null, "repeatPointA desc");
            if (sentencequery.getCount() > 0) {
                sentencequery.moveToLast();
                do {
                    String fullpath = sentencequery.getString(sentencequery.getColumnIndex("fullpath"));
                    int repeatpointA = sentencequery.getInt(sentencequery.getColumnIndex("repeatPointA"));
                    int repeatpointB = sentencequery.getInt(sentencequery.getColumnIndex("repeatPointB"));
                    // Segment and title are added in the same iteration, which keeps the two lists
                    // index-aligned.
                    CSelectedSentence selectedsentence = new CSelectedSentence(fullpath, repeatpointA,repeatpointB);
                    ListOfSelectedSentence.add(selectedsentence);

                    String title = sentencequery.getString(sentencequery.getColumnIndex("title"));
                    ListOfSelectedSentenceTitle.add(title);
                }while (sentencequery.moveToPrevious());
            }

            sentencequery.close();
        }

        // m_RefrushState becomes 1 only after path, title and A–B are set, so the worker's refresh
        // prepares a complete sentence.
        if (ListOfSelectedSentence.isEmpty() == false) {
            m_RefrushState = 0;
            m_CurrentSentence = 0;

            mediaFilepath = ListOfSelectedSentence.get(0).fullpath;
            mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
            RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
            RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;
            m_RefrushState = 1;
        } else {
            // With nothing selected, every playback control is disabled and the title is cleared;
            // the player is not touched.
            btnPlayVideo.setText("播放");
            btnPlayVideo.setEnabled(false);

            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
            btnReadAfter.setEnabled(false);

            txvTitle.setText("");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Acts only when the recording side has finished: it rewinds the clip to A and flags the
        // media side. Continuous mode restarts the clip, which reaches B and hands back to the
        // recording through the worker; single mode waits, showing the play label.
        if (m_isPlayingRecord == true) {
            recordPlayer.stop();
            m_isPlayingRecord = false;
            m_isPlayingMedia = true;
            mediaPlayer.seekTo(RepeatPosA);
            if (m_repeatOnlyOne == false) {
                btnPlayVideo.setText("暂停");
                isPlaying = true;
                mediaPlayer.start();
            } else {
                btnPlayVideo.setText("播放");
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion, which changes nothing
        // unless the recording side is flagged.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Each prepared clip starts at its A point. Example: A at 30000 ms in a 120000 ms file
        // sets the seek bar to 25.
        mediaPlayer.seekTo(RepeatPosA);

        mperdur = mediaPlayer.getDuration();
        seekBar.setProgress(RepeatPosA*100/mperdur);
        //标题、重复点等

        txvTitle.setText(mediaTitle);
        // secToTime takes whole seconds, so milliseconds are divided by 1000 first; A at 65500 ms
        // shows as [A:01:05.
        txvRepeatPointA.setText("[A:"+secToTime(RepeatPosA/1000));
        txvRepeatPointB.setText("B:"+secToTime(RepeatPosB/1000)+"]");
        txvDuration.setText(secToTime(mperdur/1000));
        isRepeating = true;

        // State 2 is the deferred load from RefrushToPlay: only play is enabled and nothing
        // starts. Otherwise, as after navigation, playback starts at once with navigation and
        // read-after enabled.
        if (m_RefrushState == 2) {
            m_RefrushState = 0;
            btnPlayVideo.setText("播放");
            btnPlayVideo.setEnabled(true);

            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
            btnReadAfter.setEnabled(false);

            isPlaying = false;
        } else {
            btnPlayVideo.setText("暂停");
            btnPlayVideo.setEnabled(true);

            btnPreviouseSentence.setEnabled(true);
            btnNextSentence.setEnabled(true);
            btnReadAfter.setEnabled(true);
            isPlaying = true;
            mediaPlayer.start();
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        // Scales the surface to fit linearLayout3 while keeping the aspect ratio, enlarging small
        // videos as well as shrinking large ones. Example: 1920x1080 in a 1080x600 layout gives
        // ratios 1.78 and 1.8, and the larger, 1.8, yields 1067x600.
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        LinearLayout ll = findViewById(R.id.linearLayout3);
        int screenWidth = ll.getWidth();
        int screenHeight = ll.getHeight();

        //防止大视频以 原始大小 显示
        float ratio = Math.max((float)videoWidth/(float)screenWidth,(float)videoHeight/(float)screenHeight);
        int surfaceWidth = (int)Math.ceil((float)videoWidth/ratio);
        int surfaceHeight = (int)Math.ceil((float)videoHeight/ratio);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(surfaceWidth, surfaceHeight);
        layoutParams.gravity = Gravity.CENTER;
        surfaceView = findViewById(R.id.surfaceView2);
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * bExitThread ends the worker within one 20 ms tick. It is waited for and its pending refreshes
     * are dropped, so neither reaches the released players.
     */
    @Override
    protected void onDestroy() {
        bExitThread = true;
        try {
            videoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        JspHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
        // mRecordState is static, so it is reset here for a later instance to start in normal
        // playback.
        mRecordState = 0;
        db.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses as playVideo would but never resumes; onResume leaves restarting to the user. In
        // compare mode the side flags are kept, so a play press resumes the same side.
        if (mRecordState != 2) {
            if (mediaPlayer.isPlaying()) {
                isPlaying = false;
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");

                btnPreviouseSentence.setEnabled(false);
                btnNextSentence.setEnabled(false);
                btnReadAfter.setEnabled(false);
            }
        }
        if (mRecordState == 2) {//the sentence is repeating(the video and my shadowing is played)
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");
            } else if (recordPlayer.isPlaying()) {
                recordPlayer.pause();
                btnPlayVideo.setText("播放");
            }
        }
        super.onPause();
    }

    public void onClickBtnGobackCV(View v) {
        // finish leads to onDestroy, which stops the worker and releases the players.
        finish();
    }

    public void onClickBtnClearCV(View v) {
        EditText et = findViewById(R.id.editTextRegcoCV);
        et.setText("");
    }

    /**
     * Cycles one button through three modes. It starts recording (0 to 1), stops it and plays it
     * back for comparison (1 to 2), and cancels back to the looping clip (2 to 0).
     */
    private static void readAfter() {
        if (mRecordState == 0) {
            mediaPlayer.pause();

            try {
                mediaRecorder = new MediaRecorder();
                // Setter order follows MediaRecorder's state rules: source before format, format
                // before file and encoder, and all of them before prepare.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置音源为Micphone
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 设置输出格式
                mediaRecorder.setOutputFile(recordFilename);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置音频编码
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // An unprepared recorder cannot start, so read-after stays in state 0.
                mediaRecorder.release();
                mediaRecorder = null;
                return;
            }
            // Only the read-after button stays usable during recording, so the list, clip and
            // segment cannot change meanwhile.
            mRecordState = 1;
            btnReadAfter.setText("对比");
            connect_state.setText("正在录音......");
            mediaRecorder.start();

            btnSelect.setEnabled(false);
            btnPlayVideo.setEnabled(false);
            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
        } else {
            if (mRecordState == 1) {
                btnReadAfter.setText("取消");

                connect_state.setText("");

                // Stopping finalizes the recording file before playRecord opens it.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;


                btnPlayVideo.setEnabled(true);
                btnPlayVideo.setText("暂停");

                // playRecord runs while mRecordState is still 1, which makes it start the
                // recording even in single-repeat mode; the state moves to 2 only afterwards.
                playRecord();

                mRecordState = 2;
            } else {
                // Cancel returns to normal mode, restarting the clip from A with all controls
                // enabled again.
                mRecordState = 0;
                recordPlayer.stop();
                btnReadAfter.setText("跟读");

                mediaPlayer.seekTo(RepeatPosA);
                mediaPlayer.start();

                btnSelect.setEnabled(true);
                btnPlayVideo.setEnabled(true);
                btnPreviouseSentence.setEnabled(true);
                btnNextSentence.setEnabled(true);

            }
        }

    }

    /**
     * Loads the recording synchronously and marks the recording side as current before any start,
     * so onCompletion and playVideo see the right side. It starts at once in continuous mode or
     * when called from readAfter in state 1; otherwise it waits for a play press. On an I/O error
     * the flags stay as they were.
     */
    private static void playRecord() {
        try {
            recordPlayer.reset();
            recordPlayer.setDataSource(recordFilename);
            recordPlayer.prepare();

            m_isPlayingRecord = true;
            m_isPlayingMedia = false;
            if (m_repeatOnlyOne == false || mRecordState == 1) recordPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * reset returns the player to idle from any state, so this can follow playback, a stop or an
     * error; mediaFilepath must already name the new clip. prepareAsync returns at once and
     * onPrepared carries on, while isPlaying stays cleared so the worker ignores the player until
     * then.
     */
    public static void prepareVideo() {
        try {
            isPlaying = false;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaFilepath);
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats whole seconds as mm:ss under an hour and as hh:mm:ss otherwise; zero or negative
     * input gives 00:00. Example: 3725 is 62 minutes, so hours 1, minutes 2 and seconds
     * 3725-3600-120=5, shown as 01:02:05.
     */
    private String secToTime(int ss) {
        String sTime = "";
        if (ss <= 0) return "00:00";

        int minutes = ss/60;
        if (minutes < 60) {
            int seconds = ss%60;
            sTime = unitFormat(minutes) + ":" + unitFormat(seconds);
        } else {
            int hours = minutes/60;
            // From 100 hours up, the text is fixed at 99:59:59.
            if (hours > 99)
                return "99:59:59";
            minutes = minutes%60;
            int seconds = ss-hours*3600-minutes*60;
            sTime = unitFormat(hours) + ":" + unitFormat(minutes) + ":" + unitFormat(seconds);
        }
        return sTime;
    }

    private String unitFormat(int i) {
        String str = "";
        // Pads 0 to 9 to two digits; other values, including negatives, print as they are.
        if (i >=0 && i <10) {
            str = "0" + Integer.toString(i);
        } else {
            str = "" + i;
        }
        return str;
    }

    /**
     * Reads "speed;a;b" from the private file myspeedfile: 1.25;0;1 gives speed 1.25, m_5minOff
     * true and m_repeatOnlyOne true. The senses differ: '0' in the second field sets m_5minOff
     * true, while '0' in the third sets m_repeatOnlyOne false.
     */
    private void getSpeed() {
        try {
            FileInputStream fis = openFileInput("myspeedfile");
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            // The byte count from available sizes the char buffer.
            int len = fis.available();
            char[] buffer = new char[len];
            isr.read(buffer);
            isr.close();
            fis.close();
            String str = new String(buffer);

            String[] strArr = str.split(";");
            m_speed = Float.parseFloat(strArr[0]);
            if(strArr[1].equals("0")) {
                m_5minOff = true;
            }else {
                m_5minOff = false;
            }
            if(strArr[2].equals("0")) {
                m_repeatOnlyOne = false;
            }else {
                m_repeatOnlyOne = true;
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, too few fields or a bad number, resets all
            // three settings, so a partly parsed file leaves no mixed state.
            e.printStackTrace();
            m_speed = 1.0f;
            m_5minOff = true;
            m_repeatOnlyOne = false;
        }
    }

    //蓝牙模块
    synchronized public static void onBleMessage(final String message) {
        // May be called off the main thread, so the text is set through mHandlerState; it is
        // skipped while recording, so the recording notice stays.
        mHandlerState.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (mRecordState != 1) connect_state.setText(message);
            }
        });
    }

    //当有数据准备好了，将立即调用该函数
    public static synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only the key characteristic is handled: its first value byte selects the action, and the
        // work is posted to mHandlerKey's thread.
        if (MainActivity.gattCharacteristic_keydata.equals(characteristic)) {
            // Also kept in a static. The posted runnable acts on its own key, so a newer key press
            // cannot overwrite one that has not been handled yet.
            final byte keyValue = characteristic.getValue()[0];
            keyValue_save = keyValue;
            mHandlerKey.post(new Runnable() {
                @Override
                public synchronized void run() {
                    if (DeviceNameFlag == true) DeviceNameFlag = false;
                    // SP00, SP01, SP02 and SP04 map to next, previous, play/pause and read-after;
                    // SP03 and any other byte do nothing. nextSentence, previouseSentence and
                    // playVideo check their own guards, because button states do not stop a key.
                    switch (keyValue) {
                        case BLE_KEY_SP00: {
                            nextSentence();
                            break;
                        }
                        case BLE_KEY_SP01: {
                            previouseSentence();
                            break;
                        }
                        case BLE_KEY_SP02: {
                            playVideo();
                            break;
                        }
                        case BLE_KEY_SP03: {
                            break;
                        }
                        case BLE_KEY_SP04: {
                            readAfter();
                            break;
                        }
                    }
                }
            });
        }
    }
}
