package tw.com.velvetor.EZSmart.main;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * App-wide state shared by the screens, LockService, LeGatt and LocationService: the cached lock
 * connections and the selected one, the current view stage, the registration and verification
 * targets, and the flags and counters of the connection in progress. Nothing here is persisted;
 * the owner id is read from the settings row on each call.
 */
public class Core {
    private static final String logTitle = "Core";
    private static final Core instance = new Core();

    // Lock connections
    private ArrayList<LockConnect> mLockConnectList = new ArrayList<>();
    private LockConnect mSelectedLockConnect;
    private final HashMap<String, ArrayList<Integer>> mBatteryList = new HashMap<>();

    // View stage: 4 is the main screen
    private int mLockViewStage = 4;

    // Connection and scan state
    private boolean mIsSecurityPassed = false;
    private boolean mIsConnecting = false;
    private boolean mIsInBackground = false;
    private boolean mIsLeScanning = false;
    private boolean mIsBleStalled = false;
    private boolean mIsRestartBLE = false;
    private boolean mIsAllowToConnect = false;
    private boolean mIsSecurityErrorShow = false;
    private boolean mIsMaxScanEnableReached = false;
    private int mConnectFailedCounter = 0;
    private int mLockDetectCounter = 0;

    // Registration, verification and hardware version check
    private String mLockRegistrationId = "";
    private String mLockVerificationId = "";
    private String mHwVersionCheckID = "";
    private String mKeypadRegistrationId = "";
    private String mPasscode = "";
    private String mVersion = "";
    private boolean mIsHwVersionVerifyOn = false;
    private boolean mIsHardResetRunning = false;
    private boolean mIsRegistrationRunning = false;
    // A new passcode is written at registration unless a hardware version check turns this off
    private boolean mIsPasscodeInputOn = true;

    // Ext locks (_X1 / _X2); 0 means none selected yet
    private int mExtLockNum = 0;
    private boolean mIsExtLockNumSelected = false;
    private boolean mIsExtLockNumExecuted = false;

    // Signal, status and hands-free unlock
    private int mRssiLevel = 0;
    private byte mLockStatus = 0;
    private String mPeripheralName = "";
    private boolean mIsTouchRangeBypassed = false;
    private boolean mIsLockRangeBypassed = false;
    private boolean mIsNearfieldTriggered = false;
    private boolean mIsTouchResponded = false;

    // Keyfob registration
    private boolean mIsRegisterKeyfob = false;
    private boolean mIsKFregistorRQ = false;
    private int mWaitKFregisterCNT = 0;

    // Location
    private double mLocX = 0.0;
    private double mLocY = 0.0;
    private double mDistanceDifference = 0.0;

    protected Core() {
    }

    public static Core getInstance() {
        return instance;
    }

    /**
     * The live list, never null; callers clear it and iterate it directly.
     */
    public ArrayList<LockConnect> getLockConnectList() {
        return mLockConnectList;
    }

    /**
     * A null list is replaced by an empty one so the list is never null.
     */
    public void setLockConnectList(ArrayList<LockConnect> lockConnectList) {
        mLockConnectList = lockConnectList != null ? lockConnectList : new ArrayList<>();
    }

    /**
     * Returns the entry whose device name matches, or null when none does.
     */
    public LockConnect getLockConnectFromList(String lockDeviceName) {
        for (LockConnect lockConnect : mLockConnectList) {
            if (lockConnect.getLockDeviceName().equals(lockDeviceName)) {
                return lockConnect;
            }
        }
        return null;
    }

    /**
     * Replaces the entry with the same device name; nothing is added when none matches. When the
     * replaced entry was the selected one, the selection moves to the new object.
     */
    public void updateLockConnectList(LockConnect lockConnect) {
        for (int i = 0; i < mLockConnectList.size(); i++) {
            LockConnect entry = mLockConnectList.get(i);
            if (entry.getLockDeviceName().equals(lockConnect.getLockDeviceName())) {
                mLockConnectList.set(i, lockConnect);
                if (mSelectedLockConnect == entry) {
                    mSelectedLockConnect = lockConnect;
                }
                return;
            }
        }
        Log.d(logTitle, "updateLockConnectList not found name=" + lockConnect.getLockDeviceName());
    }

