/*
 * Sends the app a registration answer for each of eleven lock names as a local broadcast, then
 * reads back what was stored per name. It checks the touch and near-field flags and the 30-second
 * auto-lock time for every name, the near-field range for two names, and which names got a colour
 * code.
 */
package tw.com.velvetor.EZSmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * What LockService stores when a lock answers a registration, per model suffix of its name.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceRegistrationTest {

    @Test
    public void touchAndNearFieldDefaultsFollowTheNameSuffixAndOnlyPLocksGetColourCodes() throws Exception {
        PhoneHost.start();
        // Both calls come before any broadcast, so every registration answer reaches an app that
        // is already started and launched.
        PhoneHost.launch();
        // name, touch enabled, near-field enabled
        Object[][] cases = {
                {"eLock_B01", 1, 0}, {"eLock_T01", 1, 0}, {"eLock_C01", 1, 1}, {"eLock_K01", 1, 0},
                {"eLock_P01", 1, 0}, {"eLock_M01", 0, 0}, {"eLock_H01", 1, 0}, {"eLock_A01", 1, 0},
                {"eLock_D01", 0, 1}, {"eLock_R01", 0, 0}, {"eLock_01", 0, 0}};
        for (Object[] lockCase : cases) {
            String name = (String) lockCase[0];
            Intent answer = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
            // The four strings are the same for every case except the name, so any difference in
            // the stored values comes from the name's suffix alone.
            answer.putExtra("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "0A0B0C0D", name, "HARD_RESET"});
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(answer);
            // The database is read only after this call, which gives the app its turn to handle
            // the broadcast.
            PhoneHost.run(0.2);
            Lock lock = DbAdapter.getLock(name);
            // The expected values are boxed Integers compared with equals, so the stored flags
            // must be exactly 1 or 0. The lock name is the failure message.
            assertEquals(name, lockCase[1], lock.getTouchEnabled());
            assertEquals(name, lockCase[2], lock.getNearFieldEnabled());
            assertEquals(name, 30, (int) lock.getAutoLockTime());
        }
        assertEquals(70, (int) DbAdapter.getLock("eLock_B01").getNearFieldRange());
        assertEquals(70, (int) DbAdapter.getLock("eLock_T01").getNearFieldRange());
        // Of the eleven names, only P01 is checked to have a colour code (code8 green), and only
        // K01 to have none.
        assertEquals("green", DbAdapter.getColorCode("eLock_P01").getCode8());
        assertNull(DbAdapter.getColorCode("eLock_K01"));
    }
}
