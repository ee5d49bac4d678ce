package tw.com.velvetor.EZSmart.Lock;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows of the lock list. LockRecyclerViewAdapter is given ITEMS itself, so every change
 * made here must be followed by a notify call on that adapter.
 */
public class LockContent {
    private static final String logTitle = "LockContent";

    /**
     * The list of lock items, one per lock device.
     */
    public static final List<LockItem> ITEMS = new ArrayList<LockItem>();

    /**
     * Adds the lock only when no entry in ITEMS has the same device name, and returns whether it
     * was added. Two locks may share a display name, so the device name is the key. A null battery
     * is stored as 999, which the adapter shows as no value.
     */
    public static boolean addLockItem(String name, String deviceName, Integer battery) {
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).deviceName.equals(deviceName)) {
                return false;
            }
        }
        Log.d(logTitle, "addLockItem: name=" + name + " deviceName=" + deviceName + " battery=" + battery);
        ITEMS.add(new LockItem(name, deviceName, battery != null ? battery : 999));
        return true;
    }

    /**
     * Empties ITEMS, so the same locks can be added again afterwards.
     */
    public static void removeAllItem() {
        ITEMS.clear();
    }

    /**
     * One row of the lock list: id is the display name, deviceName the advertised name of the lock
     * and battery its level in percent (999 = unknown).
     */
    public static class LockItem {
        public final String id;
        public final String deviceName;
        public final Integer battery;

        public LockItem(String id, String deviceName, Integer battery) {
            this.id = id;
            this.deviceName = deviceName;
            this.battery = battery;
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
