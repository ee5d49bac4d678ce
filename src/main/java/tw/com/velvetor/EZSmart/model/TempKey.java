package tw.com.velvetor.EZSmart.model;

/**
 * One row of tempkey_table: a temporary key (slot and hex key) used to connect to a lock while its
 * own key is being registered. The lock it belongs to is the lookup key of DbAdapter.getTempKey.
 */
public class TempKey {

    private Integer assignedSlot;
    private String encryptKey;

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
