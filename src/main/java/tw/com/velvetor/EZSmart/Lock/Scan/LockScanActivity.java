/*
 * Screen that lists locks found by scanning and moves on to registration or verification of the
 * chosen one. While resumed it listens on the local broadcast manager for scanned lock names,
 * which reach the shared list through the adapter, and for a lock's hardware version reply. A
 * parsed version reply ends the adapter's progress countdown, stores the version and a
 * passcode-input flag in Core, and broadcasts a scan control switch of 0 and a disconnect. It then
 * opens registration for names containing "_C" or verification for the rest, using the lock name
 * the adapter saved in Core when the item was tapped.
 */
package tw.com.velvetor.EZSmart.Lock.Scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.velvetor.EZSmart.Lock.LockVerificationActivity;
import tw.com.velvetor.EZSmart.Lock.RegisterLockActivity;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;

public class LockScanActivity extends AppCompatActivity {

    private static final String logTitle = LockScanActivity.class.getSimpleName();

    private RecyclerView mLockScanRecycleView;
    private LockScanRecyclerViewAdapter mLockScanAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private LinearLayout mScanListLayout;
    private LinearLayout mScanEmptyListLayout;

    /**
     * Built fresh on each onResume and holds the two actions the receiver tells apart.
     */
    private static IntentFilter lockScanIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_HW_VERSION_CODE");
        return intentFilter;
    }

    private final BroadcastReceiver mLockScanBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A scanned name is handed to the adapter, which drops names already in the list, and
            // from then on the list replaces the empty view.
            if (action == "tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK" ) {

                Bundle mExtras = intent.getExtras();
                String mLockName = mExtras.getString("LOCK_SCANNED");

                mLockScanAdapter.addNewLockScan(mLockName);

                mScanListLayout.setVisibility(View.VISIBLE);
                mScanEmptyListLayout.setVisibility(View.INVISIBLE);
            } else if (action == "tw.com.velvetor.ezsmart.GATT_HW_VERSION_CODE" ) {

                Log.d(logTitle, "GATT_HW_VERSION_CODE -->");

                Bundle mExtras = intent.getExtras();
                String mVersion = mExtras.getString("LOCK_VERSION");

                Log.d(logTitle, "LOCK_VERSION=" + mVersion);

                Log.d(logTitle, "SYNC_FAILED");
                // A reply of SYNC_FAILED cuts the adapter's countdown to its last four ticks,
                // which show the failure text and then close the HUD.
                if (mVersion.equals("SYNC_FAILED")) {
                    mLockScanAdapter.syncFailedProgressHud();
                } else {
                    Core.getInstance().setVersion(mVersion);
                    SimpleDateFormat parser = new SimpleDateFormat("MMddyy");
                    try {
                        // Versions are dates; locks dated after 05/27/17 turn passcode input off
                        Date compVersion = parser.parse("052717");
                        // With the MMddyy pattern, a reply of 060117 parses to June 1 2017, which
                        // is after the cutoff, so passcode input is set off; 052717 itself is not
                        // after it, so it sets passcode input on.
                        Date lockVersion = parser.parse(mVersion);
                        if (lockVersion.after(compVersion)) {
                            Core.getInstance().setPasscodeInputOn(false);
                        } else {
                            Core.getInstance().setPasscodeInputOn(true);
                        }

                        // Read before the check ID is reset below, since it picks the next screen
                        // and the lock name passed to it.
                        String mCheckLockName = Core.getInstance().getHwVersionCheckID();

                        // Sets the countdown to zero so the HUD closes on the adapter's next
                        // one-second tick.
                        mLockScanAdapter.cancelProgressHud();

                        Core.getInstance().setHwVersionVerifyOn(false);
                        Core.getInstance().setHwVersionCheckID("");

                        Intent mCtrlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                        mCtrlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockScanActivity.this).sendBroadcast(mCtrlIntent);

                        Intent it = null;
                        Bundle bundle = new Bundle();
                        Log.d(logTitle, "GATT_DISCONNECT_LOCK 4");
                        LocalBroadcastManager.getInstance(LockScanActivity.this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));
                        if (mCheckLockName.contains("_C")) {
                            it = new Intent(LockScanActivity.this, RegisterLockActivity.class);
                            bundle.putString("REGISTER_LOCK_NAME", mCheckLockName);
                        } else {
                            it = new Intent(LockScanActivity.this, LockVerificationActivity.class);
                            bundle.putString("VERIFY_LOCK_NAME", mCheckLockName);
                        }
                        it.putExtras(bundle);
                        LockScanActivity.this.startActivity(it);

                    } catch (ParseException e) {
                        // If the version does not parse, only the version has been stored; the HUD
                        // countdown, the check ID and the verify flag are left as they were.
                        Log.e(logTitle, e.getLocalizedMessage());
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_scan);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Core.getInstance().setLockViewStage(7);

        mLockScanRecycleView = (RecyclerView) findViewById(R.id.lockScanRecycler);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLockScanRecycleView.setLayoutManager(mLinearLayoutManager);
        // The adapter is given the shared static list itself, so items added through LockScan show
        // up in this view; this method does not clear it.
        mLockScanAdapter = new LockScanRecyclerViewAdapter(this, LockScan.ITEMS);
        mLockScanRecycleView.setAdapter(mLockScanAdapter);

        mScanListLayout = (LinearLayout) findViewById(R.id.scanListLayout);
        mScanEmptyListLayout = (LinearLayout) findViewById(R.id.scanEmptyListLayout);

        // Starts with the empty view showing; the receiver swaps the two views when a name
        // arrives.
        mScanListLayout.setVisibility(View.INVISIBLE);
        mScanEmptyListLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The registration-running flag brackets the resumed period: it is set here and cleared in
        // onPause.
        Core.getInstance().setRegistrationRunning(true);

        // Registered only while resumed, so broadcasts sent while the screen is paused are not
        // delivered to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mLockScanBroadcastReceiver, lockScanIntentFilter());

        // Sends switch value 1 each time the screen resumes, after the receiver is registered.
        Intent mCtrlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
        mCtrlIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mCtrlIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Core.getInstance().setRegistrationRunning(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockScanBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow enabled in onCreate behaves as a back press.
        if (id == android.R.id.home) {
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }
}
