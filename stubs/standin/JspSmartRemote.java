/*
 * Stand-in for the Bluetooth LE remote "JspSmartRF" (a device), built on Robolectric's Bluetooth
 * shadows. It answers LE scans while in range (next to a device with no name), accepts the GATT
 * connection and offers key data 0000ffe1 (notifying, descriptor 00002902), the power-off mode
 * 0000fff1 and the battery 0000fff9 (4 bytes, raw reading in bytes 2 and 3). The start has it in
 * range; tests use it as a person would use the remote: press a key, move away (RSSI), lose the link.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class JspSmartRemote {
    static final String ADDRESS = "00:11:22:33:44:55";
    private static JspSmartRemote current;

    public boolean inRange = true;
    public int rssi = -60;
    /** Mode writes the remote drops before it takes one (its echo then differs). */
    public int ignoreWrites = 0;
    public byte mode = 0;
    private final BluetoothGattCharacteristic keyData = characteristic("0000ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic battery = characteristic("0000fff9", BluetoothGattCharacteristic.PROPERTY_READ);
    private BluetoothGatt gatt;

    public static JspSmartRemote get() {
        return current;
    }

    static void reset() {
        current = new JspSmartRemote();
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(id + "-0000-1000-8000-00805f9b34fb"), properties, 0);
    }

    private JspSmartRemote() {
        keyData.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        setBatteryRaw(300);
    }

    /** The raw battery reading, sent big-endian in bytes 2 and 3. */
    public void setBatteryRaw(int raw) {
        battery.setValue(new byte[] {0, 0, (byte) (raw >> 8), (byte) raw});
    }

    /** Presses a key: its code goes to the app as a notification on 0000ffe1. */
    public void pressKey(int code) {
        keyData.setValue(new byte[] {(byte) code});
        shadow(gatt).getGattCallback().onCharacteristicChanged(gatt, keyData);
    }

    /** The link drops, as when the remote goes out of range or off. */
    public void dropLink() {
        shadow(gatt).notifyDisconnection(ADDRESS);
    }

    private static GattShadow shadow(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(keyData);
        service.addCharacteristic(characteristic("0000fff1", BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(battery);
        shadow(gatt).addDiscoverableService(service);
        shadow(gatt).allowCharacteristicNotification(keyData);
        new Handler(Looper.getMainLooper()).post(() -> shadow(gatt).notifyConnection(ADDRESS));
    }

    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(callback);
            BluetoothDevice noName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
            BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            ShadowBluetoothDevice remoteShadow = Shadow.extract(remote);
            remoteShadow.setName("JspSmartRF");
            remoteShadow.setGattConnectionInterceptor(current::accept);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> callback.onLeScan(noName, -70, new byte[0]));
            if (current.inRange) {
                main.postDelayed(() -> callback.onLeScan(remote, current.rssi, new byte[0]), 300);
            }
            return started;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt realGatt;

        /** The link goes down later, as on a device; after close() no callback comes. */
        @Implementation
        @Override
        protected void disconnect() {
            new Handler(Looper.getMainLooper()).post(() -> notifyDisconnection(ADDRESS));
        }

        /** The remote keeps the mode byte it takes, and its answer carries what it holds. */
        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (current.ignoreWrites > 0) {
                current.ignoreWrites--;
            } else {
                current.mode = characteristic.getValue()[0];
            }
            BluetoothGattCharacteristic echo = new BluetoothGattCharacteristic(
                    characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            echo.setValue(new byte[] {current.mode});
            getGattCallback().onCharacteristicWrite(realGatt, echo, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        @Implementation
        @Override
        protected boolean readRemoteRssi() {
            getGattCallback().onReadRemoteRssi(realGatt, current.rssi, BluetoothGatt.GATT_SUCCESS);
            return true;
        }
    }
}
