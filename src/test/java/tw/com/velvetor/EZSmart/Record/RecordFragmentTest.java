package tw.com.velvetor.EZSmart.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Record;

/**
 * The history page. Empty at first; while the selected lock is connected its log is read
 * (after about a minute) and each entry becomes a stored record and a row on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private static List<String> recordsPage(Activity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        PhoneHost.run(0);
        List<String> texts = PhoneHost.texts(main);
        return texts.subList(texts.indexOf("Settings") + 1, texts.size());
    }

    @Test
    public void historyShowsTheLocksLog() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C01");
        device.log.add(new int[]{1, 5});
        device.log.add(new int[]{1, 65});
        device.powerOn();
        Activity main = PhoneHost.launch().get();
        assertEquals(Arrays.asList("No records yet"), recordsPage(main));

        ((RecyclerView) main.findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(65);
        List<Record> records = DbAdapter.getRecordList();
        assertEquals(2, records.size());
        assertEquals("#1 opened the lock", records.get(0).getEventDetail());
        assertEquals("eLock_C01", records.get(0).getEventDevice());
        assertEquals(60 * 60000L, records.get(0).getEventTime().getTime() - records.get(1).getEventTime().getTime());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        assertEquals(Arrays.asList("eLock_C01", format.format(records.get(0).getEventTime()), "Owner open lock",
                "eLock_C01", format.format(records.get(1).getEventTime()), "Owner open lock"), recordsPage(main));
    }

    /**
     * A row names who opened the lock: a slot other than the owner's 1 by the key stored for it,
     * slots 11 to 15 of a keypad lock (_K) its keypad names or "#n Keypad"; the lock shows by its
     * own name; a detail with no slot number shows as stored.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void rowsNameWhoOpenedTheLock() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock("eLock_C01");
        PhoneHost.registeredLock("eLock_K01");
        Lock keypad = DbAdapter.getLock("eLock_K01");
        keypad.setName("Back door");
        keypad.setKeypadName2("Front pad");
        DbAdapter.updateLock(keypad);
        Timestamp time = Timestamp.valueOf("2024-03-07 14:05:00");
        DbAdapter.insertKey(new Key("Anna", "eLock_C01", "NONE", UUID.randomUUID().toString(), 2, "G",
                "55667788", time, time, "Both", "someone else"));
        for (String[] row : new String[][]{{"eLock_C01", "#2"}, {"eLock_K01", "#12"},
                {"eLock_K01", "#13"}, {"eLock_C01", "Alarm:"}}) {
            Record record = new Record();
            record.setEventDevice(row[0]);
            record.setEventDetail(row[1] + " opened the lock");
            record.setEventName("Open lock");
            record.setEventType("Operation");
            record.setEventTime(time);
            DbAdapter.insertRecord(record);
        }
        Activity main = PhoneHost.launch().get();
        assertEquals(Arrays.asList("eLock_C01", "03/07 14:05", "Alarm: opened the lock",
                "Back door", "03/07 14:05", "#3 Keypad opened the lock",
                "Back door", "03/07 14:05", "Front pad opened the lock",
                "eLock_C01", "03/07 14:05", "Anna opened the lock"), recordsPage(main));
    }
}