    /**
     * Removes every entry with this device name. The selection is left to the caller.
     */
    public void removeFromLockConnectList(String lockDeviceName) {
        for (int i = mLockConnectList.size() - 1; i >= 0; i--) {
            if (mLockConnectList.get(i).getLockDeviceName().equals(lockDeviceName)) {
                mLockConnectList.remove(i);
            }
        }
    }

    /**
     * May be null: no lock is selected.
     */
    public LockConnect getSelectedLockConnect() {
        return mSelectedLockConnect;
    }

    public void setSelectedLockConnect(LockConnect lockConnect) {
        mSelectedLockConnect = lockConnect;
    }

    /**
     * Selects the list entry with this device name. Returns false, leaving the selection as it
     * was, when no entry has that name.
     */
    public boolean setSelectedLockConnectUsingLockName(String lockDeviceName) {
        LockConnect lockConnect = getLockConnectFromList(lockDeviceName);
        if (lockConnect == null) {
            return false;
        }
        mSelectedLockConnect = lockConnect;
        return true;
    }

    /**
     * Battery readings per lock device name. The map itself is returned, so callers' puts stay
     * in Core.
     */
    public HashMap<String, ArrayList<Integer>> getBatterylist() {
        return mBatteryList;
    }

    public int getLockViewStage() {
        return mLockViewStage;
    }

    public void setLockViewStage(int lockViewStage) {
        mLockViewStage = lockViewStage;
    }

    public boolean isSecurityPassed() {
        return mIsSecurityPassed;
    }

