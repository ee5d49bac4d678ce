/*
 * Runs as a bound Android service that scans for Bluetooth LE door locks, decides when to connect
 * to one through LeGatt, and acts on local broadcasts from the UI and the GATT layer. initialize
 * sets up the adapter, LeGatt, the receiver and the database, then starts a scan and several
 * self-reposting Handler loops that poll state shared in the Core singleton: auto-unlock by signal
 * strength, queued key-removal tasks, guest-key expiry and connection timeouts. Each scan result
 * is filtered by name and by signal strength, and Core's lock view stage then picks the connection
 * mode. Registration replies become database rows for the lock, its key and a pending task, and
 * Core's lock connect list is then rebuilt. onBind creates the LocationService that initialize and
 * the receiver call, so binding has to come before initialize; onUnbind saves one indoor flag and
 * calls close.
 */
package tw.com.velvetor.EZSmart.main;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.EZSmart.Helper.NotificationHelper;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.bluetoothLE.LeConstant;
import tw.com.velvetor.EZSmart.bluetoothLE.LeGatt;
import tw.com.velvetor.EZSmart.bluetoothLE.LeUtilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.ColorCode;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.LockConnect;
import tw.com.velvetor.EZSmart.model.Record;
import tw.com.velvetor.EZSmart.model.Setting;
import tw.com.velvetor.EZSmart.model.Task;

/**
 * One instance owns the scanner callback, the broadcast receiver and every scheduled loop. Its
 * state is spread between these fields and Core, and most decisions read Core flags that other
 * classes also set.
 */
public class LockService extends Service {

    private final static String logTitle = "LockService";

    /**
     * Taken from LeGatt.getInstance in initialize and set to null by close. Receiver cases and
     * loops that check it for null do no GATT work after close. Some paths call it without a check
     * and assume initialize has already run.
     */
    private LeGatt mLeGatt;

    public UUID serviceUUID;

    /**
     * Set from LOCK_ADJUST_SENSITIVITY. It is set back to 0 once the sensitivity command has been
     * sent, or when a GATT_LOCK_UPDATE reply names UpdateSensitivity.
     */
    private int mSensitivityValue = 0;

    /**
     * onBind hands this to clients, which call getService to reach this instance directly in the
     * same process.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created in initialize on the calling thread's looper. Every scheduled loop and delayed
     * runnable posts here, so close can cancel all of them with a single
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler;

    /**
     * Read once in initialize. Only its owner ID is used, and new locks and keys created from a
     * registration reply receive it.
     */
    private Setting mSetting;

    /**
     * Counts the one-second passes in which LeGatt reports STATUS_CONNECTED. It is reset when the
     * status is passed-security or disconnected. Once it reaches 20, every further connected pass
     * cancels the connection.
     */
    private int mConnectionStatusCounter = 0;
    private int mScanEnableCounter = 0;

    /**
     * Counted only by scheduleMonitorConnection. It climbs to MAX_SCAN_TIME_LIMIT (30), and on the
     * next pass it is reset together with mScanEnableCounter and a rescan is attempted.
     */
    private int mScanTimerCounter = 0;
    private static final int MAX_SCAN_TIME_LIMIT = 30;
    private static final int MAX_SCAN_ENABLE = 4;
    private static final int SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL = 1000;
    private static final int SCHEDULE_LOCK_STATUS_INTERVAL = 500;
    private static final int SCHEDULE_BLE_TASK_INTERVAL = 5000;
    /**
     * A countdown of one-second passes. When it reaches zero, Core's lock range bypass is set, and
     * from then on scan results are no longer rejected for a weak RSSI. Starting from 60 it takes
     * 60 passes to reach 0 and a 61st pass to set the bypass, so about a minute.
     */
    private int mRssiDetectCounter = 60;
    private static final int SCHEDULE_KEY_VALIDATION_TASK_INTERVAL = 60000;
    private static final int SCHEDULE_MONITOR_INDOOR_UNLOCK_TASK_INTERVAL = 1000;

    /**
     * Passed into every normal connect and copied to LeGatt by setIsOpenLock.
     */
    private boolean mIsOpenLock = false;

    /**
     * 60 * 1000 = 60000 ms. This is the delay after the app goes to the background before Core's
     * touch range bypass is switched on.
     */
    private static final int BYPASS_TOUCH_RANGE_INTERVAL = 60 * 1000;

    /**
     * Created anew on each onBind. initialize and two receiver cases use it, so neither may run
     * before the first bind.
     */
    private LocationService mLocService;

    /**
     * Set by GATT_UPDATE_TIMESTAMP and not cleared anywhere in this class, so each later normal
     * connect passes true.
     */
    private boolean mIsTimestampUpdated = false;
    /**
     * Throttle for the guest-key start-time alert: while it is true, processScanResult returns
     * early, and a runnable clears it 10 s after each alert.
     */
    private boolean mIsErrorNotificationSent = false;
    /**
     * Used with mIsBleReset in scheduleMonitorConnection: while the reset flag is set, the counter
     * runs 0..4 over five passes, and on the sixth pass Bluetooth is switched back on and both are
     * cleared.
     */
    private int mBleResetCounter = 0;
    private boolean mIsBleReset = false;

    /**
     * Allows only one pending background bypass runnable from APP_IN_BACKGROUND. Repeated
     * background broadcasts inside the minute do not stack further runnables.
     */
    private boolean mIsBackgroundTriggered = false;

    private enum ScanState {
        SCAN_READY,
        SCAN_RUNNING,
        SCAN_COMPLETED,
        SCAN_DISABLED
    }

    /**
     * Returns false and starts nothing if there is no BluetoothManager or adapter. Otherwise it
     * registers the receiver and starts the scan and four loops. Calling it again without close in
     * between registers the receiver again and starts a further set of loops, because nothing here
     * checks whether they already run.
     */
    public boolean initialize() {
        this.serviceUUID = UUID.randomUUID();
        Log.i(logTitle, "initialize");

        // The manager is kept across calls, but the adapter is fetched on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(logTitle, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Only when mLeGatt is null, as on the first call or after close. The singleton is then
        // re-initialized with this service.
        if (mLeGatt == null) {
            mLeGatt = LeGatt.getInstance();
            mLeGatt.initializeLeGatt(this);
        }

        // Paired with the unregister in close. Broadcasts sent before this line are not seen by
        // the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, serviceIntentFilter());
        DbAdapter.init(this);

        mSetting = DbAdapter.getSetting();

        // Must exist before the schedule calls below and before scanLeDevice, whose failure path
        // posts to it.
        mHandler = new Handler();

        Core core = Core.getInstance();

        // These IDs are compared with scanned device names in processScanResult. Clearing them
        // means no verification, registration or version-check connect can start until a caller
        // sets a name again.
        core.setRssiLevel(0);
        core.setLockRegistrationId("");
        core.setLockVerificationId("");
        core.setHwVersionCheckID("");
        Log.d(logTitle, "scanLeDevice2 true");
        // A scan that is already running per Core.isLeScanning is not restarted. Otherwise the
        // start broadcasts LOCK_STATUS 3 before the loops begin.
        scanLeDevice(true);
        scheduleLockStatusTask();
        scheduleBleTask();
        scheduleKeyValidation();
        scheduleMonitorScanConnect();

        // Location updates start only for a lock that is already selected with indoor unlock
        // enabled. mLocService must already have been created by onBind.
        if (core.getSelectedLockConnect() != null && core.getSelectedLockConnect().isLockIndoorEnabled()) {
            mLocService.startLocationServiceUpdate();
        }
        return true;
    }

    public boolean getIsOpenLock() { return mIsOpenLock; }
    /**
     * Updates the local flag always and LeGatt only while it exists. The value reaches LeGatt
     * again through connectLock on the next normal connect.
     */
    public void setIsOpenLock(boolean isOpen) {
        mIsOpenLock = isOpen;
        if (mLeGatt != null) {
            mLeGatt.setIsOpenLock(isOpen);
        }
    }

