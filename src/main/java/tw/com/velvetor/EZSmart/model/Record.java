package tw.com.velvetor.EZSmart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

/**
 * One row of record_table: a lock event read from the lock's log. eventID is the table's
 * autoincrement id, so it is null until the record has been read back from the database. Record is
 * Parcelable only: also being Serializable would make Intent.putExtra(String, Record) ambiguous.
 * The write order in writeToParcel and the read order in Record(Parcel) must stay identical.
 */
public class Record implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. The id travels through
     * writeValue/readValue, so a null id comes back null; the time travels as Serializable.
     */
    protected Record(Parcel in) {
        eventID = (Integer) in.readValue(Integer.class.getClassLoader());
        eventDetail = in.readString();
        eventDevice = in.readString();
        eventName = in.readString();
        eventTime = (Timestamp) in.readSerializable();
        eventType = in.readString();
    }

    /**
     * Parcelable requires this public static field named CREATOR.
     */
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    private Integer eventID;
    private String eventDetail;
    private String eventDevice;
    private String eventName;
    private Timestamp eventTime;
    private String eventType;

    /**
     * Leaves every field null.
     */
    public Record() {
    }

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
    }

    public String getEventDevice() {
        return eventDevice;
    }

    public void setEventDevice(String eventDevice) {
        this.eventDevice = eventDevice;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(eventID);
        parcel.writeString(eventDetail);
        parcel.writeString(eventDevice);
        parcel.writeString(eventName);
        parcel.writeSerializable(eventTime);
        parcel.writeString(eventType);
    }
}
