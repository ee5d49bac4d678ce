/*
 * Checks a passcode for the lock named in the launching intent, using a progress HUD driven by a
 * countdown and a status broadcast. On creation it marks registration as running in Core. Pressing
 * Enter enables Next; Next stores the passcode and lock id in Core, shows the HUD, starts a
 * one-second tick over mDismissCount and sends LOCK_SCAN_CONTROL with switch 1. A receiver for
 * LOCK_VERIFICATION_STATUS reads the first element of a status array: a failure closes the HUD and
 * alerts, a sync failure shortens the countdown, and anything else opens LockRegShowActivity with
 * the lock name.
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
import android.view.MenuItem;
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

public class LockVerificationActivity extends AppCompatActivity {
    private final static String logTitle = "LockVerification";

    private EditText mPasscodeText;
    private String mVerifyLockName;
    private Button mNextButton;
    private Button mCancelButton;

    private KProgressHUD mHud;
    /**
     * Above 4 the HUD counts down count minus 4, from 1 to 4 it shows sync-failed text, and at 0
     * the next tick dismisses it and ends the chain.
     */
    private int mDismissCount = 0;
    /**
     * Created with the activity on the main thread, so ticks run there alongside the receiver and
     * share mDismissCount without locking.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_verification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Core core = Core.getInstance();
        // LockRegistrationActivity clears this flag when registration succeeds.
        core.setRegistrationRunning(true);
        core.setLockViewStage(5);
        Log.d(logTitle, "lockVerificationId=" + core.getLockVerificationId() +
                " lockRegistrationId=" + core.getLockRegistrationId());
        Bundle bundle = getIntent().getExtras();
        // The lock name must be in the extras; it becomes the verification id on Next and is
        // passed on to the next screen.
        mVerifyLockName = bundle.getString("VERIFY_LOCK_NAME");
        mPasscodeText = findViewById(R.id.passcode_edit_text);
        mNextButton = this.findViewById(R.id.next_button);
        mNextButton.setEnabled(false);
        mNextButton.setBackgroundResource(R.color.colorLightGrey);
        mCancelButton = findViewById(R.id.cancel_button);
        mPasscodeText.setBackgroundResource(R.color.colorPasscode);
        mPasscodeText.setText("");
        mPasscodeText.requestFocus();
        // Each touch event clears the field, so touching it restarts entry; returning false keeps
        // the default focus and cursor handling.
        mPasscodeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPasscodeText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeText, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        // Any Enter event hides the keyboard and enables Next, which is never disabled again, so
        // onClick repeats the checks.
        mPasscodeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d(logTitle, "KEYCODE_ENTER");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mNextButton.setEnabled(true);
                    mNextButton.setBackgroundResource(R.color.colorGreen);
                }
                return false;
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core core = Core.getInstance();
                // Emptiness is checked before length, so an empty field gets the empty message
                // rather than the six-digit one.
                if (!mPasscodeText.getText().toString().equals("")) {
                    // Six or more characters pass; the check counts characters only, so it sets a
                    // minimum and does not look at the content.
                    if (!(mPasscodeText.getText().length() < 6)) {
                        core.setPasscode(mPasscodeText.getText().toString());
                        core.setLockVerificationId(mVerifyLockName);
                        // Starting at 64, the HUD reads 60, then 59 down to 0 one tick a second,
                        // then four sync-failed ticks, and the next tick closes it: about 65
                        // seconds when no status arrives.
                        mDismissCount = 64;
                        mHud = KProgressHUD.create(LockVerificationActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getResources().getString(R.string.lock_verification_progress_title))
                            .setDetailsLabel(getResources().getString(R.string.lock_verification_progress_detail)
                                + " " + (mDismissCount - 4));
                        mHud.show();
                        scheduleDismiss();

                        Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                        intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                        LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(intent);
                    } else {
                        Utilities.showAlertMessage(LockVerificationActivity.this,
                            getResources().getString(R.string.lock_verification_failed_title),
                            getResources().getString(R.string.lock_verification_passcode_6_digits));
                    }
                } else {
                    Utilities.showAlertMessage(LockVerificationActivity.this,
                        getResources().getString(R.string.lock_verification_failed_title),
                        getResources().getString(R.string.lock_verification_passcode_empty));
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The receiver field is declared below, but as an instance field it is built when the
        // activity is constructed, so it is already set here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockVerifyBroadcastReceiver, lockVerificationIntentFilter());
    }

    /**
     * Registered in onCreate and removed in onDestroy; the status is the first element of the
     * PASSCODE_VERIFY_STATUS string array.
     */
    private final BroadcastReceiver mLockVerifyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action);
            Bundle bundle = intent.getExtras();
            String[] info = bundle.getStringArray("PASSCODE_VERIFY_STATUS");
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_VERIFICATION_STATUS")) {
                if (info[0].equals("FAILED")) {
                    mDismissCount = 0;
                    // The HUD closes at once; with the count at 0 the pending tick calls dismiss
                    // again and posts no further tick.
                    mHud.dismiss();
                    String prompt = getResources().getString(R.string.lock_verification_passcode_incorrect);
                    Utilities.showAlertMessage(LockVerificationActivity.this,
                        getResources().getString(R.string.lock_verification_title), prompt);

                    // The verification id is cleared here and on a pass but not on SYNC_FAILED, so
                    // it stays set while the sync-failed text shows.
                    Core.getInstance().setLockVerificationId("");
                    Intent controlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    controlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(controlIntent);
                } else if (info[0].equals("SYNC_FAILED")) {
                    Log.d(logTitle, "SYNC_FAILED");
                    // Clamping to 4 jumps to the sync-failed phase, for example 40 becomes 4, so
                    // four sync-failed ticks follow and the fifth dismisses; counts at 4 or below
                    // are unchanged.
                    if (mDismissCount > 4) mDismissCount = 4;

                    Intent controlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    controlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(controlIntent);
                } else { // verification pass
                    // Any other status is a pass; this path sends no scan-control switch 0, and
                    // the pending tick closes the HUD because the count is set to 0.
                    Core.getInstance().setLockVerificationId("");
                    mDismissCount = 0;
                    Log.d(logTitle, "GATT_DISCONNECT_LOCK 2");
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(
                        new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));
                    Intent intentLockRegShow = new Intent(context, LockRegShowActivity.class);
                    bundle = new Bundle();
                    bundle.putString("REG_SHOW_LOCK_NAME", mVerifyLockName);
                    intentLockRegShow.putExtras(bundle);
                    startActivity(intentLockRegShow);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockVerifyBroadcastReceiver);
        // Stops the tick chain so no pending tick runs against the HUD after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mHud != null) {
            mHud.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up button goes through onBackPressed; other items go to the
                // superclass.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Posts one tick a second later on the main looper. Each tick reposts itself until the count
     * reaches 0 or the screen is destroyed, decrementing before showing count minus 4.
     */
    private void scheduleDismiss() {
        mHandler.postDelayed(() -> {
            if (mDismissCount == 0) {
                mHud.dismiss();
            } else {
                // Counts 4 to 1 come from the countdown running out or from a SYNC_FAILED clamp;
                // each shows the sync-failed and try-again text.
                if (mDismissCount < 5 && mDismissCount > 0) {
                    mHud.setLabel(getResources().getString(R.string.lock_verification_sync_failed));
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_verification_try_again));
                    mDismissCount--;
                    scheduleDismiss();
                } else {
                    mDismissCount--;
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_verification_progress_detail)
                        + " " + (mDismissCount - 4));
                    scheduleDismiss();
                }
            }
        }, 1000);
    }

    /**
     * Accepts only the verification status action, the one the receiver's branch checks.
     */
    private static IntentFilter lockVerificationIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_VERIFICATION_STATUS");
        return intentFilter;
    }
}
