/*
 * Stand-in for the Bluetooth LE lock device, under Robolectric. It advertises its name to the
 * app's active scans, accepts the app's GATT connection (the lock service with its TX and RX
 * characteristics), and answers each command frame the way LeGatt reads the answers, from its own
 * state: name, passcode, keys by slot, door, battery, auto-lock time, clock and log, keypad codes,
 * colour code, registration mode, firmware version and the selected ext lock. Frames travel through
 * the app's own Utilities.encryptData / decryptData.
 *
 * Five commands reach the lock as empty frames (read passcode, get timestamp, all key info, read
 * hardware version, ack). The lock tells them apart by the app state that chose them: before a key
 * connection with Core's hardware-version flag on it sends its firmware version (0x57), before a
 * key connection otherwise its passcode (0x5a, kind 5), after a key connection its clock (0x58).
 *
 * Everything runs on the main looper; each answer is posted, never sent from inside a write.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.bluetoothLE.LeConstant;
import tw.com.velvetor.EZSmart.main.Core;

public class LockDevice {

    private static final int ADVERTISE_INTERVAL = 500;

    public final String name;
    public final String address;
    /** Six digits, sent to the app as three bytes. */
    public String passcode;
    /** Set as pressing the lock's reset button would; a lock registration clears it. */
    public boolean registrationMode;
    /** Four-byte keys by slot; null where a slot is free. */
    public final byte[][] keys = new byte[16][];
    public boolean doorOpen = false;
    public int batteryRaw = 150;
    public int autoLockSeconds = 30;
    public int rssi = -60;
    /** Month, day, hour and minute, as the app last set them. */
    public final int[] clock = {1, 1, 0, 0};
    /** Each entry: the key slot that opened the lock and the minutes since its clock base. */
    public final List<int[]> log = new ArrayList<>();
    /** Six-digit codes of keypad slots 11 to 15. */
    public final String[] keypadCodes = new String[16];
    public byte[] colourCode;
    /** MMddyy. */
    public String firmware = "060117";
    public int extLockSelected = 1;
    public int extStatuses = 0;
    public boolean keyfobRegistration = false;
    /** Every frame the app sent, decrypted, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mRx;
    private boolean mIsKeyConnected = false;
    private boolean mIsAdvertising = false;
    private byte mSeq1;
    private byte mSeq2;

    public LockDevice(String name, String address, String passcode) {
        this.name = name;
        this.address = address;
        this.passcode = passcode;
    }

    /**
     * Starts advertising and accepting connections.
     */
    public void powerOn() {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mIsAdvertising = true;
        mHandler.post(mAdvertiseRunnable);
    }

    public void powerOff() {
        mIsAdvertising = false;
        mHandler.removeCallbacks(mAdvertiseRunnable);
    }

    /** The radio link drops with the lock still on, as when the phone goes briefly out of range. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /** The key the lock holds for a slot, as the hex text the app stores. */
    public String keyHex(int slot) {
        return keys[slot] == null ? null : Utilities.getHex(keys[slot]);
    }

    private final Runnable mAdvertiseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsAdvertising) {
                return;
            }
            if (mGatt == null) {
                advertise();
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    private void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 2 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Called inside the app's connectGatt: offers the lock service, puts the wire between the app's
     * callback and the platform, and reports the connection once connectGatt has returned.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Wire());
        BluetoothGattService service = new BluetoothGattService(LeConstant.UUID_LOCKSERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(LeConstant.UUID_TXCHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mRx = new BluetoothGattCharacteristic(LeConstant.UUID_RXCHARA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mRx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(mRx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(mRx);
        shadowGatt.setRssi(rssi);
        mHandler.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * Hands every platform call on to the app's callback and lets the lock see the notification
     * switch and each written frame.
     */
    private class Wire extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGatt = null;
                mIsKeyConnected = false;
            }
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
            mHandler.post(LockDevice.this::hello);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            // A frame written while connected reaches the lock even if the app disconnects in the
            // same turn (the shadow reports a disconnect at once; a real link sends the frame first).
            boolean connected = mGatt != null;
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            if (connected) {
                mHandler.post(() -> receive(Utilities.decryptData(frame)));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssiValue, int status) {
            mAppCallback.onReadRemoteRssi(gatt, rssiValue, status);
        }
    }

    /** Notifications are on: the lock greets the app with its session numbers. */
    private void hello() {
        mSeq1 = (byte) mRandom.nextInt(256);
        mSeq2 = (byte) mRandom.nextInt(256);
        if (registrationMode) {
            send(0x61, mSeq1, 0, mSeq2);
        } else {
            byte[] code = Utilities.hexStringToByteArray(passcode);
            send(0x60, mSeq1, 0, mSeq2, 0, code[0], code[1], code[2]);
        }
    }

    private void receive(byte[] frame) {
        received.add(frame);
        if (frame.length == 0) {
            answerEmptyFrame();
            return;
        }
        switch (frame[0] & 0xff) {
            case 0xb1:
                mIsKeyConnected = holdsKey(frame[2], Arrays.copyOfRange(frame, 3, 7));
                sendStatus(0);
                break;
            case 0xa5:
            case 0xa6:
                if (holdsKey(Arrays.copyOfRange(frame, 2, 6))) {
                    doorOpen = (frame[0] & 0xff) == 0xa5;
                    int bit = 1 << (extLockSelected - 1);
                    extStatuses = doorOpen ? extStatuses | bit : extStatuses & ~bit;
                }
                sendStatus(0);
                break;
            case 0xa9:
                registerKey(frame[2], frame[3] == 0x64);
                break;
            case 0xa7:
                answerCodeCommand(frame);
                break;
            case 0xa4:
                deleteKey(frame);
                break;
            case 0xa1:
                clock[0] = frame[2];
                clock[1] = frame[3];
                clock[2] = frame[4];
                clock[3] = frame[5];
                if (frame[7] == 1) {
                    autoLockSeconds = frame[6];
                }
                break;
            case 0xa3:
                for (int[] entry : log) {
                    byte[] minutes = Utilities.intToByte(entry[1]);
                    send(0x53, 0, entry[0], minutes[0], minutes[1], minutes[2], minutes[3]);
                }
                break;
            case 0xb0:
                extLockSelected = (frame[2] & 0xff) - 129;
                sendStatus(0);
                break;
            case 0xae:
                keyfobRegistration = true;
                break;
            default:
                break;
        }
    }

    private void answerEmptyFrame() {
        if (!mIsKeyConnected && Core.getInstance().isHwVersionVerifyOn()) {
            byte[] version = Utilities.hexStringToByteArray(firmware);
            send(0x57, 0, 0, 0, version[0], version[1], version[2]);
        } else if (!mIsKeyConnected) {
            byte[] code = Utilities.hexStringToByteArray(passcode);
            send(0x5a, 5, code[0], code[1], code[2], 0, 0);
        } else {
            send(0x58, 0, clock[0], clock[1], clock[2], clock[3]);
        }
    }

    /**
     * a7 07 04 p0 p1 p2 writes the passcode, a7 07 slot reads a keypad code, a7 04 14 00 c0 c1 00
     * stores the colour code.
     */
    private void answerCodeCommand(byte[] frame) {
        if (frame[1] == 0x07 && frame[2] == 0x04 && frame.length >= 6) {
            passcode = Utilities.getHex(Arrays.copyOfRange(frame, 3, 6));
            byte[] code = Utilities.hexStringToByteArray(passcode);
            send(0x5a, 4, code[0], code[1], code[2], 0, 0);
        } else if (frame[1] == 0x07) {
            int slot = frame[2];
            byte[] code = Utilities.hexStringToByteArray(keypadCodes[slot] == null ? "000000" : keypadCodes[slot]);
            send(0x5a, 6, slot, 0, code[0], code[1], code[2]);
        } else if (frame[1] == 0x04 && frame[2] == 0x14) {
            colourCode = new byte[]{frame[4], frame[5]};
            send(0xa8);
        }
    }

    /** a9 seq1 01 00 seq2 registers the lock (slot 1); a9 seq1 slot 64 seq2 registers a key. */
    private void registerKey(int slot, boolean isKey) {
        if (!isKey) {
            registrationMode = false;
        }
        byte[] key = new byte[4];
        mRandom.nextBytes(key);
        keys[slot] = key;
        send(0x51, 0, slot, key[0], key[1], key[2], key[3]);
    }

    /**
     * a4 06 k0 k1 k2 s: k0..k2 are the first bytes of the sender's key and s is its last byte plus
     * the slot to free, less one.
     */
    private void deleteKey(byte[] frame) {
        for (byte[] key : keys) {
            if (key != null && key[0] == frame[2] && key[1] == frame[3] && key[2] == frame[4]) {
                int slot = ((frame[5] - key[3]) & 0xff) + 1;
                if (slot < keys.length) {
                    keys[slot] = null;
                }
                sendStatus(1 << 6);
                return;
            }
        }
    }

    private boolean holdsKey(int slot, byte[] key) {
        return slot > 0 && slot < keys.length && keys[slot] != null && Arrays.equals(keys[slot], key);
    }

    private boolean holdsKey(byte[] key) {
        for (byte[] held : keys) {
            if (held != null && Arrays.equals(held, key)) {
                return true;
            }
        }
        return false;
    }

    private void sendStatus(int extraBits) {
        int status = (doorOpen ? 1 : 0) | (mIsKeyConnected ? 1 << 3 : 0) | extraBits;
        send(0x62, 0, status, batteryRaw, autoLockSeconds, 0x03, extStatuses, extLockSelected);
    }

    private void send(int... values) {
        byte[] reply = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            reply[i] = (byte) values[i];
        }
        mHandler.post(() -> {
            if (mGatt == null) {
                return;
            }
            mRx.setValue(Utilities.encryptData(reply));
            mAppCallback.onCharacteristicChanged(mGatt, mRx);
        });
    }
}
