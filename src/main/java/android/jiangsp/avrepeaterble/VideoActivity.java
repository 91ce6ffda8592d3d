/*
 * Plays one local video with MediaPlayer on a SurfaceView and lets the user mark an A point and a
 * B point, loop the segment between them, save segments to SQLite and jump 5 seconds back or
 * forward. Actions come from on-screen buttons and from key bytes delivered through the static BLE
 * entry points, which post the work to main-thread handlers. A background thread polls every 20
 * ms: it enforces the A-B loop and, about every 500 ms, posts a UI refresh that also starts any
 * prepare requested by the file picker. Most state lives in static fields so the static key
 * handlers, the thread and the player callbacks share it. Controls unlock in order: prepareVideo,
 * then onPrepared enables Play, then playVideo enables the seek and mark buttons.
 */
package android.jiangsp.avrepeaterble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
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
import java.io.InputStreamReader;

public class VideoActivity  extends AppCompatActivity
        implements View.OnClickListener,MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,MediaPlayer.OnVideoSizeChangedListener{
    private static final String TAG = "VideoActivity";
    /**
     * mperdur is the duration in ms, set in onPrepared and zero before it, and it guards the seek
     * bar and the position save. mpercp is the last known position in ms, updated by the poll
     * thread and saved in onDestroy.
     */
    private static int mperdur,mpercp;
    /**
     * RepeatPosA and RepeatPosB are positions in ms. isRepeating becomes true only when DoRepeat
     * accepts a segment, and the poll thread loops only while it is true.
     */
    private static int RepeatPosA;
    private static int RepeatPosB;
    private static boolean isRepeating;
    private static SurfaceView surfaceView;
    private SurfaceHolder holder;
    private Button btnSelectVideo;
    /**
     * These views are static so the static key handlers can reach them from the BLE path.
     */
    private static Button btnPlayVideo,btnBackward,btnForward,btnRepeatPoint,btnDoRepeat,btnCollectSentence;
    private static TextView txvCurrent,txvDuration,txvRepeatPointA,txvRepeatPointB;
    private TextView txvTitle;
    /**
     * count counts 20 ms poll ticks between UI refreshes.
     */
    private static int count;
    private static int rpDelay;
    /**
     * isMperEmpty is true when no file is stored or setDataSource failed.
     */
    private static boolean isMperEmpty;
    private static MediaPlayer mediaPlayer=null;
    private static String mediaFilepath;
    private static String mediaTitle;
    /**
     * Resume position read from the database; onPrepared uses it once and then zeroes it, so files
     * picked later start at 0.
     */
    private static int initialPosition=0;
    private static SQLiteDatabase db;
    /**
     * Set by onActivityResult when the picked document matches a MediaStore row. The poll thread's
     * posted task clears it and calls prepareVideo on the main thread.
     */
    static boolean m_uriIspreparing=false;
    /**
     * These three settings come from getSpeed and fall back to these defaults when the file can't
     * be read.
     */
    private static float m_speed=1;
    private static boolean m_repeatOnlyOne=false;
    private static boolean m_5minOff=true;

    /**
     * Copy of the play state that the poll thread reads to decide whether to loop and refresh.
     */
    private static boolean isPlaying=false;
    /**
     * Key actions and status text are posted through these handlers, so the BLE callbacks never
     * touch views directly.
     */
    static  Handler mHandlerKey = new Handler();
    static Handler mHandlerState= new Handler();
    static boolean DeviceNameFlag=false;
    private static String  DeviceName=null;
    static TextView connect_state=null;
    /**
     * volatile, so the poll thread sees the flag that onDestroy sets on the main thread.
     */
    volatile boolean bExitThread;
    MyVideoThread myVideoThread;

    /**
     * Progress is a percentage from 0 to 100 of mperdur.
     */
    public static SeekBar seekBar;
    /**
     * tb_curfileandpos holds the resume point, tb_filename the files that have saved segments, and
     * tb_sentence one row per saved A-B segment.
     */
    static final String db_name = "db_collectedVideosentence";
    static final String tb_curfileandpos = "curfileandpos";
    static final String tb_filename = "filename";
    static final String tb_sentence = "sentence";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getSupportActionBar can return null, and the catch covers that case.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.i("ooo", "mBluetoothAdapter = oncreate");

        // Request code 1 is handled in onRequestPermissionsResult, which closes the activity if
        // the user denies it.
        int permission = ContextCompat.
                checkSelfPermission(VideoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {//未获得权限
            ActivityCompat.requestPermissions(VideoActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        isPlaying=false;
        Log.i("ooo", "mBluetoothAdapter = time2");

        // Listeners are registered before any prepare, so onPrepared cannot be missed.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        surfaceView = findViewById(R.id.surfaceView);
        holder = surfaceView.getHolder();
        // The display is attached only once the surface exists.
        holder.addCallback(surfaceHolderCallback);

        btnSelectVideo=findViewById(R.id.btnSelectVideo);
        btnSelectVideo.setOnClickListener(this);
        btnPlayVideo=findViewById(R.id.btnPlayVideo);
        btnPlayVideo.setOnClickListener(this);
        btnBackward=findViewById(R.id.btnbackwardV);
        btnBackward.setOnClickListener(this);
        btnForward=findViewById(R.id.btnForwardV);
        btnForward.setOnClickListener(this);
        btnRepeatPoint=findViewById(R.id.btnRepeatPointV);
        // Acting on ACTION_DOWN takes the A point at the moment of the press rather than on
        // release. Returning false lets normal button handling continue.
        btnRepeatPoint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    VideoActivity.SetRepeatPoint();
                }
                return false;
            }
        });
        btnDoRepeat=findViewById(R.id.btnDoRepeatV);
        // B is likewise taken at press time.
        btnDoRepeat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    VideoActivity.DoRepeat();
                }
                return false;
            }
        });
        btnCollectSentence=findViewById(R.id.btnColletSentenceV);
        btnCollectSentence.setOnClickListener(this);

        connect_state=findViewById(R.id.connect_stateV);

        txvCurrent = findViewById(R.id.textViewCurrentV);
        txvDuration = findViewById(R.id.textViewDurationV);
        txvRepeatPointA=findViewById(R.id.textViewAV);
        txvRepeatPointB=findViewById(R.id.textViewBV);
        txvTitle=findViewById(R.id.textViewTitleV);
        seekBar=findViewById(R.id.seekBarV);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps the 0–100 progress to ms; for example, mperdur 120000 and progress 25 seek
                // to 30000.
                int i=seekBar.getProgress();
                // mperdur is zero until onPrepared, so dragging before a video is ready does
                // nothing.
                if (mperdur > 0) {
                    mediaPlayer.seekTo(mperdur*i/100);
                    // A seek starts a fresh segment at the new position and drops any active loop.
                    RepeatPosA=mperdur*i/100;
                    txvRepeatPointA.setText("[ A: " + secToTime(RepeatPosA / 1000));
                    txvRepeatPointB.setText("B:            ]");
                    isRepeating = false;
                    btnCollectSentence.setEnabled(false);
                }
            }
        });
        getIntent().getStringExtra("IsBleConnected");

        // Settings are loaded before any prepare or play uses m_speed.
        getSpeed();
        isMperEmpty=true;
        db = openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_curfileandpos + "(fullpath VARCHAR(250), title VARCHAR(64), currentposition INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename + "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence + "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");
        // onDestroy deletes the table before it inserts, so it normally holds one row. The last
        // row is taken, and columns 0–2 are fullpath, title and currentposition.
        Cursor cursor = db.query(tb_curfileandpos, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            mediaFilepath = cursor.getString(0);
            mediaTitle = cursor.getString(1);
            initialPosition = cursor.getInt(2);
            isMperEmpty=false;
        }else{
            isMperEmpty=true;
        }
        cursor.close();
        // All controls stay disabled until onPrepared enables Play.
        btnPlayVideo.setText("播放");
        btnPlayVideo.setEnabled(false);
        btnBackward.setEnabled(false);
        btnForward.setEnabled(false);
        btnRepeatPoint.setEnabled(false);
        btnDoRepeat.setEnabled(false);
        btnCollectSentence.setEnabled(false);

        if (!isMperEmpty){
            prepareVideo();
        }

        // The poll thread runs until onDestroy sets bExitThread and joins it.
        bExitThread=false;
        myVideoThread = new MyVideoThread();
        myVideoThread.start();

    }
    /**
     * Reads "myspeedfile" as "speed;flag;flag". For example, "1.5;0;1" gives speed 1.5, m_5minOff
     * true and m_repeatOnlyOne true. A missing file, a bad number or fewer than three fields
     * throws, and the catch restores all three defaults.
     */
    private void getSpeed(){
        try {
            FileInputStream fis = this.openFileInput("myspeedfile");
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            char[] c = new char[fis.available()];
            isr.read(c);
            isr.close();
            fis.close();
            String data = new String(c);
            String m_sets[]=data.split(";");
            m_speed=Float.parseFloat(m_sets[0]);
            if(m_sets[1].equals("0")) {
                m_5minOff=true;
            }else{
                m_5minOff=false;
            }
            if(m_sets[2].equals("0")) {
                m_repeatOnlyOne=false;
            }else{
                m_repeatOnlyOne=true;
            }
        }catch(Exception e){
            e.printStackTrace();
            m_speed=1;
            m_5minOff=true;
            m_repeatOnlyOne=false;
        }
    }
    /**
     * The A and B buttons are not handled here; they use the touch listeners set in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSelectVideo:
                selectVideo();
                break;
            case R.id.btnPlayVideo:
                playVideo();
                break;
            case R.id.btnbackwardV:
                GoBackward();
                break;
            case R.id.btnForwardV:
                GoForward();
                break;
            case R.id.btnColletSentenceV:
                CollectSentence();
                break;

        }

    }
    /**
     * Request code 101 is matched in onActivityResult.
     */
    void selectVideo(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/mp4");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 101);
    }

    /**
     * Turns the picked document into a file path by scanning MediaStore video rows of the three
     * listed MIME types for an id that matches the document. When no row matches, the current file
     * stays as it is. Preparation is deferred to the poll thread's next refresh.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent resultIntent){
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (resultCode == RESULT_OK) {
            Uri resultUri = null;
            if(requestCode == 101){
                if (resultIntent != null) {
                    resultUri = resultIntent.getData();
                }
                ContentResolver contentResolver = VideoActivity.this.getContentResolver();
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.DATA},
                        "mime_type=? or mime_type=? or mime_type=? ",
                        new String[]{"video/mp4","video/avi","video/flv"}, null);
                // For media documents the id has the form "video:<_id>", which is the form the
                // loop compares against.
                String docId = DocumentsContract.getDocumentId(resultUri);
                String VideoTitle = "";
                if (cursor.moveToFirst()) {
                    String path = "";
                    do {
                        VideoTitle=cursor.getString(1);
                        String _id = cursor.getString(0);
                        // path is this row's DATA value, or empty when the row has none.
                        if (cursor.getString(2) != null) {
                            path = cursor.getString(2);
                        } else {
                            path = "";
                        }
                        // For example, docId "video:42" matches only the row whose _id is "42".
                        if (docId.equals("video:" + _id)) {
                            mediaFilepath = path;
                            mediaTitle = VideoTitle;
                            // The prepare itself runs on the main thread within about 500 ms, when
                            // the poll thread's next refresh sees this flag.
                            m_uriIspreparing=true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    /**
     * reset returns a used player to the idle state that setDataSource requires. prepareAsync
     * returns at once, and onPrepared re-enables Play. If it fails, for example because the path
     * is empty, every control stays disabled.
     */
    void prepareVideo(){
        btnPlayVideo.setText("播放");
        btnPlayVideo.setEnabled(false);
        btnBackward.setEnabled(false);
        btnForward.setEnabled(false);
        btnRepeatPoint.setEnabled(false);
        btnDoRepeat.setEnabled(false);
        btnCollectSentence.setEnabled(false);
        try{
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaFilepath);
            mediaPlayer.prepareAsync();
        }catch (Exception e){
            e.printStackTrace();
            btnPlayVideo.setEnabled(false);
            btnCollectSentence.setEnabled(false);
            btnRepeatPoint.setEnabled(false);
            btnDoRepeat.setEnabled(false);
            btnBackward.setEnabled(false);
            isMperEmpty=true;
        }
    }
    /**
     * Toggles between pause and play. The guard holds until onPrepared has run. The speed is
     * reapplied from m_speed on every start, and pausing disables seeking and marking so they only
     * act while playing.
     */
    static void playVideo() {
        if(btnPlayVideo.isEnabled()) {

            if (mediaPlayer.isPlaying()) {
                isPlaying=false;
                mediaPlayer.pause();
                btnPlayVideo.setText("播放");
                btnBackward.setEnabled(false);
                btnForward.setEnabled(false);
                btnRepeatPoint.setEnabled(false);
                btnDoRepeat.setEnabled(false);
            } else {
                isPlaying=true;
                PlaybackParams pp =mediaPlayer.getPlaybackParams();
                pp.setSpeed(m_speed);
                mediaPlayer.setPlaybackParams(pp);
                mediaPlayer.start();
                btnPlayVideo.setText("暂停");
                btnBackward.setEnabled(true);
                btnForward.setEnabled(true);
                btnRepeatPoint.setEnabled(true);
                btnDoRepeat.setEnabled(true);
            }
        }
    }
    /**
     * Marks A at the current position and clears B and the loop, so the old segment can no longer
     * be collected.
     */
    static void SetRepeatPoint(){
        if(!btnPlayVideo.isEnabled()) {
            return;
        }
        if(!btnRepeatPoint.isEnabled()) {
            return;
        }
        RepeatPosA = mediaPlayer.getCurrentPosition();
        txvRepeatPointA.setText("[ A:" + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:            ]");
        isRepeating = false;
        btnCollectSentence.setEnabled(false);
    }
    /**
     * Takes B from the current position and accepts the segment only if it is at least 500 ms
     * after A. For example, with A=10000 a press at 10400 is rejected, while at 12000 it seeks
     * back to 10000 and starts the loop. A B before A gives a negative gap and is rejected too.
     */
    static void DoRepeat(){
        if(!btnDoRepeat.isEnabled()){
            return;
        }
        RepeatPosB = mediaPlayer.getCurrentPosition();
        if(RepeatPosB-RepeatPosA>=500) {
            mediaPlayer.seekTo(RepeatPosA);
            // mperdur is non-zero here because DoRepeat is enabled only after a prepared video
            // starts.
            seekBar.setProgress(RepeatPosA * 100 / mperdur);
            isRepeating = true;
            btnCollectSentence.setEnabled(true);
            txvCurrent.setText(secToTime(RepeatPosA / 1000));
            txvRepeatPointB.setText("B:" + secToTime(RepeatPosB / 1000) + " ]");
        }else{
            isRepeating=false;
        }
    }
    /**
     * Seeks 5 s back, clamped at 0 (for example 3200 gives -1800, then 0). A and B are both set to
     * the new position and the loop is dropped.
     */
    static void GoBackward(){
        if(!btnBackward.isEnabled()) return;
        mediaPlayer.getDuration();
        int i = mediaPlayer.getCurrentPosition() - 5000;
        if (i < 0) i = 0;
        mediaPlayer.seekTo(i);
        RepeatPosA=i;
        RepeatPosB=i;
        btnCollectSentence.setEnabled(false);
        txvRepeatPointA.setText("[ A: " + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:            ]");
        isRepeating=false;
    }
    /**
     * The guard checks btnBackward, which every shown path enables and disables together with
     * btnForward.
     */
    static void GoForward() {
        if (!btnBackward.isEnabled()) return;
        mediaPlayer.getDuration();
        int i = mediaPlayer.getCurrentPosition() + 5000;
        if (i < 0) i = 0;
        mediaPlayer.seekTo(i);
        RepeatPosA = i;
        RepeatPosB = i;
        btnCollectSentence.setEnabled(false);
        txvRepeatPointA.setText("[ A: " + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:            ]");
        isRepeating = false;
    }
    /**
     * The file is recorded in tb_filename once per path. Each call then appends one A-B row to
     * tb_sentence. Disabling the button limits the button and the remote key to one save per
     * marked segment.
     */
    static void CollectSentence(){
        if (!btnCollectSentence.isEnabled()) return;
        Cursor cursor = db.query(tb_filename,
                new String[]{"fullpath"},"fullpath = ? ",
                new String[]{mediaFilepath}, null, null, null);
        if(cursor.getCount()==0) {
            ContentValues values = new ContentValues(2);
            values.put("fullpath", mediaFilepath);
            values.put("title", mediaTitle);
            values.put("isselected", "y");
            db.insert(tb_filename, null, values);
        }
        cursor.close();
        ContentValues values = new ContentValues(3);
        values.put("fullpath", mediaFilepath);
        values.put("title", mediaTitle);
        // Both points are stored in ms.
        values.put("repeatPointA", RepeatPosA);
        values.put("repeatPointB", RepeatPosB);
        db.insert(tb_sentence, null, values);
        btnCollectSentence.setEnabled(false);
    }
    /**
     * At the end the player rewinds to 0, the segment and loop are cleared and only Play stays
     * enabled, so the next press replays from the start. mpercp=0 makes onDestroy save a resume
     * point of 0.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isPlaying=false;
        Log.i("ooo", "mBluetoothAdapter = oncompletion");
        mediaPlayer.seekTo(0);
        mpercp=0;
        RepeatPosA=0;
        RepeatPosB=0;
        isRepeating=false;
        btnPlayVideo.setText("播放");
        btnBackward.setEnabled(false);
        btnForward.setEnabled(false);
        btnRepeatPoint.setEnabled(false);
        btnDoRepeat.setEnabled(false);
        btnCollectSentence.setEnabled(false);
        RepeatPosA=0;
        isRepeating=false;
        seekBar.setProgress(0);
        txvRepeatPointA.setText("[ A:" + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:            ]");
    }
    /**
     * Enables only Play and seeks once to the resume position. For example, initialPosition 90000
     * with duration 600000 gives progress 15. Clearing initialPosition makes later prepares start
     * at 0.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i("ooo", "mBluetoothAdapter = onprepared");
        btnPlayVideo.setEnabled(true);
        btnPlayVideo.setText("播放");
        RepeatPosA = initialPosition;
        isRepeating = false;
        isMperEmpty=false;
        mperdur = mediaPlayer.getDuration();
        mpercp = initialPosition;
        initialPosition = 0;
        seekBar.setProgress(mpercp * 100 / mperdur);
        mediaPlayer.seekTo(mpercp);
        txvCurrent.setText(secToTime(mpercp / 1000));
        txvDuration.setText(secToTime(mperdur / 1000));
        txvRepeatPointA.setText("[ A:" + secToTime(RepeatPosA / 1000));
        txvRepeatPointB.setText("B:            ]");
        txvTitle.setText(mediaTitle);

    }
    /**
     * Scales the video to fit the container while keeping its aspect ratio, using the larger of
     * the two size ratios. For example, a 1920x1080 video in a 1080x1500 container gives ratios
     * 1.78 and 0.72, so it is sized 1080x608.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int sizeWidth, int sizeHeight) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        LinearLayout ll = findViewById(R.id.linearLayout3);
        int screenWidth = ll.getWidth();
        int screenHeight = ll.getHeight();
        float max = Math.max((float) videoWidth / (float) screenWidth,(float) videoHeight / (float) screenHeight);
        //视频宽高分别/最大倍数值 计算出放大后的视频尺寸
        videoWidth = (int) Math.ceil((float) videoWidth / max);
        videoHeight = (int) Math.ceil((float) videoHeight / max);
        //无法直接设置视频尺寸，将计算出的视频尺寸设置到surfView 让视频自动填充。
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(videoWidth, videoHeight);
        params.gravity=Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }
    /**
     * Returning true keeps MediaPlayer from going on to onCompletion, whose seek would fail again
     * in the error state. Playback is left stopped.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        isPlaying=false;
        btnPlayVideo.setText("播放");
        return true;
    }
    /**
     * The player gets its display only when the surface is created.
     */
    private SurfaceHolder.Callback surfaceHolderCallback =
            new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    //Surface已经创建好了，可以在此设置播放的容器
                    mediaPlayer.setDisplay(surfaceHolder);

                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            };


    @Override
    protected void onRestart() {
        Log.i("ooo", "mBluetoothAdapter = onrestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i("ooo", "mBluetoothAdapter = onstart");
        super.onStart();
    }


    @Override
    protected void onResume() {
        Log.i("ooo", "mBluetoothAdapter = onresume");
        super.onResume();
    }

    /**
     * Leaving the foreground pauses playback the same way as playVideo's pause branch.
     */
    @Override
    protected void onPause() {
        Log.i("ooo", "mBluetoothAdapter = onpause");
        if(mediaPlayer.isPlaying()) {
            isPlaying=false;
            mediaPlayer.pause();
            btnPlayVideo.setText("播放");
            btnBackward.setEnabled(false);
            btnForward.setEnabled(false);
            btnRepeatPoint.setEnabled(false);
            btnDoRepeat.setEnabled(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("ooo", "mBluetoothAdapter = onstop");
        super.onStop();
    }

    /**
     * The order matters: stop the poll thread, drop its posts, release the player, then save. The
     * resume row is written only when a video was prepared, and the previous row is deleted first
     * so the table keeps one row.
     */
    @Override
    protected void onDestroy() {
        bExitThread=true;
        // The poll thread is waited for and its pending refreshes dropped, so neither reaches the
        // released player.
        try {
            myVideoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        JspHandler.removeCallbacksAndMessages(null);
        Log.i("ooo", "mBluetoothAdapter = ondestroy");
        mediaPlayer.reset();
        mediaPlayer.release();
        if (mperdur > 0) {
            db.delete(tb_curfileandpos,null,null);
            ContentValues values = new ContentValues(3);
            values.put("fullpath", mediaFilepath);
            values.put("title", mediaTitle);
            values.put("currentposition", mpercp);
            db.insert(tb_curfileandpos, null, values);
        }
        db.close();
        super.onDestroy();
    }

    /**
     * Can be called from any thread, because the text is set on the handler's thread.
     */
    public static synchronized void onBleMessage(final String msg){
            mHandlerState.post(new Runnable() {
                @Override
                public synchronized void run() {
                    connect_state.setText(msg);
                }
        });
    }
    public static synchronized void onCharacteristicRead( BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic){
        // Notifications from other characteristics are ignored.
        if(MainActivity.gattCharacteristic_keydata.equals(characteristic)) {
        final byte[] key_value= characteristic.getValue();
            Log.i(TAG, "key_value[0] = "+key_value[0] );
            // The posted task acts on this notification's own byte, even when a newer one has
            // been stored here before it runs.
            keyValue_save=key_value[0];
            mHandlerKey.post(new Runnable() {
                @Override
                public synchronized void run() {
                    if (DeviceNameFlag) DeviceNameFlag = false;
                    // Codes with no case are ignored. Each handled action applies its own
                    // enabled-state guard.
                    switch (key_value[0]) {
                        // The key byte widens to a signed int, and all five codes lie in
                        // 0x20–0x24, so they match directly.
                        case BLE_KEY_SP00:
                            DoRepeat();
                            break;
                        case BLE_KEY_SP01:
                            SetRepeatPoint();
                            break;
                        case BLE_KEY_SP02:
                            playVideo();
                            break;
                        case BLE_KEY_SP03:
                            CollectSentence();
                            break;
                        case BLE_KEY_SP04:
                            GoBackward();
                            break;
                    }
                }
            });

        }

    }

    /**
     * Closes the activity, and onDestroy then saves the resume position.
     */
    public void onClickBtnGobackV(View view) {
        finish();
    }


    /**
     * Empties the text field.
     */
    public void onClickBtnClearV(View view) {
        EditText editText = findViewById(R.id.editTextRegcoV);
        editText.setText("");
    }


    /**
     * Formats seconds as "mm:ss" below one hour and "hh:mm:ss" above it, and gives "00:00" for
     * zero or negative input. For example, 125 gives "02:05" and 3725 gives "01:02:05". More than
     * 99 hours gives "99:59:59".
     */
    private static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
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
     * Pads 0–9 to two digits, so 7 gives "07" and 12 gives "12".
     */
    private static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Holds the latest key byte and is written only in onCharacteristicRead.
     */
    static byte keyValue_save;
    /**
     * Keys map to actions: 0x24 runs DoRepeat, 0x20 SetRepeatPoint, 0x21 Play/Pause, 0x22
     * CollectSentence and 0x23 GoBackward.
     */
    final static int BLE_KEY_SP00 = 0x24;
    final static int BLE_KEY_SP01 = 0x20;
    final static int BLE_KEY_SP02 = 0x21;
    final static int BLE_KEY_SP03 = 0x22;
    final static int BLE_KEY_SP04 = 0x23;

    /**
     * Polls every 20 ms after a 100 ms start delay. While looping it jumps back to A once the
     * position reaches B, and every 25 ticks it posts a UI refresh to JspHandler.
     */
    public class MyVideoThread extends Thread {
        @Override
        public void run() {
            int mDelay = 20;
            count = 0;
            rpDelay = 0;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }//wait main UI
            // Stops on interrupt or when onDestroy sets bExitThread.
            while (!Thread.currentThread().isInterrupted() && !bExitThread) {

                count++;
                if (mediaPlayer != null) {

                    if (isPlaying) {
                        if (isRepeating) {//标注了复读点，设置了重放点A和重放点B
                            mpercp = mediaPlayer.getCurrentPosition();
                            // For example, with A=10000 and B=15000, a tick that reads 15010 seeks
                            // to 10000. The overshoot is at most about one 20 ms tick.
                            if (mpercp>=RepeatPosB){
                                mediaPlayer.seekTo(RepeatPosA);
                                // In one-pass mode the player pauses at A after one loop, and only
                                // the button label is changed on the UI thread.
                                if (m_repeatOnlyOne){
                                    mediaPlayer.pause();
                                    VideoActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnPlayVideo.setText("播放");
                                        }
                                    });
                                }
                            }

                        }
                    }
                    // 25 ticks of 20 ms make about 500 ms.
                    if (count >= 25) {//500ms
                        count = 0;
                        // The posted task runs on the main thread, so both the view updates and
                        // prepareVideo happen there.
                        JspHandler.post(new Runnable() {

                            public synchronized void run() {
                                if (isPlaying) {
                                    mpercp = mediaPlayer.getCurrentPosition();
                                    // For example, 45000 ms of 180000 gives progress 25.
                                    seekBar.setProgress(mpercp * 100 / mperdur);
                                    txvCurrent.setText(secToTime(mpercp / 1000));
                                    txvDuration.setText(secToTime(mperdur / 1000));
                                }
                                if (m_uriIspreparing) {
                                    m_uriIspreparing = false;
                                    prepareVideo();
                                }

                            }

                        });
                    }
                    try {
                        Thread.sleep(mDelay);//休息20ms
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Created with the activity on the main thread, so the thread's posts run on the UI looper.
     */
    Handler JspHandler = new Handler();

    /**
     * Code 1 is the storage request made in onCreate. A denial or an empty result closes the
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
