/*
 * Keeps a process-wide, static list of record items, with an id-keyed map beside it, that list
 * adapters read directly. addRecordItem appends an item only when no entry in ITEMS already has
 * its id, and removeAllItem empties ITEMS.
 */
package tw.com.velvetor.EZSmart.Record;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordContent {
    private static final String logTitle = "RecordContent";

    /**
     * The list of record items.
     */
    public static final List<RecordItem> ITEMS = new ArrayList<RecordItem>();

    /**
     * A map of record items, by ID.
     */
    public static final Map<String, RecordItem> ITEM_MAP = new HashMap<String, RecordItem>();

    /**
     * Scans ITEMS for an equal id and returns false with no change on a match, so loading the same
     * record twice adds it only once; on true, the new item is at the end of ITEMS.
     */
    public static boolean addRecordItem(String id, String device, String dateTime, String log) {
        boolean isNewRecord = true;
        for (int i=0; i<ITEMS.size(); i++) {
            if (ITEMS.get(i).id.equals(id)) {
                isNewRecord = false;
                break;
            }
        }
        if (isNewRecord) {
            Log.d(logTitle, "addNewLockItem: id=" + id + " device=" + device + " dateTime=" + dateTime + " log=" + log);
            addItem(createRecordItem(id, device, dateTime, log));
            return true;
        }
        else return false;
    }

    /**
     * Appends to the list, whose index order is the display order, and records the item under its
     * id.
     */
    private static void addItem(RecordItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static RecordItem createRecordItem(String id, String device, String dateTime, String log) {
        return new RecordItem(id, device, dateTime, log);
    }

    public static void removeAllItem() {ITEMS.clear();}

    /**
     * A record item representing one log entry.
     */
    public static class RecordItem {
        public final String id;
        public final String device;
        public final String dateTime;
        public final String log;

        public RecordItem(String id, String device, String dateTime, String log) {
            this.id = id;
            this.device = device;
            this.dateTime = dateTime;
            this.log = log;
        }

        /**
         * Returns only the date-time text, so any view that prints the item shows just that.
         */
        @Override
        public String toString() {
            return dateTime;
        }
    }
}
