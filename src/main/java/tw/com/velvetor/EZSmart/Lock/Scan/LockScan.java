/*
 * Keeps one static list of scanned lock names that the scan screen's adapter shows directly. Names
 * are added through addLockScanItem after a duplicate check and cleared with removeAllItem.
 */
package tw.com.velvetor.EZSmart.Lock.Scan;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LockScan {
    private static final String logTitle = LockScan.class.getSimpleName();

    /**
     * Shared by every caller and never replaced, so an adapter built on this list sees each later
     * add or clear.
     */
    public static final List<LockScanItem> ITEMS = new ArrayList<LockScanItem>();

    /**
     * Returns true when no item has this exact title, so true means the name may be added.
     */
    static public boolean checkDuplicateLockScanItem(String name) {
        for (int i = 0; i < ITEMS.size(); ++i) {
            if (ITEMS.get(i).title.equals(name)) {
                return false;
            }
        }
        return true;
    }

    public static void addLockScanItem(String title) {
        Log.d(logTitle, "addNewLockScanItem: title=" + title + " ITEMS size=" + ITEMS.size());

        addItem(createLockScanItem(title));
    }

    private static void addItem(LockScanItem item) {
        ITEMS.add(item);
    }

    public static void removeAllItem() {
        ITEMS.clear();
    }

    private static LockScanItem createLockScanItem(String title) {
        return new LockScanItem(title);
    }

    public static class LockScanItem {
        public final String title;

        public LockScanItem(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