    public void setSecurityPassed(boolean securityPassed) {
        mIsSecurityPassed = securityPassed;
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public void setConnecting(boolean connecting) {
        mIsConnecting = connecting;
    }

    public boolean isInBackground() {
        return mIsInBackground;
    }

    public void setInBackground(boolean inBackground) {
        mIsInBackground = inBackground;
    }

    public boolean isLeScanning() {
        return mIsLeScanning;
    }

    public void setLeScanning(boolean leScanning) {
        mIsLeScanning = leScanning;
    }

    public boolean isBleStalled() {
        return mIsBleStalled;
    }

    public void setBleStalled(boolean bleStalled) {
        mIsBleStalled = bleStalled;
    }

    public void setRestartBLE(boolean restartBLE) {
        mIsRestartBLE = restartBLE;
    }

    public void setAllowToConnect(boolean allowToConnect) {
        mIsAllowToConnect = allowToConnect;
    }

    public void setSecurityErrorShow(boolean securityErrorShow) {
        mIsSecurityErrorShow = securityErrorShow;
    }

    public boolean isMaxScanEnableReached() {
        return mIsMaxScanEnableReached;
    }

    public void setMaxScanEnableReached(boolean maxScanEnableReached) {
        mIsMaxScanEnableReached = maxScanEnableReached;
    }

    public int getConnectFailedCounter() {
        return mConnectFailedCounter;
    }

    public void setConnectFailedCounter(int connectFailedCounter) {
        mConnectFailedCounter = connectFailedCounter;
    }

    public void setLockDetectCounter(int lockDetectCounter) {
        mLockDetectCounter = lockDetectCounter;
    }

    public String getLockRegistrationId() {
        return mLockRegistrationId;
    }

    public void setLockRegistrationId(String lockRegistrationId) {
        mLockRegistrationId = lockRegistrationId;
    }

    public String getLockVerificationId() {
        return mLockVerificationId;
    }

    public void setLockVerificationId(String lockVerificationId) {
        mLockVerificationId = lockVerificationId;
    }

    public String getHwVersionCheckID() {
        return mHwVersionCheckID;
    }

    public void setHwVersionCheckID(String hwVersionCheckID) {
        mHwVersionCheckID = hwVersionCheckID;
    }

    public boolean isHwVersionVerifyOn() {
        return mIsHwVersionVerifyOn;
    }

    public void setHwVersionVerifyOn(boolean hwVersionVerifyOn) {
        mIsHwVersionVerifyOn = hwVersionVerifyOn;
    }

    /**
     * Nothing sets this id, so it stays "".
     */
    public String getKeypadRegistrationId() {
        return mKeypadRegistrationId;
    }

    public boolean isHardResetRunning() {
        return mIsHardResetRunning;
    }

    public void setHardResetRunning(boolean hardResetRunning) {
        mIsHardResetRunning = hardResetRunning;
    }

    public void setRegistrationRunning(boolean registrationRunning) {
        mIsRegistrationRunning = registrationRunning;
    }

    public String getPasscode() {
        return mPasscode;
    }

    public void setPasscode(String passcode) {
        mPasscode = passcode;
    }

    public boolean isPasscodeInputOn() {
        return mIsPasscodeInputOn;
    }

    public void setPasscodeInputOn(boolean passcodeInputOn) {
        mIsPasscodeInputOn = passcodeInputOn;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public int getExtLockNum() {
        return mExtLockNum;
    }

    public void setExtLockNum(int extLockNum) {
        mExtLockNum = extLockNum;
    }

    public boolean isExtLockNumSelected() {
        return mIsExtLockNumSelected;
    }

    public void setExtLockNumSelected(boolean extLockNumSelected) {
        mIsExtLockNumSelected = extLockNumSelected;
    }

    public boolean isExtLockNumExecuted() {
        return mIsExtLockNumExecuted;
    }

    public void setExtLockNumExecuted(boolean extLockNumExecuted) {
        mIsExtLockNumExecuted = extLockNumExecuted;
    }

    public int getRssiLevel() {
        return mRssiLevel;
    }

    public void setRssiLevel(int rssiLevel) {
        mRssiLevel = rssiLevel;
    }

    /**
     * The raw status byte of the connected lock; bit 0 is read by the hands-free unlock checks.
     */
    public byte getLockStatus() {
        return mLockStatus;
    }

    public void setLockStatus(byte lockStatus) {
        mLockStatus = lockStatus;
    }

    public String getPeripheralName() {
        return mPeripheralName;
    }

    public void setPeripheralName(String peripheralName) {
        mPeripheralName = peripheralName;
    }

    public boolean isTouchRangeBypassed() {
        return mIsTouchRangeBypassed;
    }

    public void setTouchRangeBypassed(boolean touchRangeBypassed) {
        mIsTouchRangeBypassed = touchRangeBypassed;
    }

    public boolean isLockRangeBypassed() {
        return mIsLockRangeBypassed;
    }

    public void setLockRangeBypassed(boolean lockRangeBypassed) {
        mIsLockRangeBypassed = lockRangeBypassed;
    }

    public boolean isNearfieldTriggered() {
        return mIsNearfieldTriggered;
    }

    public void setNearfieldTriggered(boolean nearfieldTriggered) {
        mIsNearfieldTriggered = nearfieldTriggered;
    }

    public void setTouchResponded(boolean touchResponded) {
        mIsTouchResponded = touchResponded;
    }

    public boolean isRegisterKeyfob() {
        return mIsRegisterKeyfob;
    }

    public void setRegisterKeyfob(boolean registerKeyfob) {
        mIsRegisterKeyfob = registerKeyfob;
    }

    public boolean isKFregistorRQ() {
        return mIsKFregistorRQ;
    }

    public void setKFregistorRQ(boolean kFregistorRQ) {
        mIsKFregistorRQ = kFregistorRQ;
    }

    public int getWaitKFregisterCNT() {
        return mWaitKFregisterCNT;
    }

    public void setWaitKFregisterCNT(int waitKFregisterCNT) {
        mWaitKFregisterCNT = waitKFregisterCNT;
    }

    /**
     * The owner id of this installation, kept in the settings row.
     */
    public String getOwnerId() {
        return DbAdapter.getSetting().getOwnerID();
    }

    public double getLocX() {
        return mLocX;
    }

    public void setLocX(double locX) {
        mLocX = locX;
    }

    public double getLocY() {
        return mLocY;
    }

    public void setLocY(double locY) {
        mLocY = locY;
    }

    public void setDistanceDifference(double distanceDifference) {
        mDistanceDifference = distanceDifference;
    }
}
