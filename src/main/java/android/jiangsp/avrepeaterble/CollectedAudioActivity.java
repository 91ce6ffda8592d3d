/*
 * Replays saved sentence ranges (start point A, end point B, in milliseconds) from audio and video
 * files listed in a local SQLite database, and lets the user step between them, loop them and
 * record a read-after to compare with the original. Input comes from the on-screen buttons and
 * from key codes in a Bluetooth LE characteristic, and both routes call the same static methods.
 * Those methods share the static players, lists and flags. A background thread polls every 20 ms
 * to jump from B back to A and, in compare mode, to alternate the segment with the recording.
 * Every 25 polls it posts a UI refresh, which also runs any playback preparation that
 * RefrushToPlay deferred.
 */
package android.jiangsp.avrepeaterble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class CollectedAudioActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Widgets are static so the static methods driving playback from Bluetooth key events can
     * reach them without an activity instance.
     */
    private static Button btnSelect;
    private static Button btnPlayAudio;
    private static Button btnPreviouseSentence;
    private static Button btnNextSentence;
    private static Button btnReadAfter;
    private static TextView connect_state;

    private final String ACTION_NAME_RSSI = "AMOMCU_RSSI";   // 连接状态
    private final String ACTION_CONNECT = "AMOMCU_CONNECT";   // 连接状态

    /**
     * Path of the read-after recording in the external cache directory; each new recording
     * overwrites the same file.
     */
    private static String recordFilename;
    private static MediaPlayer mediaPlayer = null;
    private static MediaPlayer recordPlayer = null;
    private static MediaRecorder mediaRecorder = null;
    private static int mRecordState = 0;   // 0=stop, 1=recording, 2=playing

    static Handler mHandlerKey = new Handler();
    static Handler mHandlerState = new Handler();

    private static String mediaFilepath;
    private static String mediaTitle;
    /**
     * Index into both ListOfSelectedSentence and ListOfSelectedSentenceTitle, which are filled
     * together so that entry i of each describes the same sentence.
     */
    private static int m_CurrentSentence = 0;
    private static List<String> ListOfSelectedFile = new ArrayList<>();
    private static List<CSelectedSentence> ListOfSelectedSentence = new ArrayList<>();
    private static List<String> ListOfSelectedSentenceTitle = new ArrayList<>();
    /**
     * Segment bounds in milliseconds; they are passed to seekTo and compared against
     * getCurrentPosition.
     */
    private static int RepeatPosA;
    private static int RepeatPosB;

    private static TextView txvCurrent;
    private static TextView txvDuration;
    public static SeekBar seekBar;
    private static TextView txvRepeatPointA;
    private static TextView txvRepeatPointB;
    private static TextView txvTitle;
    /**
     * Loaded by getSpeed; m_speed is applied each time playAudio starts the media player.
     */
    private static float m_speed = 1.0f;
    private static boolean m_5minOff = true;
    private static boolean m_repeatOnlyOne = false;
    /**
     * Set once a file is prepared; together with isPlaying it lets the polling thread enforce the
     * A to B loop.
     */
    private boolean isRepeating = false;
    /**
     * Last read duration and position of the media player, in milliseconds.
     */
    private static int mperdur;
    private static int mpercp;
    /**
     * During compare mode these record which player is active, so playAudio knows which one to
     * resume after a pause.
     */
    private static boolean m_isPlayingMedia = false;
    private static boolean m_isPlayingRecord = false;

    private static int count = 0; // 线程循环计数，每25次刷新一次界面
    private static int rpDelay;
    /**
     * Written by onDestroy on the UI thread and read by the polling thread, so it must be volatile
     * for the loop to see the change.
     */
    volatile boolean bExitThread;
    MyAudioThread audioThread;

    static final int BLE_KEY_RELEASE = 0x00; //bKeyValue[0] == 0
    static final int BLE_KEY_SP01 = 0x20; //bKeyValue[0] == 32 上一句
    static final int BLE_KEY_SP02 = 0x21; //bKeyValue[0] == 33 播放/暂停
    static final int BLE_KEY_SP03 = 0x22; //bKeyValue[0] == 34
    static final int BLE_KEY_SP04 = 0x23; //bKeyValue[0] == 35 跟读
    static final int BLE_KEY_SP00 = 0x24; //bKeyValue[0] == 36 下一句
    static private String DeviceName;
    static boolean DeviceNameFlag = false;

    /**
     * Created when the activity is constructed, so the refresh runnables the polling thread posts
     * here run on that thread's looper.
     */
    Handler JspHandler = new Handler();
    private int m_RefrushState = 0;  // 0=No refrush, 1=After Refrush, 2=Wait Media Preparing

    /**
     * Table filename holds one row per file with isselected set to y when it is chosen; table
     * sentence holds the A and B points saved for each file.
     */
    static final String db_name = "db_collectedAudiosentence";
    static final String tb_filename = "filename";
    static final String tb_sentence = "sentence";
    private static SQLiteDatabase db;

    /**
     * Cleared by prepareAudio and by pausing; while false the polling thread neither loops the
     * segment nor moves the seek bar.
     */
    private static boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collected_audio);

        getSupportActionBar().setTitle("播放音频收藏");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // This call replaces the orientation set by the line above, so the screen stays in
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Request runtime permission
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        // The recorder writes to this path and recordPlayer reads it back for comparison.
        recordFilename = getExternalCacheDir().getAbsolutePath();
        recordFilename += ("/" + "AVReplyingrecord.3gp");
        // Both players share this activity as completion listener; only the media player reports
        // prepared and error events.
        recordPlayer = new MediaPlayer();
        recordPlayer.setOnCompletionListener(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        isPlaying = false;

        btnSelect = findViewById(R.id.btnSelectAudioC);
        btnSelect.setOnClickListener(this);
        btnPlayAudio = findViewById(R.id.btnPlayAudioC);
        btnPlayAudio.setOnClickListener(this);
        btnPreviouseSentence = findViewById(R.id.btnPreviouseSentenceA);
        btnPreviouseSentence.setOnClickListener(this);
        btnNextSentence = findViewById(R.id.btnNextSentenceA);
        btnNextSentence.setOnClickListener(this);
        btnReadAfter = findViewById(R.id.btnReadAfterA);
        btnReadAfter.setOnClickListener(this);

        // Playback controls stay disabled until a file is prepared in onPrepared.
        btnPlayAudio.setEnabled(false);
        btnPreviouseSentence.setEnabled(false);
        btnNextSentence.setEnabled(false);
        btnReadAfter.setEnabled(false);

        // Show connect_state
        connect_state = findViewById(R.id.connect_stateCA);

        txvCurrent = findViewById(R.id.textViewCurrentCA);
        txvDuration = findViewById(R.id.textViewDurationCA);
        txvRepeatPointA = findViewById(R.id.textViewACA);
        txvRepeatPointB = findViewById(R.id.textViewBCA);
        txvTitle = findViewById(R.id.textViewTitleCA);

        seekBar = findViewById(R.id.seekBarCA);
        seekBar.setProgress(0);

        Intent intent = getIntent();
        String Is_BleConnected = intent.getStringExtra("IsBleConnected");
        // Speed and repeat options must be loaded before playAudio first applies them.
        getSpeed();

        // open or create dababase
        db = openOrCreateDatabase(db_name, MODE_PRIVATE, null);

        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename + "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence + "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");

        //  查找选择的音频文件，读播放音频放进List，提取播放句子放进List
        RefrushToPlay();

        bExitThread = false;
        audioThread = new MyAudioThread();
        audioThread.start();
    }

    /**
     * Reloads the sentence list in two passes: first drop database rows whose file is no longer
     * known to the media store, then gather the sentences of every selected file. It prepares
     * nothing itself; it sets m_RefrushState to 1 so the polling thread's next refresh calls
     * prepareAudio.
     */
    private void RefrushToPlay() {
        // 清除ListOfSelectedFile的内容，清除ListOfSelectedSentence, ListOfSelectedSentenceTitle
        ListOfSelectedFile.clear();
        ListOfSelectedSentence.clear();
        ListOfSelectedSentenceTitle.clear();

        // 从表tb_filename逐条获取fullpath，在媒体库的音频和视频中查找是否存在，找不到的同时从二个表中删除记录
        String selectedCulomns[] = {"fullpath"};
        String sortBy = "fullpath desc";   // 按fullpath降序排列
        // Rows come back sorted by path descending and are walked from the last one backwards, so
        // paths are visited in ascending order.
        Cursor cursor = db.query(tb_filename, selectedCulomns, null, null, null, null, sortBy);
        String fullpath;
        if (cursor.getCount()>0) {
            cursor.moveToLast();
            do {
                fullpath = cursor.getString(cursor.getColumnIndex("fullpath"));
                boolean found = false;
                // The media store is queried again for each database row; a path counts as present
                // if it matches the data column of any MP3 or AMR audio item or any MP4, AVI or
                // FLV video item.
                Cursor mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.DATA},
                        MediaStore.Audio.Media.MIME_TYPE + "=? or "
                                + MediaStore.Audio.Media.MIME_TYPE + "=? ",
                        new String[] {  "audio/mpeg",
                                "audio/amr",},
                        null);
                if (mediaCursor.moveToFirst()) {
                    do {
                        if ((mediaCursor.getString(2) != null) && (fullpath.equals(mediaCursor.getString(2)))) {
                            found = true;
                        }
                    } while (mediaCursor.moveToNext());
                }
                mediaCursor.close();
                mediaCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.DATA},
                        MediaStore.Video.Media.MIME_TYPE + "=? or "
                                + MediaStore.Video.Media.MIME_TYPE + "=? or "
                                + MediaStore.Video.Media.MIME_TYPE + "=? ",
                        new String[] {  "video/mp4",
                                "video/avi",
                                "video/flv",},
                        null);
                if (mediaCursor.moveToFirst()) {
                    do {
                        if ((mediaCursor.getString(2) != null) && (fullpath.equals(mediaCursor.getString(2)))) {
                            found = true;
                        }
                    } while (mediaCursor.moveToNext());
                }
                mediaCursor.close();
                // A missing file loses its saved sentences as well as its file row, so no sentence
                // can point at a deleted file.
                if (!found) {
                    db.delete(tb_sentence, "fullpath = ? ", new String[] {fullpath});
                    db.delete(tb_filename, "fullpath = ? ", new String[] {fullpath});
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        // 统计isselected=y的FullPath，同时组装成播放List
        selectedCulomns = new String[] {"fullpath, isselected"};
        String selection = "isselected = ? ";
        String selectionArgs[] = {"y"};
        cursor = db.query(tb_filename, selectedCulomns, selection, selectionArgs, null, null, sortBy);
        if (cursor.getCount()>0) {
            cursor.moveToLast();
            do {
                fullpath = cursor.getString(cursor.getColumnIndex("fullpath"));
                ListOfSelectedFile.add(fullpath);
            } while (cursor.moveToPrevious());

            for (String s:ListOfSelectedFile) {
                selectedCulomns = new String[] {"fullpath, title, repeatPointA, repeatPointB"};
                selection = "fullpath = ? ";
                selectionArgs = new String[] {s};
                sortBy = "repeatPointA desc";
                // Sentences are sorted by A descending and read from the end, so each file's
                // sentences join the list in ascending start order; for example rows with A of
                // 5000 and 1200 are added as 1200 then 5000.
                Cursor cursor1 = db.query(tb_sentence, selectedCulomns, selection, selectionArgs, null, null, sortBy);
                if (cursor1.getCount() >= 1) {
                    cursor1.moveToLast();
                    do {
                        fullpath = cursor1.getString(cursor1.getColumnIndex("fullpath"));
                        int repeatPointA = cursor1.getInt(cursor1.getColumnIndex("repeatPointA"));
                        int repeatPointB = cursor1.getInt(cursor1.getColumnIndex("repeatPointB"));
                        CSelectedSentence selectedSentence = new CSelectedSentence(fullpath, repeatPointA, repeatPointB);
                        ListOfSelectedSentence.add(selectedSentence);
                        String title = cursor1.getString(cursor1.getColumnIndex("title"));
                        ListOfSelectedSentenceTitle.add(title);
                    } while (cursor1.moveToPrevious());
                }
                cursor1.close();
            }
        }
        cursor.close();

        // Only the first sentence is loaded here; it reaches the player later through the polling
        // thread and onPrepared.
        if (!ListOfSelectedSentence.isEmpty()) {
            m_RefrushState = 0;
            m_CurrentSentence = 0;
            mediaFilepath = ListOfSelectedSentence.get(0).fullpath;
            mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
            RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
            RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;

            // State 1 asks the refresh runnable to call prepareAudio; it then moves to 2 so
            // onPrepared leaves playback paused.
            m_RefrushState = 1;
        } else {
            // With nothing selected every control except the select button is disabled.
            btnPlayAudio.setText("播放");
            btnPlayAudio.setEnabled(false);
            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
            btnReadAfter.setEnabled(false);
            txvTitle.setText("");
        }
    }


    /**
     * Wraps from the last sentence to the first. It does nothing on an empty list or during a
     * read-after, when its button is disabled too.
     */
    private static void nextSentence() {
        if (ListOfSelectedSentence.isEmpty() || mRecordState != 0) return;
        m_CurrentSentence += 1;
        // With three sentences, index 2 goes to 3, which equals the size, so it wraps to 0.
        if (m_CurrentSentence >= ListOfSelectedSentence.size()) {
            m_CurrentSentence = 0;
        }
        mediaFilepath = ListOfSelectedSentence.get(m_CurrentSentence).fullpath;
        mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
        RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
        RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;

        // Preparation is asynchronous; onPrepared then seeks to A and starts playback because
        // m_RefrushState is no longer 2.
        prepareAudio();
    }

    /**
     * Wraps from the first sentence to the last, with the same conditions as nextSentence.
     */
    private static void previouseSentence() {
        if (ListOfSelectedSentence.isEmpty() || mRecordState != 0) return;
        m_CurrentSentence -= 1;
        if (m_CurrentSentence < 0) {
            // With three sentences, index 0 goes to -1 and wraps to 2.
            m_CurrentSentence = ListOfSelectedSentence.size() - 1;
        }
        mediaFilepath = ListOfSelectedSentence.get(m_CurrentSentence).fullpath;
        mediaTitle = ListOfSelectedSentenceTitle.get(m_CurrentSentence);
        RepeatPosA = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointA;
        RepeatPosB = ListOfSelectedSentence.get(m_CurrentSentence).repeatPointB;

        prepareAudio();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (m_isPlayingRecord) {
            recordPlayer.stop();
            m_isPlayingRecord = false;
            m_isPlayingMedia = true;
            mediaPlayer.seekTo(RepeatPosA);
            if (!m_repeatOnlyOne) {
                btnPlayAudio.setText("暂停");
                isPlaying = true;
                mediaPlayer.start();
            } else {
                btnPlayAudio.setText("播放");
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs after each prepareAsync from prepareAudio and starts every new sentence at its A
        // point.
        mediaPlayer.seekTo(RepeatPosA);
        mperdur = mediaPlayer.getDuration();
        // Seek bar progress is a percentage: A of 30000 in a 120000 ms file gives 25.
        seekBar.setProgress(RepeatPosA * 100 / mperdur);
        txvTitle.setText(mediaTitle);
        // The divisions by 1000 turn milliseconds into the seconds secToTime expects.
        txvRepeatPointA.setText("[A:" + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:" + secToTime(RepeatPosB / 1000) + "]");
        txvDuration.setText(secToTime(mperdur / 1000));

        isRepeating = true;
        // State 2 means the preparation came from RefrushToPlay, so only the play button is
        // enabled and nothing starts; any other state is a sentence change and playback starts at
        // once.
        if (m_RefrushState==2) {
            m_RefrushState = 0;
            btnPlayAudio.setText("播放");
            btnPlayAudio.setEnabled(true);
            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
            btnReadAfter.setEnabled(false);
            isPlaying = false;
        } else {
            btnPlayAudio.setText("暂停");
            btnPlayAudio.setEnabled(true);
            btnPreviouseSentence.setEnabled(true);
            btnNextSentence.setEnabled(true);
            btnReadAfter.setEnabled(true);
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call the
        // completion listener.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 130 is the one selectSentence uses; the list is reloaded only when the
            // picker reports RESULT_OK.
            case 130: {
                if (resultCode == RESULT_OK) {
                    RefrushToPlay();
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons and Bluetooth keys share the same handlers, so each one checks its own
        // preconditions.
        switch (v.getId()) {
            case R.id.btnSelectAudioC:
                selectSentence();
                break;
            case R.id.btnPlayAudioC:
                playAudio();
                break;
            case R.id.btnPreviouseSentenceA:
                previouseSentence();
                break;
            case R.id.btnNextSentenceA:
                nextSentence();
                break;
            case R.id.btnReadAfterA:
                readAfter();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Setting the flag ends the polling loop. It is waited for and its pending refreshes are
        // dropped, so neither reaches the released player.
        bExitThread = true;
        try {
            audioThread.join();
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
        // The fields are static and outlive this instance, so the read-after state is reset to 0
        // for the next activity.
        mRecordState = 0;
        db.close();
        super.onDestroy();
    }

    /**
     * Turns seconds into mm:ss, or hh:mm:ss from one hour up: 125 gives 02:05, and 3725 gives
     * minute 62, then hour 1, minute 2, second 5, so 01:02:05. Zero or less gives 00:00 and 100
     * hours or more gives 99:59:59.
     */
    private String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0) {
            return "00:00";
        } else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 to two digits; other values are printed as they are.
     */
    private String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Shows a Bluetooth status text through a handler post, except while recording, so the
     * recording notice set by readAfter stays visible.
     */
    public static synchronized void onBleMessage(final String msg) {
        mHandlerState.post(new Runnable() {
            public synchronized void run() {
                if (mRecordState != 1) {
                    connect_state.setText(msg);
                }
                return;
            }
        });
    }

    public static synchronized void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Only the key characteristic is handled; its first byte is the key code.
        if (MainActivity.gattCharacteristic_keydata.equals(characteristic)) {
            final byte[] bKeyValue = characteristic.getValue();
            keyValue_save = bKeyValue[0];

            // The key action is posted to mHandlerKey and runs there, and each action checks its
            // own state, so a key does nothing when the matching button would be disabled.
            mHandlerKey.post(new Runnable() {
                public synchronized void run() {
                    if (DeviceNameFlag) {
                        DeviceNameFlag = false;
                    }
                    // Key 0x22 and the release code 0x00 are ignored, and so is any other value.
                    switch (bKeyValue[0]) {
                        case BLE_KEY_SP01:  // 0x20 按键1 上一句
                            previouseSentence();
                            break;
                        case BLE_KEY_SP02:  // 0x21 按键2 播放暂停
                            playAudio();
                            break;
                        case BLE_KEY_SP03:  // 0x22 按键3
                            break;
                        case BLE_KEY_SP04:  // 0x23 按键4 跟读
                            readAfter();
                            break;
                        case BLE_KEY_SP00:  // 0x24 按键0 下一句
                            nextSentence();
                            break;
                        case BLE_KEY_RELEASE:  // 0x00 按键释放
                            break;
                        default:
                            break;
                    }
                    return;
                }
            });
        }
    }

    static byte keyValue_save;

    public void onClickBtnGobackCA(View view) {
        // Finishing leads to onDestroy, which stops the polling thread and releases both players
        // and the recorder.
        finish();
    }

    public void onClickBtnClearCA(View view) {
        EditText edtCA = findViewById(R.id.editTextRegcoCA);
        edtCA.setText("");
    }


    /**
     * Reads the options file as text of the form speed;flag;flag, so 1.5;0;1 gives speed 1.5,
     * m_5minOff true and m_repeatOnlyOne true. A missing file, fewer than three fields or an
     * unparsable speed all fall back to speed 1.0, m_5minOff true and m_repeatOnlyOne false.
     */
    private void getSpeed() {
        try {
            FileInputStream fis = openFileInput("myspeedfile");
            InputStreamReader reader;
            reader = new InputStreamReader(fis, "UTF-8");
            char[] input = new char[fis.available()];
            reader.read(input);
            reader.close();
            fis.close();
            String str = new String(input);
            String[] float_intStr = str.split(";");
            m_speed = Float.parseFloat(float_intStr[0]);
            if (float_intStr[1].equals("0"))
                m_5minOff = true;
            else
                m_5minOff = false;
            if (float_intStr[2].equals("0"))
                m_repeatOnlyOne = false;
            else
                m_repeatOnlyOne = true;
        } catch (Exception e) {
            e.printStackTrace();
            m_speed = 1.0f;
            m_5minOff = true;
            m_repeatOnlyOne = false;
        }
    }

    /**
     * Read-after moves through three states, one per press: 0 pauses the segment and starts
     * recording, 1 stops recording and plays it back, and 2 stops the comparison and resumes the
     * segment from A.
     */
    private static void readAfter() {
        switch (mRecordState) {
            case 0:
                // Pausing keeps the original audio out of the microphone recording.
                mediaPlayer.pause();
                try {
                    mediaRecorder = new MediaRecorder();
                    // 以下的顺序不能改变
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //音频输入源
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); //设置输出格式
                    mediaRecorder.setOutputFile(recordFilename); //设置输出路径
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); //设置音频编码
                    mediaRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An unprepared recorder cannot start, so read-after stays in state 0.
                    mediaRecorder.release();
                    mediaRecorder = null;
                    return;
                }
                // The state changes only after prepare succeeds, and the navigation buttons are
                // disabled so the sentence cannot change mid-recording.
                mRecordState = 1;
                btnReadAfter.setText("对比");
                connect_state.setText("正在录音......");
                mediaRecorder.start();
                btnSelect.setEnabled(false);
                btnPlayAudio.setEnabled(false);
                btnPreviouseSentence.setEnabled(false);
                btnNextSentence.setEnabled(false);
                break;
            case 1:
                btnReadAfter.setText("取消");
                connect_state.setText("");
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                btnPlayAudio.setEnabled(true);
                btnPlayAudio.setText("暂停");
                // playRecord runs while the state is still 1, which makes it start the recording
                // at once even in repeat-only-one mode; the state moves to 2 only afterwards.
                playRecord();
                // From here on, the polling thread alternates the segment and the recording after
                // each pass through B.
                mRecordState = 2;
                break;
            case 2:
            default:
                mRecordState = 0;
                // Stopping the record player ends the alternation, and the segment resumes from
                // its start.
                recordPlayer.stop();
                btnReadAfter.setText("跟读");
                mediaPlayer.seekTo(RepeatPosA);
                mediaPlayer.start();
                btnSelect.setEnabled(true);
                btnPlayAudio.setEnabled(true);
                btnPreviouseSentence.setEnabled(true);
                btnNextSentence.setEnabled(true);
                break;
        }
    }

    private void selectSentence(){
        // Pausing before the picker opens means nothing plays behind it; the list is reloaded when
        // it returns through onActivityResult.
        if (btnPlayAudio.isEnabled() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btnPlayAudio.setText("播放");
            btnPreviouseSentence.setEnabled(false);
            btnNextSentence.setEnabled(false);
            btnReadAfter.setEnabled(false);
        }

        Intent intent = new Intent();
        intent.setClass(this, TitleActivity.class);
        // The database name is sent as the picker's extra, and request code 130 matches
        // onActivityResult.
        intent.putExtra("AudioOrVideo", db_name);
        startActivityForResult(intent, 130);
    }

    private static void playAudio() {
        // This guard also covers Bluetooth key presses, which do not pass through the button
        // itself.
        if (!btnPlayAudio.isEnabled())
            return;
        if (mRecordState != 2) {
            if (mediaPlayer.isPlaying()) {
                isPlaying = false;
                mediaPlayer.pause();
                btnPlayAudio.setText("播放");
                btnPreviouseSentence.setEnabled(false);
                btnNextSentence.setEnabled(false);
                btnReadAfter.setEnabled(false);
            } else {
                isPlaying = true;
                // The stored speed is applied on every start, so a changed option takes effect at
                // the next resume.
                PlaybackParams myPlaybackParams = mediaPlayer.getPlaybackParams();
                myPlaybackParams.setSpeed(m_speed);
                mediaPlayer.setPlaybackParams(myPlaybackParams);
                mediaPlayer.start();
                btnPlayAudio.setText("暂停");
                btnPreviouseSentence.setEnabled(true);
                btnNextSentence.setEnabled(true);
                btnReadAfter.setEnabled(true);
            }
        }
        // In compare mode the press toggles whichever player is active, and resuming picks the
        // player from the two flags.
        if (mRecordState == 2) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayAudio.setText("播放");
            } else if (recordPlayer.isPlaying()) {
                recordPlayer.pause();
                btnPlayAudio.setText("播放");
            } else {
                if (m_isPlayingMedia) {
                    mediaPlayer.start();
                    btnPlayAudio.setText("暂停");
                }
                if (m_isPlayingRecord) {
                    recordPlayer.start();
                    btnPlayAudio.setText("暂停");
                }
            }
        }
    }

    /**
     * reset returns the player to its idle state, which setDataSource needs for a player already
     * used. The result arrives later in onPrepared. isPlaying stays false until then, so the
     * polling thread does not read a player that is being prepared.
     */
    public static void prepareAudio() {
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
     * The recording is prepared synchronously from the shared file. The flags tell onCompletion
     * and playAudio that the recording is now the active player.
     */
    private static void playRecord() {
        try {
            recordPlayer.reset();
            recordPlayer.setDataSource(recordFilename);
            recordPlayer.prepare();
            m_isPlayingRecord = true;
            m_isPlayingMedia = false;

            // In repeat-only-one mode, a call from the polling thread in state 2 prepares the
            // recording without starting it, leaving the play button to start it.
            if (m_repeatOnlyOne && mRecordState != 1) { // 录音状态不能进入else里面
            } else {
                recordPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs until onDestroy sets bExitThread and joins it. Each pass sleeps 20 ms, so the refresh
     * block posts about every 500 ms, plus the time the work takes.
     */
    public class MyAudioThread extends Thread {
        public void run() {
            count = 0;
            rpDelay = 0;
            try{
                Thread.sleep(100);
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }

            while (!Thread.currentThread().isInterrupted() && !bExitThread) {
                count += 1;
                if (mediaPlayer != null) {
                    if (isPlaying && isRepeating) {
                        mpercp = mediaPlayer.getCurrentPosition();
                        // Once playback reaches B it jumps back to A, so the segment loops; in
                        // repeat-only-one mode it also pauses after one pass.
                        if (mpercp >= RepeatPosB) {
                            mediaPlayer.seekTo(RepeatPosA);
                            if (m_repeatOnlyOne) {
                                mediaPlayer.pause();
                                // Button text is set through runOnUiThread because views may only
                                // be changed on the UI thread.
                                CollectedAudioActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnPlayAudio.setText("播放");
                                    }
                                });
                            }
                            // In compare mode each pass of the segment is followed by the
                            // recording: the media player is paused and playRecord takes over, and
                            // onCompletion switches back when the recording ends.
                            if (mRecordState == 2) {
                                if (!m_repeatOnlyOne) mediaPlayer.pause();
                                if (m_repeatOnlyOne && mRecordState != 1) {
                                    CollectedAudioActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnPlayAudio.setText("播放");
                                        }
                                    });
                                } else {
                                    CollectedAudioActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnPlayAudio.setText("暂停");
                                        }
                                    });
                                }
                                playRecord();
                            }
                        }
                    }

                    // Every 25th pass, the refresh runs on JspHandler instead of this thread.
                    if (count >= 25) {
                        count = 0;
                        JspHandler.post(new Runnable() {
                            public synchronized void run() {
                                switch (m_RefrushState) {
                                    case 1:
                                        // This performs the preparation that RefrushToPlay
                                        // deferred; state 2 then makes onPrepared leave the player
                                        // paused.
                                        prepareAudio();

                                        m_RefrushState = 2;
                                        break;
                                    default:
                                        break;
                                }
                                if (isPlaying) {
                                    mperdur = mediaPlayer.getDuration();
                                    // The duration check avoids dividing by zero; position 45000
                                    // in a 180000 ms file sets the bar to 25.
                                    if (mperdur > 0) {
                                        mpercp = mediaPlayer.getCurrentPosition();
                                        seekBar.setProgress(mpercp * 100 / mperdur);
                                    }
                                }
                            }
                        });
                    }
                }
                try{
                    Thread.sleep(20);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }

            }
        }
    }

}
