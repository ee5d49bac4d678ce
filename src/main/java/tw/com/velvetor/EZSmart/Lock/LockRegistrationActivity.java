/*
 * Collects and confirms a new passcode for the lock named in the launching intent, then runs
 * registration through local broadcasts. Pressing Enter in the confirm field enables Next. Next
 * checks the pair, stores the lock id and passcode in the Core singleton, shows a progress HUD and
 * sends LOCK_SCAN_CONTROL with switch 1. A receiver for LOCK_REGISTRATION_STATUS then sets the
 * shared mDismissCount, which a one-second handler tick counts down to drive the HUD text and its
 * dismissal. On success the receiver opens LockRegSuccessActivity; the tick and the receiver both
 * run on the main thread, so they share the count without locking.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.MainActivity;

public class LockRegistrationActivity extends AppCompatActivity {
    private final static String logTitle = "LockRegActivity";

    private EditText mPasscodeNew;
    private EditText mPasscodeConfirm;
    private Button mNextBtn;
    private Button mCancelBtn;
    private String mRegisterLockName;

    private KProgressHUD mHud;
    /**
     * Drives the HUD: above 4 it shows a countdown of count minus 4, from 1 to 4 it shows the
     * sync-failed text, and at 0 the next tick dismisses the HUD and posts no further tick.
     */
    private int mDismissCount = 0;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so ticks run on
     * the UI thread and can update the HUD.
     */
    private final Handler mHandler = new Handler();

    /**
     * Registered at the end of onCreate and removed in onDestroy; it reads the status string from
     * the extras and treats anything other than FAILED or SYNC_FAILED as success.
     */
    private final BroadcastReceiver mLockRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action);
            Bundle bundle = intent.getExtras();
            String status = bundle.getString("LOCK_REGISTRATION_STATUS");
            Log.d(logTitle, "LOCK_REGISTRATION_STATUS" + "=" + status);
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS")) {
                if (status.equals("FAILED")) {
                    // Zero makes the next tick dismiss the HUD under the alert.
                    mDismissCount = 0;
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                        getResources().getString(R.string.lock_verification_title),
                        getResources().getString(R.string.lock_verification_timeout));
                } else if (status.equals("SYNC_FAILED")) {
                    Log.d(logTitle, "SYNC_FAILED");
                    // Clamping to 4 skips the rest of the countdown, for example 37 becomes 4,
                    // giving sync-failed ticks at 4, 3, 2 and 1 and a dismiss at 0; a count
                    // already at 4 or below is left alone.
                    if (mDismissCount > 4) mDismissCount = 4;
                } else {
                    // Success clears the registration id and the running flag before the lock is
                    // disconnected and the success screen opens.
                    Core core = Core.getInstance();
                    core.setLockRegistrationId("");
                    core.setRegistrationRunning(false);
                    mDismissCount = 0;
                    Log.d(logTitle, "GATT_DISCONNECT_LOCK 3");
                    LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(
                        new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));

                    Intent intentSuccess = new Intent(context, LockRegSuccessActivity.class);
                    bundle = new Bundle();
                    Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");
                    // Passes the lock name and then the entered passcode, in that order, to the
                    // success screen.
                    bundle.putStringArray("REGISTER_LOCK_SUCCESS_INFO",
                        new String[]{mRegisterLockName, mPasscodeNew.getText().toString()});
                    intentSuccess.putExtras(bundle);
                    startActivity(intentSuccess);
                }
                // Sent after every status of this action, whichever branch ran, as the switch 0
                // counterpart of the switch 1 sent when Next starts registration.
                Intent controlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                controlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(controlIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_registration);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");

        // The lock name must come in the launching intent's extras; it later becomes the
        // registration id and is passed to the success screen.
        Bundle bundle = getIntent().getExtras();
        mRegisterLockName = bundle.getString("REGISTER_LOCK_NAME");
        Core.getInstance().setLockViewStage(6);

        mPasscodeNew = findViewById(R.id.passcode_new);
        mPasscodeNew.setText("");
        mPasscodeNew.setBackgroundResource(R.color.colorPasscode);
        mPasscodeNew.requestFocus();

        mPasscodeConfirm = findViewById(R.id.passcode_confirm);
        mPasscodeConfirm.setText("");
        mPasscodeConfirm.setBackgroundResource(R.color.colorPasscode);

        mNextBtn = findViewById(R.id.next_button);
        // Next stays disabled and grey until Enter is pressed in the confirm field.
        mNextBtn.setEnabled(false);
        mNextBtn.setBackgroundResource(R.color.colorLightGrey);

        mCancelBtn = findViewById(R.id.cancel_button);

        // Every touch event on the field, not only the first, wipes its text, so tapping to edit
        // starts the entry over; returning false lets the EditText still take focus and place the
        // cursor.
        mPasscodeNew.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPasscodeNew.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeNew, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        mPasscodeConfirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPasscodeConfirm.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeConfirm, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        // Any Enter key event enables Next, which is never disabled again, so onClick re-checks
        // both fields; returning false leaves the key to the EditText as well.
        mPasscodeConfirm.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mNextBtn.setEnabled(true);
                    mNextBtn.setBackgroundResource(R.color.colorGreen);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmPasscode = mPasscodeConfirm.getText().toString();
                String newPasscode = mPasscodeNew.getText().toString();

                // The confirm field is checked first, so when both are empty the confirm-empty
                // message is the one shown.
                if (confirmPasscode.equals("")) {
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                        getResources().getString(R.string.failed_registration_title),
                        getResources().getString(R.string.lock_registration_confirm_passcode_empty));
                    return;
                }

                if (newPasscode.equals("")) {
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                        getResources().getString(R.string.failed_registration_title),
                        getResources().getString(R.string.lock_registration_new_passcode_empty));
                    return;
                }

                // Any non-empty matching pair is accepted; no length or digit check is made here.
                if (newPasscode.equals(confirmPasscode)) {
                    Core core = Core.getInstance();
                    core.setLockRegistrationId(mRegisterLockName);
                    core.setPasscode(mPasscodeNew.getText().toString());
                    core.setHardResetRunning(false);
                    // Starting at 64, the HUD first reads 60; each tick lowers the count and shows
                    // count minus 4, so it reads 59 down to 0 over 60 seconds, then four
                    // sync-failed ticks follow and the next one dismisses, about 65 seconds when
                    // no status arrives.
                    mDismissCount = 64;
                    mHud = KProgressHUD.create(LockRegistrationActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getResources().getString(R.string.lock_registration_progress_title))
                        .setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail)
                            + " " + (mDismissCount - 4));
                    mHud.show();
                    // Starts the one-second tick chain that reads mDismissCount.
                    scheduleDismiss();

                    Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                    LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(intent);
                } else { // password does not match
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                        getResources().getString(R.string.failed_registration_title),
                        getResources().getString(R.string.lock_registration_passcode_not_match));
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity; this activity does not call finish here.
                Intent intent = new Intent(LockRegistrationActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        // Registered last, after the views and fields the receiver reads have been set up.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockRegistrationBroadcastReceiver, lockRegistrationIntentFilter());
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard from whichever view holds focus before the window goes away.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockRegistrationBroadcastReceiver);
        // Dropping pending ticks ends the self-reposting chain, so no tick updates the HUD after
        // the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mHud != null) {
            mHud.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Posts one tick a second later on the main looper. Each tick reposts itself until the count
     * reaches 0 or the screen is destroyed.
     */
    private void scheduleDismiss() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 0 the HUD closes and no new tick is posted, ending the chain.
                if (mDismissCount == 0) {
                    mHud.dismiss();
                } else {
                    // Counts 4 to 1 come from the countdown running out or from a SYNC_FAILED
                    // clamp; each shows the sync-failed and try-again text for one tick.
                    if (mDismissCount < 5 && mDismissCount > 0) {
                        mHud.setLabel(getResources().getString(R.string.lock_registration_sync_failed_title));
                        mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_try_again));
                        mDismissCount--;
                        scheduleDismiss();
                    } else {
                        // Decrementing first means a count of 64 shows 59 on the first tick, and a
                        // count of 5 shows 0 just before the sync-failed phase.
                        mDismissCount--;
                        mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail)
                            + " " + (mDismissCount - 4));
                        scheduleDismiss();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Accepts only the registration status action, the one the receiver's branch checks.
     */
    private static IntentFilter lockRegistrationIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_STATUS");
        return intentFilter;
    }
}
