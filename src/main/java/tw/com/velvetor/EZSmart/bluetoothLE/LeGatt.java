package tw.com.velvetor.EZSmart.bluetoothLE;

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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import tw.com.velvetor.EZSmart.Helper.NotificationHelper;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.LockConnect;
import tw.com.velvetor.EZSmart.model.Record;
import tw.com.velvetor.EZSmart.model.Task;
import tw.com.velvetor.EZSmart.model.TempKey;

public class LeGatt {
    private static final String logTitle = "LeGatt";
    /**
     * Created eagerly; with the protected constructor and getInstance, every caller shares this
     * one GATT session and all of its state.
     */
    private static final LeGatt instance = new LeGatt();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one open GATT connection. connectLock closes any previous one before replacing it,
     * cancelLockConnection closes and clears it, and most methods return early while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    /**
     * Random id made on the first connect and kept for later ones; it is only written into log
     * lines to tell sessions apart.
     */
    private UUID mLeGattUUID;
    private Context mContext;
    /**
     * Reference time for log entries: LOCK_LOG_RESPONSE adds each entry's minute offset to it, and
     * LOCK_TIMESTAMP_RESPONSE replaces it with the lock's clock, or with the phone's time when the
     * lock reports all zeros.
     */
    private Date baseDate = new Date();
    /**
     * Key-removal task stored by executeRemoveKeyCommand; a LOCK_CONNECTED_RESPONSE that reports a
     * valid delete reads its message, deletes its row and sets this to null.
     */
    private Task mDeleteTask = new Task();
    /**
     * Main-looper handler for the connect timeout, RSSI polling, timestamp polling and keypad sync
     * runnables, so all of them run on the UI thread.
     */
    private Handler mHandler;
    private Runnable mClearConnectTimer;
    private Integer mServiceDiscoveredCounter = 0;
    private Integer mConnectCounter = 0;
    /**
     * Connect mode given to connectLock; LOCK_CONNECTED compares it with the LeConstant CONNECT_
     * values to choose its next command. It is boxed and unset until the first connectLock call,
     * so a connect must set it before any LOCK_CONNECTED frame arrives.
     */
    private Integer mConnectType;
    /**
     * Kept apart from mHandler so LOCK_LOG_RESPONSE can cancel every pending clock update with
     * removeCallbacksAndMessages(null) without touching the other timers.
     */
    private Handler mUpdateTimestampHandler;
    private Runnable mReadRssiTimer;
    /**
     * Holds one of the LeConstant STATUS_ values: disconnected on init and disconnect, connected
     * after link-up, and passed security after a status frame that clears every early exit.
     */
    private int mGattStatus = 0;
    private int mSensitivityValue = 0;
    private int mConnectionStatusCounter = 0;
    /**
     * Countdown in one-second ticks between timestamp requests in checkTimestamp; it is reset to
     * 60 on every log response and on disconnect.
     */
    private int mReadLogCounter = 60;
    /**
     * Last raw status byte from LOCK_CONNECTED_RESPONSE, returned by getLockStatus and reset to 0
     * on disconnect.
     */
    private byte mLockStatus = 0;
    private boolean mReadRssiEnable = false;
    private boolean mIsTimestampUpdated = false;
    private boolean mIsOpenLock = false;
    /**
     * True while a temporary-key registration runs: LOCK_CONNECTED sets it when the stored key is
     * "None", the next LOCK_CONNECTED_RESPONSE then sends CMD_REGISTER_KEY, and
     * LOCK_REGISTRATION_RESPONSE takes its key branch and clears it.
     */
    private boolean mIsKeyRegistrationActive = false;
    /**
     * Set by a LOCK_ACK that starts a keypad read; once set, the passcode response skips its
     * passcode comparison and keeps reading keypad slots.
     */
    private boolean mIsKeypadUpdated = false;
    /**
     * Set when LOCK_CONNECTED sends the key frame and cleared by LOCK_CONNECTED_RESPONSE; a second
     * LOCK_CONNECTED while it is still set marks BLE as stalled in Core.
     */
    private boolean mIsConnectedPassed = false;
    /**
     * Keeps the checkTimestamp loop alive; the posted runnable stops rescheduling itself once this
     * is false.
     */
    private boolean mIsReadLogEnabled = false;
    /**
     * Lets only the first LOCK_CONNECTED_RESPONSE of a connection request the lock's timestamp;
     * cleared on disconnect.
     */
    private boolean mIsReadLogFirstRun = false;
    /**
     * Set when CMD_ACK_RESPOND is sent so the next LOCK_ALL_KEY_RESPONSE is read as a version
     * reply; that branch clears it again.
     */
    private boolean mIsAck = false;
    private boolean mIsConnectWithKey = false;
    private boolean mIsLockDetected = false;
    /**
     * Makes COLOR_CODE_CONNECTED go out once per connection; cleared on disconnect.
     */
    private boolean mIsColorCodeConnected = false;
    private boolean mIsUpdateColorCodeTriggered = false;
    private boolean mIsAllKeyInfoExecuted = false;
    /**
     * Sequence bytes taken from bytes 1 and 3 of the last LOCK_CONNECTED or LOCK_REGISTRATION
     * frame; frames that carry SEQ1 and SEQ2 put them at their second and last positions.
     */
    private byte mSeq1;
    private byte mSeq2;
    /**
     * Sliding window of the last five RSSI samples behind the averaged level in onReadRemoteRssi;
     * cleared on disconnect.
     */
    private ArrayList<Integer> mRssiList = new ArrayList<>();

    /**
     * Pending GATT operations. The head stays queued while its operation is in flight and is
     * removed only in onCharacteristicWrite or onCharacteristicRead, so at most one queued
     * operation is outstanding. Cleared on disconnect.
     */
    private Queue<Action> bleQueue = new LinkedList<>();
    /**
     * Commands handed to addCmd; nextCmd takes them off one at a time.
     */
    private Queue<ExecCmd> cmdQueue = new LinkedList<>();

    protected LeGatt() {
    }

    public static LeGatt getInstance() {
        return instance;
    }

    /**
     * Must run before connectLock: it stores the context, creates both handlers on the main looper
     * and gets the adapter. If the manager or adapter is missing it returns early, so keypad sync,
     * the disconnected status and DbAdapter initialization are all skipped. A manager kept from an
     * earlier call is reused rather than fetched again.
     */
    public void initializeLeGatt(Context context){
        Log.d(logTitle, "initializeLeGatt");
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        mUpdateTimestampHandler = new Handler(mContext.getMainLooper());

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(logTitle, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Unable to obtain a BluetoothAdapter.");
            return;
        }
        // Starts the repeating 15-second keypad check, which keeps reposting itself whether or not
        // a lock is connected.
        startSyncKeypadCode();
        mGattStatus = LeConstant.STATUS_DISCONNECTED;
        DbAdapter.init(context);
    }

    /**
     * Ends the session through cancelLockConnection, which blocks the calling thread for one
     * second.
     */
    public void closeLeGatt(){
        cancelLockConnection();
    }

    public void setIsOpenLock(boolean isOpenLock) {
        mIsOpenLock = isOpenLock;
    }
    public boolean getIsOpenLock(){
        return mIsOpenLock;
    }

    public int getGattStatus() {
        return mGattStatus;
    }

    public void setGattStatus(int gattStatus) {
        mGattStatus = gattStatus;
    }

    public int getSensitivityValue() {
        return mSensitivityValue;
    }

    public byte getLockStatus() {
        return mLockStatus;
    }

    public void setSensitivityValue(int sensitivityValue) {
        mSensitivityValue = sensitivityValue;
    }

    public void setIsKeyRegistrationActive(boolean isActive) {
        mIsKeyRegistrationActive = isActive;
    }

    /**
     * Posted by the four-argument connectLock 15 seconds after connecting, so a connection that
     * never reaches STATE_CONNECTED does not leave Core's connecting flag set; STATE_CONNECTED
     * removes it before it fires.
     */
    private Runnable mResetConnectingRunnable = () -> {
        Core.getInstance().setConnecting(false);
    };

    /**
     * Starts a connection unless Core reports one already in progress, closing any previous GATT
     * object first so only one is held. Returns false without connecting when a connect is
     * underway, there is no adapter or the device is null; mConnectType is stored even then.
     * Unlike the four-argument overload it posts no timeout, so the connecting flag is cleared
     * only by a disconnect callback or by disconnectLock.
     */
    public boolean connectLock(BluetoothDevice device, int connectType) {
        mConnectType = connectType;
        Log.d(logTitle, "connectLock isConnecting=" + Core.getInstance().isConnecting());
        if (Core.getInstance().isConnecting())
            return false;
        Log.d(logTitle, "connectLock " + UUID.randomUUID().toString());
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Bluetooth is not enabled");
            return false;
        }
        if (device == null) {
            Log.e(logTitle, "Device not found.  Unable to connect.");
            return false;
        }
        // Set before the GATT calls so a second connectLock during this attempt returns false.
        Core.getInstance().setConnecting(true);

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        if (mLeGattUUID == null)
            mLeGattUUID = UUID.randomUUID();
        mConnectCounter++;
        Log.d(logTitle, "connectLock deviceName=" + device.getName() + " mLeGattUUID=" + mLeGattUUID.toString() + " counter=" + mConnectCounter);
        mIsLockDetected = true;
        Core.getInstance().setTouchResponded(false);

