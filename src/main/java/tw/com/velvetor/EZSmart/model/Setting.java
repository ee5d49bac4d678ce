package tw.com.velvetor.EZSmart.model;

/**
 * The one row of setting_table, made by DbAdapter.getSetting on first use. ownerID identifies this
 * user on keys and locks; lastSelectedLockID holds the device name of the lock chosen last.
 */
public class Setting {

    private String ownerID;
    private String lastSelectedLockID;

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getLastSelectedLockID() {
        return lastSelectedLockID;
    }

    public void setLastSelectedLockID(String lastSelectedLockID) {
        this.lastSelectedLockID = lastSelectedLockID;
    }
}
