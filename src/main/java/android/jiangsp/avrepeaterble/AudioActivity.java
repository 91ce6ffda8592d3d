/*
 * A-B repeat audio player screen. On start it reads the last file and position from a local SQLite
 * database and prepares a MediaPlayer asynchronously. When preparation finishes, onPrepared
 * enables Play and seeks to the saved position. Screen buttons and Bluetooth key bytes, which
 * arrive through onCharacteristicRead and are posted to a handler, call the same static actions.
 * Each action first checks that its button is enabled. A worker thread ticks about every 20 ms to
 * jump back from B to A. Every 25 ticks it posts a UI refresh, which also prepares a newly picked
 * file. onDestroy joins the thread and saves the file and position as a single row.
 */
package android.jiangsp.avrepeaterble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AudioActivity extends AppCompatActivity
		implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{

	/**
	 * These are static because the static action methods read them, including when they are called
	 * from Bluetooth callbacks. A button's enabled state is also the gate for its action.
	 */
	private static Button btnPlayAudio, btnBackward, btnForward, btnRepeatPoint, btnCollectSentence;
	private static Button  btnDoRepeat;
	private static MediaPlayer mediaPlayer;
	/**
	 * Last known playback position in ms. The refresh runnable updates it, and onDestroy saves it.
	 */
	private static int mpercp = 0;
	/**
	 * Duration in ms. It stays 0 until a file is prepared, and the seek bar listener and onDestroy
	 * act only when it is above 0.
	 */
	private static int mperdur=0;
	/**
	 * Saved start position from the database. onPrepared uses it once and then resets it to 0, so
	 * later files start at the beginning.
	 */
	private static int initialPosition=0;
	/**
	 * Loop bounds in ms. A is moved by SetRepeatPoint, the seek bar, the skips and completion; B
	 * is captured by DoRepeat.
	 */
	private static int RepeatPosA, RepeatPosB;
	private static TextView	 txvCurrent, txvDuration, txvRepeatPointA, txvRepeatPointB;
	public static SeekBar seekBar;
	private static int count,rpDelay;

	/**
	 * Set by playAudio; the worker thread and the refresh runnable read it.
	 */
	private static boolean isPlaying=false;
	/**
	 * Turned on by DoRepeat and turned off by every action that moves A.
	 */
	private static boolean isRepeating=false;
	/**
	 * Set when a picked document matches a MediaStore row. The refresh runnable clears it and
	 * calls prepareAudio.
	 */
	static boolean m_uriIspreparing=false;
	private static String mediaFilepath, mediaTitle;
	private TextView textAudioName;
	/**
	 * True while no file is loaded or after preparation failed.
	 */
	private static boolean isMperEmpty;
	private Button btnSelectAudio;
	private static SQLiteDatabase db;
	/**
	 * Volatile because onDestroy writes it on the main thread while the worker loop reads it.
	 */
	volatile boolean bExitThread;
	MyAudioThread audioThread;
	/**
	 * Bluetooth callbacks post work through these two handlers so that views are touched on the
	 * handlers' looper rather than on the callback thread.
	 */
	static Handler mHandlerKey = new Handler();
	static Handler mHandlerState = new Handler();
	static TextView connect_state=null;

	/**
	 * The worker thread posts periodic refreshes here, and onDestroy drops any that are still
	 * pending.
	 */
	Handler JspHandler = new Handler();
	/**
	 * Loaded by getSpeed: the playback speed, the auto-off flag, and whether a repeat pauses after
	 * one pass.
	 */
	static private float m_speed=1.0f;
	static private boolean m_repeatOnlyOne=false, m_5minOff = true;

	final static String db_name="db_collectedAudiosentence",tb_curfileandpos="curfileandpos", tb_filename="filename",tb_sentence="sentence";
	/**
	 * First-byte values of the key characteristic. onCharacteristicRead maps the SP values to
	 * actions.
	 */
	static final int BLE_KEY_RELEASE=0,BLE_KEY_CENTER=4,
			BLE_KEY_SP00=0x24,BLE_KEY_SP01=0x20,BLE_KEY_SP02=0x21,BLE_KEY_SP03=0x22,BLE_KEY_SP04=0x23;
	static byte keyValue_save;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("播放音频");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isPlaying = false;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
		}

		Log.i("ooo", "mBluetoothAdapter =1 ");

		// Listeners are attached before any prepareAsync call, so onPrepared and onError are
		// reported for the first file as well.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(AudioActivity.this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(AudioActivity.this);

		btnSelectAudio = findViewById(R.id.btnSelectAudio);
		btnSelectAudio.setOnClickListener(this);
		btnPlayAudio = findViewById(R.id.btnPlayAudio);
		btnPlayAudio.setOnClickListener(this);
		btnBackward = findViewById(R.id.btnBackwardA);
		btnBackward.setOnClickListener(this);
		btnForward = findViewById(R.id.btnForwardA);
		btnForward.setOnClickListener(this);
		btnRepeatPoint = findViewById(R.id.btnRepeatPointA);
		// Acts on ACTION_DOWN so the point is taken at the moment of the press. Returning false
		// lets the button's normal touch handling continue.
		btnRepeatPoint.setOnTouchListener(new Button.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					SetRepeatPoint();
				}
				return false;
			}
		});

		btnDoRepeat =findViewById(R.id.btnDoRepeatA);
		btnDoRepeat.setOnTouchListener(new Button.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					DoRepeat();
				}
				return false;
			}
		});

		btnCollectSentence = findViewById(R.id.btnCollectSentenceA);
		btnCollectSentence.setOnClickListener(this);

		connect_state = findViewById(R.id.connect_stateA);

		txvCurrent = findViewById(R.id.textViewCurrentA);
		txvDuration = findViewById(R.id.textViewDurationA);
		txvRepeatPointA = findViewById(R.id.textViewAA);
		txvRepeatPointB = findViewById(R.id.textViewBA);

		textAudioName = findViewById(R.id.textAudioName);

		seekBar = findViewById(R.id.seekBarA);
		seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				// Progress is a percentage. For example, with a duration of 200000 ms and progress
				// 25, it seeks to 50000 ms and makes that A, clearing B and the repeat.
				int progress = sb.getProgress();
				if (mperdur > 0) {
					mediaPlayer.seekTo(mperdur * progress / 100);
					RepeatPosA = mperdur * progress / 100;
					txvRepeatPointA.setText("[ A: " + secToTime(RepeatPosA / 1000));
					txvRepeatPointB.setText("B:            ]");
					isRepeating =false;
					btnCollectSentence.setEnabled(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
			}
		});
		// The speed is loaded before anything can play.
		getSpeed();
		db = openOrCreateDatabase(db_name, MODE_PRIVATE, null);

		isMperEmpty=true;
		// curfileandpos holds the last file and position, filename lists files that have collected
		// sentences, and sentence stores A-B pairs in ms.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_curfileandpos+ "(fullpath VARCHAR(250), title VARCHAR(64), currentposition INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_filename+ "(fullpath VARCHAR(250), title VARCHAR(64), isselected VARCHAR(1))");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tb_sentence+ "(fullpath VARCHAR(250), title VARCHAR(64), repeatPointA INTEGER, repeatPointB INTEGER)");
		Cursor cur=db.query(tb_curfileandpos, null,null,null,null,null,null);

		if(cur.getCount()>0) {
			// Starts at the last row and breaks at once, so only the newest row is read.
			for (cur.moveToLast(); !(cur.isBeforeFirst()); cur.moveToPrevious()) {
				mediaFilepath = cur.getString(0);
				mediaTitle = cur.getString(1);
				initialPosition = cur.getInt(2);
				isMperEmpty = false;
				break;
			}
		}
		cur.close();

		// All controls stay disabled until onPrepared enables Play.
		btnPlayAudio.setText("播放");
		btnPlayAudio.setEnabled(false);
		btnBackward.setEnabled(false);
		btnCollectSentence.setEnabled(false);
		btnForward.setEnabled(false);
		btnRepeatPoint.setEnabled(false);
		btnDoRepeat.setEnabled(false);

		if(!isMperEmpty) {
			prepareAudio();
			Log.i("ooo", "mBluetoothAdapter = 3");
		}
		// The thread starts last because it reads the player and the state set above.
		bExitThread=false;
		audioThread = new MyAudioThread();
		audioThread.start();	}

	/**
	 * Parses "myspeedfile" as "speed;flag;flag". For example, "1.25;0;1" gives speed 1.25,
	 * m_5minOff true and m_repeatOnlyOne true. Any failure, such as a missing file, fewer than
	 * three fields or a bad number, resets all three to their defaults.
	 */
	private void getSpeed(){
		FileInputStream in;
		try {
			in = openFileInput("myspeedfile");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			char[] inputBuffer = new char[in.available()];
			reader.read(inputBuffer);
			reader.close();
			in.close();

			String[] array = new String(inputBuffer).split(";");

			m_speed=Float.parseFloat(array[0]);
			if ( array[1].equals("0")) m_5minOff=true; else m_5minOff=false;
			if ( array[2].equals("0")) m_repeatOnlyOne=false; else m_repeatOnlyOne=true;
		} catch (Exception e) {
			e.printStackTrace();
			m_speed=1.0f;
			m_5minOff=true;
			m_repeatOnlyOne=false;
		}
	}

	/**
	 * reset() returns the player to the idle state that setDataSource needs. Controls are disabled
	 * until onPrepared fires. If setting the source fails, they stay disabled and isMperEmpty is
	 * set to true.
	 */
	void prepareAudio()
	{
		btnPlayAudio.setText("播放");
		btnPlayAudio.setEnabled(false);
		btnBackward.setEnabled(false);
		btnForward.setEnabled(false);
		btnRepeatPoint.setEnabled(false);
		btnDoRepeat.setEnabled(false);
		btnCollectSentence.setEnabled(false);
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(mediaFilepath);

			mediaPlayer.prepareAsync();

		}catch (Exception e){
			e.printStackTrace();
			btnPlayAudio.setEnabled(false);
			btnCollectSentence.setEnabled(false);
			btnRepeatPoint.setEnabled(false);
			btnDoRepeat.setEnabled(false);
			btnBackward.setEnabled(false);
			isMperEmpty=true;

		}
	}
	/**
	 * Returning true keeps MediaPlayer from going on to onCompletion, which would start the player
	 * again in its error state. Playback is left stopped.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPlaying=false;
		btnPlayAudio.setText("播放");
		return true;
	}

	/**
	 * Restarts from the beginning and turns on looping, so later ends wrap inside the player. The
	 * repeat is cancelled and A goes back to 0.
	 */
	public void onCompletion(MediaPlayer mp) {
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
		seekBar.setProgress(0);
		RepeatPosA=0;
		txvRepeatPointA.setText("[ A: "+secToTime(RepeatPosA/1000));
		txvRepeatPointB.setText("B:            ]");
		isRepeating=false;
		btnCollectSentence.setEnabled(false);
	}

	/**
	 * Seeks to the saved position but does not start playback. For example, with initialPosition
	 * 90000 and duration 360000, progress becomes 25 and the labels show 01:30 and 06:00.
	 */
	public void onPrepared(MediaPlayer mp) {
		isPlaying=false;
		btnPlayAudio.setEnabled(true);
		btnPlayAudio.setText("播放");
		RepeatPosA=initialPosition;

		isRepeating=false;
		isMperEmpty=false;

		mperdur = mediaPlayer.getDuration();
		mpercp=initialPosition;
		initialPosition=0;
		seekBar.setProgress(mpercp*100/mperdur);
		mediaPlayer.seekTo(mpercp);
		txvCurrent.setText(secToTime(mpercp/1000));
		txvDuration.setText(secToTime(mperdur/1000));
		txvRepeatPointA.setText("[ A:"+secToTime(RepeatPosA/1000));
		txvRepeatPointB.setText("B:            ]");

		textAudioName.setText(mediaTitle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPlayAudio:
				playAudio();
				break;
			case R.id.btnBackwardA:
				GoBackward();
				break;
			case R.id.btnForwardA:
				GoForward();
				break;
			case R.id.btnSelectAudio:
				selectAudio();
				break;
			case R.id.btnCollectSentenceA:
				CollectSentence();
				break;
		}
	}

	public void onClickBtnGobackA(View v) {
		this.finish();
	}

	public void onClickBtnClearA(View v) {
		EditText regco=findViewById(R.id.editTextRegcoA);
		regco.setText("");

	}

	/**
	 * Request code 100 tells onActivityResult to resolve the picked document against MediaStore
	 * audio rows.
	 */
	void selectAudio(){

		Intent intent =new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("audio/mpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 100);

	}
	/**
	 * The thread is ended and waited for, and its pending refreshes are dropped, before the player
	 * is released and nulled.
	 */
	protected void onDestroy() {
		bExitThread=true;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		JspHandler.removeCallbacksAndMessages(null);
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer=null;
		// The position is saved only after a file was prepared. Deleting before the insert keeps a
		// single row for onCreate to read back.
		if (mperdur >0 )
		{
			db.delete(tb_curfileandpos,null,null);
			ContentValues values = new ContentValues(3);
			values.put("fullpath", mediaFilepath);
			values.put("title",mediaTitle);
			values.put("currentposition",mpercp);
			db.insert(tb_curfileandpos,null,values);
		}
		db.close();
		super.onDestroy();
	}


	/**
	 * Callable from any thread. The status text is set through mHandlerState.
	 */
	public static synchronized void onBleMessage(final String msg) {
		mHandlerState.post(new Runnable() {
			@Override
			public synchronized void run() {
				connect_state.setText(msg);
			}
		});

	}


	/**
	 * Reacts only to the key characteristic held by MainActivity. The first byte selects the
	 * action: 0x24 repeats, 0x20 sets A, 0x21 toggles play, 0x22 collects and 0x23 goes back 5 s.
	 * Other values do nothing. The action runs later on mHandlerKey and still checks its button
	 * gate, so a key works only when the matching button is enabled.
	 */
	public static synchronized void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
		Log.e("audio", "b  1" );
		if (MainActivity.gattCharacteristic_keydata.equals(characteristic)){
			final byte keyValue =characteristic.getValue()[0];
			keyValue_save =keyValue;
			Log.e("audio", "b  1"+keyValue);
			mHandlerKey.post(new Runnable() {
				@Override
				public synchronized void run() {
					switch (keyValue) {
						case BLE_KEY_SP00:
							DoRepeat();
							break;
						case BLE_KEY_SP01:
							SetRepeatPoint();
							break;
						case BLE_KEY_SP02:
							playAudio();
							Log.e("audio", "b   3");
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
	 * Resolves the picked document to a file path by scanning MediaStore rows of the allowed MIME
	 * types and matching the document id. For example, "audio:42" matches the row whose _ID is 42.
	 * A match sets the path, title and m_uriIspreparing, and preparation happens later in the
	 * worker's refresh. With no match, nothing changes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String path = "";
			String filename="";
            if(requestCode==101     ) {
				final String select = "mime_type=? or mime_type=? or mime_type=? ";
				final String[] selectionArgs = new String[]{
						"video/mp4",
						"video/avi",
						"video/flv"
			};
				Uri uri = data.getData();

				Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
						MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.DISPLAY_NAME,MediaStore.Video.VideoColumns.DATA
				}, select,selectionArgs,null);
				final String docId =DocumentsContract.getDocumentId(uri);
				if (cursor.moveToFirst()) {
					do {
						filename = cursor.getString(1);
						String curId = cursor.getString(0);
						// A null DATA column is stored as an empty path.
						if (cursor.getString(2)!=null) path=cursor.getString(2); else path="";

						if ( docId.equals("video"+":"+curId) ) {
							mediaFilepath=path;
							mediaTitle=filename;
							m_uriIspreparing=true;
						}
					} while (cursor.moveToNext()) ;
				}
				cursor.close();

            }
			if (requestCode==100) {

					final String select = "mime_type=? or mime_type=? ";
					final String[] selectionArgs = new String[]{
							"audio/mpeg","audio/amr"};
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
							MediaStore.Audio.AudioColumns._ID,MediaStore.Audio.AudioColumns.DISPLAY_NAME,MediaStore.Audio.AudioColumns.DATA
					}, select,selectionArgs,null);
					final String docId =DocumentsContract.getDocumentId(uri);
					if (cursor.moveToFirst()) {
						do {
							filename = cursor.getString(1);
							String curId = cursor.getString(0);
							if (cursor.getString(2)!=null) path=cursor.getString(2); else path="";
							if ( docId.equals("audio"+":"+curId) ) {
								mediaFilepath=path;
								mediaTitle=filename;
								m_uriIspreparing=true;
							}
						} while (cursor.moveToNext()) ;
					}
					cursor.close();

				}


		}
	}

	/**
	 * Toggles play and pause. Each start applies m_speed through PlaybackParams. The skip and
	 * repeat buttons are enabled only while playing, so those actions do nothing when paused.
	 */
	static void playAudio() {
		if (btnPlayAudio.isEnabled() == false) return;
		if (mediaPlayer.isPlaying() == true) {
			isPlaying=false;
			mediaPlayer.pause();
			btnPlayAudio.setText("播放");
			btnBackward.setEnabled(false);
			btnForward.setEnabled(false);
			btnRepeatPoint.setEnabled(false);
			btnDoRepeat.setEnabled(false);
		} else {
			isPlaying=true;
			PlaybackParams params =  mediaPlayer.getPlaybackParams();
			params.setSpeed(m_speed);
			mediaPlayer.setPlaybackParams(params);
			mediaPlayer.start();
			btnPlayAudio.setText("暂停");
			btnBackward.setEnabled(true);
			btnForward.setEnabled(true);
			btnRepeatPoint.setEnabled(true);
			btnDoRepeat.setEnabled(true);
		}
	}
	/**
	 * A becomes the current position, B is cleared, and collecting waits for the next DoRepeat.
	 */
	static void SetRepeatPoint() {
		if (btnPlayAudio.isEnabled() == false) return;
		if (btnRepeatPoint.isEnabled() == false) return;

		RepeatPosA=mediaPlayer.getCurrentPosition();
		txvRepeatPointA.setText("[ A: "+secToTime(RepeatPosA/1000));
		txvRepeatPointB.setText("B:            ]");
		isRepeating =false;
		btnCollectSentence.setEnabled(false);
	}

	/**
	 * B becomes the current position, and the repeat starts only if the segment is at least 500
	 * ms. For example, with A=10000 and the position at 12300, the difference is 2300, so it seeks
	 * to 10000 and, with a 100000 ms duration, sets progress to 10. At 10300 the difference is
	 * 300, so the repeat stays off.
	 */
	static void DoRepeat() {
		if (btnDoRepeat.isEnabled() == false) return;

		RepeatPosB=mediaPlayer.getCurrentPosition();
		if (RepeatPosB - RepeatPosA >= 500) {
			mediaPlayer.seekTo(RepeatPosA);
			seekBar.setProgress(RepeatPosA*100/mperdur);
			isRepeating = true;
			btnCollectSentence.setEnabled(true);
			txvCurrent.setText(secToTime(RepeatPosA/1000));
			txvRepeatPointB.setText("B: "+secToTime(RepeatPosB/1000)+" ]");
		} else{
			isRepeating = false;
		}
	}

	/**
	 * Jumps 5 s back, clamped at 0; for example, 3200 becomes 0. A and B both move to the new
	 * position, so a later DoRepeat measures from here.
	 */
	static void GoBackward() {
		if (btnBackward.isEnabled() == false) return;

		mediaPlayer.getDuration();
		int propos = mediaPlayer.getCurrentPosition() - 5000;
		if (propos < 0) propos = 0;
		mediaPlayer.seekTo(propos);
		RepeatPosA = propos;
		RepeatPosB = propos;
		btnCollectSentence.setEnabled(false);
		txvRepeatPointA.setText("[ A: "+secToTime(RepeatPosA/1000));
		txvRepeatPointB.setText("B:            ]");
		isRepeating =false;
	}

	/**
	 * Jumps 5 s ahead. It is gated by the backward button, which playAudio enables and disables
	 * together with the forward button.
	 */
	static void GoForward() {
		if (btnBackward.isEnabled() == false) return;

		mediaPlayer.getDuration();
		int propos = mediaPlayer.getCurrentPosition() + 5000;
		if (propos < 0) propos = 0;
		mediaPlayer.seekTo(propos);
		RepeatPosA = propos;
		RepeatPosB = propos;
		btnCollectSentence.setEnabled(false);
		txvRepeatPointA.setText("[ A: "+secToTime(RepeatPosA/1000));
		txvRepeatPointB.setText("B:            ]");
		isRepeating =false;
	}

	/**
	 * The file row is added only once per path. Each call adds a new sentence row, and duplicates
	 * are not checked. Like the other actions it is guarded by its button, which only DoRepeat
	 * enables.
	 */
	static void CollectSentence() {
		if (btnCollectSentence.isEnabled() == false) return;

		// The file row is inserted, with isselected "y", only when no row has this path.
		Cursor cur=db.query(tb_filename, new String[]{"fullpath"}, "fullpath = ? " , new String[]{mediaFilepath}, null, null, null);
		if (cur.getCount()==0){
			ContentValues fileValues= new ContentValues(2);
			fileValues.put("fullpath", mediaFilepath);
			fileValues.put("title", mediaTitle);
			fileValues.put("isselected", "y");
			db.insert(tb_filename,null,fileValues);
		}
		cur.close();

		ContentValues values = new ContentValues(3);
		values.put("fullpath", mediaFilepath);
		values.put("title", mediaTitle);
		values.put("repeatPointA",RepeatPosA);
		values.put("repeatPointB", RepeatPosB);
		db.insert(tb_sentence,null,values);
		btnCollectSentence.setEnabled(false);
	}

	/**
	 * Converts seconds to mm:ss below an hour and to hh:mm:ss above; zero or less gives "00:00",
	 * and over 99 hours gives "99:59:59". For example, 125 gives "02:05", and 3725 gives minute
	 * 62, then hour 1, minute 2, second 5, which is "01:02:05".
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
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
						+ unitFormat(second);
			}
		}
		return timeStr;
	}
	/**
	 * Pads 0 to 9 with a leading zero.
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
	 * Loops about every 20 ms until bExitThread is set or the thread is interrupted. While a
	 * repeat is active it checks the position on each tick. The 100 ms first sleep runs before any
	 * work.
	 */
	public class MyAudioThread extends Thread {

		public void run() {
			count=0;rpDelay=0;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			while (!Thread.currentThread().isInterrupted()) {
				if (bExitThread==true) break;
				count++;

				// onDestroy nulls the player only after joining this thread.
				if(mediaPlayer!=null) {
					if (isPlaying) {
						if (isRepeating ) {
							mpercp = mediaPlayer.getCurrentPosition();
							// Back to A once B is reached; in single-repeat mode pause there
							if ( mpercp >= RepeatPosB) {
								mediaPlayer.seekTo(RepeatPosA);
								if (m_repeatOnlyOne) {
									mediaPlayer.pause();
									// The label is changed through runOnUiThread because views
									// belong to the main thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											btnPlayAudio.setText("播放");
										}
									});
								}
							}
						}
					}
					// 25 ticks of 20 ms each is roughly 500 ms between refreshes, plus the time
					// spent on work.
					if (count >= 25) {
						count = 0;
						JspHandler.post(new Runnable() {
							@Override
							public synchronized void run() {
								if (isPlaying ) {
									mperdur = mediaPlayer.getDuration();
									if (mperdur > 0) {
										mpercp = mediaPlayer.getCurrentPosition();
										seekBar.setProgress(mpercp * 100 / mperdur);
										txvCurrent.setText(secToTime(mpercp / 1000));
										txvDuration.setText(secToTime(mperdur / 1000));
									}
								}
								// Prepares a file chosen in onActivityResult on the handler's
								// thread.
								if (m_uriIspreparing) {
									m_uriIspreparing=false;
									prepareAudio();
								}
							}
						});

					}

				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