        // autoConnect is false, so a direct connection is attempted; results arrive on
        // mGattCallback, whose STATE_CONNECTED branch starts service discovery.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /**
     * Variant that also sets the open-lock and timestamp flags and posts mResetConnectingRunnable,
     * clearing the connecting flag after 15 seconds unless STATE_CONNECTED arrives first. The
     * flags and the connect type are written before the in-progress check, so a rejected call
     * still overwrites them.
     */
    public boolean connectLock(BluetoothDevice device, int connectType, boolean isTimestampUpdated, boolean isOpenLock) {
        mIsOpenLock = isOpenLock;
        mConnectType = connectType;
        mIsTimestampUpdated = isTimestampUpdated;
        if (Core.getInstance().isConnecting())
            return false;
        Core.getInstance().setConnecting(true);
        // An exception from closing the old GATT object is printed and ignored so the new connect
        // still runs.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mLeGattUUID == null)
            mLeGattUUID = UUID.randomUUID();
        Log.d(logTitle, "connectLock deviceName=" + device.getName() + " mLeGattUUID=" + mLeGattUUID.toString() + " counter=" + mConnectCounter);
        mConnectCounter++;

        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Bluetooth is not enabled");
            return false;
        }
        if (device == null) {
            Log.e(logTitle, "Device not found.  Unable to connect.");
            return false;
        }
        mIsLockDetected = true;
        Core.getInstance().setTouchResponded(false);
        mHandler.postDelayed(mResetConnectingRunnable, 15000);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /**
     * Static helper on the default adapter that needs no initialized session. When the state must
     * change it returns the adapter's enable or disable result, which reports that the change was
     * started rather than finished; when Bluetooth is already in the requested state it returns
     * true.
     */
    public static boolean setBluetooth(boolean enable) {
        boolean btResult = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            btResult = bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            btResult = bluetoothAdapter.disable();
        } else {
            btResult = true;
        }
        return btResult;
    }

    /**
     * Asks the lock to drop the link but keeps the GATT object; Core and local state are reset
     * later in onConnectionStateChange. With no GATT object no callback will come, so RSSI polling
     * and the connecting flag are cleared here directly.
     */
    public void disconnectLock() {
        Core.getInstance().setExtLockNumSelected(false);
        if (mBluetoothGatt == null) {
            Log.d(logTitle, "disconnectLock bluetoothGatt is null");
            monitorRssiValue(false);
            Core.getInstance().setConnecting(false);
            return;
        }
        Log.d(logTitle, "mBluetoothGatt disconnect1");
        mBluetoothGatt.disconnect();
    }

    /**
     * Disconnects, waits one second on the calling thread, then closes and clears the GATT object.
     * Because the object is closed here, this method sets the disconnected status and broadcasts
     * LOCK_STATUS 2 itself, but only when the status is not already disconnected, so a session
     * already reported as down is not broadcast again. Unlike the disconnect callback it resets
     * none of Core's flags.
     */
    public void cancelLockConnection() {
        Log.e(logTitle, "cancelLockConnection");
        if (mBluetoothGatt == null) {
            return;
        }
        Log.d(logTitle, "mBluetoothGatt disconnect2");
        mBluetoothGatt.disconnect();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;

        if (mGattStatus != LeConstant.STATUS_DISCONNECTED) {
            Log.d(logTitle, "cancelLockConnection broadcast status");
            mGattStatus = LeConstant.STATUS_DISCONNECTED;
            if(Core.getInstance().getSelectedLockConnect() != null)
                Core.getInstance().getSelectedLockConnect().setLockStatus(2);
            Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
            intent.putExtra("LOCK_STATUS", 2);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Builds a CMD_SELECT_LOCK request for the given external lock number from the current
     * sequence bytes and the selected connection's encrypted key, and sends it only after security
     * has passed. Requires a selected LockConnect. Through executeLockCmd it also sets Core's
     * selected flag, which LOCK_CONNECTED_RESPONSE uses to send one lock or unlock.
     */
    public void selectExtLock(int selectedLock){
        Map<String, byte[]> cmdMap = new HashMap<>();
        Core core = Core.getInstance();
        Log.d(logTitle, "selectExtLock lockNum=" + selectedLock);
        cmdMap.put("SEQ1", new byte[]{mSeq1});
        cmdMap.put("SEQ2", new byte[]{mSeq2});
        cmdMap.put("EXT_LOCK_NUM", new byte[]{(byte)selectedLock});
        cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
        if(core.isSecurityPassed())
            executeLockCmd(CmdType.CMD_SELECT_LOCK, cmdMap);
    }

    /**
     * Drives timestamp polling: each call posts one check a second later, and the check reposts
     * itself while mIsReadLogEnabled stays true and the GATT object exists. While security has
     * passed, the counter counts 60 down to 0 at one per tick and the next tick resets it to 60
     * and requests the lock's timestamp, so from 60 a request goes out on the 61st tick, about a
     * minute apart. Ticks before security passes do not count down.
     */
    private void checkTimestamp(boolean enable) {
        Log.d(logTitle, "checkTimestamp -------") ;
        mIsReadLogEnabled = enable;
        mHandler.postDelayed(() -> {
            if (mBluetoothGatt == null) {
                Log.d(logTitle, "checkTimestamp postDelay bluetoothGatt is null");
                return;
            }
            if(!mIsReadLogEnabled) {
                Log.d(logTitle, "checkTimestamp postDelay readLog not enabled");
                return;
            }
            if (Core.getInstance().isSecurityPassed()) {
                if (mReadLogCounter != 0) {
                    mReadLogCounter--;
                } else {
                    mReadLogCounter = 60;
                    Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    executeLockCmd(CmdType.CMD_GET_TIMESTAMP, null);
                    Log.d(logTitle, "checkTimestamp postDelay CMD_GET_TIMESTAMP");
                }
            }
            // Reposts with the current flag, so a false written meanwhile by checkTimestamp(false)
            // ends the loop on the next tick.
            checkTimestamp(mIsReadLogEnabled);
        }, 1000);
    }

    /**
     * Public entry for RSSI polling; each reading arrives in onReadRemoteRssi.
     */
    public void monitorRssiValue(boolean enable){
        readRssi(enable);
    }

    /**
     * Request RSSI with 1 second interval
     */
    private void readRssi(boolean enable) {
        // The flag is stored first so a call with false stops a running loop: the pending runnable
        // reads one more RSSI, then calls back with false, which returns without reposting. With
        // no GATT object the flag is forced off.
        mReadRssiEnable = enable;
        if (mBluetoothGatt == null) {
            mReadRssiEnable = false;
            return;
        }
        if (!enable) return;
        // Each pass makes a fresh runnable, so the loop is a chain of single delayed posts at
        // LeConstant.READ_REMOTE_RSSI_INTERVAL.
        mReadRssiTimer = new Runnable() {
            @Override
            public void run() {

                if (mBluetoothGatt == null) {
                    mReadRssiEnable = false;
                    return;
                }
                mBluetoothGatt.readRemoteRssi();
                readRssi(mReadRssiEnable);
            }
        };
        mHandler.postDelayed(mReadRssiTimer, LeConstant.READ_REMOTE_RSSI_INTERVAL);
    }

    /**
     * Timer for keypad opening code setup
     */
    private Runnable checkKeypadRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTitle, "checkKeypadRunnable isSecurityPassed="+Core.getInstance().isSecurityPassed());
            // Asks for keypad slot 11 only when a lock is selected, its name test passes and
            // security has passed; the reply chain in LOCK_REGISTER_PASSCODE_RESPONSE then reads
            // slots 12 to 15.
            if (Core.getInstance().getSelectedLockConnect() != null && Core.getInstance().getSelectedLockConnect().getLockDeviceName().contains("") && Core.getInstance().isSecurityPassed()) {
                Map<String, byte[]> cmdMap = new HashMap<>();
                cmdMap.put("KEYPAD_SLOT", Utilities.intToByte(11));
                executeLockCmd(CmdType.CMD_READ_KEYPAD_CODE, cmdMap);
            }
            // Reposts itself, so the check repeats every 15 seconds until stopSyncKeypadCode
            // removes the runnable.
            startSyncKeypadCode();
        }
    };

    private void startSyncKeypadCode() {
        Log.d(logTitle, "startSyncKeypadCode");
        mHandler.postDelayed(checkKeypadRunnable, 15000);
    }

    private void stopSyncKeypadCode() {
        mHandler.removeCallbacks(checkKeypadRunnable);
    }

    /**
     * Builds the plaintext frame for one command from cmdMap entries and hands it to
     * writeLockData, which encrypts and queues it. With a null map the sequence arrays stay empty,
     * so null may be passed only for commands whose frames read no map values, such as
     * CMD_UPDATE_TIMESTAMP and CMD_GET_TIMESTAMP; the others index fixed positions and need their
     * keys present with enough bytes. Slot values are read from index 3 of arrays built by
     * Utilities.intToByte. Nothing is sent when there is no GATT object.
     */
    public void executeLockCmd(CmdType cmdType, Map<String, byte[]> cmdMap) {
        byte[] seq1 = new byte[0];
        byte[] seq2 = new byte[0];
        byte[] encryptId = null;
        byte[] assignedId = null;
        byte[] autoLockTime = null;
        byte[] colorCode = null;
        if (cmdMap != null) {
            seq1 = cmdMap.get("SEQ1");
            seq2 = cmdMap.get("SEQ2");
        }
        if (mBluetoothGatt == null) {
            Log.e(logTitle, "executeLockCmd mBluetoothGatt is null");
            return;
        }
        switch (cmdType) {
            // Sends the 8-byte key frame: opcode, SEQ1, slot byte, four ENCRYPTED_KEY bytes, SEQ2.
            // mIsConnectWithKey is set here and cleared on disconnect.
            case CMD_CONNECT_WITH_KEY:
                mIsConnectWithKey = true;
                assignedId = cmdMap.get("ASSIGNED_SLOT");
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                Log.d(logTitle, "CMD_CONNECT_WITH_KEY ASSIGNED_SLOT="+Utilities.getHex(assignedId));
                writeLockData(new byte[]{(byte) 0xb1, seq1[0], assignedId[3], encryptId[0], encryptId[1], encryptId[2], encryptId[3], seq2[0]});
                break;
            // Same layout as CMD_CONNECT_WITH_KEY, filled by LOCK_CONNECTED from the temporary key
            // stored for the lock.
            case CMD_CONNECT_WITH_TEMP_KEY:
                mIsConnectWithKey = true;
                assignedId = cmdMap.get("ASSIGNED_SLOT");
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                Log.d(logTitle, "CMD_CONNECT_WITH_TEMP_KEY ASSIGNED_SLOT="+Utilities.getHex(assignedId)+" SEQ1="+Utilities.getHex(seq1)+" SEQ2="+Utilities.getHex(seq2));
                writeLockData(new byte[]{(byte) 0xb1, seq1[0], assignedId[3], encryptId[0], encryptId[1], encryptId[2], encryptId[3], seq2[0]});
                break;
            case CMD_CONNECT_WITH_BACKDOOR_KEY:
                Log.d(logTitle, "CMD_CONNECT_WITH_BACKDOOR_KEY seq1="+Utilities.getHex(seq1)+" seq2="+Utilities.getHex(seq2));
                // backdoor key bytes are a placeholder
                writeLockData(new byte[]{(byte) 0xb1, seq1[0], 0x01, 0x00, 0x00, 0x00, 0x00, seq2[0]});
                break;
            // Five-byte frame with the two sequence bytes around fixed middle bytes; sent from the
            // registration and passcode responses.
            case CMD_REGISTER_LOCK:
                Log.d(logTitle, "CMD_REGISTER_LOCK");
                writeLockData(new byte[]{(byte) 0xa9, seq1[0], 0x01, 0x00, seq2[0]});
                break;
            // Takes the first three bytes of PASSCODE; this frame needs no sequence bytes.
            case CMD_REGISTER_PASSCODE:
                Log.d(logTitle, "CMD_REGISTER_PASSCODE");
                encryptId = cmdMap.get("PASSCODE");
                writeLockData(new byte[]{(byte) 0xa7, 0x07, 0x04, encryptId[0], encryptId[1], encryptId[2]});
                break;
            case CMD_READ_PASSCODE:
                Log.d(logTitle, "CMD_READ_PASSCODE");
                writeLockData(new byte[]{});
                break;
            // Same frame layout as CMD_CONNECT_WITH_KEY but leaves mIsConnectWithKey unchanged.
            case CMD_APP_IN_BACKGROUND:
                assignedId = cmdMap.get("ASSIGNED_SLOT");
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                byte[] data = new byte[]{(byte) 0xb1, seq1[0], assignedId[3], encryptId[0], encryptId[1], encryptId[2], encryptId[3], seq2[0]};
                Log.d(logTitle, "CMD_APP_IN_BACKGROUND seq1=" + Utilities.getHex(seq1) + " seq2=" + Utilities.getHex(seq2));
                writeLockData(data);
                break;
            // Frame: opcode, SEQ1, slot byte, a fixed byte, SEQ2; sent from
            // LOCK_CONNECTED_RESPONSE while temporary-key registration is active.
            case CMD_REGISTER_KEY:
                assignedId = cmdMap.get("ASSIGNED_SLOT");
                Log.d(logTitle, "CMD_REGISTER_KEY ASSIGNED_SLOT="+Utilities.getHex(assignedId));
                data = new byte[]{(byte) 0xa9, seq1[0], assignedId[3], 0x64, seq2[0]};
                Log.d(logTitle, "CMD_REGISTER_KEY=" + Utilities.getHex(data));
                writeLockData(data);
                break;
            // Opcode, a fixed second byte, then the four ENCRYPTED_KEY bytes; no sequence bytes
            // are used.
            case CMD_REGKEY:
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                writeLockData(new byte[]{(byte) 0xae, 0x06, encryptId[0], encryptId[1], encryptId[2], encryptId[3]});
                break;
            case CMD_DELETE_KEY:
                byte[] keyEncryptId = cmdMap.get("KEY_ENCRYPTID");
                // The last frame byte combines byte 3 of the key with the zero-based slot.
                // Example: KEY_SLOT byte 3 equal to 3 gives keySlot 2, and key byte 3 of 0x10
                // gives 16 + 2 = 18, sent as 0x12. A key byte above 0x7F is negative in Java, but
                // the byte cast keeps the low 8 bits, so the result still equals the unsigned sum
                // modulo 256.
                int keySlot = cmdMap.get("KEY_SLOT")[3] - 1;
                int slot = keyEncryptId[3] + keySlot;
                Log.d(logTitle, "CMD_DELETE_KEY keySlot=" + keySlot);
                data = new byte[]{(byte) 0xa4, 0x06, keyEncryptId[0], keyEncryptId[1], keyEncryptId[2], (byte) slot};
                writeLockData(data);
                break;
            // Lock and unlock frames share one layout: opcode, a fixed second byte, then the four
            // ENCRYPTED_KEY bytes.
            case CMD_LOCK_DOOR:
                Log.d(logTitle, "CMD_LOCK_DOOR");
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                writeLockData(new byte[]{(byte) 0xa6, 0x06, encryptId[0], encryptId[1], encryptId[2], encryptId[3]});
                break;
            case CMD_UNLOCK_DOOR:
                encryptId = cmdMap.get("ENCRYPTED_KEY");
                data = new byte[]{(byte) 0xa5, 0x06, encryptId[0], encryptId[1], encryptId[2], encryptId[3]};
                Log.d(logTitle, "CMD_UNLOCK_DOOR");
                writeLockData(data);
                break;
            case CMD_UPDATE_AUTOLOCK_TIME:
                autoLockTime = cmdMap.get("AUTOLOCK_TIME");
                Log.e(logTitle, "CMD_UPDATE_AUTOLOCK_TIME autoLockTime=" + autoLockTime[3]);
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Sends the phone's month, day, hour and minute followed by the auto-lock byte;
                // Calendar.MONTH is zero-based, hence the +1, so March reads 2 and is sent as 3.
                // HOUR_OF_DAY gives 0 to 23.
                writeLockData(new byte[]{(byte) 0xa1, 0x08, (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), autoLockTime[3], 0x01});
                break;
            case CMD_GET_LOG:
                // Requests the log entry numbered by the first LOG_NUMBER byte;
                // LOCK_TIMESTAMP_RESPONSE asks for number 0.
                writeLockData(new byte[]{(byte) 0xa3, 0x04, cmdMap.get("LOG_NUMBER")[0], 0x00});
                break;
            // Same 8-byte time frame as the auto-lock update with its last two bytes zero; it
            // reads no map, so callers pass null.
            case CMD_UPDATE_TIMESTAMP:
                date = new Date();
                Log.e(logTitle, "CMD_UPDATE_TIMESTAMP date=" + date);
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                Log.e(logTitle, "CMD_UPDATE_TIMESTAMP month=" + month + " day=" + day + " hour=" + hour + " minute=" + minute);
                writeLockData(new byte[]{(byte) 0xa1, 0x08, (byte) month, (byte) day, (byte) hour, (byte) minute, 0x00, 0x00});
                break;
            case CMD_GET_TIMESTAMP:
                writeLockData(new byte[]{});
                break;
            case CMD_ALL_KEY_INFO:
                writeLockData(new byte[]{});
                break;
            case CMD_READ_HW_VERSION:
                Log.d(logTitle, "CMD_READ_HW_VERSION -->");
                writeLockData(new byte[]{});
                break;
            case CMD_READ_KEYPAD_CODE:
                Log.d(logTitle, "CMD_READ_KEYPAD_CODE -->");
                byte[] keypadSlot = cmdMap.get("KEYPAD_SLOT");
                Log.d(logTitle, "CMD_READ_KEYPAD_CODE="+keypadSlot[3]+" full="+Utilities.getHex(keypadSlot));
                // Sends byte 3 of KEYPAD_SLOT; the reply is handled in
                // LOCK_REGISTER_PASSCODE_RESPONSE, where response[2] names the slot that was read.
                writeLockData(new byte[]{(byte) 0xa7, 0x07, keypadSlot[3]});
                break;
            case CMD_ACK_RESPOND:
                Log.d(logTitle, "CMD_ACK_RESPOND");
                // mIsAck makes the next LOCK_ALL_KEY_RESPONSE be handled as a version reply.
                mIsAck = true;
                writeLockData(new byte[]{});
                break;
            case CMD_UPDATE_COLOR_CODE:
                Log.d(logTitle, "CMD_UPDATE_COLOR_CODE");
                colorCode = cmdMap.get("COLOR_CODE");
                // The two COLOR_CODE bytes sit at positions 4 and 5 of a 7-byte frame; no sequence
                // bytes.
                byte[] colorCodeFrame = new byte[]{(byte) 0xa7, 0x04, 0x14, 0x00, colorCode[0], colorCode[1], 0x00};
                Log.d(logTitle, "CMD_UPDATE_COLOR_CODE colorCode="+Utilities.getHex(colorCode) + " colorCodeFrame="+Utilities.getHex(colorCodeFrame));
                writeLockData(colorCodeFrame);
                break;
            case CMD_SELECT_LOCK:
                byte[] lockNum = cmdMap.get("EXT_LOCK_NUM");
                byte[] selectLockKey = cmdMap.get("ENCRYPTED_KEY");
                // The third byte is the lock number plus 129, cast to a byte: lock 1 gives 130,
                // sent as 0x82, and lock 2 gives 131, sent as 0x83.
                int seq0 = lockNum[0] + 128 + 1;
                Log.d(logTitle, "CMD_SELECT_LOCK lockNum="+Utilities.getHex(lockNum));
                Log.d(logTitle, "CMD_SELECT_LOCK seq0="+seq0);
                // Setting Core's selected flag here lets LOCK_CONNECTED_RESPONSE send one lock or
                // unlock for the chosen lock.
                Core.getInstance().setExtLockNumSelected(true);
                byte[] selectLockFrame = new byte[]{(byte) 0xb0, seq1[0], (byte) seq0, selectLockKey[0], selectLockKey[1], selectLockKey[2], selectLockKey[3], seq2[0]};
                writeLockData(selectLockFrame);
                break;
            default:
                break;
        }
    }

    /**
     * Queues a command and runs it at once when the queue was empty. nextCmd removes what it runs
     * and nothing else calls nextCmd, so after each call the queue is empty again and every added
     * command executes immediately, in call order.
     */
    public void addCmd(CmdType cmdType, Map<String, byte[]> cmdMap) {
        cmdQueue.add(new ExecCmd(cmdType, cmdMap));
        if (cmdQueue.size() == 1) {
            nextCmd();
        }
    }

    private void nextCmd() {
        if (cmdQueue.isEmpty()) {
            return;
        }
        ExecCmd cmd = cmdQueue.remove();
        executeLockCmd(cmd.getCmdType(), cmd.getMap());
    }

    /**
     * Every outgoing frame passes here: Utilities.encryptData turns the plaintext into the bytes
     * written, unsigned, to the TX characteristic of the lock service.
     */
    private void writeLockData(byte[] plainData) {
        byte[] encryptData = Utilities.encryptData(plainData);
        writeServiceCharacteristic(LeConstant.UUID_LOCKSERVICE, LeConstant.UUID_TXCHARA, encryptData, false);
    }

    /**
     * Sets the value on the service's characteristic and queues the write. It returns quietly when
     * the service is not found, for example when there is no GATT object.
     */
    private void writeServiceCharacteristic(UUID uuidForService, UUID uuidForCharacteristic,
                                            byte[] value, boolean writeSigned) {
        BluetoothGattService service = getGattService(uuidForService);
        if (service == null)
            return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidForCharacteristic);

        if (writeSigned) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
        }
        characteristic.setValue(value);
        addAction(ActionType.writeCharacteristic, characteristic);
    }

    /**
     * Write data to characteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Unlike writeServiceCharacteristic this bypasses bleQueue. The boolean from
        // writeCharacteristic only says whether the write was started, and it is only logged.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(logTitle, "BluetoothAdapter not initialized");
            return;
        }
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        if (status) {
            Log.i(logTitle, "writeCharacteristic : " + characteristic.getUuid().toString() + " success");
        } else {
            Log.e(logTitle, "writeCharacteristic failed");
        }
    }

    /**
     * Returns null when there is no GATT object or the lock does not offer the service.
     */
    public BluetoothGattService getGattService(UUID uuid) {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getService(uuid);
    }

    /**
     * Queues a GATT operation and starts it only when it is the sole entry; otherwise it waits
     * until the completion callback of the current head removes that head and calls nextAction.
     */
    private void addAction(ActionType actionType, Object object) {
        bleQueue.add(new Action(actionType, object));
        if (bleQueue.size() == 1) {
            nextAction();
        }
    }

    private void nextAction() {
        if (bleQueue.isEmpty()) return;

        // element() peeks without removing, so the head stays queued until its completion
        // callback; only the read and write completion callbacks remove heads and start the next
        // entry.
        Action action = bleQueue.element();

        if (ActionType.writeDescriptor.equals(action.getType())) {
            mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) action.getObject());
        } else if (ActionType.writeCharacteristic.equals(action.getType())) {
            mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) action.getObject());
        } else if (ActionType.readCharacteristic.equals(action.getType())) {
            mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) action.getObject());
        } else {
            Log.e("BLEQueue", "Undefined Action found");
        }
    }

    /**
     * Receives the connection, discovery, write, notification and RSSI events of the session
     * opened by connectLock and drives the protocol from them.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // After a successful discovery it broadcasts LOCK_STATUS 6 and subscribes to the RX
        // characteristic: setCharacteristicNotification enables delivery on the phone, and writing
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the lock to send
        // notifications. The descriptor write goes straight to the GATT object instead of through
        // bleQueue. A failed discovery is only logged.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothGattCharacteristic characteristic;
            BluetoothGattDescriptor descriptor;
            Log.i(logTitle, "onServiceDiscovered uuid=" + mLeGattUUID + " counter=" + mServiceDiscoveredCounter);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(LeConstant.UUID_LOCKSERVICE);
                if (service != null) {
                    Log.d(logTitle, "setCharacteristicNotification");
                    if (Core.getInstance().getSelectedLockConnect() != null)
                        Core.getInstance().getSelectedLockConnect().setLockStatus(6);
                    Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
                    intent.putExtra("LOCK_STATUS", 6);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    characteristic = getGattService(LeConstant.UUID_LOCKSERVICE).getCharacteristic(LeConstant.UUID_RXCHARA);
                    gatt.setCharacteristicNotification(gatt.getService(LeConstant.UUID_LOCKSERVICE).getCharacteristic(LeConstant.UUID_RXCHARA), true);

                    descriptor = characteristic.getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                Log.e(logTitle, "service discover failed");
            }
        }

        // On connect it stops both connect timers and broadcasts LOCK_STATUS 5, then starts
        // service discovery, RSSI polling and timestamp polling. On disconnect it resets Core's
        // per-connection flags, the local flags, the RSSI window and bleQueue, broadcasts
        // LOCK_STATUS 2 and may restart scanning. The status argument is not checked; only
        // newState picks the branch.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Core core = Core.getInstance();
            Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Core.getInstance().getSelectedLockConnect() != null)
                    Core.getInstance().getSelectedLockConnect().setLockStatus(5);
                mHandler.removeCallbacks(mClearConnectTimer);
                mHandler.removeCallbacks(mResetConnectingRunnable);
                intent.putExtra("LOCK_STATUS", 5);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                Log.i(logTitle, "STATE_CONNECTED uuid=" + mLeGattUUID + " name=" + gatt.getDevice().getName());
                // While the adapter is discovering the method returns here, before mGattStatus
                // changes and before discovery or polling start for this link.
                if (mBluetoothAdapter.isDiscovering())
                    return;
                mGattStatus = LeConstant.STATUS_CONNECTED;
                mBluetoothGatt.discoverServices();
                readRssi(true);
                checkTimestamp(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(logTitle, "STATE_DISCONNECTED uuid=" + mLeGattUUID + " name=" + gatt.getDevice().getName());
                if (Core.getInstance().getSelectedLockConnect() != null)
                    Core.getInstance().getSelectedLockConnect().setLockStatus(2);
                // The counter is set to 30 here and again on every RSSI reading.
                core.setLockDetectCounter(30);
                core.setConnecting(false);
                core.setSecurityPassed(false);
                // -100 keeps the level below zero, so onReadRemoteRssi takes its measuring branch
                // on the next connection.
                core.setRssiLevel(-100);
                core.setTouchResponded(false);
                core.setExtLockNumExecuted(false);
                core.setExtLockNumSelected(false);
                core.setNearfieldTriggered(false);
                if(core.getSelectedLockConnect() != null) {
                    core.getSelectedLockConnect().setLockStatus(2);
                    core.getSelectedLockConnect().setNotificationShown(false);
                    core.updateLockConnectList(core.getSelectedLockConnect());
                }
                checkTimestamp(false);
                mIsColorCodeConnected = false;
                mIsReadLogFirstRun = false;
                mIsConnectWithKey = false;
                mReadLogCounter = 60;
                intent.putExtra("LOCK_STATUS", 2);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                mGattStatus = LeConstant.STATUS_DISCONNECTED;
                mLockStatus = 0;
                mRssiList.clear();
                // Entries still queued would get no completion callbacks on this link; without
                // clearing, the first write of the next connection would wait behind a stale head.
                bleQueue.clear();
                if(core.getSelectedLockConnect() != null)
                    core.getSelectedLockConnect().setTouchTriggered(false);
                Handler handler = new Handler(mContext.getMainLooper());

                // In lock view stages 4 and 8 scanning restarts 100 ms later unless Core reports
                // the scan limit reached or isRegisterKeyfob or isKFregistorRQ is true. In other
                // stages connectFailedCounter limits restarts: counts 0 to 4 are incremented and
                // restart the scan, and at 5 the counter returns to 0 with no restart, so five
                // restarts are followed by one skipped. LOCK_CONNECTED resets the counter to 0.
                if(core.getLockViewStage() == 4 || core.getLockViewStage() == 8) {
                    if(!core.isMaxScanEnableReached() && !core.isRegisterKeyfob() && !core.isKFregistorRQ()) {
                        handler.postDelayed(() -> {
                            Intent scanControlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                            scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(scanControlIntent);
                        }, 100);
                    }
                }
                else {
                    if (core.getConnectFailedCounter() < 5) {
                        core.setConnectFailedCounter(core.getConnectFailedCounter() + 1);
                        if (!core.isRegisterKeyfob() && !core.isKFregistorRQ()) {
                            handler.postDelayed(() -> {
                                Intent scanControlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                                scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(scanControlIntent);
                            }, 100);
                        }
                    } else
                        core.setConnectFailedCounter(0);
                }
            }
        }

        // Completion of the queued head: drop it and start the next. The status is not checked, so
        // a failed read also advances the queue.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            bleQueue.remove();
            nextAction();
        }

        // Completion of the queued head write: drop it and start the next. A failed write advances
        // the queue just like a successful one.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            bleQueue.remove();
            nextAction();
        }

        // Handles notifications from the RX characteristic: the value is decrypted with
        // Utilities.decryptData and dispatched on its first byte. Frames that fail to decrypt, are
        // empty or are shorter than minResponseLength for their opcode are dropped before any
        // fixed index is read. Most cases send the next command from here, so protocol sequences
        // continue from this callback.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            UUID characteristicUuid = characteristic.getUuid();
            Log.d(logTitle, "onCharacteristicChanged uuid=" + characteristicUuid.toString());
            if (!characteristicUuid.equals(LeConstant.UUID_LOCKSERVICE) && characteristicUuid.equals(LeConstant.UUID_RXCHARA)) {
                // The raw bytes are decoded as UTF-8 only for the log line.
                String securityStr = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                Log.d(logTitle, "onCharacteristicChanged securityStr="+securityStr);
                byte[] response = characteristic.getValue();
                Map<String, byte[]> cmdMap = new HashMap<>();
                response = Utilities.decryptData(response);
                // The length tests run before response[0] is read, so an empty array stops at the
                // second test.
                if (response == null || response.length == 0 || response.length < minResponseLength(response[0])) {
                    Log.e(logTitle, "UUID_RXCHARA response too short");
                    return;
                }
                Log.d(logTitle, "UUID_RXCHARA response=" + Utilities.getHex(response));
                Intent intent;
                Bundle bundle;
                Core core = Core.getInstance();
                LockConnect lockConnect = core.getSelectedLockConnect();
                switch (response[0]) {
                    // Reads nothing past the opcode, which matches the default minimum length of 1
                    // in minResponseLength.
                    case LeConstant.LOCK_COLOR_CODE: {
                        Log.d(logTitle, "LOCK_COLOR_CODE");
                        intent = new Intent("tw.com.velvetor.ezsmart.COLOR_CODE_SYNCED");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    }
                    // Bytes 3 to 6, as hex, hold the key reported by the lock.
                    // mIsKeyRegistrationActive decides which registration finished: false reports
                    // a lock registration with Core's registration id and the reset method, true
                    // reports a key registration with the connection's key UUID and clears the
                    // flag. A non-empty hex string is sent as it is; otherwise FAILURE is sent.
                    case LeConstant.LOCK_REGISTRATION_RESPONSE: {
                        Log.d(logTitle, "LOCK_REGISTRATION_RESPONSE");
                        String regRespKeyStr = Utilities.getHex(new byte[]{response[3], response[4], response[5], response[6]});
                        bundle = new Bundle();
                        if(!mIsKeyRegistrationActive) {
                            Log.d(logTitle, "LOCK_REGISTRATION_RESPONSE regRespKeyStr=" + regRespKeyStr + " length=" + regRespKeyStr.length() + "resetMethod=");
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
                            String resetMethod = Core.getInstance().isHardResetRunning()?"HARD_RESET":"SOFT_RESET";
                            if(regRespKeyStr.length() > 0) {
                                bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", regRespKeyStr, Core.getInstance().getLockRegistrationId(), resetMethod});
                            }
                            else{
                                bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "FAILURE", Core.getInstance().getLockRegistrationId(), resetMethod});
                            }
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            Log.d(logTitle, "CMD_UPDATE_TIMESTAMP 2");
                            if(gatt.getDevice().getName().contains(""))
                                break;
                            // After a lock registration is reported the lock clock is set from the
                            // phone, unless the name test above has already left the case; this
                            // command needs no map.
                            executeLockCmd(CmdType.CMD_UPDATE_TIMESTAMP, null);
                        }
                        else{
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
                            mIsKeyRegistrationActive = false;
                            Log.d(logTitle, "KEY_REGISTRATION_RESPONSE regRespKeyStr=" + regRespKeyStr + " length=" + regRespKeyStr.length());
                            if(regRespKeyStr.length() > 0) {
                                bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"KEY_RESPONSE", regRespKeyStr, lockConnect.getKeyUUID()});
                            }
                            else{
                                bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"KEY_RESPONSE", "FAILURE", lockConnect.getKeyUUID()});
                            }
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;
                    }
                    // Any log response keeps timestamp polling enabled and restarts its 60-tick
                    // countdown. Byte 2 is the key slot and bytes 3 to 6, read by
                    // Utilities.byteArrayToInt, are minutes after baseDate: a mark of 90 gives
                    // baseDate plus 5,400,000 ms, one and a half hours later. A mark of 0 uses
                    // baseDate itself.
                    case LeConstant.LOCK_LOG_RESPONSE: {
                        mIsReadLogEnabled = true;
                        mReadLogCounter = 60;
                        byte[] timeMarkData = {response[3], response[4], response[5], response[6]};
                        int timeMark = Utilities.byteArrayToInt(timeMarkData);
                        byte keySlot = response[2];
                        Date logDate;
                        if (timeMark != 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(baseDate);
                            long baseMillis = calendar.getTimeInMillis();
                            // time mark is in minutes after the base date
                            logDate = new Date(baseMillis + 60000L * timeMark);
                        } else {
                            logDate = baseDate;
                        }
                        Log.e(logTitle, "LOCK_LOG_RESPONSE keySlot=" + keySlot);
                        Log.e(logTitle, "LOCK_LOG_RESPONSE timeMarkData=" + Utilities.getHex(timeMarkData));
                        Log.e(logTitle, "LOCK_LOG_RESPONSE timeMark=" + timeMark);
                        Log.e(logTitle, "LOCK_LOG_RESPONSE logDate=" + logDate);
                        // Only slots above zero make a record; keySlot is a signed byte, so values
                        // from 0x80 up count as negative and are skipped. The record is broadcast
                        // with its slot, and any pending clock update is cancelled and posted
                        // again for 5 seconds later, so a burst of log responses within 5 seconds
                        // leads to one CMD_UPDATE_TIMESTAMP.
                        if (keySlot > 0) {
                            Record record = new Record();
                            record.setEventName(mContext.getResources().getString(R.string.open_lock));
                            record.setEventDetail("#" + keySlot + " " + mContext.getResources().getString(R.string.key_open_lock));
                            record.setEventType("Operation");
                            record.setEventDevice(lockConnect.getLockDeviceName());
                            record.setEventTime(new Timestamp(logDate.getTime()));
                            Log.d(logTitle, "LOCK_LOG_RESPONSE eventDetail=" + record.getEventDetail());
                            Log.d(logTitle, "LOCK_LOG_RESPONSE eventTime=" + record.getEventTime());
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_NEW_RECORD");
                            intent.putExtra("NewRecord", record);
                            intent.putExtra("KeySlot", (int) keySlot);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            mUpdateTimestampHandler.removeCallbacksAndMessages(null);
                            mUpdateTimestampHandler.postDelayed(() -> {
                                Log.d(logTitle, "CMD_UPDATE_TIMESTAMP 1");
                                if (gatt.getDevice().getName().contains(""))
                                    return;
                                executeLockCmd(CmdType.CMD_UPDATE_TIMESTAMP, null);
                            }, 5000);
                        }
                        break;
                    }
                    // Decides whether the keypad-code read chain continues. A pending keypad
                    // registration stops it. During lock registration, byte 1 equal to 4 or 5
                    // stores bytes 2 to 4 as the passcode and sends CMD_REGISTER_LOCK, 6 continues
                    // the chain and other values stop it. A registered lock continues. Otherwise,
                    // before an ACK has set mIsKeypadUpdated, bytes 2 to 4 are compared with
                    // Core's passcode to send CMD_REGISTER_LOCK or broadcast a FAILED
                    // registration, and the chain stops.
                    case LeConstant.LOCK_REGISTER_PASSCODE_RESPONSE: {
                        Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE -->");
                        boolean readKeypadCode;
                        if (core.getKeypadRegistrationId().length() > 0) {
                            Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE getKeypadRegistrationId > 0");
                            readKeypadCode = false;
                        } else if (core.getLockRegistrationId().length() > 0) {
                            Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE getLockRegistrationId > 0");
                            readKeypadCode = true;
                            if (response[1] != 6) {
                                if (response[1] == 4 || response[1] == 5) {
                                    Log.d(logTitle, "Just register Lock");
                                    core.setPasscode(Utilities.getHex(new byte[]{response[2], response[3], response[4]}));
                                    cmdMap.put("SEQ1", new byte[]{mSeq1});
                                    cmdMap.put("SEQ2", new byte[]{mSeq2});
                                    executeLockCmd(CmdType.CMD_REGISTER_LOCK, cmdMap);
                                    // This break leaves the outer switch on response[0], so the
                                    // keypad-code handling below is skipped.
                                    break;
                                }
                                readKeypadCode = false;
                            }
                        } else if (core.getSelectedLockConnect().isLockRegistered()) {
                            readKeypadCode = true;
                        } else {
                            Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Just register Lock");
                            String passcodeStr = Utilities.getHex(new byte[]{response[2], response[3], response[4]});
                            readKeypadCode = true;
                            if (!mIsKeypadUpdated) {
                                if (core.getPasscode().equals(passcodeStr)) {
                                    cmdMap.put("SEQ1", new byte[]{mSeq1});
                                    cmdMap.put("SEQ2", new byte[]{mSeq2});
                                    executeLockCmd(CmdType.CMD_REGISTER_LOCK, cmdMap);
                                } else {
                                    bundle = new Bundle();
                                    bundle.putString("LOCK_REGISTRATION_STATUS", "FAILED");
                                    intent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
                                    intent.putExtras(bundle);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                                readKeypadCode = false;
                            }
                        }
                        Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE readKeypadCode=" + readKeypadCode);
                        if (readKeypadCode) {
                            Lock lock = DbAdapter.getLock(gatt.getDevice().getName());
                            String keypadCode = Utilities.getHex(new byte[]{response[4], response[5], response[6]});
                            int nextSlot;
                            // response[2] names the slot just read and bytes 4 to 6 hold its code.
                            // Slots 11 to 14 save codes 1 to 4 to the lock row, naming a keypad
                            // only when it has no name, and request the next slot; slot 15 saves
                            // code 5, broadcasts SUCCESS and falls through to default, so nextSlot
                            // is 0 and the chain ends. Other slot numbers end it without saving. A
                            // stored lock row for the device name is required.
                            switch (response[2]) {
                                case 11:
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Keypad=#1");
                                    if (lock.getKeypadName1() == null)
                                        lock.setKeypadName1("Keypad #1");
                                    lock.setKeypadCode1(keypadCode);
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 2");
                                    DbAdapter.updateLock(lock);
                                    nextSlot = 12;
                                    break;
                                case 12:
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Keypad=#2");
                                    if (lock.getKeypadName2() == null)
                                        lock.setKeypadName2("Keypad #2");
                                    lock.setKeypadCode2(keypadCode);
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 3");
                                    DbAdapter.updateLock(lock);
                                    nextSlot = 13;
                                    break;
                                case 13:
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Keypad=#3");
                                    if (lock.getKeypadName3() == null)
                                        lock.setKeypadName3("Keypad #3");
                                    lock.setKeypadCode3(keypadCode);
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 4");
                                    DbAdapter.updateLock(lock);
                                    nextSlot = 14;
                                    break;
                                case 14:
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Keypad=#4");
                                    if (lock.getKeypadName4() == null)
                                        lock.setKeypadName4("Keypad #4");
                                    lock.setKeypadCode4(keypadCode);
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 5");
                                    DbAdapter.updateLock(lock);
                                    nextSlot = 15;
                                    break;
                                case 15:
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE Keypad=#5");
                                    if (lock.getKeypadName5() == null)
                                        lock.setKeypadName5("Keypad #5");
                                    lock.setKeypadCode5(keypadCode);
                                    Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 6");
                                    DbAdapter.updateLock(lock);
                                    bundle = new Bundle();
                                    bundle.putString("LOCK_NAME", gatt.getDevice().getName());
                                    bundle.putString("READ_KEYPAD_STATUS", "SUCCESS");
                                    intent = new Intent("tw.com.velvetor.ezsmart.LOCK_READ_KEYPAD_STATUS");
                                    intent.putExtras(bundle);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    // last slot read, no further keypad slot to request
                                default:
                                    nextSlot = 0;
                                    break;
                            }
                            if (nextSlot != 0) {
                                cmdMap.put("KEYPAD_SLOT", Utilities.intToByte(nextSlot));
                                executeLockCmd(CmdType.CMD_READ_KEYPAD_CODE, cmdMap);
                            }
                        }
                        break;
                    }
                    // When isHwVersionVerifyOn is false and mIsAck is not set, bytes 2 to 6 are a
                    // 40-bit slot map. getAvailableNumber lists their bits low bit first, so the
                    // list index is the byte offset times 8 plus the bit number. For key types
                    // passing the test below, each set bit at index 10 to 15 without a key fob on
                    // that slot becomes a new Key named index plus one. Example: bit 2 of
                    // response[3] is index 8 + 2 = 10, giving key "11" on slot 10.
                    case LeConstant.LOCK_ALL_KEY_RESPONSE: {
                        if (!core.isHwVersionVerifyOn() && !mIsAck) {
                            byte[] keyInfo = {response[2], response[3], response[4], response[5], response[6]};
                            ArrayList<Integer> slotList = getAvailableNumber(keyInfo);
                            if (lockConnect.getKeyType().equals("")) {
                                ArrayList<Key> keyFobList = DbAdapter.getKeyFobListForLock(lockConnect.getLockDeviceName());
                                int slot = 0;
                                for (Integer available : slotList) {
                                    if (slot > 9 && slot < 16 && available == 1) {
                                        boolean slotExists = false;
                                        for (Key keyFob : keyFobList) {
                                            if (keyFob.getAssignedSlot() == slot) {
                                                slotExists = true;
                                                break;
                                            }
                                        }
                                        if (!slotExists) {
                                            Key key = new Key();
                                            Timestamp startTime = new Timestamp(new Date().getTime());
                                            Timestamp endTime = new Timestamp(new Date().getTime());
                                            key.setName("" + (slot + 1));
                                            key.setLockDeviceName(lockConnect.getLockDeviceName());
                                            key.setMasterID(lockConnect.getKeyUUID());
                                            key.setUuid(UUID.randomUUID().toString());
                                            key.setAssignedSlot(slot);
                                            key.setType("");
                                            // "None" marks a key with no encrypted key;
                                            // LOCK_CONNECTED checks for this value to start
                                            // temporary-key registration.
                                            key.setEncryptedKey("None");
                                            key.setOwnerID("");
                                            key.setLockOption("Both");
                                            key.setStartTime(startTime);
                                            key.setEndTime(endTime);
                                            Log.d(logTitle, "LOCK_ALL_KEY_RESPONSE keyName=" + key.getName());
                                            DbAdapter.insertKey(key);
                                        }
                                    }
                                    slot++;
                                }
                            }
                        } else {
                            // Otherwise bytes 4 to 6 are read as a version hex string, stored on
                            // the connection and broadcast; clearing mIsAck here means one ACK
                            // reroutes only one response.
                            mIsAck = false;
                            String versionStr = Utilities.getHex(new byte[]{response[4], response[5], response[6]});
                            Log.d(logTitle, "GATT_HW_VERSION_CODE versionStr=" + versionStr);
                            if (lockConnect != null) {
                                lockConnect.setVersion(versionStr);
                                core.updateLockConnectList(lockConnect);
                            }
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_HW_VERSION_CODE");
                            intent.putExtra("LOCK_VERSION", versionStr);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;
                    }
                    // Bytes 2 to 5 give the lock's month, day, hour and minute, and the year comes
                    // from the phone. All four zero set baseDate to now; otherwise the text is
                    // parsed with pattern yyyy-MM-dd HH:mm, and a parse failure is logged and
                    // leaves baseDate unchanged. Either way log entry 0 is requested next, so
                    // LOCK_LOG_RESPONSE offsets apply to the base just set.
                    case LeConstant.LOCK_TIMESTAMP_RESPONSE: {
                        byte month = response[2];
                        byte day = response[3];
                        byte hour = response[4];
                        byte minute = response[5];
                        Log.d(logTitle, "LOCK_TIMESTAMP_RESPONSE month=" + month + " day=" + day + " hour=" + hour + " minute=" + minute);
                        String dateStr = String.format("", new SimpleDateFormat("yyyy").format(new Date()), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute));
                        Log.d(logTitle, "LOCK_TIMESTAMP_RESPONSE dateStr=" + dateStr);
                        if (month == 0 && day == 0 && hour == 0 && minute == 0) {
                            baseDate = new Date();
                        } else {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                baseDate = sdf.parse(dateStr);
                                Log.d(logTitle, "LOCK_TIMESTAMP_RESPONSE baseDate=" + baseDate);
                            } catch (Exception e) {
                                Log.e(logTitle, e.getMessage());
                            }
                        }
                        cmdMap.put("LOG_NUMBER", new byte[]{0});
                        executeLockCmd(CmdType.CMD_GET_LOG, cmdMap);
                        break;
                    }
                    // First frame of a session: bytes 1 and 3 become the sequence bytes for later
                    // framed commands, the failure counter and range bypasses are reset and
                    // LOCK_STATUS 7 is broadcast. mConnectType then picks one step: read the
                    // hardware version, compare bytes 5 to 7 with Core's passcode and report the
                    // result, register or read a passcode depending on isPasscodeInputOn, report
                    // NOTINREG for a registration connect, or otherwise authenticate with the
                    // stored key.
                    case LeConstant.LOCK_CONNECTED: {
                        Log.d(logTitle, "LOCK_CONNECTED ========>");
                        core.setConnectFailedCounter(0);
                        core.setLockRangeBypassed(false);
                        core.setTouchRangeBypassed(false);
                        mSeq1 = response[1];
                        mSeq2 = response[3];
                        cmdMap.put("SEQ1", new byte[]{mSeq1});
                        cmdMap.put("SEQ2", new byte[]{mSeq2});
                        Log.d(logTitle, "LOCK_CONNECTED seq1="+mSeq1+" seq2="+mSeq2);
                        if(core.getSelectedLockConnect() != null) Core.getInstance().getSelectedLockConnect().setLockStatus(7);
                        intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
                        intent.putExtra("LOCK_STATUS", 7);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        Log.d(logTitle,"LOCK_CONNECTED connectType="+mConnectType);
                        if(mConnectType == LeConstant.CONNECT_LOCK_HW_VERSION_VERIFY){
                            Log.d(logTitle,"LOCK_CONNECTED CMD_READ_HW_VERSION");
                            executeLockCmd(CmdType.CMD_READ_HW_VERSION, null);
                        }
                        else if(mConnectType == LeConstant.CONNECT_LOCK_VERIFICATION){
                            String passcodeStr = Utilities.getHex(new byte[]{response[5], response[6], response[7]});
                            intent = new Intent("tw.com.velvetor.ezsmart.LOCK_VERIFICATION_STATUS");
                            bundle = new Bundle();
                            Log.d(logTitle, "PASSCODE_VERIFY");
                            if(passcodeStr.equals(Core.getInstance().getPasscode())) {
                                bundle.putStringArray("PASSCODE_VERIFY_STATUS", new String[]{"SUCCESS"});
                            }
                            else{
                                bundle.putStringArray("PASSCODE_VERIFY_STATUS", new String[]{"FAILED", passcodeStr});
                            }
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        else if(mConnectType == LeConstant.CONNECT_LOCK_PASSCODE_CONFIRM){
                            Log.d(logTitle,"PASSCODE_CONFIRM");
                            if(Core.getInstance().isPasscodeInputOn()) {
                                cmdMap.put("PASSCODE", Utilities.hexStringToByteArray(Core.getInstance().getPasscode()));
                                executeLockCmd(CmdType.CMD_REGISTER_PASSCODE, cmdMap);
                            }
                            else
                                executeLockCmd(CmdType.CMD_READ_PASSCODE, null);
                        }
                        else if(mConnectType == LeConstant.CONNECT_LOCK_REGISTRATION){
                            Log.d(logTitle,"LOCK_REGISTRATION");
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
                            bundle = new Bundle();
                            bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "NOTINREG", core.getLockRegistrationId(), core.getLockRegistrationId(), Core.getInstance().isHardResetRunning()?"HARD_RESET":"SOFT_RESET"});
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        else {
                            Log.d(logTitle, "LOCK_CONNECTED assigned_slot=" + lockConnect.getKeyAssignedSlot() + " isInBackground=" + Core.getInstance().isInBackground());
                            cmdMap.put("ASSIGNED_SLOT", Utilities.intToByte(lockConnect.getKeyAssignedSlot()));
                            cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(lockConnect.getKeyEncryptedKey()));
                            // A LOCK_CONNECTED arriving again before LOCK_CONNECTED_RESPONSE
                            // cleared the flag marks BLE as stalled in Core.
                            if(mIsConnectedPassed)
                                Core.getInstance().setBleStalled(true);
                            mIsConnectedPassed = true;
                            // With a stored key of "None" the temporary key from DbAdapter
                            // authenticates instead and key registration is marked active, so the
                            // following LOCK_CONNECTED_RESPONSE sends CMD_REGISTER_KEY. A
                            // temporary key row for the lock is required.
                            if(lockConnect.getKeyEncryptedKey().equals("None")) {
                                Log.d(logTitle, "LOCK_CONNECTED start key registration");
                                Map<String, byte[]> tempCmdMap = new HashMap<>();
                                mIsKeyRegistrationActive = true;
                                TempKey tempKey = DbAdapter.getTempKey(lockConnect.getLockDeviceName());
                                Log.d(logTitle, "LOCK_CONNECTED tempCmdMap SEQ1=" + mSeq1+" SEQ2="+mSeq2 + " ASSIGNED_SLOT=" + tempKey.getAssignedSlot());
                                tempCmdMap.put("SEQ1", new byte[]{mSeq1});
                                tempCmdMap.put("SEQ2", new byte[]{mSeq2});
                                tempCmdMap.put("ASSIGNED_SLOT", Utilities.intToByte(tempKey.getAssignedSlot()));
                                tempCmdMap.put("ENCRYPTED_KEY",  Utilities.hexStringToByteArray(tempKey.getEncryptKey()));
                                executeLockCmd(CmdType.CMD_CONNECT_WITH_TEMP_KEY, tempCmdMap);
                            }
                            else {
                                executeLockCmd(CmdType.CMD_CONNECT_WITH_KEY, cmdMap);
                            }
                        }
                        break;
                    }
                    // Only while Core holds a lock registration id are bytes 1 and 3 taken as
                    // sequence bytes and CMD_REGISTER_LOCK sent; otherwise the frame is ignored.
                    case LeConstant.LOCK_REGISTRATION: {
                        if (core.getLockRegistrationId().length() > 0) {
                            mSeq1 = response[1];
                            mSeq2 = response[3];
                            Log.d(logTitle,"LOCK_REGISTRATION seq1="+Utilities.getHex(new byte[]{mSeq1}) + " seq2="+Utilities.getHex(new byte[]{mSeq2}) +" isinBackground="+core.isInBackground());
                            cmdMap.put("SEQ1", new byte[]{mSeq1});
                            cmdMap.put("SEQ2", new byte[]{mSeq2});
                            executeLockCmd(CmdType.CMD_REGISTER_LOCK, cmdMap);
                        }
                        break;
                    }
                    // Authenticated status frame: byte 2 is the status bitfield split by
                    // translateStatus, byte 3 the raw battery value and byte 4 the auto-lock time.
                    // The checks run in order and several end the case early: a registration
                    // connect reports DUPLICATE, a valid delete finishes the stored task, an
                    // invalid key disconnects, an active key registration sends CMD_REGISTER_KEY,
                    // and after the door status is broadcast the first color-code connection
                    // broadcasts once. Battery, auto-lock time and the database row are handled
                    // only after all of them.
                    case LeConstant.LOCK_CONNECTED_RESPONSE: {
                        Log.d(logTitle, "LOCK_CONNECTED_RESPONSE ---------");
                        mIsConnectedPassed = false;
                        core.setTouchRangeBypassed(false);
                        core.setLockRangeBypassed(false);
                        byte statusData = response[2];
                        byte batteryByte = response[3];
                        byte autoLockTime = response[4];
                        mLockStatus = statusData;
                        Map<String, Integer> statusMap = translateStatus(statusData);
                        int doorStatus = statusMap.get("DoorStatus");
                        int touchUnlockData = statusMap.get("TouchSensor");
                        cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(lockConnect.getKeyEncryptedKey()));
                        cmdMap.put("SEQ1", new byte[]{mSeq1});
                        cmdMap.put("SEQ2", new byte[]{mSeq2});
                        // Security is marked passed before the external-lock handling because
                        // selectExtLock sends only after it.
                        core.setSecurityPassed(true);
                        Log.d(logTitle, "LOCK_CONNECTED_RESPONSE lockDeviceName="+core.getSelectedLockConnect().getLockDeviceName()+" lockName="+core.getSelectedLockConnect().getLockName());
                        if(!core.getSelectedLockConnect().getKeyEncryptedKey().equals("None")) {
                            if (core.getSelectedLockConnect().getLockDeviceName().contains("")) {
                                if(core.getSelectedLockConnect().getLockDeviceName().contains("") || core.getSelectedLockConnect().getLockDeviceName().contains("")){
                                    // Bits 0 and 1 of byte 5 and of byte 6 give two sensor and two
                                    // lock states, and byte 7 the selected lock. A lock option
                                    // containing Prim wants lock 1 and one containing Sec wants
                                    // lock 2: when the selected lock already matches, Core is
                                    // marked selected and executed, otherwise selectExtLock asks
                                    // for it.
                                    int sensor1 = response[5] & 0x01;
                                    int sensor2 = (response[5] >> 1) & 0x01;
                                    int lockStatus1 = response[6] & 0x01;
                                    int lockStatus2 = (response[6] >> 1) & 0x01;
                                    byte selectedLock = response[7];
                                    if(core.getSelectedLockConnect().getKeyType().contains("") || Core.getInstance().getSelectedLockConnect().getKeyType().contains("")){
                                        if(core.getSelectedLockConnect().getLockOption().contains("Prim")) {
                                            if(selectedLock == 0x01) {
                                                core.setExtLockNumSelected(true);
                                                core.setExtLockNumExecuted(true);
                                            }
                                            else
                                                selectExtLock(0x01);
                                        }
                                        if(core.getSelectedLockConnect().getLockOption().contains("Sec")) {
                                            if(selectedLock == 0x02) {
                                                core.setExtLockNumSelected(true);
                                                core.setExtLockNumExecuted(true);
                                            }
                                            else
                                                selectExtLock(0x02);
                                        }
                                    }
                                    core.setExtLockNum(selectedLock);
                                    intent = new Intent("");
                                    intent.putExtra("EXT_LOCK_SENSOR_1", sensor1);
                                    intent.putExtra("EXT_LOCK_SENSOR_2", sensor2);
                                    intent.putExtra("EXT_LOCK_STATUS_1", lockStatus1);
                                    intent.putExtra("EXT_LOCK_STATUS_2", lockStatus2);
                                    intent.putExtra("EXT_LOCK_SELECTED", (int) selectedLock);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                                // Acts once per selection: the executed flag is set first, then
                                // unlock is sent if the door bit equals DOOR_LOCKED and lock
                                // otherwise. selectExtLock sets the selected flag, so a selection
                                // requested just above can be acted on in this same pass.
                                if(core.isExtLockNumSelected() && !core.isExtLockNumExecuted()) {
                                    core.setExtLockNumExecuted(true);
                                    cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(lockConnect.getKeyEncryptedKey()));
                                    if (doorStatus == LeConstant.DOOR_LOCKED){
                                        Log.d(logTitle, "CMD_UNLOCK_DOOR 1");
                                        executeLockCmd(CmdType.CMD_UNLOCK_DOOR, cmdMap);
                                    }
                                    else
                                        executeLockCmd(CmdType.CMD_LOCK_DOOR, cmdMap);
                                }
                            }
                            else {
                                core.setExtLockNumSelected(false);
                            }
                        }
                        if(mConnectType == LeConstant.CONNECT_LOCK_REGISTRATION){
                            Log.d(logTitle,"LOCK_REGISTRATION seq1="+Utilities.getHex(new byte[]{mSeq1}) + " seq2="+Utilities.getHex(new byte[]{mSeq2}) +" isinBackground="+core.isInBackground());
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
                            bundle = new Bundle();
                            bundle.putStringArray("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "DUPLICATE", lockConnect.getLockDeviceName(), lockConnect.getLockName(), core.isHardResetRunning()?"HARD_RESET":"SOFT_RESET"});
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            break;
                        }

                        Log.d(logTitle, "checkTimestamp mIsReadLogFirstRun="+mIsReadLogFirstRun);
                        // The first status frame of a connection that passes the name test
                        // requests the lock's timestamp, starting the timestamp, log and
                        // clock-update chain.
                        if (!mIsReadLogFirstRun && !gatt.getDevice().getName().contains("")) {
                            mIsReadLogFirstRun = true;

                            Log.d(logTitle, "checkTimestamp GATT_UPDATE_TIMESTAMP");
                            intent = new Intent("tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            executeLockCmd(CmdType.CMD_GET_TIMESTAMP, null);
                        }
                        int deleteResponse = statusMap.get("DeleteResponse");
                        // A valid delete shows the stored task's message as an alert in view stage
                        // 8, refreshes shared keys in stage 9, or posts a notification in the
                        // background, then deletes the task row and stops handling this frame.
                        // executeRemoveKeyCommand must have stored the task.
                        if (deleteResponse == LeConstant.DELETE_VALID) {
                            String alertMessage = mDeleteTask.getMessage();
                            if (!core.isInBackground()) {
                                Log.d(logTitle, "LOCK_CONNECTED_RESPONSE deleteKey Foreground alertMessage="+alertMessage);
                                if(Core.getInstance().getLockViewStage() == 8){
                                    bundle = new Bundle();
                                    bundle.putStringArray("ALERT_MESSAGE_INFO", new String[]{"REMOVE_KEY", alertMessage, "owner", "REMOVE_KEY"});
                                    Log.d(logTitle, "GATT_ALERT_MESSAGE 1");
                                    intent = new Intent("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE");
                                    intent.putExtras(bundle);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                                else if(Core.getInstance().getLockViewStage() == 9){
                                    intent = new Intent("tw.com.velvetor.ezsmart.LOCK_REFRESH_SHARE_KEY");
                                    LocalBroadcastManager.getInstance(mContext)
                                            .sendBroadcast(intent);
                                }
                            } else {
                                Log.d(logTitle, "LOCK_CONNECTED_RESPONSE deleteKey Background");
                                NotificationHelper.showNotification(mContext.getResources().getString(R.string.alert_title_delete_key), alertMessage, mContext);
                            }
                            DbAdapter.deleteTask(mDeleteTask);
                            mDeleteTask = null;
                            break;
                        }
                        // Core keeps the raw status so onReadRemoteRssi can test bit 0, the
                        // DoorStatus bit, before auto-unlocking.
                        core.setLockStatus(statusData);
                        Log.d(logTitle, "LOCK_CONNECTED_RESPONSE touchUnlockData="+touchUnlockData);

                        // A touch seen by the lock arms touch unlock, which onReadRemoteRssi fires
                        // once the signal is strong enough.
                        if (touchUnlockData == LeConstant.TOUCH_SENSOR_DETECTED)
                            core.getSelectedLockConnect().setTouchTriggered(true);

                        int keyValidate = statusMap.get("KeyValidate");
                        // An invalid key ends the link, and the disconnect callback then resets
                        // the session state.
                        if (keyValidate == LeConstant.KEY_INVALID){
                            Log.d(logTitle, "mBluetoothGatt disconnect3");
                            mBluetoothGatt.disconnect();
                            break;
                        }

                        if(mIsKeyRegistrationActive) {
                            Log.d(logTitle, "LOCK_CONNECTED_RESPONSE assignedSlot="+lockConnect.getKeyAssignedSlot());
                            cmdMap.put("ASSIGNED_SLOT", Utilities.intToByte(lockConnect.getKeyAssignedSlot()));
                            executeLockCmd(CmdType.CMD_REGISTER_KEY, cmdMap);
                            break;
                        }
                        intent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
                        // LOCK_STATUS is 0 when the door bit equals DOOR_LOCKED and 1 otherwise;
                        // it is set on both connection references before the broadcast.
                        if (doorStatus == LeConstant.DOOR_LOCKED) {
                            Core.getInstance().getSelectedLockConnect().setLockStatus(0);
                            lockConnect.setLockStatus(0);
                            intent.putExtra("LOCK_STATUS", 0);
                        } else {
                            Core.getInstance().getSelectedLockConnect().setLockStatus(1);
                            lockConnect.setLockStatus(1);
                            intent.putExtra("LOCK_STATUS", 1);
                        }
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        if(gatt.getDevice().getName().contains("") && core.getLockViewStage() == 3 && !mIsColorCodeConnected) {
                            Log.d(logTitle, "LOCK_CONNECTED_RESPONSE COLOR_CODE_CONNECTED");
                            mIsColorCodeConnected = true;
                            intent = new Intent("tw.com.velvetor.ezsmart.COLOR_CODE_CONNECTED");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            break;
                        }

                        // A pending auto-lock change is sent once and its flag cleared.
                        if(lockConnect.isAutoLockUpdated()) {
                            lockConnect.setAutoLockUpdated(false);
                            cmdMap.put("AUTOLOCK_TIME", Utilities.intToByte(lockConnect.getLockAutoLockTime()));
                            executeLockCmd(CmdType.CMD_UPDATE_AUTOLOCK_TIME, cmdMap);
                        }

                        core.updateLockConnectList(lockConnect);

                        // Masking turns the signed battery byte into 0 to 255.
                        Integer batteryData = batteryByte & 0xFF;

                        Integer batterylevel;
                        Integer sum = 0;
                        Integer battery;
                        // Battery readings are smoothed per device name in Core's map: each
                        // reading is appended and the oldest dropped when the list reaches 10, so
                        // at most 9 are averaged with integer division.
                        HashMap<String, ArrayList<Integer>> batteryMap = core.getBatterylist();
                        ArrayList<Integer> batteryArray = batteryMap.get(lockConnect.getLockDeviceName());
                        if (gatt.getDevice().getName().contains("")) {
                            if(batteryArray!=null){
                                if(batteryArray.size()>0){
                                    Integer lastValue = batteryArray.get(batteryArray.size() - 1);
                                    // A reading more than 10 above or below the last one replaces
                                    // the history with an empty list, so a jump of 11 starts the
                                    // average afresh from the new value.
                                    if ((batteryData - lastValue) > 10) {
                                        batteryArray = new ArrayList<>();
                                    }
                                    if ((batteryData - lastValue) < -10) {
                                        batteryArray = new ArrayList<>();
                                    }
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat("");
                                if (lockConnect.getVersion() != null) {
                                    try {
                                        Date strDate = sdf.parse("");
                                        Date hardDate = sdf.parse(lockConnect.getVersion());
                                        if (hardDate.before(strDate)) {
                                            batteryData = batteryData + 12;
                                        }
                                    } catch (ParseException e1) {
                                        Log.e(logTitle, e1.getLocalizedMessage());
                                    }
                                }
                            }
                            else {
                                batteryArray = new ArrayList<>();
                            }

                            batteryArray.add(batteryData);

                            if(batteryArray.size()>=10){
                                batteryArray.remove(0);
                            }
                            for(int i=0;i<batteryArray.size();i++){
                                sum = sum+batteryArray.get(i);
                            }
                            batteryMap.put(lockConnect.getLockDeviceName(),batteryArray);

                            // Example: readings 120, 118 and 116 average 118, giving 40. While the
                            // average is below 111 a higher new reading is used directly, and at
                            // 142 or more the level is 100 and the history is cleared.
                            battery = sum/batteryArray.size();
                            if(battery<batteryData && battery<111){
                                battery = batteryData;
                            }

                            if (battery >= 142) {
                                batterylevel = 100;
                                batteryArray.clear();
                                batteryMap.put(lockConnect.getLockDeviceName(),batteryArray);
                            }
                            else if (battery >= 131)
                                batterylevel = 80;
                            else if (battery >= 120)
                                batterylevel = 60;
                            else if (battery >= 115)
                                batterylevel = 40;
                            else if (battery >= 111)
                                batterylevel = 20;
                            else if (battery > 107)
                                batterylevel = 10;
                            else
                                batterylevel = 1;
                        }
                        else{
                            // A new history is seeded with four readings of 218, the level-100
                            // threshold, so early readings start high: a first reading of 200
                            // averages (4 × 218 + 200) / 5 = 214, which maps to 80.
                            if(batteryArray==null){
                                batteryArray = new ArrayList<>();
                                batteryArray.add(218);
                                batteryArray.add(218);
                                batteryArray.add(218);
                                batteryArray.add(218);
                            }

                            batteryArray.add(batteryData);

                            if(batteryArray.size()>=10){
                                batteryArray.remove(0);
                            }
                            for(int i=0;i<batteryArray.size();i++){
                                sum = sum+batteryArray.get(i);
                            }
                            batteryMap.put(lockConnect.getLockDeviceName(),batteryArray);

                            battery = sum/batteryArray.size();

                            if (battery >= 218)
                                batterylevel = 100;
                            else if (battery >= 208)
                                batterylevel = 80;
                            else if (battery >= 199)
                                batterylevel = 60;
                            else if (battery >= 195)
                                batterylevel = 40;
                            else if (battery >= 183)
                                batterylevel = 20;
                            else
                                batterylevel = 10;
                        }
                        Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] test batteryDataint="+batteryData + " batteryAvg="+battery + " batteryLevel="+batterylevel);

                        lockConnect.setBattery(batterylevel);
                        core.updateLockConnectList(lockConnect);

                        // In the foreground, a door bit equal to DOOR_UNLOCKED clears mIsOpenLock.
                        if(!core.isInBackground()) {
                            Log.e(logTitle,"not inBackground");
                            if (doorStatus == LeConstant.DOOR_UNLOCKED) {
                                mIsOpenLock = false;
                            }
                        }

                        // A stored lock row for the device is required; it receives the battery
                        // level and the auto-lock byte.
                        Lock lock = DbAdapter.getLock(lockConnect.getLockDeviceName());
                        lock.setBatteryLevel(batterylevel);
                        lock.setAutoLockTime((int) autoLockTime);
                        DbAdapter.updateLock(lock);

                        // Security is recorded in mGattStatus only by a status frame that clears
                        // every early exit above.
                        mGattStatus = LeConstant.STATUS_PASSED_SECURITY;
                        Log.d(logTitle, "LOCK_CONNECTED_RESPONSE doorStatus="+doorStatus);

                        // For key types passing this test the slot map is requested next and
                        // handled in LOCK_ALL_KEY_RESPONSE.
                        if(lockConnect.getKeyType().equals("")){
                            Log.d(logTitle, "CMD_ALL_KEY_INFO");
                            executeLockCmd(CmdType.CMD_ALL_KEY_INFO, null);
                        }
                        break;
                    }
                    case LeConstant.LOCK_ACK: {
                        Log.d(logTitle, "");
                        // Each ACK is answered with CMD_ACK_RESPOND, which sets mIsAck for the
                        // next LOCK_ALL_KEY_RESPONSE; when the name test passes and byte 2 is 1,
                        // mIsKeypadUpdated is set and keypad reading restarts at slot 11.
                        executeLockCmd(CmdType.CMD_ACK_RESPOND, null);
                        if (lockConnect.getLockName().contains("") && response[2] == 1) {
                            mIsKeypadUpdated = true;
                            cmdMap.put("KEYPAD_SLOT", Utilities.intToByte(11));
                            executeLockCmd(CmdType.CMD_READ_KEYPAD_CODE, cmdMap);
                        }
                        break;
                    }
                    default:
                        Log.e(logTitle, "Unexpected value: " + response[0]);
                        break;
                }
            }
        }

        // Each reading refreshes Core's lock detect counter to 30. While Core's level is negative,
        // which the disconnect reset to -100 ensures, the reading feeds a five-sample average that
        // drives disconnect on weak signal and auto-unlock on strong signal; a non-negative level
        // is set to -101 instead, so the next reading is measured. The status argument is not
        // checked.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            Core core = Core.getInstance();
            core.setLockDetectCounter(30);
            // When the name test passes, every reading after security has passed sends
            // CMD_UNLOCK_DOOR, and the averaging below is skipped.
            if(gatt.getDevice().getName().contains("")) {
                if (core.isSecurityPassed()) {
                    Map<String, byte[]> cmdMap = new HashMap<>();
                    cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                    Log.d(logTitle, "CMD_UNLOCK_DOOR 2");
                    executeLockCmd(CmdType.CMD_UNLOCK_DOOR, cmdMap);
                }
                return;
            }
            if(core.getRssiLevel() < 0) {
                if(core.getSelectedLockConnect() == null)
                    return;
                // Outside view stages 5 and 6, a reading from a device other than the selected
                // lock ends the link.
                if(core.getLockViewStage() != 6 && core.getLockViewStage() != 5 && !core.getSelectedLockConnect().getLockDeviceName().equals(gatt.getDevice().getName())) {
                    Log.d(logTitle, "mBluetoothGatt disconnect3");
                    disconnectLock();
                }

                core.setPeripheralName(gatt.getDevice().getName());
                mRssiList.add(rssi);
                int totalRssi;
                // Nothing is decided until five samples exist; after that each new sample replaces
                // the oldest. Example: -60, -62, -58, -62 and -61 sum to -303, and integer
                // division truncates toward zero, giving -60.
                if(mRssiList.size() < 5)
                    return;
                if(mRssiList.size() > 5)
                    mRssiList.remove(0);
                totalRssi = 0;
                for(Integer rssiSample:mRssiList)
                    totalRssi = totalRssi + rssiSample;
                int avgRssi = totalRssi / mRssiList.size();

                // Stored ranges are positive and negated into RSSI thresholds, so a touch range of
                // 70 becomes -70.
                int touchRange = core.getSelectedLockConnect().getTouchRange() * -1;
                int nearfieldRange = core.getSelectedLockConnect().getNearfieldRange() * -1;
                core.setRssiLevel(avgRssi);
                if(gatt.getDevice().getName().equals(""))
                    Log.d(logTitle, "onReadRemoteRssi deviceRssi="+avgRssi + " touchRange="+touchRange+" nearfieldRange="+nearfieldRange+" isTouchTriggered="+core.getSelectedLockConnect().isTouchTriggered()+" ");

                boolean isTouchRangeChecked = false;
                // The touch-range disconnect applies unless bypassed, in the background or outside
                // view stage 8, and never in stage 10.
                if (!core.isTouchRangeBypassed() && (core.isInBackground() || core.getLockViewStage() != 8 ) ){
                    isTouchRangeChecked = true;
                }

                // Disconnects once the average is more than 5 below the touch threshold: with -70,
                // an average of -76 disconnects and -75 does not.
                if (isTouchRangeChecked && Core.getInstance().getLockViewStage() != 10 && avgRssi < touchRange - 5) {
                    Log.d(logTitle, "mBluetoothGatt disconnect4");
                    disconnectLock();
                    return;
                }

                if(!core.getSelectedLockConnect().getKeyType().equals(""))
                    return;

                if (core.isSecurityPassed()) {
                    Map<String, byte[]> cmdMap = new HashMap<>();
                    cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                    Log.d(logTitle, "onReadRemoteRssi isLockNeafieldEnabled="+core.getSelectedLockConnect().isLockNearfieldEnabled() + " nearfieldRange="+nearfieldRange+" rssi="+rssi);

                    // Unlocking is considered only while bit 0 of Core's status, the DoorStatus
                    // bit from translateStatus, is clear.
                    if ((core.getLockStatus() & 0x01) != 0x01) {

                        if(core.getSelectedLockConnect().isLockTouchEnabled() && core.getSelectedLockConnect().isTouchTriggered()) {
                            // Touch unlock needs an armed touch and an average at least 5 above
                            // the threshold: with -70, -65 unlocks. Clearing the trigger first
                            // makes each touch unlock once, and the 5 below for disconnect and 5
                            // above for unlock leave a 10-wide band where neither happens.
                            if (avgRssi >= touchRange + 5) {
                                core.getSelectedLockConnect().setTouchTriggered(false);
                                Log.d(logTitle, "CMD_UNLOCK_DOOR 3");
                                executeLockCmd(CmdType.CMD_UNLOCK_DOOR, cmdMap);
                            }
                        }
                        else if(core.getSelectedLockConnect().isLockNearfieldEnabled()){
                            // Near-field unlock fires once per connection: an average above the
                            // negated range, such as -49 against a range of 50, sends unlock and
                            // sets Core's near-field flag, which only the disconnect reset clears.
                            if (!core.isNearfieldTriggered() && avgRssi > nearfieldRange) {
                                Log.d(logTitle, "CMD_UNLOCK_DOOR 4");
                                core.getSelectedLockConnect().setTouchTriggered(false);
                                core.setNearfieldTriggered(true);

                                executeLockCmd(CmdType.CMD_UNLOCK_DOOR, cmdMap);
                            }
                        }
                    }
                }
            }
            else{
                core.setRssiLevel(-101);
            }
        }
    };

    /**
     * Smallest decrypted length each opcode's handler can read without running past the array, one
     * more than its highest fixed index: LOCK_CONNECTED reads byte 7 and needs 8,
     * LOCK_TIMESTAMP_RESPONSE reads byte 5 and needs 6. Opcodes not listed, such as
     * LOCK_COLOR_CODE, need only the opcode byte. Raise a value whenever its handler starts
     * reading a later byte.
     */
    private static int minResponseLength(byte opcode) {
        switch (opcode) {
            case LeConstant.LOCK_CONNECTED:
            case LeConstant.LOCK_CONNECTED_RESPONSE:
                return 8;
            case LeConstant.LOCK_REGISTRATION_RESPONSE:
            case LeConstant.LOCK_LOG_RESPONSE:
            case LeConstant.LOCK_ALL_KEY_RESPONSE:
            case LeConstant.LOCK_REGISTER_PASSCODE_RESPONSE:
                return 7;
            case LeConstant.LOCK_TIMESTAMP_RESPONSE:
                return 6;
            case LeConstant.LOCK_REGISTRATION:
                return 4;
            case LeConstant.LOCK_ACK:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Expands bytes into bits, lowest bit first, eight entries per byte. Example: 0x05 gives 1, 0,
     * 1, 0, 0, 0, 0, 0. Shifting a negative byte sign-extends, but masking with 0x01 still yields
     * the true bit, so 0x80 gives seven zeros and then 1.
     */
    private ArrayList<Integer> getAvailableNumber(byte[] bytes) {
        ArrayList<Integer> result = new ArrayList<>();
        for (byte b : bytes) {
            result.add(b & 0x01);
            result.add((b >> 1) & 0x01);
            result.add((b >> 2) & 0x01);
            result.add((b >> 3) & 0x01);
            result.add((b >> 4) & 0x01);
            result.add((b >> 5) & 0x01);
            result.add((b >> 6) & 0x01);
            result.add((b >> 7) & 0x01);
        }
        return result;
    }

    /**
     * Maps each bit of the status byte to a named 0 or 1, from bit 0 DoorStatus to bit 7
     * LockResponse. Example: 0x09 sets DoorStatus and KeyValidate to 1 and the others to 0. All
     * eight keys are always put, so the unboxing lookups in LOCK_CONNECTED_RESPONSE always find
     * their key.
     */
    private Map<String, Integer> translateStatus(byte status) {
        Map<String, Integer> result = new HashMap<>();
        Log.d(logTitle, "||||||||| translateStatus |||||||||");
        Log.d(logTitle, "status="+Utilities.getHex(new byte[]{status}));
        for (int i = 0; i < 8; i++) {
            int temp = (status >> i) & 0x01;
            switch (i) {
                case 0 :
                    result.put("DoorStatus", temp) ;
                    Log.d(logTitle,"DoorStatus="+temp);
                    break;
                case 1 :
                    result.put("OpenLockResponse", temp) ;
                    Log.d(logTitle,"OpenLockResponse="+temp);
                    break;
                case 2 :
                    result.put("Battery", temp) ;
                    Log.d(logTitle,"Battery="+temp);
                    break;
                case 3 :
                    result.put("KeyValidate", temp) ;
                    Log.d(logTitle,"KeyValidate="+temp);
                    break;
                case 4 :
                    result.put("CommandValidate", temp) ;
                    Log.d(logTitle,"CommandValidate="+temp);
                    break;
                case 5 :
                    result.put("TouchSensor", temp) ;
                    Log.d(logTitle,"TouchSensor="+temp);
                    break;
                case 6 :
                    result.put("DeleteResponse", temp) ;
                    Log.d(logTitle,"deleteResponse="+temp);
                    break;
                case 7 :
                    result.put("LockResponse", temp) ;
                    Log.d(logTitle,"LockResponse="+temp);
                    break;
            }
        }
        return result;
    }

    /**
     * Stores the task so the next LOCK_CONNECTED_RESPONSE with a valid delete bit can finish it,
     * then sends CMD_DELETE_KEY built from the connection's encrypted key and the task's slot.
     * That frame carries no sequence bytes.
     */
    public void executeRemoveKeyCommand(Task task, LockConnect lockConnect) {
        mDeleteTask = task;
        Map<String, byte[]> cmdMap = new HashMap<>();
        cmdMap.put("KEY_ENCRYPTID", Utilities.hexStringToByteArray(lockConnect.getKeyEncryptedKey()));
        cmdMap.put("KEY_SLOT", Utilities.intToByte(task.getAssignedSlot()));
        Log.d(logTitle, "executeRemoveKeyCommand deleteKey keySlot="+task.getAssignedSlot());
        executeLockCmd(CmdType.CMD_DELETE_KEY, cmdMap);
    }

    /**
     * Immutable pair of an operation type and its target descriptor or characteristic, held in
     * bleQueue until the operation completes.
     */
    public class Action {
        private final ActionType actionType;
        private final Object object;

        public Action(ActionType actionType, Object object) {
            this.actionType = actionType;
            this.object = object;
        }

        public ActionType getType() {
            return actionType;
        }

        public Object getObject() {
            return object;
        }
    }

    /**
     * Immutable pair of a command type and its parameter map, held in cmdQueue.
     */
    public class ExecCmd {
        private final CmdType cmdType;
        private final Map<String, byte[]> map;

        public ExecCmd(CmdType cmdType, Map<String, byte[]> map) {
            this.cmdType = cmdType;
            this.map = map;
        }

        public CmdType getCmdType() {
            return cmdType;
        }

        public Map<String, byte[]> getMap() {
            return map;
        }
    }

    /**
     * Kinds of GATT operation nextAction can start; the stored object is cast to the matching
     * descriptor or characteristic type.
     */
    enum ActionType {
        writeDescriptor,
        readCharacteristic,
        writeCharacteristic
    }

    /**
     * Commands that executeLockCmd and addCmd accept; the switch in executeLockCmd maps them to
     * plaintext frames.
     */
    public enum CmdType {
        CMD_REGISTER_KEY,
        CMD_REGKEY,
        CMD_REGISTER_LOCK,
        CMD_REGISTER_PASSCODE,
        CMD_READ_PASSCODE,
        CMD_LOCK_DOOR,
        CMD_UNLOCK_DOOR,
        CMD_CONNECT_WITH_KEY,
        CMD_CONNECT_WITH_BACKDOOR_KEY,
        CMD_CONNECT_WITH_TEMP_KEY,
        CMD_APP_IN_BACKGROUND,
        CMD_ALL_KEY_INFO,
        CMD_AT_LOCK,
        CMD_UPDATE_TIMESTAMP,
        CMD_UPDATE_AUTOLOCK_TIME,
        CMD_ADJUST_SENSITIVITY,
        CMD_GET_TIMESTAMP,
        CMD_DELETE_KEY,
        CMD_GET_LOG,
        CMD_READ_HW_VERSION,
        CMD_READ_KEYPAD_CODE,
        CMD_ACK_RESPOND,
        CMD_UPDATE_COLOR_CODE,
        CMD_SELECT_LOCK
    }
}
