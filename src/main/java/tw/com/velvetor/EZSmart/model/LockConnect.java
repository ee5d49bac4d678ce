/*
 * Holds one lock's connection state as a plain bean that can be passed between Android components
 * as a Parcel, for example inside an Intent or Bundle. Values arrive through the setters or
 * through the Parcel constructor, and callers read them back through the getters. writeToParcel
 * produces the Parcel form, and CREATOR rebuilds it by calling the protected constructor. The
 * fields group into copied lock settings, runtime flags, a primitive lock status, battery and
 * location values, a version string and the values of one key. Only the static CREATOR is shared;
 * every other value belongs to one instance.
 */
package tw.com.velvetor.EZSmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The in-memory connection state of one lock: copied from its lock_table row and its first key
 * (LockService.refreshLockConnectList), then changed as the lock answers. It has no table of its
 * own. Flags and the lock status are runtime state and default to false and 0; values copied from
 * the database stay boxed, so a missing value stays null. The write order in writeToParcel and the
 * read order in LockConnect(Parcel) must stay identical, field for field.
 */
public class LockConnect implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Boxed numbers travel through
     * writeValue/readValue, so a null field comes back null.
     */
    protected LockConnect(Parcel in) {
        // Strings come first and are read with readString, which returns null for a string that
        // was written as null.
        lockName = in.readString();
        lockDeviceName = in.readString();
        lockOwnerID = in.readString();
        // readValue reads the type tag that writeValue wrote ahead of the number. The cast to
        // Integer holds only while writeToParcel keeps writing an Integer or null at this
        // position.
        lockAutoLockTime = (Integer) in.readValue(Integer.class.getClassLoader());
        // Each flag is one byte, 1 for true and 0 for false. Any nonzero byte also reads back as
        // true.
        lockEditable = in.readByte() != 0;
        lockRegistered = in.readByte() != 0;
        lockNearfieldEnabled = in.readByte() != 0;
        lockTouchEnabled = in.readByte() != 0;
        lockIndoorEnabled = in.readByte() != 0;
        lockUnlockIndoorOnce = in.readByte() != 0;
        lockInDatabase = in.readByte() != 0;
        // The two ranges come right after the seven lock flags, in this order.
        touchRange = (Integer) in.readValue(Integer.class.getClassLoader());
        nearfieldRange = (Integer) in.readValue(Integer.class.getClassLoader());
        // lockStatus is the only primitive int, so readInt pairs with writeInt. It can never come
        // back null.
        lockStatus = in.readInt();
        battery = (Integer) in.readValue(Integer.class.getClassLoader());
        // The Double class loader makes readValue return a Double here, or null if no coordinate
        // was set.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        version = in.readString();
        // Six runtime flags follow in a row. Moving one of them shifts every later byte into the
        // wrong field.
        notificationShown = in.readByte() != 0;
        indoor = in.readByte() != 0;
        outOfRange = in.readByte() != 0;
        locationNotMoving = in.readByte() != 0;
        touchTriggered = in.readByte() != 0;
        autoLockUpdated = in.readByte() != 0;
        // The key's values are read last, in the same order writeToParcel writes them.
        keyEncryptedKey = in.readString();
        keyAssignedSlot = (Integer) in.readValue(Integer.class.getClassLoader());
        keyType = in.readString();
        keyMasterID = in.readString();
        keyUUID = in.readString();
        lockOption = in.readString();
    }

    /**
     * Parcelable requires this public static field named CREATOR.
     */
    public static final Creator<LockConnect> CREATOR = new Creator<LockConnect>() {
        @Override
        public LockConnect createFromParcel(Parcel in) {
            // Delegates to the protected constructor, so the read order is kept in one place.
            return new LockConnect(in);
        }

        @Override
        public LockConnect[] newArray(int size) {
            // Returns an array of the given size with every entry null.
            return new LockConnect[size];
        }
    };

    /**
     * lockName and lockDeviceName are separate values. Setting.lastSelectedLockID and Task.lockID
     * hold the device name, not lockName.
     */
    private String lockName;
    private String lockDeviceName;
    private String lockOwnerID;
    /**
     * Boxed, so a lock with no copied value keeps null here. Unboxing that null into an int throws
     * a NullPointerException.
     */
    private Integer lockAutoLockTime;
    private boolean lockEditable;
    private boolean lockRegistered;
    private boolean lockNearfieldEnabled;
    private boolean lockTouchEnabled;
    private boolean lockIndoorEnabled;
    private boolean lockUnlockIndoorOnce;
    private boolean lockInDatabase;
    /**
     * Both ranges are boxed like the auto-lock time, so a null range means none was set.
     */
    private Integer touchRange;
    private Integer nearfieldRange;
    /**
     * This is the only primitive number in the class, so a reader can't tell "never set" from a
     * status of 0.
     */
    private int lockStatus;
    /**
     * battery stays null until setBattery is called, so check it before unboxing.
     */
    private Integer battery;
    /**
     * Each coordinate is boxed on its own, so one can be null while the other is set.
     */
    private Double latitude;
    private Double longitude;
    private String version;
    private boolean notificationShown;
    private boolean indoor;
    private boolean outOfRange;
    private boolean locationNotMoving;
    private boolean touchTriggered;
    private boolean autoLockUpdated;
    /**
     * The key fields hold one key's values next to the lock's. The class only stores them and
     * checks nothing between them.
     */
    private String keyEncryptedKey;
    private Integer keyAssignedSlot;
    private String keyType;
    private String keyMasterID;
    private String keyUUID;
    private String lockOption;

    /**
     * Leaves every object field null, every flag false and the lock status 0.
     */
    public LockConnect() {
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public void setLockOwnerID(String lockOwnerID) {
        this.lockOwnerID = lockOwnerID;
    }

    /**
     * Returns the stored value as is, null included.
     */
    public Integer getLockAutoLockTime() {
        return lockAutoLockTime;
    }

    public void setLockAutoLockTime(Integer lockAutoLockTime) {
        this.lockAutoLockTime = lockAutoLockTime;
    }

    public void setLockEditable(boolean lockEditable) {
        this.lockEditable = lockEditable;
    }

    public boolean isLockRegistered() {
        return lockRegistered;
    }

    public void setLockRegistered(boolean lockRegistered) {
        this.lockRegistered = lockRegistered;
    }

    public boolean isLockNearfieldEnabled() {
        return lockNearfieldEnabled;
    }

    public void setLockNearfieldEnabled(boolean lockNearfieldEnabled) {
        this.lockNearfieldEnabled = lockNearfieldEnabled;
    }

    public boolean isLockTouchEnabled() {
        return lockTouchEnabled;
    }

    public void setLockTouchEnabled(boolean lockTouchEnabled) {
        this.lockTouchEnabled = lockTouchEnabled;
    }

    public boolean isLockIndoorEnabled() {
        return lockIndoorEnabled;
    }

    public void setLockIndoorEnabled(boolean lockIndoorEnabled) {
        this.lockIndoorEnabled = lockIndoorEnabled;
    }

    public boolean isLockUnlockIndoorOnce() {
        return lockUnlockIndoorOnce;
    }

    public void setLockUnlockIndoorOnce(boolean lockUnlockIndoorOnce) {
        this.lockUnlockIndoorOnce = lockUnlockIndoorOnce;
    }

    public void setLockInDatabase(boolean lockInDatabase) {
        this.lockInDatabase = lockInDatabase;
    }

    public Integer getTouchRange() {
        return touchRange;
    }

    public void setTouchRange(Integer touchRange) {
        this.touchRange = touchRange;
    }

    public Integer getNearfieldRange() {
        return nearfieldRange;
    }

    public void setNearfieldRange(Integer nearfieldRange) {
        this.nearfieldRange = nearfieldRange;
    }

    /**
     * Returns 0 if setLockStatus was never called.
     */
    public int getLockStatus() {
        return lockStatus;
    }

    /**
     * Stores any int; no range is checked.
     */
    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public Integer getBattery() {
        return battery;
    }

    /**
     * Accepts null and any number; no range is checked.
     */
    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNotificationShown(boolean notificationShown) {
        this.notificationShown = notificationShown;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public void setOutOfRange(boolean outOfRange) {
        this.outOfRange = outOfRange;
    }

    public void setLocationNotMoving(boolean locationNotMoving) {
        this.locationNotMoving = locationNotMoving;
    }

    public boolean isTouchTriggered() {
        return touchTriggered;
    }

    public void setTouchTriggered(boolean touchTriggered) {
        this.touchTriggered = touchTriggered;
    }

    public boolean isAutoLockUpdated() {
        return autoLockUpdated;
    }

    public void setAutoLockUpdated(boolean autoLockUpdated) {
        this.autoLockUpdated = autoLockUpdated;
    }

    public String getKeyEncryptedKey() {
        return keyEncryptedKey;
    }

    public void setKeyEncryptedKey(String keyEncryptedKey) {
        this.keyEncryptedKey = keyEncryptedKey;
    }

    /**
     * Null when no slot was set.
     */
    public Integer getKeyAssignedSlot() {
        return keyAssignedSlot;
    }

    public void setKeyAssignedSlot(Integer keyAssignedSlot) {
        this.keyAssignedSlot = keyAssignedSlot;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKeyMasterID(String keyMasterID) {
        this.keyMasterID = keyMasterID;
    }

    public String getKeyUUID() {
        return keyUUID;
    }

    public void setKeyUUID(String keyUUID) {
        this.keyUUID = keyUUID;
    }

    public String getLockOption() {
        return lockOption;
    }

    public void setLockOption(String lockOption) {
        this.lockOption = lockOption;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * The flags argument i is not read, so every field is written the same way in every context.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeString accepts null and writes a marker that readString turns back into null.
        parcel.writeString(lockName);
        parcel.writeString(lockDeviceName);
        parcel.writeString(lockOwnerID);
        // writeValue writes a type tag before the number and accepts null, which writeInt could
        // not take from a null Integer.
        parcel.writeValue(lockAutoLockTime);
        // A boolean becomes the byte 1 or 0.
        parcel.writeByte((byte) (lockEditable ? 1 : 0));
        parcel.writeByte((byte) (lockRegistered ? 1 : 0));
        parcel.writeByte((byte) (lockNearfieldEnabled ? 1 : 0));
        parcel.writeByte((byte) (lockTouchEnabled ? 1 : 0));
        parcel.writeByte((byte) (lockIndoorEnabled ? 1 : 0));
        parcel.writeByte((byte) (lockUnlockIndoorOnce ? 1 : 0));
        parcel.writeByte((byte) (lockInDatabase ? 1 : 0));
        parcel.writeValue(touchRange);
        parcel.writeValue(nearfieldRange);
        // writeInt pairs with readInt in the constructor. Making lockStatus an Integer would need
        // writeValue and readValue on both sides.
        parcel.writeInt(lockStatus);
        parcel.writeValue(battery);
        // The coordinates are written as tagged Double values so that a null survives the trip.
        parcel.writeValue(latitude);
        parcel.writeValue(longitude);
        parcel.writeString(version);
        // The runtime flags are written in the same order the constructor reads them.
        parcel.writeByte((byte) (notificationShown ? 1 : 0));
        parcel.writeByte((byte) (indoor ? 1 : 0));
        parcel.writeByte((byte) (outOfRange ? 1 : 0));
        parcel.writeByte((byte) (locationNotMoving ? 1 : 0));
        parcel.writeByte((byte) (touchTriggered ? 1 : 0));
        parcel.writeByte((byte) (autoLockUpdated ? 1 : 0));
        // The key values go last. A new field must be added at the same position here and in the
        // constructor.
        parcel.writeString(keyEncryptedKey);
        parcel.writeValue(keyAssignedSlot);
        parcel.writeString(keyType);
        parcel.writeString(keyMasterID);
        parcel.writeString(keyUUID);
        parcel.writeString(lockOption);
    }
}
