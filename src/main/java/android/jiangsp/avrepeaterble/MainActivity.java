/*
 * Main screen of a phone app that finds a Bluetooth LE controller, connects to it, shows its
 * battery level and signal strength, and passes its key notifications to whichever player screen
 * is open. Tapping the connect button starts a scan. A countdown timer polls the scan results and
 * connects on a name match. The GATT callback then finds the characteristics, turns on
 * notifications, reads the battery and writes the power-off mode byte. m_CurrentActivity is shared
 * state that the callbacks use to route notifications and messages to the static methods of the
 * screen last launched. A one-second timer requests RSSI while connected, and a privacy dialog
 * appears on first launch.
 */
package android.jiangsp.avrepeaterble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DeviceScanActivity";
    /**
     * rssibufferSize is a static compile-time constant, so it can size this array even though it
     * is declared below.
     */
    int rssibuffer[] = new int[rssibufferSize];
    final static int rssibufferSize = 10;
    int rssibufferIndex = 0;
    boolean rssiUsedFalg = false;
    /**
     * 描述连接蓝牙设备成功后的GATT对象的连接状态
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private List<BluetoothDevice> mDatas;


    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it on the key characteristic makes the peripheral send notifications.
     */
    public final static UUID
            CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public String UUID_CHAR1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * These are compared as text with getUuid().toString(), which yields lowercase 128-bit form,
     * so the constants must stay lowercase and unabbreviated to match.
     */
    public static String
            UUID_CHAR2 = "0000fff2-0000-1000-8000-00805f9b34fb",
            UUID_CHAR3 = "0000fff3-0000-1000-8000-00805f9b34fb",
            UUID_CHAR4 = "0000fff4-0000-1000-8000-00805f9b34fb",
            UUID_CHAR5 = "0000fff5-0000-1000-8000-00805f9b34fb",
            UUID_CHAR6 = "0000fff6-0000-1000-8000-00805f9b34fb",
            UUID_CHAR7 = "0000fff7-0000-1000-8000-00805f9b34fb",
            UUID_CHAR8 = "0000fff8-0000-1000-8000-00805f9b34fb",
            UUID_CHAR9 = "0000fff9-0000-1000-8000-00805f9b34fb",
            UUID_CHARA = "0000fffa-0000-1000-8000-00805f9b34fb",
            UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Static fields, so they outlive this activity instance and keep the last connection's
     * characteristics until initServiceAndChara overwrites them.
     */
    static BluetoothGattCharacteristic gattCharacteristic_char1;
    static BluetoothGattCharacteristic
            gattCharacteristic_char2, gattCharacteristic_char3,
            gattCharacteristic_char4, gattCharacteristic_char5,
            gattCharacteristic_char6, gattCharacteristic_char7,
            gattCharacteristic_char8, gattCharacteristic_charA;

    public static BluetoothGattCharacteristic
            gattCharacteristic_keydata = null;
    private static final int REQUEST_CODE = 1;
    private TextView bleStateTextView;

    private Button btConnect;
    private String batterypercent_str;
    public final static int REFRESH = 1;

    //android6。0以上定位用
    private LocationManager mgr;
    private TextView textViewLocation;

    /**
     * onClick sets this just before launching a screen, and onResume resets it to 0 when this
     * screen returns. The GATT callbacks read it to pick which screen's static handlers receive
     * data; 0 and 10 receive nothing.
     */
    private int m_CurrentActivity = 0;  //0-初始，软件在主界面；1-在Audio界面；2-在Video界面；3-在CollectedAudio界面；4-在CollectedVideo界面；10-在Register界面。

    private boolean mBleConnected = false;
    private String hex = "7B46363941373237323532443741397D";
    public BluetoothGattCharacteristic gattCharacteristic_char9 = null;
    //隐私政策
    private String SP_PRIVACY = "sp_privacy";
    private boolean isCheckPrivacy = false;

    private float m_speed = 1;
    private boolean m_5minOff = true; // true-5分钟后关机，false-常开未关机。
    private boolean m_repeatOnlyOne = false;
    /**
     * Runs task every 1000 ms from onCreate until onDestroy cancels it; the RSSI result arrives in
     * gattCallback.onReadRemoteRssi.
     */
    private Timer timer = new Timer();
    /**
     * Runs on the Timer's background thread, not the UI thread; mBleConnected is already true once
     * connectGatt has been called, before the link is actually up.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(mBleConnected){
                mBluetoothGatt.readRemoteRssi();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setTitle(R.string.app_name);

        // Shows the privacy dialog before the rest of the screen is wired up; the dialog's exit
        // button finishes the activity.
        check(); // 隐私政策相关协议

        initView();
        initData();

        // The adapter can be null on a device without Bluetooth; onClick checks for that before
        // asking to enable it.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        btConnect = findViewById(R.id.btnBleConnect);
        btConnect.setOnClickListener(this);

        Button btAudio = findViewById(R.id.btnAudioPlay);
        btAudio.setOnClickListener(this);
        Button btVideo = findViewById(R.id.btnVideoPlay);
        btVideo.setOnClickListener(this);
        Button btPlayCollect = findViewById(R.id.btnPlayCollect);
        btPlayCollect.setOnClickListener(this);
        Button btPlayCollectAudio = findViewById(R.id.btnPlayCollectAudio);
        btPlayCollectAudio.setOnClickListener(this);
        Button btRegister = findViewById(R.id.btnRegister);
        btRegister.setOnClickListener(this);

        //android6.0以上获取定位权限
        mgr = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Delay 0 means the first RSSI poll happens immediately, then every second.
        timer.schedule(task,0,1000);
    }

    /**
     * Loads playback settings from the private file "myspeedfile", stored as "speed;flag;flag",
     * for example "1.0;0;0" gives speed 1.0, power-off after five minutes on, and repeat-only-one
     * off. Any failure (missing file, fewer than three fields, unparsable speed) falls through to
     * rewriting the file with those defaults.
     */
    private void setSpeed(){
        boolean exceptionFlag = false;
        try {
            FileInputStream inStream = openFileInput("myspeedfile");
            InputStreamReader inputreader = new InputStreamReader(inStream, "UTF-8");
            // Sizes the buffer from available(), which for a local file is its whole length, so
            // one read takes the full text.
            char[] inputBuffer = new char[inStream.available()];
            inputreader.read(inputBuffer);
            inputreader.close();
            inStream.close();
            String str = new String(inputBuffer);
            // Field 1 equal to "0" means five-minute power-off is on; any other value turns it
            // off. Field 2 equal to "0" means repeat-only-one is off, anything else turns it on.
            String[] strArray = str.split(";");
            m_speed = Float.parseFloat(strArray[0]);

            if(strArray[1].equals("0"))
            {
                m_5minOff = true;
            }
            else
            {
                m_5minOff = false;
            }

            if(strArray[2].equals("0"))
            {
                m_repeatOnlyOne = false;
            }
            else
            {
                m_repeatOnlyOne = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptionFlag = true;
        }
        // Resets the fields as well as the file, so a partly parsed file does not leave mixed
        // values behind.
        if (exceptionFlag) {
            try {
                FileOutputStream outStream = openFileOutput("myspeedfile", Context.MODE_PRIVATE);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream);
                DecimalFormat df1 = new DecimalFormat("0.0");
                // Produces the same three-field layout the reader expects, for example "1.0;0;0".
                String s = df1.format(1.0) + ";0;0";
                m_speed = 1;
                m_5minOff = true;
                m_repeatOnlyOne = false;
                outStreamWriter.write(s);
                outStreamWriter.flush();
                outStream.flush();
                outStreamWriter.close();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initData() {
        mDatas = new ArrayList<>();
    }

    private void initView() {
        TextView helpTV = findViewById(R.id.helpTextView);
        helpTV.setText("1. 播放视频时会感觉复读位置不准确，这和视频文件的格式有关，对文件格式修改后复读位置就准确了。关于修改视频文件格式的工具和方法请到淘宝网店查看下载地址。\n" +
                "\n" +
                "2. app只支持音频mp3文件、视频mp4文件。\n" +
                "\n" +
                "3. 意见请反馈至邮箱 feedback@mail.example 。");

        textViewLocation = findViewById(R.id.textViewLocation);
        bleStateTextView = findViewById(R.id.bleStateTextView);
        Button btAudio = findViewById(R.id.btnAudioPlay);
        btAudio.setOnClickListener(this);
        Button btVideo = findViewById(R.id.btnVideoPlay);
        btVideo.setOnClickListener(this);
        Button btPlayCollect = findViewById(R.id.btnPlayCollect);
        btPlayCollect.setOnClickListener(this);
        Button btPlayCollectAudio = findViewById(R.id.btnPlayCollectAudio);
        btPlayCollectAudio.setOnClickListener(this);
        Button btRegister = findViewById(R.id.btnRegister);
        btRegister.setOnClickListener(this);
    }

    private void checkPermission() {
        // Both fine and coarse location must already be granted before the provider check runs;
        // otherwise only coarse is requested, with request code 200 that
        // onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                textViewLocation.setText("");
            } else {
                textViewLocation.setText("定位没有开启,可能会影响蓝牙的使用。");
            }
        } else {
            // The result comes back asynchronously in onRequestPermissionsResult; the caller
            // carries on scanning without waiting for it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,}, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // An empty grantResults array (a cancelled request) is not treated as a denial and
            // falls through to the provider check.
            if (grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                textViewLocation.setText("android6.0以上系统用户开启定位权限后才能使用蓝牙。");
            } else if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                textViewLocation.setText("");
            } else {
                textViewLocation.setText("定位没有开启,会影响蓝牙的使用。");
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBleConnect:
                // The same button both connects and disconnects; its label and mBleConnected track
                // which action comes next.
                if (mBleConnected == true) { //需要断开蓝牙连接
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBleConnected = false;
                    btConnect.setText("连接蓝牙");
                    bleStateTextView.setText("");
                    return;
                }
                // The enable request is only launched here; scanDevice still runs immediately in
                // the same click, whatever the user answers.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 0);
                }
                // Location permission and providers are checked because scanning on Android 6.0
                // and later depends on them, as the screen's own messages state.
                checkPermission();
                btConnect.setEnabled(false);
                bleStateTextView.setText("正在连接蓝牙控制器......");
                batterypercent_str = "";
                scanDevice();
                break;
            case R.id.btnAudioPlay:
                m_CurrentActivity = 1;
                Intent intent1 = new Intent();
                intent1.setClass(MainActivity.this, AudioActivity.class);
                MainActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                break;
            case R.id.btnVideoPlay:
                m_CurrentActivity = 2;
                Intent intent2 = new Intent();
                intent2.setClass(MainActivity.this, VideoActivity.class);
                MainActivity.this.startActivityForResult(intent2, REQUEST_CODE);
                break;
            case R.id.btnPlayCollect:
                m_CurrentActivity = 4;
                Intent intent3 = new Intent();
                intent3.setClass(MainActivity.this, CollectedVideoActivity.class);
                MainActivity.this.startActivityForResult(intent3, REQUEST_CODE);
                break;
            case R.id.btnPlayCollectAudio:
                m_CurrentActivity = 3;
                Intent intent4 = new Intent();
                intent4.setClass(MainActivity.this, CollectedAudioActivity.class);
                MainActivity.this.startActivityForResult(intent4, REQUEST_CODE);
                break;
            case R.id.btnRegister:
                m_CurrentActivity = 10;
                Intent intent5 = new Intent();
                intent5.setClass(MainActivity.this, RegisterActivity.class);
                MainActivity.this.startActivityForResult(intent5, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    //开始扫描设备
    private void scanDevice() {
        mDatas.clear();
        mBluetoothAdapter.startLeScan(scanCallback);
        // Polls every 500 ms for up to 5000 ms; a tick that connects cancels the timer, so
        // onFinish and its failure message run only when no tick found the device.
        new CountDownTimer(5000, 500) {//设置超时时间和间隔时间
            @Override
            public void onTick(long millisUntilFinished) {
                // The scan callback fills mDatas in the background while these ticks inspect it.
                if (connectBle()) {
                    cancel();
                }
            }

            //计时结束后回调
            @Override
            public void onFinish() {
                // Reached only on timeout: the scan is stopped here and the button re-enabled so
                // the user can retry.
                cancel();
                mBluetoothAdapter.stopLeScan(scanCallback);
                btConnect.setEnabled(true);
                bleStateTextView.setText("连接蓝牙控制器失败，请重新连接！");
            }
        }.start();
    }

    //扫描到设备之后，连接设备
    private boolean connectBle() {
        // Walks the devices found so far and connects to the first one whose advertised name
        // equals "JspSmartRF", returning true so the countdown stops. With no match, or an empty
        // list, it returns false and the next tick tries again.
        int j = mDatas.size();
        if (j > 0) {
            for (int i = 0; i < j; i++) {
                BluetoothDevice device = mDatas.get(i);
                String name = device.getName();
                // Devices that advertise no name get a placeholder, so the equals call below never
                // runs on null.
                if (name == null) {
                    name = "noble";
                }
                if (name.equals("JspSmartRF")) {
                    mBluetoothAdapter.stopLeScan(scanCallback);
                    // The overload that takes a transport exists from API 23; forcing TRANSPORT_LE
                    // keeps the connection on LE. Older versions use the two-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(this, false, gattCallback);
                    }
                    // Marked connected as soon as connectGatt returns, before
                    // onConnectionStateChange reports STATE_CONNECTED.
                    mBleConnected = true;
                    btConnect.setEnabled(true);
                    btConnect.setText("断开连接");
                    return true;
                }
            }
        }
        return false;
    }

    //回调方法scanCallback
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "run: scanning...");
            // Scanning reports the same device repeatedly, so the contains check keeps one entry
            // per device.
            if (!mDatas.contains(device)) {
                mDatas.add(device);
            }
        }
    };

    /**
     * GATT客户端与GATT服务端的交互都发生在这里
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            //连接成功
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "连接成功");
                //连接到GATT服务端后，寻找该设备的服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //连接断开
                // Any disconnect, whether requested or from link loss, closes the GATT object and
                // clears mBleConnected, so the RSSI timer stops polling and the button reconnects
                // on the next tap.
                Log.e(TAG, "失败==" + status);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBleConnected = false;
                // Tells the open player screen, if any, about the lost link; callbacks run off the
                // UI thread, so this screen's own views are updated through runOnUiThread below.
                if(m_CurrentActivity==1)
                    AudioActivity.onBleMessage("蓝牙连接断开，请重新连接！");
                if(m_CurrentActivity==2)
                    VideoActivity.onBleMessage("蓝牙连接断开，请重新连接！");
                if(m_CurrentActivity==3)
                    CollectedAudioActivity.onBleMessage("蓝牙连接断开，请重新连接！");
                if(m_CurrentActivity==4)
                    CollectedVideoActivity.onBleMessage("蓝牙连接断开，请重新连接！");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleStateTextView.setText("蓝牙连接断开，请重新连接！");
                        btConnect.setText("连接蓝牙");
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "onServicesDiscovered()---建立连接");
            //找到所需的服务
            initServiceAndChara();
            //使能接收键值对应的服务
            mBluetoothGatt.setCharacteristicNotification(gattCharacteristic_keydata, true);
            // initServiceAndChara must have found the key characteristic for this line to work;
            // the descriptor write is what makes the peripheral start sending key notifications to
            // onCharacteristicChanged.
            BluetoothGattDescriptor descriptor = gattCharacteristic_keydata.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btConnect.setText("断开连接");
                }
            });

            // The battery read thread waits 200 ms and the mode write thread 400 ms, so after the
            // descriptor write the read is issued first and the write second.
            new ReadBatteryThread().start();

            new WriteModeThread().start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            //读取数据
            Log.e(TAG, "onCharacteristicRead()");
            byte[] buf = characteristic.getValue();
            // The reading is a 16-bit value, byte 2 high and byte 3 low, converted to volts and
            // clamped to 2..3 V, so the percentage always lands in 0..100. Example: bytes
            // 0x01,0x2C give 300, then 3*1.25*300/512/1.05 ≈ 2.09 V, which is 9%. Any raw value of
            // 431 or more reaches the 3 V cap, which is 100%.
            int i = buf[3] & 0xFF;
            int j = buf[2] & 0xFF;
            float ADCValue = (float) (3 * 1.25 * (j * 256 + i) / 512 / 1.05);
            if (ADCValue > 3) {
                ADCValue = 3;
            }
            if (ADCValue < 2) {
                ADCValue = 2;
            }
            // The cast truncates, so 2.0926 V gives 9, not 10.
            int batteryPercent = (int) (100 * (ADCValue - 2));
            batterypercent_str = "已连接蓝牙控制器，电池电量：" + batteryPercent + "%";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleStateTextView.setText(batterypercent_str);
                    btConnect.setEnabled(true);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] send = new byte[1];
            // The expected byte is 0x10 when power-off after five minutes is on and 0x11
            // otherwise, matching what WriteModeThread writes.
            if(m_5minOff)
                send[0] = 0x10;
            else
                send[0] = 0x11;
            // 写入值与期望值不一致时重新写入
            if (!Arrays.equals(characteristic.getValue(), send)) {
                // The write is repeated whenever the device's value differs from the expected mode
                // byte. It resends char1's current value, which WriteModeThread set.
                gatt.writeCharacteristic(gattCharacteristic_char1);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e(TAG, "onCharacteristicChanged()" + characteristic.getValue());
            // Key notifications go only to the screen recorded in m_CurrentActivity; on this
            // screen (0) or the register screen (10) they are only logged.
            if (m_CurrentActivity == 1) {
                Log.i("111","onCharacteristicChanged   1");
                AudioActivity.onCharacteristicRead(gatt, characteristic);
            } else if (m_CurrentActivity == 2) {
                Log.i("111","onCharacteristicChanged   2");
                VideoActivity.onCharacteristicRead(gatt, characteristic);
            } else if (m_CurrentActivity == 3){
                Log.i("111","onCharacteristicChanged   3");
                CollectedAudioActivity.onCharacteristicRead(gatt, characteristic);
            } else if (m_CurrentActivity == 4){
                Log.i("111","onCharacteristicChanged   4");
                CollectedVideoActivity.onCharacteristicRead(gatt,characteristic);
            } else{
                Log.i("111","onCharacteristicChanged   5");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Called for each timer poll. Example: rssi -90 with success shows the weak-signal
            // warning on the status line and sends it to the open screen. Example: rssi -70, or a
            // failed read, shows the battery text and sends an empty message, which clears any
            // earlier warning.
            String text = batterypercent_str;
            String bleMessage = "蓝牙信号弱，请将蓝牙控制器靠近手机。";

            // Below -85 dBm the status line shows the weak-signal warning instead of the battery
            // text.
            if (status == BluetoothGatt.GATT_SUCCESS && rssi < -85) {
                text = "蓝牙信号弱，请将蓝牙控制器靠近手机。";
            }
            else{
                bleMessage = "";
            }

            // Every poll sends a message, empty or not, so the player screens update about once a
            // second.
            if(m_CurrentActivity==1)
                AudioActivity.onBleMessage(bleMessage);
            if(m_CurrentActivity==2)
                VideoActivity.onBleMessage(bleMessage);
            if(m_CurrentActivity==3)
                CollectedAudioActivity.onBleMessage(bleMessage);
            if(m_CurrentActivity==4)
                CollectedVideoActivity.onBleMessage(bleMessage);
            final String finalStr = text;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleStateTextView.setText(finalStr);
                }
            });
        }
    };

    //找到所需的服务
    private void initServiceAndChara() {
        // Scans every characteristic of every discovered service and keeps references to the
        // key-data, char9 (battery) and char1 (mode) characteristics. If a UUID appears more than
        // once the last match wins. If none matches, the field keeps its previous value, which may
        // be null or left over from an earlier connection.
        List<BluetoothGattService> bluetoothGattServices = mBluetoothGatt.getServices();
        Iterator<BluetoothGattService> it = bluetoothGattServices.iterator();
        while (it.hasNext()) {
            BluetoothGattService bluetoothGattService = it.next();
            List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                // UUID.toString() yields lowercase text, which is why the lowercase constants
                // match.
                if (bluetoothGattCharacteristic.getUuid().toString().equals(UUID_KEY_DATA)) {
                    gattCharacteristic_keydata = bluetoothGattCharacteristic;
                    Log.e("key", "key ");
                }
                if (bluetoothGattCharacteristic.getUuid().toString().equals(UUID_CHAR9)) {
                    gattCharacteristic_char9 = bluetoothGattCharacteristic;
                }
                if (bluetoothGattCharacteristic.getUuid().toString().equals(UUID_CHAR1)) {
                    gattCharacteristic_char1 = bluetoothGattCharacteristic;
                }
            }
        }
    }

    /**
     * The flag is saved through SPUtil under SP_PRIVACY; only true, set by the dialog's accept
     * button, stops the dialog from showing on later launches.
     */
    private void check() {
        //读取保存的值
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);
        if (!isCheckPrivacy) {
            //显示隐私政会弹框
            showPrivacy();
        }
    }

    /**
     * Builds the privacy dialog, turns two key phrases inside the tips text into blue, 18 dp,
     * tappable links to the terms and privacy screens, sizes the dialog and wires its exit and
     * accept buttons.
     */
    private void showPrivacy() {
        final PrivacyDialog dialog = new PrivacyDialog(MainActivity.this);
        TextView textView = dialog.findViewById(R.id.tv_privacy_tips);
        TextView exitTv = dialog.findViewById(R.id.btn_exit);
        TextView enterTv = dialog.findViewById(R.id.btn_enter);

        dialog.show();

        String string = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);
        // Both key phrases must occur in the tips string; indexOf returns -1 otherwise, and the
        // setSpan calls below depend on valid start positions.
        int start1 = string.indexOf(key1);
        int start2 = string.indexOf(key2);
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), start1, start1 + key1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), start2, start2 + key2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true argument makes 18 a dip size, so the phrases scale with screen density.
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), start1, start1 + key1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), start2, start2 + key2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, TermsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start1, start1 + key1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start2, start2 + key2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // A transparent highlight hides the tap highlight. LinkMovementMethod is what makes the
        // ClickableSpans respond.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
        // Width is 80% of the display width; for example, a 1080-pixel-wide screen gives an
        // 864-pixel dialog.
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        Point pt = new Point();
        d.getSize(pt);
        p.width = (int) (pt.x * 0.8);
        dialog.getWindow().setAttributes(p);
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining stores false and closes the app, so the dialog appears again on the
                // next launch.
                SPUtil.put(MainActivity.this, SP_PRIVACY, false);
                MainActivity.this.finish();
            }
        });
        enterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Accepting stores true, which check reads to skip the dialog from then on.
                SPUtil.put(MainActivity.this, SP_PRIVACY, true);
            }
        });
    }

    /**
     * Issues the first battery read after a 200 ms delay; the value arrives in
     * onCharacteristicRead, which also re-enables the connect button.
     */
    public class ReadBatteryThread extends Thread {//第一次读取电量
        @Override
        public void run() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothGatt.readCharacteristic(gattCharacteristic_char9);
        }
    }

    /**
     * Writes the one-byte mode to char1 after a 400 ms delay: 0x10 when five-minute power-off is
     * on, 0x11 otherwise. onCharacteristicWrite checks the same byte and resends if the value
     * differs.
     */
    public class WriteModeThread extends Thread {//写入寄存器
        @Override
        public void run() {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] send = new byte[1];
            if(m_5minOff)
                send[0] = 0x10;
            else
                send[0] = 0x11;
            gattCharacteristic_char1.setValue(send);
            mBluetoothGatt.writeCharacteristic(gattCharacteristic_char1);
        }
    }

    @Override
    protected void onResume() {
        // Returning here means no player screen is open, so routing stops before settings are
        // reloaded; setSpeed runs first because WriteModeThread reads m_5minOff.
        m_CurrentActivity = 0;
        setSpeed();

        if (mBleConnected && gattCharacteristic_char1 != null) {
            // Resends the mode byte on every resume while connected, so the controller picks up a
            // changed five-minute setting. Before the services are found, onServicesDiscovered
            // sends it.
            new WriteModeThread().start();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first, so no RSSI request runs against a GATT object that is
        // being closed.
        timer.cancel();
        if (mBleConnected) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        super.onDestroy();
    }
}