    /**
     * An in-process binder: clients get the service object itself and call its public methods on
     * it.
     */
    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    /**
     * Turns stored Lock rows into LockConnect entries for Core. Flags held as ints become
     * booleans, with every entry starting with its notification, indoor, out-of-range and
     * auto-lock-updated flags false. A lock is kept only if DbAdapter returns at least one key for
     * it, and the first key's fields are copied. An empty input gives an empty list; two locks of
     * which only one has a key give a list of size 1.
     */
    private ArrayList<LockConnect> refreshLockConnectList(ArrayList<Lock> locks) {
        Log.i(logTitle, "refreshLockConnectList");
        ArrayList<LockConnect> vLockConnectList = new ArrayList<>();

        if (locks.size() > 0) {
            for (Lock lock : locks) {
                LockConnect lockConnect = new LockConnect();

                lockConnect.setLockName(lock.getName());
                lockConnect.setLockDeviceName(lock.getDeviceName());
                lockConnect.setLockOwnerID(lock.getOwnerID());
                lockConnect.setLockAutoLockTime(lock.getAutoLockTime());
                lockConnect.setLockEditable(lock.getEditable() != 0);
                lockConnect.setLockRegistered(lock.getRegistered() != 0);
                lockConnect.setLockNearfieldEnabled(lock.getNearFieldEnabled() != 0);
                lockConnect.setTouchRange(lock.getTouchRange());
                lockConnect.setLockInDatabase(true);
                lockConnect.setLockStatus(2);
                lockConnect.setBattery(lock.getBatteryLevel());
                lockConnect.setLockTouchEnabled(lock.getTouchEnabled() == 1);
                lockConnect.setTouchRange(lock.getTouchRange());
                lockConnect.setNearfieldRange(lock.getNearFieldRange());
                lockConnect.setLockIndoorEnabled(lock.getIndoor() != 0);
                lockConnect.setLatitude(lock.getLatitude());
                lockConnect.setLongitude(lock.getLongitude());
                lockConnect.setVersion(lock.getVersion());
                lockConnect.setNotificationShown(false);
                lockConnect.setIndoor(false);
                lockConnect.setOutOfRange(false);
                lockConnect.setLockNearfieldEnabled(lock.getNearFieldEnabled() != 0);
                lockConnect.setLockUnlockIndoorOnce(lock.getIndoorUnlockOnce() != 0);
                lockConnect.setAutoLockUpdated(false);

                // Every entry gets the status of the currently selected lock connect, not a status
                // of its own; 2 is used when none is selected.
                if (Core.getInstance().getSelectedLockConnect() != null) {
                    lockConnect.setLockStatus(Core.getInstance().getSelectedLockConnect().getLockStatus());
                } else {
                    lockConnect.setLockStatus(2);
                }

                lockConnect.setBattery(lock.getBatteryLevel());

                // Only the first key returned is used, so with several keys for one lock the
                // others do not affect the entry.
                ArrayList<Key> userKeys = DbAdapter.getKeyListForLock(lock.getDeviceName());

                // Only locks that have a key are added to the list
                if (userKeys.size() > 0) {
                    Key key = userKeys.get(0);

                    lockConnect.setKeyEncryptedKey(key.getEncryptedKey());
                    lockConnect.setKeyAssignedSlot(key.getAssignedSlot());
                    lockConnect.setKeyType(key.getType());
                    lockConnect.setKeyMasterID(key.getMasterID());
                    lockConnect.setKeyUUID(key.getUuid());
                    lockConnect.setLockOption(key.getLockOption());

                    Log.i(logTitle, "refreshLockConnectList keyAssignedSlot=" + key.getAssignedSlot()
                            + " keyType=" + key.getType() + " keyMasterID=" + key.getMasterID());
                    vLockConnectList.add(lockConnect);
                }
            }
        }
        return vLockConnectList;
    }

