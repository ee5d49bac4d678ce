package tw.com.velvetor.EZSmart.Lock.Indoor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * Explains indoor unlock and records where one lock is. With indoor unlock on, LocationService
 * compares each location fix with the lock's stored latitude and longitude, so the user stands at
 * the lock and presses Set position; the latest fix, cached in Core by LocationService, becomes the
 * lock's position. Started by UpdateLockActivity with LOCK_NAME (device name) for request 20.
 */
public class LockIndoorIntroActivity extends AppCompatActivity {
    private static final String logTitle = "LockIndoorIntroActivity";

    private String mLockDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_indoor_intro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.indoor_intro_title);

        // The starting intent must carry LOCK_NAME, the lock's device name.
        mLockDeviceName = getIntent().getExtras().getString("LOCK_NAME");
        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName);

        Button setPositionButton = (Button) findViewById(R.id.setPositionButton);
        setPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLockPosition();
            }
        });
    }

    /**
     * Asks LockService for location fixes while this screen is shown. LocationService ignores a
     * start while it thinks updates are on, and it leaves that flag set after it stops updates for
     * lack of movement, so a stop is sent first to make the start take effect.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        Core.getInstance().setInBackground(false);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START"));
    }

    /**
     * Fixes stay on after this screen only when the lock uses indoor unlock, as UpdateLockActivity's
     * indoor switch would have left them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        Core.getInstance().setInBackground(true);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Lock lock = DbAdapter.getLock(mLockDeviceName);
        if (lock == null || lock.getIndoor() == null || lock.getIndoor() == 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the latest fix as the lock's position in lock_table and on its LockConnect, then
     * closes with RESULT_OK. Core holds 0.0/0.0 until a first fix arrives, and LocationService
     * treats that as "no position", so nothing is stored then and the user is asked to try again.
     */
    private void saveLockPosition() {
        double longitude = Core.getInstance().getLocX();
        double latitude = Core.getInstance().getLocY();
        Log.d(logTitle, "saveLockPosition latitude=" + latitude + " longitude=" + longitude);

        if (longitude == 0.0 && latitude == 0.0) {
            Toast.makeText(this, R.string.indoor_position_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        Lock lock = DbAdapter.getLock(mLockDeviceName);
        lock.setLatitude(latitude);
        lock.setLongitude(longitude);
        DbAdapter.updateLock(lock);

        // LocationService reads the selected LockConnect. UpdateLockActivity selected the list's
        // entry for this lock, but the selection may be an older copy of it, so both are updated.
        LockConnect lockConnect = Core.getInstance().getLockConnectFromList(mLockDeviceName);
        if (lockConnect != null) {
            lockConnect.setLatitude(latitude);
            lockConnect.setLongitude(longitude);
        }
        LockConnect selectedLockConnect = Core.getInstance().getSelectedLockConnect();
        if (selectedLockConnect != null && selectedLockConnect != lockConnect
                && mLockDeviceName.equals(selectedLockConnect.getLockDeviceName())) {
            selectedLockConnect.setLatitude(latitude);
            selectedLockConnect.setLongitude(longitude);
        }

        Toast.makeText(this, R.string.indoor_position_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
