package tw.com.velvetor.EZSmart.model;

/**
 * One row of task_table: work queued for a lock, such as "deleteKey" (remove the key in
 * assignedSlot from the lock) or "updateAutoLockTime". The row id is not kept; DbAdapter.deleteTask
 * finds a row by event, keyID, assignedSlot and lockID. lockID holds the lock's device name.
 */
public class Task {

    private String event;
    private String keyEncryptedID;
    private String keyID;
    private Integer assignedSlot;
    private String lockID;
    private String message;

    /**
     * Leaves every field null.
     */
    public Task() {
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getKeyEncryptedID() {
        return keyEncryptedID;
    }

    public void setKeyEncryptedID(String keyEncryptedID) {
        this.keyEncryptedID = keyEncryptedID;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