    //when reload Lock List, the connection setting will be set
    public void reloadLockServiceLockConnectList(ArrayList<Lock> locks, boolean isRefreshBroadcast) {
        Log.i(logTitle, "reloadLockServiceLockConnectList");
        Core core = Core.getInstance();
        // The old list object is emptied in place before being replaced, so any caller still
        // holding that reference sees an empty list.
        core.getLockConnectList().clear();
        core.setLockConnectList(refreshLockConnectList(locks));

        if (isRefreshBroadcast) {
            Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCKCONNECT_LIST_REFRESH");
            // LockConnect is sent as a parcelable list extra, so receivers get copies made by the
            // parcel, not Core's objects.
            intent.putParcelableArrayListExtra("LockConnectList", core.getLockConnectList());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Cancels any connection, drops LeGatt, removes the handler tasks and stops receiving
     * broadcasts. The next initialize starts the tasks again.
     */
    public void close() {
        if (mLeGatt != null) {
            mLeGatt.cancelLockConnection();
        }
        mLeGatt = null;
        if (mHandler != null) {
            // A null token removes every pending runnable and message, including the
            // self-reposting loops, which otherwise keep posting themselves indefinitely.
            mHandler.removeCallbacksAndMessages(null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the Thread.sleep calls in some cases
     * below block the main thread. parameters is a fresh map for each broadcast, filled only by
     * the case that sends a command.
     */
    private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTitle, "onReceive action=" + intent.getAction());
            String action = intent.getAction();
            Map<String, byte[]> parameters = new HashMap<>();
            Core core = Core.getInstance();
            // Only the 19 actions added in serviceIntentFilter arrive here. GATT_LOCK_STATUS
            // broadcasts that this service sends itself from scanLeDevice and processScanResult
            // also come back through this switch.
            switch (action) {
                // Selects the named lock as Core's lock connect, allows connecting, and stops the
                // scan. The next connect then has to come from somewhere other than this scan.
                case "tw.com.velvetor.ezsmart.LOCK_REGISTRATION_FAILED":
                    Log.d(logTitle, "LOCK_REGISTRATION lockDeviceName=" + intent.getStringExtra("LOCK_DEVICE_NAME"));
                    core.setSelectedLockConnectUsingLockName(intent.getStringExtra("LOCK_DEVICE_NAME"));
                    core.setAllowToConnect(true);
                    Log.d(logTitle, "scanLeDevice10 false");
                    scanLeDevice(false);
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP":
                    Log.d(logTitle, "LOCK_LOCATION_SERVICE_STOP");
                    mLocService.stopLocationServiceUpdate();
                    break;
                // A missing COLOR_CODE extra ends handling with nothing sent. Otherwise the bytes
                // are forwarded only after Core reports that security has passed.
                case "tw.com.velvetor.ezsmart.GATT_UPDATE_COLOR_CODE": {
                    Bundle mainBundle = intent.getExtras();
                    byte[] colorCode = mainBundle.getByteArray("COLOR_CODE");

                    if (colorCode == null) {
                        return;
                    }

                    Log.d(logTitle, "GATT_UPDATE_COLOR_CODE colorCode=" + Utilities.getHex(colorCode));
                    parameters.put("COLOR_CODE", colorCode);
                    if (core.isSecurityPassed()) {
                        mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UPDATE_COLOR_CODE, parameters);
                    }
                }
                break;
                // Three conditions must hold: LeGatt exists, security has passed, and the selected
                // lock has an encrypted key. The key's hex string is converted to bytes for the
                // command; if any condition fails, nothing is sent.
                case "tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR":
                    if (mLeGatt == null) {
                        return;
                    }

                    if (core.isSecurityPassed()) {
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            Log.e(logTitle, "CMD_UNLOCK_DOOR name=" + core.getSelectedLockConnect().getLockDeviceName());
                            parameters.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                            Log.e(logTitle, "CMD_UNLOCK_DOOR 6");
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, parameters);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_LOCK_DOOR":
                    if (mLeGatt == null) {
                        return;
                    }

                    if (core.isSecurityPassed()) {
                        Log.i(logTitle, "GATT_LOCK_DOOR");
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            parameters.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_LOCK_DOOR, parameters);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_LOCK_STATUS":
                    // A missing extra counts as 2. Values 1 and 0 are only logged. The values 3, 4
                    // and 8 that this service broadcasts itself fall to the default branch.
                    int lockStatus = intent.getIntExtra("LOCK_STATUS", 2);
                    switch (lockStatus) {
                        case 1:
                            Log.d(logTitle, "GATT_LOCK_STATUS STATUS_OPEN_LOCK");
                            break;
                        case 0:
                            Log.d(logTitle, "GATT_LOCK_STATUS STATUS_CLOSE_LOCK");
                            break;
                        // Status 2 clears Core's connecting flag and stops RSSI monitoring. A new
                        // scan starts only while the lock view stage is 8.
                        case 2:
                            core.setConnecting(false);

                            if (mLeGatt != null) {
                                mLeGatt.monitorRssiValue(false);
                            }

                            if (core.getLockViewStage() == 8) {
                                Log.d(logTitle, "scanLeDevice9 true");
                                scanLeDevice(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE":
                    // Only the first element is examined. A reply naming UpdateSensitivity means
                    // the pending level has been applied, so the local copy goes back to 0.
                    String[] lockUpdateInfo = intent.getExtras().getStringArray("LOCK_UPDATE_INFO");

                    if ("UpdateSensitivity".equals(lockUpdateInfo[0])) {
                        mSensitivityValue = 0;
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_NEW_RECORD":
                    Record newRecord = intent.getParcelableExtra("NewRecord");
                    // A missing KeySlot extra reads as 0, and such records are dropped without
                    // being stored or announced.
                    int key_slot = intent.getIntExtra("KeySlot", 0);

                    if (key_slot == 0) {
                        return;
                    }
                    DbAdapter.insertRecord(newRecord);
                    Log.d(logTitle, "GATT_NEW_RECORD LOCK_REFRESH_LOG");
                    Intent logIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REFRESH_LOG");
                    LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(logIntent);
                    break;
                case "tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS":
                    // The response array uses index 0 for the kind, 1 for the status or the
                    // encrypted key, 2 for the lock name or key UUID, and 3 for the reset mode.
                    // The failure path and LOCK_RESPONSE replies read index 3, and a null array is
                    // logged and ignored.
                    Bundle mainBundle = intent.getExtras();
                    String[] regResponse = mainBundle.getStringArray("REGISTRATION_RESPONSE");

                    if (regResponse == null) {
                        Log.e(logTitle, "regResponse is null");
                        return;
                    }

                    Log.d(logTitle, "GATT_REGISTRATION_STATUS regResponse status=" + regResponse[1]);
                    Intent registrationIntent;

                    // The three failure statuses. When index 3 is SOFT_RESET the app gets
                    // LOCK_REGISTRATION_STATUS FAILED and the selection is kept. Otherwise the
                    // selection is cleared and LOCK_REGISTRATION_RESPONSE carries DUPLICATE,
                    // NOTINREG or FAILED; FAILURE is reported as FAILED.
                    if (regResponse[1].equals("FAILURE") ||
                            regResponse[1].equals("NOTINREG") ||
                            regResponse[1].equals("DUPLICATE")) {
                        if (regResponse[3].equals("SOFT_RESET")) {
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS FAILED");
                            registrationIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
                            registrationIntent.putExtra("LOCK_REGISTRATION_STATUS", "FAILED");
                        } else {
                            registrationIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE");
                            Log.d(logTitle, "setSelectedLockConnect null 2");
                            core.setSelectedLockConnect(null);

                            if (regResponse[1].equals("DUPLICATE")) {
                                registrationIntent.putExtra("REGISTRATION_STATUS", "DUPLICATE");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE DUPLICATE");
                            } else if (regResponse[1].equals("NOTINREG")) {
                                registrationIntent.putExtra("REGISTRATION_STATUS", "NOTINREG");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE NOTINREG");
                            } else {
                                registrationIntent.putExtra("REGISTRATION_STATUS", "FAILED");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE FAILED");
                            }
                        }
                        LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(registrationIntent);
                    } else {
                        // On success index 1 carries the encrypted key and index 2 the name, which
                        // is used both as the display name and as the device name of the new lock.
                        if (regResponse[0].equals("LOCK_RESPONSE")) {
                            String lockName = regResponse[2];
                            String lockDeviceName = regResponse[2];
                            String lockEncryptedKey = regResponse[1];
                            Log.e(logTitle, "GATT_REGISTRATION_STATUS lockName=" + lockName + " lockDeviceName=" + lockDeviceName);

                            // New locks are stored as registered and editable. Indoor use and
                            // location are zeroed, and version and passcode come from Core, before
                            // the model defaults below may change the touch and near-field flags.
                            Lock vLock = new Lock();
                            vLock.setName(lockName);
                            vLock.setDeviceName(lockDeviceName);
                            vLock.setAutoLockTime(30);
                            vLock.setBatteryLevel(999);
                            vLock.setEditable(1);
                            vLock.setOwnerID(mSetting.getOwnerID());
                            vLock.setRegistered(1);
                            vLock.setTouchRange(70);
                            vLock.setTouchEnabled(0);
                            vLock.setNearFieldRange(70);
                            vLock.setNearFieldEnabled(0);
                            vLock.setVersion(core.getVersion());
                            vLock.setPasscode(core.getPasscode());
                            vLock.setOutSaveZone(0);
                            vLock.setIndoor(0);
                            vLock.setLatitude(0.0);
                            vLock.setLongitude(0.0);
                            vLock.setIndoorUnlockOnce(0);

                            // Default touch / near-field settings by lock model suffix
                            if (vLock.getDeviceName().contains("_B") && !vLock.getDeviceName().contains("_B+")) {
                                // The checks run top to bottom and the first fragment found wins.
                                // _B+ has to be excluded here, because a name such as X_B+2 also
                                // contains _B and would otherwise turn touch on; a name holding
                                // both _T and _C takes the _T settings.
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_B+")) {
                                vLock.setTouchEnabled(0);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_T")) {
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_C")) {
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(1);
                            } else if (vLock.getDeviceName().contains("_K")) {
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_P")) {
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_M")) {
                                vLock.setTouchEnabled(0);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_H") ||
                                    vLock.getDeviceName().contains("_A")) {
                                vLock.setTouchEnabled(1);
                                vLock.setNearFieldEnabled(0);
                            } else if (vLock.getDeviceName().contains("_D")) {
                                vLock.setTouchEnabled(0);
                                vLock.setNearFieldEnabled(1);
                            } else if (vLock.getDeviceName().contains("_R")) {
                                vLock.setTouchEnabled(0);
                                vLock.setNearFieldEnabled(0);
                            } else {
                                vLock.setTouchEnabled(0);
                                vLock.setNearFieldEnabled(0);
                            }

                            Log.d(logTitle, "GATT_REGISTRATION_STATUS lock nearFieldEnabled=" + vLock.getNearFieldEnabled());

                            if (core.getLockRegistrationId().length() > 0) {
                                vLock.setPasscode(core.getPasscode());
                            }

                            vLock.setSensitivity(0xA3);
                            vLock.setUuid(UUID.randomUUID().toString());
                            DbAdapter.insertLock(vLock);

                            //Update setting.LastSelectedLockID
                            Setting setting = DbAdapter.getSetting();
                            // A fresh Setting row is read, changed and written back, so mSetting
                            // in memory keeps its older LastSelectedLockID.
                            setting.setLastSelectedLockID(vLock.getDeviceName());
                            DbAdapter.updateSetting(setting);

                            //add new key
                            Key vKey = new Key();
                            // The key gets slot 1, type A, master NONE, a new UUID and the
                            // encrypted key from the reply. This is the key that
                            // refreshLockConnectList needs before the lock can appear in Core's
                            // list.
                            vKey.setName(lockName + " key");
                            vKey.setLockDeviceName(lockDeviceName);
                            vKey.setMasterID("NONE");
                            vKey.setUuid(UUID.randomUUID().toString());
                            vKey.setAssignedSlot(1);
                            vKey.setType("A");
                            vKey.setEncryptedKey(lockEncryptedKey);
                            vKey.setOwnerID(mSetting.getOwnerID());
                            vKey.setLockOption("Both");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Formatting with yyyy-MM-dd HH:mm:ss and parsing back matches the
                            // text form that Timestamp.valueOf accepts. The result is the current
                            // time with the milliseconds dropped, used for both the start and the
                            // end.
                            Timestamp now_time = Timestamp.valueOf(sdf.format(Calendar.getInstance().getTime()));
                            vKey.setStartTime(now_time);
                            vKey.setEndTime(now_time);
                            DbAdapter.insertKey(vKey);

                            // The task is stored for slot 1 with event updateAutoLockTime.
                            // scheduleBleTask sends only deleteKey tasks, so no loop in this class
                            // sends this one.
                            Task task = new Task();
                            task.setKeyID(vKey.getUuid());
                            task.setKeyEncryptedID("None");
                            task.setEvent("updateAutoLockTime");
                            task.setMessage("None");
                            task.setAssignedSlot(1);
                            DbAdapter.insertTask(task);

                            // Device names containing _P also get a color code row with all eight
                            // codes set to green.
                            if (lockDeviceName.contains("_P")) {
                                Log.d(logTitle, "insert colorCode to db ## lockDeviceName=" + lockDeviceName);
                                ColorCode colorCode = new ColorCode();
                                colorCode.setLockId(lockDeviceName);
                                colorCode.setCode1("green");
                                colorCode.setCode2("green");
                                colorCode.setCode3("green");
                                colorCode.setCode4("green");
                                colorCode.setCode5("green");
                                colorCode.setCode6("green");
                                colorCode.setCode7("green");
                                colorCode.setCode8("green");
                                DbAdapter.insertColorCode(colorCode);
                            }

                            // Blocks this thread for 100 ms after the inserts and before the lock
                            // list is read back.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The rebuild now includes the new lock, since it has a key, and no
                            // refresh broadcast is sent.
                            reloadLockServiceLockConnectList(DbAdapter.getLockList(), false);

                            // With SOFT_RESET the connection stays open and
                            // LOCK_REGISTRATION_STATUS SUCCESS is sent. Otherwise the connection
                            // is cancelled first and LOCK_REGISTRATION_RESPONSE SUCCESS is sent.
                            // Connecting is disallowed in both cases.
                            if (regResponse[3].equals("SOFT_RESET")) {
                                registrationIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
                                registrationIntent.putExtra("LOCK_REGISTRATION_STATUS", "SUCCESS");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS SUCCESS");
                            } else {
                                mLeGatt.cancelLockConnection();
                                registrationIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE");
                                registrationIntent.putExtra("REGISTRATION_STATUS", "SUCCESS");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE SUCCESS");
                            }
                            core.setAllowToConnect(false);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationIntent);

                            // Only for names containing _K: a keypad-code read is issued after the
                            // success broadcast, with the map holding only the KEYPAD_SLOT byte.
                            if (lockName.contains("_K")) {
                                parameters.put("KEYPAD_SLOT", Utilities.intToByte(11));
                                mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_READ_KEYPAD_CODE, parameters);
                            }
                        } else if (regResponse[0].equals("KEY_RESPONSE")) {
                            // The key named by the UUID in index 2 must exist in the database. Its
                            // encrypted key is replaced and all temporary keys are deleted. The
                            // registration flag on LeGatt is cleared, the link is cancelled, and
                            // the in-memory selected lock gets the new key so later commands use
                            // it.
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: KEY_RESPONSE");
                            String encryptedKey = regResponse[1];
                            String uuid = regResponse[2];
                            Key key = DbAdapter.getKeyUsingUUID(uuid);
                            key.setEncryptedKey(encryptedKey);
                            DbAdapter.updateKey(key);
                            DbAdapter.deleteAllTempKey();
                            mLeGatt.setIsKeyRegistrationActive(false);
                            mLeGatt.cancelLockConnection();
                            core.getSelectedLockConnect().setKeyEncryptedKey(encryptedKey);
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK":
                    if (mLeGatt == null) {
                        return;
                    }
                    // The selection is cleared before the disconnect, so code reacting to the
                    // disconnect finds no selected lock.
                    Log.d(logTitle, "setSelectedLockConnect null 4");
                    core.setSelectedLockConnect(null);
                    Log.d(logTitle, "mBluetoothGatt disconnect7");
                    mLeGatt.disconnectLock();
                    break;
                case "tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR":
                    Log.d(logTitle, "LockService GATT_SECURITY_ERROR");
                    // The lock counts as deleted unless the app is in the foreground with view
                    // stage 8. In that one case this broadcast changes nothing.
                    boolean isLockDeleted = false;

                    if (core.getLockViewStage() != 8 || core.isInBackground()) {
                        isLockDeleted = true;
                    }

                    if (isLockDeleted) {
                        Log.d(logTitle, "Remove lock");
                        NotificationHelper.showNotification(getResources().getString(R.string.key_security_error_title),
                                getResources().getString(R.string.key_security_error_message),
                                getApplicationContext());

                        // The lock row is deleted only for key slots below 16, so slot 3 removes
                        // the lock while slot 16 keeps it. In both cases the notification is
                        // shown, the error flag is set and the selection is cleared.
                        if (core.getSelectedLockConnect().getKeyAssignedSlot() < 16) {
                            DbAdapter.deleteLock(core.getSelectedLockConnect().getLockDeviceName());
                        }
                        core.setSecurityErrorShow(true);
                        Log.d(logTitle, "setSelectedLockConnect null 3");
                        core.setSelectedLockConnect(null);
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_REGKEY":
                    // Sends the registered-key command with the selected lock's encrypted key. The
                    // thread then blocks for 200 ms before the lock is disconnected, so the
                    // disconnect always follows the command.
                    Log.d(logTitle, "GATT_REGKEY");
                    parameters.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                    mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_REGKEY, parameters);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(logTitle, "mBluetoothGatt disconnect8");
                    mLeGatt.disconnectLock();
                    break;
                case "tw.com.velvetor.ezsmart.GATT_EXT_LOCK_SELECT":
                    Bundle exBundle = intent.getExtras();
                    // When EXT_LOCK_NUM is missing, lock number 1 is selected.
                    int extLockNum = exBundle.getInt("EXT_LOCK_NUM", 1);
                    Log.d(logTitle, "GATT_EXT_LOCK_SELECT lockNum=" + extLockNum + " ENCRYPTED_KEY=" + core.getSelectedLockConnect().getKeyEncryptedKey());
                    mLeGatt.selectExtLock(extLockNum);
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE":
                    Bundle connectionBundle = intent.getExtras();
                    String[] setConnectInfo = connectionBundle.getStringArray("CONNECTION_INFO");

                    // Index 0 is the mode and index 1 the device name. Connect and Adjust allow
                    // connecting; Register and any other mode forbid it. The lock is selected in
                    // every mode, and an unknown name is only logged.
                    switch (setConnectInfo[0]) {
                        case "Connect":
                            core.setAllowToConnect(true);
                            break;
                        case "Register":
                            core.setAllowToConnect(false);
                            break;
                        case "Adjust":
                            core.setAllowToConnect(true);
                            break;
                        default:
                            core.setAllowToConnect(false);
                            break;
                    }

                    Log.d(logTitle, "LOCK_SET_CONNECTION_DEVICE lockDeviceName=" + setConnectInfo[1]);
                    if (!core.setSelectedLockConnectUsingLockName(setConnectInfo[1])) {
                        Log.e(logTitle, "LOCK_SET_CONNECTION_DEVICE setConnectInfo[1] doesn't exist");
                    }
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_ADJUST_SENSITIVITY":
                    // When the extra is missing the level is 1. LeGatt always gets the level, so a
                    // later security pass can apply it.
                    mSensitivityValue = intent.getIntExtra("SENSITIVITY_LEVEL", 1);
                    Log.d(logTitle, "LOCK_ADJUST_SENSITIVITY sensitivityValue=" + mSensitivityValue);

                    if (mLeGatt != null) {
                        mLeGatt.setSensitivityValue(mSensitivityValue);

                        // The sensitivity command is issued at once only when the GATT status is 2,
                        // and both stored values are then reset to 0. In any other state the value
                        // stays set on LeGatt and in mSensitivityValue.
                        if (mLeGatt.getGattStatus() == LeConstant.STATUS_PASSED_SECURITY) {
                            // The level is narrowed to one byte: 200 is sent as 0xC8 and 300 as
                            // 0x2C. SEQ1 and SEQ2 are both the single byte 1.
                            byte[] sensitivity = {(byte) mSensitivityValue};
                            parameters.put("SENSITIVITY", sensitivity);
                            byte[] seq1 = {1};
                            parameters.put("SEQ1", seq1);
                            byte[] seq2 = {1};
                            parameters.put("SEQ2", seq2);
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_ADJUST_SENSITIVITY, parameters);
                            mLeGatt.setSensitivityValue(0);
                            mSensitivityValue = 0;
                        }
                    }
                    break;
                case "tw.com.velvetor.ezsmart.APP_IN_BACKGROUND":
                    // Any non-zero Background extra means background and 0 means foreground. Only
                    // the switch into background posts anything.
                    core.setInBackground(intent.getIntExtra("Background", 0) != 0);
                    Log.d(logTitle, "APP_IN_BACKGROUND background=" + core.isInBackground());

                    // The posted runnable sets Core's touch range bypass after 60000 ms even if
                    // the app has returned to the foreground by then, since nothing removes it.
                    // The guard flag clears when it runs.
                    if (core.isInBackground() && !mIsBackgroundTriggered) {
                        mIsBackgroundTriggered = true;
                        mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsBackgroundTriggered = false;
                                    Core.getInstance().setTouchRangeBypassed(true);
                                }
                            }, BYPASS_TOUCH_RANGE_INTERVAL);
                    }
                    break;
                case "tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP":
                    // Remains true for the rest of the service's life and goes into every later
                    // normal connect.
                    mIsTimestampUpdated = true;
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL":
                    boolean scanNow = false;
                    Bundle scanControlBundle = intent.getExtras();
                    // A non-zero SCAN_CONTROL_SWITCH starts a scan; 0 or a missing extra stops it.
                    int control = scanControlBundle.getInt("SCAN_CONTROL_SWITCH", 0);

                    if (control != 0) {
                        scanNow = true;
                    }

                    Log.d(logTitle, "scanLeDevice11 " + scanNow);
                    scanLeDevice(scanNow);
                    break;
                case "tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START":
                    Log.d(logTitle, "LOCK_LOCATION_SERVICE_START");
                    // Uses the LocationService created in onBind, as the stop case above does.
                    mLocService.startLocationServiceUpdate();
                    break;
                default:
                    // Reached only if an action is registered in serviceIntentFilter without a
                    // case here.
                    Log.e(logTitle, "received unknown intent=" + action);
                    break;
            }
        }
    };

    /**
     * Runs 60000 ms after each previous pass, reposting itself at the end. It applies to type-G
     * keys whose end time is before now. A key owned by the current owner ID removes its lock
     * everywhere and broadcasts LOCK_REMOVE_SHARE_KEY. Any other such key is turned into a queued
     * deleteKey task for scheduleBleTask, and its row is deleted.
     */
    private void scheduleKeyValidation() {
        mHandler.postDelayed(() -> {
            ArrayList<Key> guestKeys = DbAdapter.getAllKeyList();
            Timestamp timeStamp = new Timestamp(new Date().getTime());
            Log.d(logTitle, "scheduleKeyValidation guestKeys size=" + guestKeys.size());

            if (guestKeys.size() > 0) {
                for (final Key guestKey : guestKeys) {
                    Log.d(logTitle, "scheduleKeyValidation guestKey name=" + guestKey.getName() + " type=" + guestKey.getType());
                    Log.d(logTitle, "scheduleKeyValidation guestKey OwnerID=" + guestKey.getOwnerID() + " Core ownerId=" + Core.getInstance().getOwnerId());
                    Log.d(logTitle, "scheduleKeyValidation endTime=" + guestKey.getEndTime() + " current=" + timeStamp);

                    // Expired guest key
                    if (guestKey.getType().equals("G") && guestKey.getEndTime().before(timeStamp)) {
                        // Core's lock view stage becomes 4, and the lock leaves both the database
                        // and Core's list. If that lock is the selected one it is also
                        // disconnected and deselected before the removal broadcast.
                        Core core = Core.getInstance();
                        if (guestKey.getOwnerID().equals(Core.getInstance().getOwnerId())) {
                            Log.d(logTitle, "scheduleKeyValidation deleteKey name=" + guestKey.getName());
                            DbAdapter.deleteKey(guestKey);
                            DbAdapter.deleteLock(guestKey.getLockDeviceName());
                            core.setLockViewStage(4);
                            core.removeFromLockConnectList(guestKey.getLockDeviceName());
                            if (core.getSelectedLockConnect() != null
                                    && core.getSelectedLockConnect().getLockDeviceName().equals(guestKey.getLockDeviceName())) {
                                Log.d(logTitle, "mBluetoothGatt disconnect5");
                                mLeGatt.disconnectLock();
                                Log.d(logTitle, "setSelectedLockConnect null 1");
                                core.setSelectedLockConnect(null);
                            }

                            Intent deleteIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY");
                            Bundle deleteBundle = new Bundle();
                            deleteBundle.putString("LOCK_NAME", guestKey.getLockDeviceName());
                            deleteBundle.putString("KEY_NAME", guestKey.getName());
                            deleteIntent.putExtras(deleteBundle);
                            LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(deleteIntent);
                        } else {
                            Log.d(logTitle, "scheduleKeyValidation deleteTask");

                            // A slot counts as taken if any stored task uses the same slot number,
                            // whatever its lock or event. For example, an expired key in slot 5
                            // waits while any task with slot 5 exists, and is checked again a
                            // minute later.
                            boolean isSlotFree = true;
                            for (Task task : DbAdapter.getAllTaskList()) {
                                if (task.getAssignedSlot() == guestKey.getAssignedSlot()) {
                                    isSlotFree = false;
                                    break;
                                }
                            }

                            // The task records the lock, slot, encrypted key, key UUID and key
                            // name so the removal can run after the key row itself is gone.
                            if (isSlotFree) {
                                Task task = new Task();
                                task.setLockID(guestKey.getLockDeviceName());
                                task.setAssignedSlot(guestKey.getAssignedSlot());
                                task.setKeyEncryptedID(guestKey.getEncryptedKey());
                                task.setKeyID(guestKey.getUuid());
                                task.setMessage(guestKey.getName());
                                task.setEvent("deleteKey");
                                DbAdapter.insertTask(task);
                                DbAdapter.deleteKey(guestKey);
                                Intent refreshIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REFRESH_SHARE_KEY");
                                LocalBroadcastManager.getInstance(LockService.this).sendBroadcast(refreshIntent);
                            }
                        }
                    }
                }
            }
            // The next pass is posted only after this one finishes, so the passes never overlap.
            scheduleKeyValidation();
        }, SCHEDULE_KEY_VALIDATION_TASK_INTERVAL);
    }

    /**
     * Every 5 seconds while the selected lock is connected and its key accepted, the first stored
     * deleteKey task of that lock is handed to LeGatt together with that lock. One at a time, so
     * the lock's confirmation deletes the task it answers; the others wait for later ticks or for
     * their own lock. Other task events are skipped.
     */
    private void scheduleBleTask() {
        mHandler.postDelayed(() -> {
            ArrayList<Task> taskList = DbAdapter.getAllTaskList();

            if (mLeGatt != null && Core.getInstance().isSecurityPassed()) {
                if (taskList.size() > 0) {
                    for (Task task : taskList) {
                        Log.d(logTitle, "scheduleBleTask deleteKey task keySlot=" + task.getAssignedSlot());
                        // Tasks for locks other than the selected one, and events other than
                        // deleteKey, are skipped in this pass.
                        if (task.getEvent().equals("deleteKey")
                                && task.getLockID().equals(Core.getInstance().getSelectedLockConnect().getLockDeviceName())) {
                            Log.d(logTitle, "scheduleBleTask deleteKey key_slot=" + task.getAssignedSlot());
                            mLeGatt.executeRemoveKeyCommand(task, Core.getInstance().getSelectedLockConnect());
                            break;
                        }
                    }
                }
            }
            // Reposts after every pass, whether or not a command was sent.
            scheduleBleTask();
        }, SCHEDULE_BLE_TASK_INTERVAL);
    }

    /**
     * Every 500 ms, and only while security has passed with a lock selected: if bit 0 of Core's
     * lock status is clear, touch is enabled and indoor is off, an unlock is sent once the RSSI
     * level exceeds the touch range and a touch has been triggered.
     */
    private void scheduleLockStatusTask() {
        mHandler.postDelayed(() -> {
            Core core = Core.getInstance();
            if (core.isSecurityPassed() && (core.getSelectedLockConnect() != null)) {
                Map<String, byte[]> parameters = new HashMap<>();
                parameters.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));

                // Only bit 0 of the status is tested: status 2 gives 2 & 1 = 0 and continues,
                // while status 3 gives 1 and skips the unlock check.
                if ((core.getLockStatus() & 1) != 1) {
                    Log.d(logTitle, "autoUnlockEvent isLockTouchEnabled=" + core.getSelectedLockConnect().isLockTouchEnabled());

                    if (core.getSelectedLockConnect().isLockTouchEnabled() && !core.getSelectedLockConnect().isLockIndoorEnabled()) {
                        // The comparison is strict: with a touch range of 70, an RSSI level of 72
                        // unlocks and 70 does not.
                        if (core.getRssiLevel() > core.getSelectedLockConnect().getTouchRange() && core.getSelectedLockConnect().isTouchTriggered()) {
                            Log.d(logTitle, "CMD_UNLOCK_DOOR 5");
                            // The trigger is cleared before the command is sent, so one touch
                            // gives at most one unlock, however many 500 ms passes follow.
                            core.getSelectedLockConnect().setTouchTriggered(false);
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, parameters);
                        }
                    }
                }
            }
            scheduleLockStatusTask();
        }, SCHEDULE_LOCK_STATUS_INTERVAL);
    }

    /**
     * Posts the named runnable, which then reposts itself through this, keeping a single instance
     * in the Handler queue.
     */
    private void scheduleMonitorScanConnect() {
        mHandler.postDelayed(mConnectionRunnable, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
    }

    /**
     * Every second while LeGatt exists: runs the RSSI countdown, counts down the keyfob wait, and
     * cancels a connection left in STATUS_CONNECTED too long. The scan timer counters are not
     * touched here.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            Core core = Core.getInstance();

            if (mLeGatt != null) {
                // The counter is held at 60 while connecting or already bypassed. Otherwise it
                // counts down, and the pass that finds it at 0 sets the bypass and refills it to
                // 60.
                if (core.isLockRangeBypassed() || core.isConnecting()) {
                    mRssiDetectCounter = 60;
                } else if (mRssiDetectCounter <= 0) {
                    mRssiDetectCounter = 60;
                    core.setLockRangeBypassed(true);
                } else {
                    mRssiDetectCounter--;
                }

                // The keyfob request the indoor switch makes holds back the scan after a dropped
                // link for its wait of one pass a second. At 0 it ends, and a lock left
                // disconnected is scanned for again.
                if (core.isKFregistorRQ()) {
                    core.setWaitKFregisterCNT(core.getWaitKFregisterCNT() - 1);
                    if (core.getWaitKFregisterCNT() <= 0) {
                        core.setKFregistorRQ(false);
                        if (mLeGatt.getGattStatus() == LeConstant.STATUS_DISCONNECTED) {
                            scanLeDevice(true);
                        }
                    }
                }

                // Statuses other than the three listed leave the counter as it is. From 0, twenty
                // connected passes bring it to 20, and the 21st and every later connected pass
                // call cancelLockConnection until the status changes.
                switch (mLeGatt.getGattStatus()) {
                    case LeConstant.STATUS_PASSED_SECURITY:
                        mConnectionStatusCounter = 0;
                        break;
                    case LeConstant.STATUS_DISCONNECTED:
                        mConnectionStatusCounter = 0;
                        break;
                    case LeConstant.STATUS_CONNECTED:
                        Log.d(logTitle, "monitorConnection STATUS_CONNECTED mConnectionStatusCounter=" + mConnectionStatusCounter);
                        if (mConnectionStatusCounter < 20) {
                            mConnectionStatusCounter++;
                        } else {
                            mLeGatt.cancelLockConnection();
                        }
                        break;
                }
            }

            mHandler.postDelayed(this, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
        }
    };

    /**
     * A one-second loop like mConnectionRunnable that also handles a Bluetooth reset, a
     * stalled-BLE reset, a background bypass and a 30-pass scan timer. It does nothing at all
     * while the adapter is off, apart from reposting.
     */
    private void scheduleMonitorConnection() {
        mHandler.postDelayed(() -> {
            Log.d(logTitle, "monitorConnection scanTimerCounter=" + mScanTimerCounter + " mScanEnableCounter=" + mScanEnableCounter +
                    " mConnectFailedCounter=" + Core.getInstance().getConnectFailedCounter() +
                    " isLeScanning=" + Core.getInstance().isLeScanning() + " isConnecting=" + Core.getInstance().isConnecting());

            Core core = Core.getInstance();

            if (mBluetoothAdapter.isEnabled()) {
                // Once the reset flag is set, the passes count 0..4, and the sixth pass switches
                // Bluetooth on through LeGatt and clears the flag and the counter.
                if (mIsBleReset) {
                    if (mBleResetCounter >= 5) {
                        mIsBleReset = false;
                        mBleResetCounter = 0;
                        LeGatt.setBluetooth(true);
                    } else {
                        mBleResetCounter++;
                    }
                }

                // A stall resets the three counters and clears the flag. Bluetooth is switched off
                // only when LeGatt exists; nothing here sets mIsBleReset to switch it back on.
                if (core.isBleStalled()) {
                    mRssiDetectCounter = 60;
                    mScanEnableCounter = 0;
                    mScanTimerCounter = 0;
                    core.setBleStalled(false);

                    if (mLeGatt != null) {
                        LeGatt.setBluetooth(false);
                    }
                }

                // Each pass spent in the background posts another runnable that sets the touch
                // range bypass 60 s later, with no guard flag like the one the receiver uses.
                if (core.isInBackground()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Core.getInstance().setTouchRangeBypassed(true);
                        }
                    }, BYPASS_TOUCH_RANGE_INTERVAL);
                }

                if (core.isLockRangeBypassed() || core.isConnecting()) {
                    mRssiDetectCounter = 60;
                } else if (mRssiDetectCounter <= 0) {
                    mRssiDetectCounter = 60;
                    core.setLockRangeBypassed(true);
                } else {
                    mRssiDetectCounter--;
                }

                // Reports to Core whether mScanEnableCounter has reached 5; any value from 0 to 4
                // reports false.
                if (mScanEnableCounter >= 5) {
                    core.setMaxScanEnableReached(true);
                }
                else {
                    core.setMaxScanEnableReached(false);
                }

                // Passes 0..29 only count. The pass that finds 30 resets both counters, so this
                // branch fires about every 31 seconds.
                if (mScanTimerCounter < MAX_SCAN_TIME_LIMIT) {
                    mScanTimerCounter++;
                }
                else {
                    mScanEnableCounter = 0;
                    mScanTimerCounter = 0;

                    Log.d(logTitle, "Reset scanTimerCounter isConnecting=" + core.isConnecting());
                    // While security has not passed, a pending connection is dropped and a new
                    // scan is requested. scanLeDevice ignores the request if Core says a scan is
                    // already running.
                    if (!core.isSecurityPassed()) {
                        if (core.isConnecting()) {
                            Log.d(logTitle, "mBluetoothGatt disconnect6");
                            mLeGatt.disconnectLock();
                        }

                        Log.d(logTitle, "scanLeDevice3 true");
                        scanLeDevice(true);
                    }
                }

                if (mLeGatt != null) {
                    switch (mLeGatt.getGattStatus()) {
                        case LeConstant.STATUS_PASSED_SECURITY:
                            mConnectionStatusCounter = 0;
                            break;
                        case LeConstant.STATUS_DISCONNECTED:
                            mConnectionStatusCounter = 0;
                            break;
                        case LeConstant.STATUS_CONNECTED:
                            Log.d(logTitle, "monitorConnection STATUS_CONNECTED mConnectionStatusCounter=" + mConnectionStatusCounter);
                            if (mConnectionStatusCounter < 20) {
                                mConnectionStatusCounter++;
                            } else {
                                mLeGatt.cancelLockConnection();
                            }
                            break;
                    }
                }
            }

            scheduleMonitorConnection();
        }, SCHEDULE_MONITOR_CONNECTION_TASK_INTERVAL);
    }

    /**
     * A start request is ignored while Core's scanning flag is set. Apart from that early return
     * and the disabled path, every call first broadcasts LOCK_STATUS 3 and then starts or stops
     * the LE scan, keeping Core's flag in step.
     */
    public void scanLeDevice(final boolean enable) {
        Log.d(logTitle, "scanLeDevice=" + enable);

        Core core = Core.getInstance();
        if(enable && core.isLeScanning()) {
            Log.d(logTitle, "Le is scanning");
            return;
        }

        Intent scanIntent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");

        // With no adapter, or with Bluetooth off, the service sends LOCK_STATUS 8 (logged as
        // STATUS_DISABLED) and returns without changing Core's scanning flag.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.d(logTitle, "scanLeDevice LOCK_STATUS=STATUS_DISABLED");
            scanIntent.putExtra("LOCK_STATUS", 8);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(scanIntent);
            return;
        }

        scanIntent.putExtra("LOCK_STATUS", 3);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(scanIntent);

        if (enable) {
            Log.d(logTitle, "scanLeDevice mLeScanner startScan");
            core.setLeScanning(true);
            ScanSettings scanSettings;

            // Match mode, number of matches and callback type are ScanSettings.Builder setters
            // added in API 23, so older devices get only the balanced mode and a report delay of
            // 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setReportDelay(0)
                        .build();
            } else {
                // In the background the aggressive mode with the most advertisements reports more
                // weak or rare adverts. In the foreground the sticky mode with few advertisements
                // needs stronger, repeated ones before a device is reported.
                if (core.isInBackground()) {
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0)
                            .build();
                } else {
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0)
                            .build();
                }
            }

            // An empty filter list reports every advertising device. Name filtering happens later,
            // in checkScannedDeviceBeforeAdd.
            List<ScanFilter> filters = new ArrayList<>();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallBack);
        } else {
            Log.d(logTitle, "scanLeDevice mLeScanner stopScan bluetoothStatus=" + mBluetoothAdapter.isEnabled());
            // The flag is cleared before stopScan is called, so even a failed stop leaves Core
            // believing no scan runs.
            core.setLeScanning(false);

            // Any exception from stopScan is logged through its localized message and not passed
            // on.
            try {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
            } catch (Exception e) {
                Log.e(logTitle, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Receives every LE advert, because the scan has no filters. Only named devices that pass the
     * name check go further.
     */
    private final ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // The name comes from the device object. Unnamed devices are dropped here, even though
            // processScanResult can read a name from the advert.
            String name = result.getDevice().getName();
            boolean bAddDevice = false;

            if (name != null) {
                bAddDevice = checkScannedDeviceBeforeAdd(name);
            }

            // An accepted device goes to processScanResult only while Core is not connecting. It
            // is broadcast by addScannedLockToList on every advert either way.
            if (bAddDevice) {
                if (!Core.getInstance().isConnecting()) {
                    processScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
                addScannedLockToList(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // scanLeDevice sets a report delay of 0, so results come through onScanResult, and
            // this override only calls super.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only a failed scanner registration triggers recovery; the other listed codes are
            // just logged.
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_ALREADY_STARTED");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");

                    // A connection still in progress is dropped before Bluetooth is switched off.
                    if (mLeGatt != null && Core.getInstance().isConnecting()) {
                        Log.d(logTitle, "mBluetoothGatt disconnect7");
                        mLeGatt.disconnectLock();
                    }

                    // Restart Bluetooth after a failed scanner registration
                    mHandler.postDelayed(() -> {
                        // One second later the default adapter is disabled, Core is flagged to
                        // restart BLE, and Core's scanning flag is cleared through
                        // scanLeDevice(false).
                        BluetoothAdapter.getDefaultAdapter().disable();
                        Core.getInstance().setRestartBLE(true);
                        Log.d(logTitle, "scanLeDevice1 false");
                        scanLeDevice(false);
                    }, 1000);
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_INTERNAL_ERROR");
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(logTitle, "onScanFailed: SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
            }
        }
    };

    /**
     * Checks each accepted advert against the selected lock's touch range, and then, from Core's
     * lock view stage, decides which connection to start. Stages 7, 5 and 6 match the name against
     * Core's version-check, verification and registration IDs. Any other stage connects normally
     * to the selected lock once key-time checks pass.
     */
    private void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {

        // The advert is parsed here only to get a name when the device object has none.
        LeUtilities.BleAdvertisedData vBleAdvertisedData = LeUtilities.parseAdertisedData(scanRecord);

        Core core = Core.getInstance();

        String deviceName = device.getName();
        String deviceMacAddr = device.getAddress();

        if (deviceName == null) {
            deviceName = vBleAdvertisedData.getName();
        }

        Log.d(logTitle, "processScanResult name=" + deviceName);

        if (core.getSelectedLockConnect() != null && core.getLockViewStage() != 10) {
            // The cut-off is the touch range negated minus 5: a range of 70 gives -75 dBm.
            int lowRssi = core.getSelectedLockConnect().getTouchRange() * -1 - 5;

            // Outside stage 8, without a bypass, weaker adverts are dropped: with a cut-off of
            // -75, an RSSI of -80 is rejected and -70 passes.
            if (core.getLockViewStage() != 8) {
                if (!core.isLockRangeBypassed() && rssi < lowRssi) {
                    Log.d(logTitle, "processScanResult reject 1 rssi=" + rssi + " lowRssi=" + lowRssi);
                    return;
                }
            } else {
                // In stage 8 the RSSI check applies only in the background without a bypass, and
                // device names containing _P are never rejected by it.
                if (core.isInBackground() && !core.isLockRangeBypassed()) {
                    if (!device.getName().contains("_P") && rssi < lowRssi) {
                        Log.d(logTitle, "processScanResult reject 2");
                        return;
                    }
                }
            }
        } else {
            Log.d(logTitle, "processScanResult selectedLockConnect is null");
        }

        // Connect calls are posted to a Handler on this thread's looper, so they run after the
        // scan callback returns.
        final Handler mainHandler = new Handler();

        if (core.isConnecting()) {
            Log.d(logTitle, "processScanResult isConnecting");
        }
        else {
            // While Core reports that security has passed, no further connection is started.
            if (core.isSecurityPassed()) {
                return;
            }

            // Stages 7, 5 and 6 connect only to the device whose name equals the ID Core holds for
            // that stage. The scan stops inside each posted runnable, just before the connect.
            if(core.getLockViewStage() == 7) {
                Log.d(logTitle, "LOCK_VIEW_SCAN");

                if(core.getHwVersionCheckID().equals(deviceName)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(logTitle, "CONNECT_LOCK_HW_VERSION_VERIFY -->");
                            Log.d(logTitle, "scanLeDevice4 false");
                            scanLeDevice(false);

                            mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_HW_VERSION_VERIFY);
                        }
                    });
                }

            } else if(core.getLockViewStage() == 5) {
                // Verification mode is used in stage 5.
                if(core.getLockVerificationId().equals(deviceName)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(logTitle, "CONNECT_LOCK_VERIFICATION -->");
                            Log.d(logTitle, "scanLeDevice5 false");
                            scanLeDevice(false);

                            mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_VERIFICATION);
                        }
                    });
                }

            } else if(core.getLockViewStage() == 6) {

                Log.d(logTitle, "LOCK_VIEW_REGISTRATION");

                // Registration IDs containing _C connect in registration mode; all others connect
                // in passcode-confirm mode.
                if(core.getLockRegistrationId().equals(deviceName)) {
                    if(core.getLockRegistrationId().contains("_C")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_REGISTRATION -->");
                                Log.d(logTitle, "scanLeDevice6 false");
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_REGISTRATION);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_PASSCODE_CONFIRM -->");
                                Log.d(logTitle, "scanLeDevice7 false");
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_PASSCODE_CONFIRM);
                            }
                        });
                    }
                }
            }
            else if (core.getSelectedLockConnect() != null) {

                // In all other stages a connection starts only when the advert's name equals the
                // selected lock's device name.
                LockConnect lockConnect = core.getSelectedLockConnect();
                String selectedName = lockConnect.getLockDeviceName();

                if (deviceName.equals(selectedName)) {
                    Log.d(logTitle, "selectedName=" + selectedName + " keyType=" + lockConnect.getKeyType());
                    // Non-admin keys may only connect once their start time has been reached
                    if (!lockConnect.getKeyType().equals("A")) {
                        // Keys other than type A can connect only from stage 8 and only when no
                        // alert has been sent within the last 10 s.
                        if (core.getLockViewStage() != 8) {
                            return;
                        }
                        if (mIsErrorNotificationSent) {
                            return;
                        }
                        // Only keys owned by Core's owner ID are checked. A single owned key whose
                        // start time is later than now blocks the connect and sends an alert.
                        ArrayList<Key> keys = DbAdapter.getKeyListForLock(lockConnect.getLockDeviceName());
                        for (Key key : keys) {
                            Log.d(logTitle, "key getOwnerId=" + key.getOwnerID() + " core getOwnerId=" + core.getOwnerId());

                            if (key.getOwnerID().equals(core.getOwnerId())) {
                                Timestamp dateTime = new Timestamp(new Date().getTime());
                                Log.d(logTitle, "key getStartTime=" + key.getStartTime() + " dateTime=" + dateTime);

                                if (key.getStartTime().after(dateTime)) {
                                    Log.d(logTitle, "share key connect lock denied");
                                    // The start time is shown in MM/dd/yyyy HH:mm and appended to
                                    // the failure subtitle. The alert array holds the title, that
                                    // message, guest and CONNECT_LOCK, in that order.
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                    String time = sdf.format(key.getStartTime());
                                    String msg = getString(R.string.lock_connect_failed_subtitle) + " " + time;

                                    Bundle messageBundle = new Bundle();
                                    messageBundle.putStringArray("ALERT_MESSAGE_INFO", new String[]{
                                            getString(R.string.lock_connect_failed_title), msg, "guest", "CONNECT_LOCK"
                                    });

                                    Log.d(logTitle, "GATT_ALERT_MESSAGE 4");
                                    Intent configAlertIntent = new Intent("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE");
                                    configAlertIntent.putExtras(messageBundle);
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(configAlertIntent);
                                    // Blocks further alerts and further connect attempts for
                                    // non-admin keys until the runnable clears the flag 10000 ms
                                    // later.
                                    mIsErrorNotificationSent = true;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsErrorNotificationSent = false;
                                        }
                                    }, 10000);
                                    return;
                                }
                            }
                        }
                    }

                    // The scan is stopped at once, before the connect is posted, so the following
                    // adverts no longer reach this method.
                    Log.d(logTitle, "scanLeDevice8 false");
                    scanLeDevice(false);

                    final String name = deviceName;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(logTitle, "CONNECT_LOCK_NORMAL --> deviceName=" + name + " selectedName=" + selectedName);

                            Intent scanIntent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
                            // LOCK_STATUS 4 goes out just before a normal connect. This service
                            // also receives it, and its receiver only passes it to the default
                            // branch.
                            scanIntent.putExtra("LOCK_STATUS", 4);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(scanIntent);

                            // A normal connect carries both the timestamp flag and the open-lock
                            // flag to LeGatt.
                            mLeGatt.connectLock(device, LeConstant.CONNECT_LOCK_NORMAL, mIsTimestampUpdated, mIsOpenLock);
                        }
                    });
                }
            } else {
                Log.d(logTitle, "selectedLockConnect is null");
            }
        }
    }

    /**
     * Broadcasts GATT_SCANNED_LOCK with the device name for every accepted advert, so one lock is
     * announced again on each advert it sends.
     */
    private void addScannedLockToList(BluetoothDevice device) {
        Core core = Core.getInstance();
        // Names containing _X3 or _X4 are never announced.
        if (device.getName().contains("_X3") || device.getName().contains("_X4")) {
            return;
        }

        // In stage 7, locks already in Core's lock connect list are not announced; in other stages
        // they are.
        if (core.getLockViewStage() == 7) {
            if (Core.getInstance().getLockConnectList().size() > 0) {
                for (LockConnect lockConnect : Core.getInstance().getLockConnectList()) {
                    if (lockConnect.getLockDeviceName().equals(device.getName())) {
                        return;
                    }
                }
            }
        }

        // Only the name is sent, not the address or RSSI.
        Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK");
        intent.putExtra("LOCK_SCANNED", device.getName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Accepts a scanned name when it contains any of the seven fixed fragments below, and rejects
     * null or empty names. contains is case-sensitive, so a name that differs from a fragment only
     * in letter case is rejected.
     */
    private boolean checkScannedDeviceBeforeAdd(String scannedLockName) {
        if (TextUtils.isEmpty(scannedLockName)) {
            return false;
        }
        // The fragments are tested in order, and the first hit returns true; no later check can
        // turn a match back into a rejection.
        if (scannedLockName.contains("KeeFree")) {
            return true;
        }
        if (scannedLockName.contains("ezLock")) {
            return true;
        }
        if (scannedLockName.contains("BV-lock")) {
            return true;
        }
        if (scannedLockName.contains("EZSmart")) {
          return true;
        }
        if (scannedLockName.contains("eLock")) {
            return true;
        }
        if (scannedLockName.contains("ADLock")) {
            return true;
        }
        if (scannedLockName.contains("EQUES")) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTitle, "onBind");

        // Each bind replaces mLocService with a new LocationService, and any earlier one is
        // dropped without being stopped.
        mLocService = new LocationService(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(logTitle, "onUnbind");

        // For an admin key (type A) with indoor unlock enabled, the in-memory indoor-once flag is
        // written back to the lock row as 1 or 0 before shutdown.
        if (Core.getInstance().getSelectedLockConnect() != null) {
            if (Core.getInstance().getSelectedLockConnect().getKeyType().equals("A") &&
                    Core.getInstance().getSelectedLockConnect().isLockIndoorEnabled()) {
                Lock lock = DbAdapter.getLock(Core.getInstance().getSelectedLockConnect().getLockDeviceName());
                lock.setIndoorUnlockOnce(Core.getInstance().getSelectedLockConnect().isLockUnlockIndoorOnce() ? 1 : 0);
                DbAdapter.updateLock(lock);
            }
        }

        // close cancels the connection, removes every loop and unregisters the receiver, so a
        // later bind needs initialize again.
        close();
        // The Service default returns false, so the system does not call onRebind for later binds;
        // a new bind goes through onBind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(logTitle, "onRebind");
    }

    /**
     * A new filter is built on each call. Each of its 19 actions has a case in
     * mServiceBroadcastReceiver, and an action added here without a case reaches only the logging
     * default.
     */
    private static IntentFilter serviceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_NEW_RECORD");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_REGKEY");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_UPDATE_COLOR_CODE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_EXT_LOCK_SELECT");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_FAILED");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_ADJUST_SENSITIVITY");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP");

        return intentFilter;
    }
}
