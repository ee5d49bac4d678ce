/*
 * Holds the data of one lock key as plain fields with getters and setters, and lets Android move
 * it between components as a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in exactly the same order and with matching types, because a Parcel carries no field
 * names. CREATOR is the entry point Android uses to rebuild instances and arrays.
 */
package tw.com.velvetor.EZSmart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

public class Key implements Parcelable {

    /**
     * Reads in the order writeToParcel writes: eight strings, one int and two serialized
     * timestamps in their interleaved positions. Adding a field means changing both methods at the
     * same position.
     */
    protected Key(Parcel in) {
        name = in.readString();
        lockDeviceName = in.readString();
        masterID = in.readString();
        uuid = in.readString();
        // Read as a primitive int, so a key that came through a Parcel always has a non-null slot.
        assignedSlot = in.readInt();
        type = in.readString();
        encryptedKey = in.readString();
        // The casts rely on writeToParcel having written Timestamp objects at these two positions.
        startTime = (Timestamp)in.readSerializable();
        endTime = (Timestamp) in.readSerializable();
        lockOption = in.readString();
        ownerID = in.readString();
    }

    /**
     * Android calls this to rebuild a Key from a Parcel and to allocate typed arrays of keys.
     */
    public static final Creator<Key> CREATOR = new Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel in) {
            return new Key(in);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };

    private String name;
    private String lockDeviceName;
    private String masterID;
    private String uuid;
    /**
     * Boxed, so it can be unset in memory, although the Parcel form has no way to carry a null
     * slot.
     */
    private Integer assignedSlot;
    private String type;
    private String encryptedKey;
    private Timestamp startTime;
    private Timestamp endTime;
    private String lockOption;
    private String ownerID;

    /**
     * Leaves every field null; populate it through the setters.
     */
    public Key() {
    }

    public Key(String name, String lockDeviceName, String masterID, String uuid, Integer assignedSlot, String type,
               String encryptedKey, Timestamp startTime, Timestamp endTime, String lockOption, String ownerID) {
        this.name = name;
        this.lockDeviceName = lockDeviceName;
        this.masterID = masterID;
        this.uuid = uuid;
        this.assignedSlot = assignedSlot;
        this.type = type;
        this.encryptedKey = encryptedKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lockOption = lockOption;
        this.ownerID = ownerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public String getMasterID() {
        return masterID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getLockOption() {
        return lockOption;
    }

    public void setLockOption(String lockOption) {
        this.lockOption = lockOption;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(lockDeviceName);
        parcel.writeString(masterID);
        parcel.writeString(uuid);
        // writeInt unboxes assignedSlot, so the slot must be set before the key is parcelled; a
        // null value throws NullPointerException here.
        parcel.writeInt(assignedSlot);
        parcel.writeString(type);
        parcel.writeString(encryptedKey);
        // Timestamp is Serializable, so it goes through Java serialization rather than a typed
        // Parcel write.
        parcel.writeSerializable(startTime);
        parcel.writeSerializable(endTime);
        parcel.writeString(lockOption);
        parcel.writeString(ownerID);
    }
}
