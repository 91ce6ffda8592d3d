/*
 * Checks MainActivity from first start through a live remote link. The cases cover the privacy
 * prompt and its stored choice, the settings file, the buttons that open each screen, and the
 * location hints before a Bluetooth connect. They also cover the status line for battery, weak
 * signal and link loss. Most cases start through agreedStart or connected and set the remote's
 * fields beforehand to shape each case.
 */
package android.jiangsp.avrepeaterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.JspSmartRemote;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screens {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JspSmartRemote remote = JspSmartRemote.get();

    @Test
    public void privacyPromptUntilAgreed() {
        MainActivity first = start(MainActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        Spanned tips = (Spanned) ((TextView) prompt.findViewById(R.id.tv_privacy_tips)).getText();
        ClickableSpan[] links = tips.getSpans(0, tips.length(), ClickableSpan.class);
        // The first link in the tips text is expected to open the terms and the second the privacy
        // policy.
        links[0].onClick(null);
        opened(first, TermsActivity.class);
        links[1].onClick(null);
        opened(first, PrivacyPolicyActivity.class);

        prompt.findViewById(R.id.btn_enter).performClick();
        assertFalse(prompt.isShowing());
        // Clearing the recorded dialog lets the null check below prove that the second start shows
        // none.
        ShadowDialog.reset();
        start(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyExitStoresNoAndCloses() {
        MainActivity main = start(MainActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
        // The default passed in is true, so reading false proves that Exit stored the choice.
        assertEquals(false, SPUtil.get(app, "sp_privacy", true));
    }

    @Test
    public void settingsFileReadOnEveryReturn() throws Exception {
        writeSettings("0.8;1;1");
        agreedStart();
        // Valid content is kept as written, while a file that cannot be parsed is replaced by
        // 1.0;0;0 on the next start.
        assertEquals("0.8;1;1", readSettings());
        writeSettings("fast;0");
        agreedStart();
        assertEquals("1.0;0;0", readSettings());
    }

    @Test
    public void buttonsOpenTheScreens() {
        MainActivity main = agreedStart();
        click(main, R.id.btnAudioPlay);
        opened(main, AudioActivity.class);
        click(main, R.id.btnVideoPlay);
        opened(main, VideoActivity.class);
        click(main, R.id.btnPlayCollectAudio);
        opened(main, CollectedAudioActivity.class);
        click(main, R.id.btnPlayCollect);
        opened(main, CollectedVideoActivity.class);
        click(main, R.id.btnRegister);
        opened(main, RegisterActivity.class);
    }

    @Test
    public void locationHintOnConnect() {
        remote.inRange = false;
        MainActivity main = agreedStart();
        click(main, R.id.btnBleConnect);
        // Without location permission, Connect first asks for coarse location, and the result is
        // then delivered by hand as a denial with request code 200.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("android6.0以上系统用户开启定位权限后才能使用蓝牙。", text(main, R.id.textViewLocation));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // With the remote out of range, the first attempt runs for 5 s before Connect is enabled
        // again, as remoteNotFound checks.
        pass(5000);
        click(main, R.id.btnBleConnect);
        assertEquals("定位没有开启,可能会影响蓝牙的使用。", text(main, R.id.textViewLocation));
    }

    @Test
    public void connectShowsBatteryAndWritesModeThenDisconnects() {
        MainActivity main = connected();
        assertEquals("已连接蓝牙控制器，电池电量：9%", text(main, R.id.bleStateTextView));
        // 0x10 is the mode written when the test has written no settings file.
        assertEquals(0x10, remote.mode);

        click(main, R.id.btnBleConnect);
        assertEquals("连接蓝牙", text(main, R.id.btnBleConnect));
        assertEquals("", text(main, R.id.bleStateTextView));
    }

    @Test
    public void batteryClampsAndModeFollowsSettings() throws Exception {
        writeSettings("1.0;1;0");
        // A raw reading of 1000 is expected to clamp to 100% and a reading of 0 to 0%.
        remote.setBatteryRaw(1000);
        remote.ignoreWrites = 1;
        assertEquals("已连接蓝牙控制器，电池电量：100%", text(connected(), R.id.bleStateTextView));
        // Setting the second settings field to 1 turns the written mode from 0x10 into 0x11.
        assertEquals(0x11, remote.mode);
        // Closing the screens lets the second connected() start a fresh MainActivity that reads
        // the changed battery value.
        closeScreens();
        remote.setBatteryRaw(0);
        assertEquals("已连接蓝牙控制器，电池电量：0%", text(connected(), R.id.bleStateTextView));
    }

    @Test
    public void remoteNotFound() {
        remote.inRange = false;
        MainActivity main = agreedStart();
        click(main, R.id.btnBleConnect);
        assertFalse(main.findViewById(R.id.btnBleConnect).isEnabled());
        pass(5000);
        assertEquals("连接蓝牙控制器失败，请重新连接！", text(main, R.id.bleStateTextView));
        assertTrue(main.findViewById(R.id.btnBleConnect).isEnabled());
    }

    @Test
    public void weakSignalAndLinkLossOnMainAndPlayer() {
        MainActivity main = connected();
        click(main, R.id.btnAudioPlay);
        AudioActivity audio = opened(main, AudioActivity.class);
        remote.rssi = -86;
        // 1.2 s of real time lets the app's polling thread read the new signal strength and post
        // it.
        settle(1200);
        assertEquals("蓝牙信号弱，请将蓝牙控制器靠近手机。", text(main, R.id.bleStateTextView));
        assertEquals("蓝牙信号弱，请将蓝牙控制器靠近手机。", text(audio, R.id.connect_stateA));
        // -85 is still treated as normal, while -86 already shows the weak-signal message on both
        // screens.
        remote.rssi = -85;
        settle(1200);
        assertEquals("已连接蓝牙控制器，电池电量：9%", text(main, R.id.bleStateTextView));
        assertEquals("", text(audio, R.id.connect_stateA));

        // Link loss must reach both the main screen and the open player and reset the Connect
        // label.
        remote.dropLink();
        settle(0);
        assertEquals("蓝牙连接断开，请重新连接！", text(main, R.id.bleStateTextView));
        assertEquals("蓝牙连接断开，请重新连接！", text(audio, R.id.connect_stateA));
        assertEquals("连接蓝牙", text(main, R.id.btnBleConnect));
    }
}
