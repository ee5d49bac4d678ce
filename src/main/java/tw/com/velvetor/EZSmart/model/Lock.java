package tw.com.velvetor.EZSmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of lock_table, identified by its device name (the row id is not kept). The 0/1 flags
 * (editable, registered, touchEnabled, nearFieldEnabled, indoor, indoorUnlockOnce) are Integers as
 * stored, and every numeric field stays null until set. The write order in writeToParcel and the
 * read order in Lock(Parcel) must stay identical, field for field.
 */
public class Lock implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Boxed numbers travel through
     * writeValue/readValue, so a null field comes back null.
     */
    protected Lock(Parcel in) {
        deviceName = in.readString();
        name = in.readString();
        autoLockTime = (Integer) in.readValue(Integer.class.getClassLoader());
        batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        editable = (Integer) in.readValue(Integer.class.getClassLoader());
        ownerID = in.readString();
        registered = (Integer) in.readValue(Integer.class.getClassLoader());
        sensitivity = (Integer) in.readValue(Integer.class.getClassLoader());
        touchEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        nearFieldEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        touchRange = (Integer) in.readValue(Integer.class.getClassLoader());
        nearFieldRange = (Integer) in.readValue(Integer.class.getClassLoader());
        version = in.readString();
        uuid = in.readString();
        keypadName1 = in.readString();
        keypadName2 = in.readString();
        keypadName3 = in.readString();
        keypadName4 = in.readString();
        keypadName5 = in.readString();
        keypadCode1 = in.readString();
        keypadCode2 = in.readString();
        keypadCode3 = in.readString();
        keypadCode4 = in.readString();
        keypadCode5 = in.readString();
        outSaveZone = (Integer) in.readValue(Integer.class.getClassLoader());
        indoor = (Integer) in.readValue(Integer.class.getClassLoader());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        indoorUnlockOnce = (Integer) in.readValue(Integer.class.getClassLoader());
        passcode = in.readString();
    }

    /**
     * Parcelable requires this public static field named CREATOR.
     */
    public static final Creator<Lock> CREATOR = new Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            return new Lock(in);
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };

    private String deviceName;
    private String name;
    private Integer autoLockTime;
    private Integer batteryLevel;
    private Integer editable;
    private String ownerID;
    private Integer registered;
    private Integer sensitivity;
    private Integer touchEnabled;
    private Integer nearFieldEnabled;
    private Integer touchRange;
    private Integer nearFieldRange;
    private String version;
    private String uuid;
    private String keypadName1;
    private String keypadName2;
    private String keypadName3;
    private String keypadName4;
    private String keypadName5;
    private String keypadCode1;
    private String keypadCode2;
    private String keypadCode3;
    private String keypadCode4;
    private String keypadCode5;
    private Integer outSaveZone;
    private Integer indoor;
    private Double latitude;
    private Double longitude;
    private Integer indoorUnlockOnce;
    private String passcode;

    /**
     * Leaves every field null.
     */
    public Lock() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAutoLockTime() {
        return autoLockTime;
    }

    public void setAutoLockTime(Integer autoLockTime) {
        this.autoLockTime = autoLockTime;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getEditable() {
        return editable;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getRegistered() {
        return registered;
    }

    public void setRegistered(Integer registered) {
        this.registered = registered;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(Integer touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public Integer getNearFieldEnabled() {
        return nearFieldEnabled;
    }

    public void setNearFieldEnabled(Integer nearFieldEnabled) {
        this.nearFieldEnabled = nearFieldEnabled;
    }

    public Integer getTouchRange() {
        return touchRange;
    }

    public void setTouchRange(Integer touchRange) {
        this.touchRange = touchRange;
    }

    public Integer getNearFieldRange() {
        return nearFieldRange;
    }

    public void setNearFieldRange(Integer nearFieldRange) {
        this.nearFieldRange = nearFieldRange;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getKeypadName1() {
        return keypadName1;
    }

    public void setKeypadName1(String keypadName1) {
        this.keypadName1 = keypadName1;
    }

    public String getKeypadName2() {
        return keypadName2;
    }

    public void setKeypadName2(String keypadName2) {
        this.keypadName2 = keypadName2;
    }

    public String getKeypadName3() {
        return keypadName3;
    }

    public void setKeypadName3(String keypadName3) {
        this.keypadName3 = keypadName3;
    }

    public String getKeypadName4() {
        return keypadName4;
    }

    public void setKeypadName4(String keypadName4) {
        this.keypadName4 = keypadName4;
    }

    public String getKeypadName5() {
        return keypadName5;
    }

    public void setKeypadName5(String keypadName5) {
        this.keypadName5 = keypadName5;
    }

    public String getKeypadCode1() {
        return keypadCode1;
    }

    public void setKeypadCode1(String keypadCode1) {
        this.keypadCode1 = keypadCode1;
    }

    public String getKeypadCode2() {
        return keypadCode2;
    }

    public void setKeypadCode2(String keypadCode2) {
        this.keypadCode2 = keypadCode2;
    }

    public String getKeypadCode3() {
        return keypadCode3;
    }

    public void setKeypadCode3(String keypadCode3) {
        this.keypadCode3 = keypadCode3;
    }

    public String getKeypadCode4() {
        return keypadCode4;
    }

    public void setKeypadCode4(String keypadCode4) {
        this.keypadCode4 = keypadCode4;
    }

    public String getKeypadCode5() {
        return keypadCode5;
    }

    public void setKeypadCode5(String keypadCode5) {
        this.keypadCode5 = keypadCode5;
    }

    public Integer getOutSaveZone() {
        return outSaveZone;
    }

    public void setOutSaveZone(Integer outSaveZone) {
        this.outSaveZone = outSaveZone;
    }

    public Integer getIndoor() {
        return indoor;
    }

    public void setIndoor(Integer indoor) {
        this.indoor = indoor;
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

    public Integer getIndoorUnlockOnce() {
        return indoorUnlockOnce;
    }

    public void setIndoorUnlockOnce(Integer indoorUnlockOnce) {
        this.indoorUnlockOnce = indoorUnlockOnce;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(deviceName);
        parcel.writeString(name);
        parcel.writeValue(autoLockTime);
        parcel.writeValue(batteryLevel);
        parcel.writeValue(editable);
        parcel.writeString(ownerID);
        parcel.writeValue(registered);
        parcel.writeValue(sensitivity);
        parcel.writeValue(touchEnabled);
        parcel.writeValue(nearFieldEnabled);
        parcel.writeValue(touchRange);
        parcel.writeValue(nearFieldRange);
        parcel.writeString(version);
        parcel.writeString(uuid);
        parcel.writeString(keypadName1);
        parcel.writeString(keypadName2);
        parcel.writeString(keypadName3);
        parcel.writeString(keypadName4);
        parcel.writeString(keypadName5);
        parcel.writeString(keypadCode1);
        parcel.writeString(keypadCode2);
        parcel.writeString(keypadCode3);
        parcel.writeString(keypadCode4);
        parcel.writeString(keypadCode5);
        parcel.writeValue(outSaveZone);
        parcel.writeValue(indoor);
        parcel.writeValue(latitude);
        parcel.writeValue(longitude);
        parcel.writeValue(indoorUnlockOnce);
        parcel.writeString(passcode);
    }
}
