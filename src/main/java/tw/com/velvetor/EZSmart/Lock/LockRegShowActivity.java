/*
 * Runs the waiting screen of lock registration. The next button stores the registration id in
 * Core, shows a progress HUD with a seconds countdown and broadcasts a scan-control request.
 * Status broadcasts, received only between onResume and onPause, adjust the countdown through
 * mDismissCount and may stop scanning and open LockRegSuccessActivity or MainActivity.
 * scheduleDismiss ticks once a second on mHandler, updating the HUD text and rescheduling until
 * mDismissCount reaches 0, then dismisses the HUD. The tick and the receiver share mDismissCount
 * on the main thread.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.MainActivity;

public class LockRegShowActivity extends AppCompatActivity {

    private static final String logTitle = "LockRegShowActivity";
    /**
     * Registration id from the starting intent; after the keypad read it picks the next screen and
     * is passed on to the success screen.
     */
    private String mLockRegShowName;
    private KProgressHUD mHud;
    /**
     * Ticks left. Above 4 counts down, showing the value minus 4; from 1 to 4 shows the
     * sync-failed text; 0 dismisses the HUD on the next tick.
     */
    private int mDismissCount = 0;
    /**
     * Set when a non-failure registration status arrives and never cleared; it switches the
     * countdown to the second detail text.
     */
    private boolean mIsReadKeypadCode = false;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_reg_show);
        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        final Core core = Core.getInstance();
        core.setLockViewStage(6);

        // getExtras() is null when the intent has no extras, so the starting intent must carry
        // REG_SHOW_LOCK_NAME or this throws.
        String lockRegistrationId = getIntent().getExtras().getString("REG_SHOW_LOCK_NAME");
        mLockRegShowName = lockRegistrationId;

        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                core.setLockRegistrationId(lockRegistrationId);

                // Countdown seconds; the last 4 are reserved for the sync-failed message. A
                // countdown still running from an earlier press ends here, with its HUD.
                mHandler.removeCallbacksAndMessages(null);
                if (mHud != null) {
                    mHud.dismiss();
                }
                // With 34 the label starts at 30 and reaches 0 after 30 ticks. The ticks at 4 down
                // to 1 show the sync-failed text, and the 35th tick, about 35 seconds in,
                // dismisses the HUD.
                mDismissCount = 34;
                mHud = KProgressHUD.create(LockRegShowActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getResources().getString(R.string.lock_registration_progress_title))
                        .setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount-4));
                mHud.show();

                scheduleDismiss();

                Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                // The receiver below sends this action with 0 on failure, on sync failure and on a
                // non-keypad success.
                intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Delivered on the main thread by LocalBroadcastManager, so it never races the countdown
     * ticks.
     */
    private final BroadcastReceiver mLockRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(logTitle, "action=" + action);

            final Core core = Core.getInstance();
            Bundle bundle = intent.getExtras();

            if (action == "tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS") {
                String status = bundle.getString("LOCK_REGISTRATION_STATUS");

                if (status.equals("FAILED")) {
                    // Setting 0 makes the next tick dismiss the HUD under the alert.
                    mDismissCount = 0;
                    Utilities.showAlertMessage(LockRegShowActivity.this, getResources().getString(R.string.lock_verification_title), getResources().getString(R.string.lock_verification_timeout));

                    // Both failure statuses switch scanning off with 0.
                    Intent intent2 = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    intent2.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(intent2);

                } else if (status.equals("SYNC_FAILED")) {
                    // Only cuts a longer countdown down to the four sync-failed ticks. A value
                    // already 4 or less, including 0, is left alone, so a finished HUD does not
                    // come back.
                    if (mDismissCount > 4) {
                        mDismissCount = 4;
                    }

                    Intent intent2 = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    intent2.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(intent2);

                } else {
                    // Any other status counts as success. Ids containing "_K" keep scanning and
                    // wait for LOCK_READ_KEYPAD_STATUS; all others finish here.
                    mIsReadKeypadCode = true;
                    if (!core.getLockRegistrationId().contains("_K")) {
                        Intent intent2 = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                        intent2.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(intent2);

                        // The id is read before Core's copy is cleared, so the success screen
                        // still gets it along with Core's passcode.
                        String lockName = core.getLockRegistrationId();
                        core.setLockRegistrationId("");
                        core.setRegistrationRunning(false);

                        // 0 makes the next tick dismiss the HUD.
                        mDismissCount = 0;
                        Intent it = new Intent(context, LockRegSuccessActivity.class);
                        Bundle bData = new Bundle();

                        Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");
                        bData.putStringArray("REGISTER_LOCK_SUCCESS_INFO", new String[]{lockName, core.getPasscode()});
                        it.putExtras(bData);
                        startActivity(it);
                    }
                }
            } else if (action == "tw.com.velvetor.ezsmart.LOCK_READ_KEYPAD_STATUS") {
                String status = bundle.getString("READ_KEYPAD_STATUS");

                // Only SUCCESS is handled; any other keypad status leaves the countdown running to
                // its timeout.
                if (status.equals("SUCCESS")) {
                    core.setLockRegistrationId("");
                    core.setRegistrationRunning(false);

                    mDismissCount = 0;
                    // Ids containing "_C" go straight to MainActivity with no passcode screen.
                    // Others show LockRegSuccessActivity with the id taken from the starting
                    // intent.
                    if (mLockRegShowName.contains("_C")) {
                        startActivity(new Intent(LockRegShowActivity.this, MainActivity.class));
                    } else {
                        Intent it = new Intent(LockRegShowActivity.this, LockRegSuccessActivity.class);
                        Bundle bData = new Bundle();
                        bData.putStringArray("REGISTER_LOCK_SUCCESS_INFO", new String[]{mLockRegShowName, core.getPasscode()});
                        it.putExtras(bData);
                        startActivity(it);
                    }
                }
            }
        }
    };

    private static IntentFilter lockRegistrationIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_READ_KEYPAD_STATUS");

        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered only while resumed, so statuses sent while paused are lost while the
        // countdown keeps ticking.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockRegistrationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockRegistrationBroadcastReceiver, lockRegistrationIntentFilter());
    }

    /**
     * Each tick reschedules itself unless mDismissCount is 0, so one chain runs per button press.
     * mHud is always created by the button before the first tick.
     */
    private void scheduleDismiss() {
        // The Handler was made on the UI thread, so ticks run there.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mDismissCount == 0) {
                    mHud.dismiss();
                } else if (mDismissCount < 5 && mDismissCount > 0) {
                    mHud.setLabel(getResources().getString(R.string.lock_registration_sync_failed_title));
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_try_again));
                    mDismissCount--;

                    scheduleDismiss();
                } else {
                    mDismissCount--;
                    if (mIsReadKeypadCode) {
                        // The keypad phase uses the second detail text; the number shown is still
                        // the count minus 4.
                        mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail2) + " " + (mDismissCount-4));
                    } else {
                        mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount-4));
                    }
                    scheduleDismiss();
                }
            }
        }, 1000);
    }
}
