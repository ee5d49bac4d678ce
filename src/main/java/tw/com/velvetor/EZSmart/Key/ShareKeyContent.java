package tw.com.velvetor.EZSmart.Key;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows of the share-key list. ShareKeyRecyclerViewAdapter is given SHARE_KEY_ITEMS
 * itself, so every change made here must be followed by a notify call on that adapter.
 */
public class ShareKeyContent {
    private static final String logTitle = "ShareKeyContent";

    /**
     * The list of key items, one per key uuid.
     */
    public static final List<ShareKeyItem> SHARE_KEY_ITEMS = new ArrayList<ShareKeyItem>();

    /**
     * Adds the key only when no entry has the same id (the key uuid), and returns whether it was
     * added.
     */
    public static boolean addKeyItem(String id, String keyName, String deviceName) {
        for (int i = 0; i < SHARE_KEY_ITEMS.size(); i++) {
            if (SHARE_KEY_ITEMS.get(i).id.equals(id)) {
                return false;
            }
        }
        Log.d(logTitle, "addKeyItem: id=" + id + " keyName=" + keyName + " deviceName=" + deviceName);
        SHARE_KEY_ITEMS.add(new ShareKeyItem(id, keyName, deviceName));
        return true;
    }

    /**
     * Empties SHARE_KEY_ITEMS, so the same keys can be added again afterwards.
     */
    public static void removeAllKeyItem() {
        SHARE_KEY_ITEMS.clear();
    }

    /**
     * One row of the share-key list: id is the key uuid, keyName the name shown and deviceName the
     * lock the key opens.
     */
    public static class ShareKeyItem {
        public final String id;
        public final String keyName;
        public final String deviceName;

        public ShareKeyItem(String id, String keyName, String deviceName) {
            this.id = id;
            this.keyName = keyName;
            this.deviceName = deviceName;
        }

        @Override
        public String toString() {
            return keyName;
        }
    }
}
