/*
 * Shows one lock's connection and lock state and sends lock, unlock and side-lock selection
 * commands as local broadcasts. onCreate reads the device and display names from the launching
 * intent, marks the matching LockConnect as disconnected and selected in Core, and saves it as the
 * last-selected lock. It then lays out either one main button or two side buttons according to the
 * device-name suffix. onResume seeds the button action from the selected lock, starts two
 * self-rescheduling Handler loops and registers the receiver; onPause stops the loops and
 * unregisters. Status broadcasts flow into updateControlLockUI, which sets the text, progress
 * ring, button visuals and mControlButtonStatus, and that value decides what the next tap sends.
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.bluetoothLE.LeConstant;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.MainActivity;
import tw.com.velvetor.EZSmart.model.LockConnect;
import tw.com.velvetor.EZSmart.model.Setting;

public class ControlLockActivity extends AppCompatActivity {
    private static final String logTitle = "ControlLockActivity";
    /**
     * Runs the dot-animation loop, the command-timeout loop and the 500 ms button releases;
     * onPause removes every callback on it in one call.
     */
    private Handler mHandler = new Handler();
    /**
     * Hold the most recently posted step of each repeating loop; each step posts a fresh runnable,
     * so these fields are replaced on every tick.
     */
    private Runnable mAnimateStatusRunnable;
    private Runnable mButtionActionRunnable;
    private ImageButton mControlButton, mLeftExtButton, mRightExtButton;
    /**
     * Number of dots appended to the status text so far; runs 0 to 3 before the text is reset.
     */
    private int mAnimateCounter = 0;
    /**
     * Base status text that the dot animation restores after the third dot.
     */
    private String mLockStatusStr;
    /**
     * Selects what a main-button tap does: 0 sends unlock, 1 sends lock, 2 sends nothing. It is
     * seeded in onResume from the selected lock's status and then set only by updateControlLockUI
     * for statuses 0, 1 and 2.
     */
    private Integer mControlButtonStatus;
    private String mLockName;
    private String mLockDeviceName;
    private TextView mLockStatusView, mLockNum1View, mLockNum2View;
    private int mLockNum = 1;
    private CircularProgressBar mCircularProgressBar;
    /**
     * When true, the dot loop animates mLockStatusView; set per status in updateControlLockUI.
     */
    private boolean mAnimateRepeat = false;
    private boolean mIsInBackground;
    /**
     * Last status code passed to updateControlLockUI, reused by the side buttons to redraw after a
     * tap.
     */
    private int mLockStatus;
    /**
     * Set when a lock or unlock broadcast goes out; while set, main-button taps for statuses 0 and
     * 1 are ignored. It is cleared by a new status or by the monitor loop.
     */
    private boolean mIsCommandSent = false;
    /**
     * Ticks of the monitor loop seen while mIsCommandSent is set; reaching 2 and then ticking once
     * more clears the flag.
     */
    private int mCommandSentCounter = 0;
    /**
     * Debounce for the two side buttons; set on an accepted tap and cleared 500 ms later.
     */
    private boolean mIsButtonPressed = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_lock);

        // The launching intent must carry a string array with the device name at index 0 and the
        // display name at index 1.
        final Bundle extraBundle = getIntent().getExtras();
        String[] controlLockName = extraBundle.getStringArray("CONTROL_LOCK_NAME");
        mLockDeviceName = controlLockName[0];
        mLockName = controlLockName[1];

        // Writes 8 into Core's shared view stage; onResume writes the same value again on every
        // return.
        Core.getInstance().setLockViewStage(8);

        // Broadcasts the scan-control switch with value 1 to whatever component listens for this
        // action.
        Intent gattScanControl = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
        gattScanControl.putExtra("SCAN_CONTROL_SWITCH", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gattScanControl);

        // Finds the first LockConnect whose device name matches, sets its status to 2 (the code
        // updateControlLockUI treats as disconnected) and selects it. If none matches, Core keeps
        // whatever lock it had selected, and the later calls read that one.
        for (LockConnect lockConnect : Core.getInstance().getLockConnectList()) {
            if(lockConnect.getLockDeviceName().equals(mLockDeviceName)) {
                lockConnect.setLockStatus(2);
                Core.getInstance().setSelectedLockConnect(lockConnect);
                break;
            }
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(mLockName);

        mControlButton = findViewById(R.id.controlButton);

        // Taps act on the cached mControlButtonStatus. For example, with status 0 a tap broadcasts
        // unlock and sets mIsCommandSent, so a second tap is dropped until a status update or the
        // monitor loop clears the flag. Status 2 only clears the flag.
        mControlButton.setOnClickListener(v -> {
            switch (mControlButtonStatus){
                case 0: // command: unlock door
                    if(mIsCommandSent) {
                        return;
                    }
                    Intent unlockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(unlockDoor);
                    mIsCommandSent = true;
                    Log.d(logTitle, "mControlButton STATUS_CLOSE_LOCK mIsCommandSent=" + mIsCommandSent +
                            " lockViewStage=" + Core.getInstance().getLockViewStage());
                    break;

                case 1: // command: lock door
                    if(mIsCommandSent) {
                        return;
                    }
                    Intent lockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockDoor);
                    mIsCommandSent = true;
                    Log.d(logTitle, "mControlButton STATUS_CLOSE_LOCK mIsCommandSent=" + mIsCommandSent +
                            " lockViewStage=" + Core.getInstance().getLockViewStage());
                    break;

                case 2: // disconnected
                    mIsCommandSent = false;
                    Log.d(logTitle, "mControlButton STATUS_DISCONNECTED mIsCommandSent=" + mIsCommandSent +
                            " lockViewStage=" + Core.getInstance().getLockViewStage());
                    break;
            }
        });

        // Persists this device name as the last-selected lock in the stored Setting.
        Setting setting = DbAdapter.getSetting();
        setting.setLastSelectedLockID(mLockDeviceName);
        DbAdapter.updateSetting(setting);

        mLockStatusView = findViewById(R.id.lockStatusView);
        // Placeholder text shown until onResume applies the selected lock's status.
        mLockStatusView.setText(R.string.lock_status_searching);
        mCircularProgressBar =  findViewById(R.id.circularProgress);
        mCircularProgressBar.setProgress(0f);
        mLockNum1View = findViewById(R.id.lockNum1TextView);
        mLockNum2View = findViewById(R.id.lockNum2TextView);
        mLeftExtButton = findViewById(R.id.extButtonLeft);

        // The left side button applies guards in order: key type "G" or containing "M" with option
        // "Sec" cannot use the left lock, a battery of 1 or lower disconnects and alerts, an
        // unpassed security check or a press within the debounce window is ignored. An accepted
        // tap then either selects side lock 1 or, if it is already selected, sends the command.
        mLeftExtButton.setOnClickListener(v -> {
            if(Core.getInstance().getSelectedLockConnect().getKeyType().equals("G") ||
                    Core.getInstance().getSelectedLockConnect().getKeyType().contains("M")){
                if (Core.getInstance().getSelectedLockConnect().getLockOption().equals("Sec")){
                    return;
                }
            }

            Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] test lockStatus=" + Core.getInstance().getSelectedLockConnect().getLockStatus()
                    + " isSecurityPassed=" + Core.getInstance().isSecurityPassed()
                    + " battery=" + Core.getInstance().getLockConnectFromList(mLockDeviceName).getBattery());
            // A battery level of 1 or below sends a disconnect broadcast and shows the low-battery
            // dialog instead of any command.
            if (Core.getInstance().getLockConnectFromList(mLockDeviceName).getBattery() <= 1){
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));
                showAlertMessage(getString(R.string.lock_list_battery_low_battery),
                        getString(R.string.lock_list_battery_low_battery_message));
                return;
            }

            if(!Core.getInstance().isSecurityPassed()){
                return;
            }

            if(mIsButtonPressed) {
                return;
            }
            mIsButtonPressed = true;


            // The first tap only selects: for example, with side lock 2 current, a tap sets the
            // number to 1, clears the executed flag, greys the icon and broadcasts EXT_LOCK_NUM 1.
            // A second tap finds 1 already selected and sends unlock or lock according to
            // mControlButtonStatus.
            if(Core.getInstance().getExtLockNum() != 1) {
                Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] run");
                Core.getInstance().setExtLockNum(1);
                Core.getInstance().setExtLockNumExecuted(false);

                mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
                mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
                Intent extLockSelect = new Intent("tw.com.velvetor.ezsmart.GATT_EXT_LOCK_SELECT");
                extLockSelect.putExtra("EXT_LOCK_NUM", 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(extLockSelect);
            }
            else {
                Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] not run");
                // This path sends its command without checking mIsCommandSent; only the main
                // button consults that flag, though this path still sets it.
                Core.getInstance().setExtLockNumExecuted(true);
                if(mControlButtonStatus == 0) { // Unlock door
                    Log.d(logTitle, "mLeftExtButton GATT_UNLOCK_DOOR");
                    Intent unlockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(unlockDoor);
                    mIsCommandSent = true;
                }
                else if(mControlButtonStatus == 1) { // Lock door
                    Log.d(logTitle, "mLeftExtButton GATT_LOCK_DOOR");
                    Intent lockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockDoor);
                    mIsCommandSent = true;
                }

            }
            // Redraws with the last status so the open or closed colour moves to the side now
            // stored in Core's side-lock number.
            updateControlLockUI(mLockStatus);

            // Releases the debounce after 500 ms, so taps arriving within that time are ignored.
            mHandler.postDelayed(() -> mIsButtonPressed = false, 500);
        });

        mRightExtButton = findViewById(R.id.extButtonRight);

        // Mirror of the left button for side lock 2, except that option "Prim" blocks this side
        // and the log line runs before the guards.
        mRightExtButton.setOnClickListener(v -> {
            Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] test isSecurityPassed=" + Core.getInstance().isSecurityPassed()
                    + " battery=" + Core.getInstance().getLockConnectFromList(mLockDeviceName).getBattery());

            if(Core.getInstance().getSelectedLockConnect().getKeyType().equals("G") ||
                    Core.getInstance().getSelectedLockConnect().getKeyType().contains("M")){
                if (Core.getInstance().getSelectedLockConnect().getLockOption().equals("Prim")){
                    return;
                }
            }

            if (Core.getInstance().getLockConnectFromList(mLockDeviceName).getBattery() <= 1){
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));
                showAlertMessage(getString(R.string.lock_list_battery_low_battery),
                        getString(R.string.lock_list_battery_low_battery_message));
                return;
            }

            if(!Core.getInstance().isSecurityPassed()){
                return;
            }

            if(mIsButtonPressed) {
                return;
            }
            mIsButtonPressed = true;


            // Same two-tap pattern as the left button: select side 2 first, then send lock or
            // unlock on the next accepted tap.
            if(Core.getInstance().getExtLockNum() != 2) {
                Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] run");
                Core.getInstance().setExtLockNum(2);
                Core.getInstance().setExtLockNumExecuted(false);
                mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
                mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
                Intent extLockSelect = new Intent("tw.com.velvetor.ezsmart.GATT_EXT_LOCK_SELECT");
                extLockSelect.putExtra("EXT_LOCK_NUM", 2);
                LocalBroadcastManager.getInstance(this).sendBroadcast(extLockSelect);
            }
            else {
                Log.d(logTitle, "[LOCK_CONNECTED_RESPONSE] not run");
                Core.getInstance().setExtLockNumExecuted(true);
                if(mControlButtonStatus == 0) { // Unlock door
                    Intent unlockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(unlockDoor);
                    mIsCommandSent = true;
                }
                else if(mControlButtonStatus == 1) { // Lock door
                    Intent lockDoor = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockDoor);
                    mIsCommandSent = true;
                }

            }
            updateControlLockUI(mLockStatus);

            mHandler.postDelayed(() -> mIsButtonPressed = false, 500);
        });

        // Layout is chosen by substring, checked in order: "_X1" shows only the main button with
        // the side-lock icon, "_X2" shows two side buttons and hides the main one, "_X5" keeps the
        // layout unchanged, and any other name shows the main button with the disconnected icon. A
        // name containing both "_X1" and "_X2" takes the "_X1" branch.
        if(mLockDeviceName.contains("_X1")) { // one ext lock
            Log.d(logTitle, "onCreate lockDeviceName contains _X1");
            mLockNum1View.setVisibility(View.INVISIBLE);
            mLeftExtButton.setVisibility(View.INVISIBLE);
            mLockNum2View.setVisibility(View.INVISIBLE);
            mRightExtButton.setVisibility(View.INVISIBLE);
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mControlButton.setVisibility(View.VISIBLE);
        }
        else if(mLockDeviceName.contains("_X2")) { // two ext lock
            mLockNum1View.setVisibility(View.VISIBLE);
            mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mLeftExtButton.setVisibility(View.VISIBLE);
            mLockNum2View.setVisibility(View.VISIBLE);
            mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mRightExtButton.setVisibility(View.VISIBLE);
            mControlButton.setVisibility(View.INVISIBLE);

            // Key type is matched with contains for both letters here, while the click handlers
            // use equals for "G".
            if(Core.getInstance().getSelectedLockConnect().getKeyType().contains("G") ||
                    Core.getInstance().getSelectedLockConnect().getKeyType().contains("M")){
                // "Prim" disables the right button and "Sec" disables the left one, matching the
                // sides the click handlers reject; any other option enables both.
                if (Core.getInstance().getSelectedLockConnect().getLockOption().equals("Prim")){
                    mRightExtButton.setEnabled(false);
                }else if (Core.getInstance().getSelectedLockConnect().getLockOption().equals("Sec")){
                    mLeftExtButton.setEnabled(false);
                }else {
                    mRightExtButton.setEnabled(true);
                    mLeftExtButton.setEnabled(true);
                }
            }


        }
        else if(mLockDeviceName.contains("_X5")) { // _X5 locks keep the layout unchanged

        }
        else {
            mLockNum1View.setVisibility(View.INVISIBLE);
            mLeftExtButton.setVisibility(View.INVISIBLE);
            mLockNum2View.setVisibility(View.INVISIBLE);
            mRightExtButton.setVisibility(View.INVISIBLE);
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_disconnected));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mControlButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(logTitle, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Marks the app as backgrounded in Core and broadcasts that with flag 1. It then stops
        // both loops and any pending debounce release, and unregisters the receiver that onResume
        // registers.
        super.onPause();

        Log.i(logTitle, "onPause");
        Core.getInstance().setInBackground(true);

        Intent iInBackground = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        iInBackground.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(iInBackground);
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        // Initialises DbAdapter on each resume and restores the foreground flag and view stage 8
        // in Core before reading the selected lock.
        super.onResume();
        Log.i(logTitle, "onResume");
        DbAdapter.init(this);
        Core.getInstance().setInBackground(false);
        Core.getInstance().setLockViewStage(8);

        // Seeds the button action from the cached status of the selected lock; right after
        // onCreate that status is 2, so taps send nothing until a 0 or 1 status arrives.
        mControlButtonStatus = Core.getInstance().getSelectedLockConnect().getLockStatus();
        updateControlLockUI(Core.getInstance().getSelectedLockConnect().getLockStatus());

        // Each resume starts one new chain of each loop; because onPause clears all handler
        // callbacks, the chains do not pile up across pause and resume.
        reapeatAnimate();
        monitorButtonAction();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    /**
     * Only logs and does not call super, so the back button does not leave this screen; the
     * dialogs in the receiver, which finish or open MainActivity, are the exits shown here.
     */
    @Override
    public void onBackPressed()
    {
        Log.i(logTitle, "onBackPressed");
    }

    /**
     * Returns true for every key code without calling super, so every key-down event is consumed
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.i(logTitle, "onKeyDown keyCode=" + keyCode);
        return true;
    }

    /**
     * Plain dialog whose OK button only dismisses it.
     */
    private void showAlertMessage(String title, String message) {
        Log.d(logTitle, "title=" + title + " message=" + message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNeutralButton(R.string.alert_ok, (dialog, id) -> {
        });

        builder.show();
    }

    /**
     * Every BUTTION_ACTION_INTERVAL, this loop ages a pending command. Trace with the flag set and
     * the counter at 0: the first tick sets the counter to 1, the second to 2, and the third
     * resets the counter and clears the flag. Ticks without a pending command keep the counter at
     * 0, and each step reschedules itself by calling this method again.
     */
    private void monitorButtonAction() {
        mButtionActionRunnable = () -> {
            if(mIsCommandSent) {
                if(mCommandSentCounter >= 2) {
                    mCommandSentCounter = 0;
                    mIsCommandSent = false;
                }
                else
                    mCommandSentCounter++;
            }
            else {
                mCommandSentCounter = 0;
            }
            monitorButtonAction();
        };

        mHandler.postDelayed(mButtionActionRunnable, LeConstant.BUTTION_ACTION_INTERVAL);
    }

    /**
     * Every ANIMATE_STATUS_INTERVAL, while mAnimateRepeat is set, the status text grows by one dot
     * up to three and is then reset to mLockStatusStr. For example, "Connecting" becomes
     * "Connecting." then "Connecting..." and then "Connecting" again. The loop reschedules even
     * when not animating, so it runs for as long as the activity is resumed.
     */
    private void reapeatAnimate() {
        mAnimateStatusRunnable = new Runnable(){

            @Override
            public void run(){
                if(mAnimateRepeat) {
                    if(mAnimateCounter >= 3) {
                        mLockStatusView.setText(mLockStatusStr);
                        mAnimateCounter = 0;
                    }
                    else {
                        mLockStatusView.append(".");
                        mAnimateCounter++;
                    }
                }
                reapeatAnimate();
            }
        };

        mHandler.postDelayed(mAnimateStatusRunnable, LeConstant.ANIMATE_STATUS_INTERVAL);
    }

    /**
     * Maps a status code to text, animation, progress and button state, and records it in
     * mLockStatus first so the side-button handlers can replay it. The ring steps 20, 40, 60 and
     * 80 through connecting to authenticated, shows 100 for open or closed and 0 for disconnected
     * or disabled. Codes not listed only update mLockStatus.
     */
    private void updateControlLockUI(int lockStatus){
        Log.d(logTitle, "updateControlLockUI lockStatus=" + lockStatus);
        mLockStatus = lockStatus;
        switch (lockStatus){
            case 4: // STATUS_CONNECTING
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_CONNECTING");
                mAnimateRepeat = true;
                // Statuses 4, 1, 0 and 2 clear a pending command; 5, 6, 7 and 8 leave
                // mIsCommandSent as it was.
                mIsCommandSent = false;
                mLockStatusStr = getString(R.string.lock_status_connecting);
                mLockStatusView.setText(R.string.lock_status_connecting);
                mCircularProgressBar.setProgressWithAnimation(20f, 1000L);
                break;

            case 5: // STATUS_CONNECTED
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_CONNECTED");
                mAnimateRepeat = false;
                mLockStatusStr = getString(R.string.lock_status_connected);
                mLockStatusView.setText(R.string.lock_status_connected);
                mCircularProgressBar.setProgressWithAnimation(40f, 1000L);
                break;

            case 6: // STATUS_AUTHENTICATING
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_AUTHENTICATING");
                mAnimateRepeat = true;
                mLockStatusStr = getString(R.string.lock_status_authenticating);
                mLockStatusView.setText(R.string.lock_status_authenticating);
                mCircularProgressBar.setProgressWithAnimation(60f, 1000L);
                break;

            case 7: // STATUS_AUTHENTICATED
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_AUTHENTICATED");
                mAnimateRepeat = false;
                mLockStatusStr = getString(R.string.lock_status_authenticated);
                mLockStatusView.setText(R.string.lock_status_authenticated);
                mCircularProgressBar.setProgressWithAnimation(80f, 1000L);
                break;

            case 1: // STATUS_OPEN_LOCK
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_OPEN_LOCK");
                mAnimateRepeat = false;
                mIsCommandSent = false;
                mLockStatusStr = getString(R.string.lock_status_unlocked);
                mLockStatusView.setText(mLockStatusStr);
                updateOpenLockUI();
                // The lock is open, so the next main-button tap sends lock; the button codes
                // deliberately equal the status codes 0 and 1.
                mControlButtonStatus = 1;
                mCircularProgressBar.setProgressWithAnimation(100f, 1000L);
                break;

            case 0: // STATUS_CLOSE_LOCK
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_CLOSE_LOCK");
                mAnimateRepeat = false;
                mIsCommandSent = false;

                mLockStatusStr = getString(R.string.lock_status_locked);
                mLockStatusView.setText(R.string.lock_status_locked);
                updateCloseLockUI();

                // The lock is closed, so the next main-button tap sends unlock.
                mControlButtonStatus = 0;
                mCircularProgressBar.setProgressWithAnimation(100f, 1000L);
                break;

            case 2: // STATUS_DISCONNECTED
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_DISCONNECTED");
                mAnimateRepeat = true;
                mIsCommandSent = false;
                mLockStatusStr = getString(R.string.lock_status_searching);
                updateDisconnectedLockUI();
                mLockStatusView.setText(R.string.lock_status_searching);
                mCircularProgressBar.setProgressWithAnimation(0f, 1000L);
                // With status 2 the main button sends nothing until a new status arrives.
                mControlButtonStatus = 2;
                break;

            case 8: // STATUS_DISABLED
                Log.d(logTitle, "GATT_LOCK_STATUS=STATUS_DISABLED");
                mAnimateRepeat = false;
                mLockStatusStr = getString(R.string.lock_status_disabled);
                // Disabled does not change mControlButtonStatus, so the main button keeps its last
                // action.
                updateDisableLockUI();
                mCircularProgressBar.setProgressWithAnimation(0f, 1000L);
                mLockStatusView.setText(R.string.lock_status_disabled);
                break;
        }
    }

    /**
     * Open visuals depend on the suffix: "_X1" turns the main button green with the unlocked
     * side-lock icon, "_X2" greys both side buttons and then greens only the side in Core's
     * side-lock number (any value other than 1 means right), and other names green the main
     * button.
     */
    private void updateOpenLockUI(){
        // The device name is tested here, as onCreate does for the same suffixes.
        if(mLockDeviceName.contains("_X1")) {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_unlocked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorGreen));
        }
        else if(mLockDeviceName.contains("_X2")) {
            mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            if(Core.getInstance().getExtLockNum() == 1) {
                Log.d(logTitle, "updateOpenLockUI mLeft");
                mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_unlocked));
                mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeGreen));
            }
            else {
                Log.d(logTitle, "updateOpenLockUI mRight");
                mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_unlocked));
                mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeGreen));
            }
        }
        else if(mLockDeviceName.contains("_X5")) { // _X5 locks keep the layout unchanged

        }
        else {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorGreen));
        }
    }

    /**
     * Closed visuals follow the same branches as the open case, using the locked icon and red;
     * with "_X2" only the currently selected side turns red.
     */
    private void updateCloseLockUI(){
        if(mLockDeviceName.contains("_X1")) {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeRed));
        }
        else if(mLockDeviceName.contains("_X2")) {
            mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            if(Core.getInstance().getExtLockNum() == 1) {
                mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
                mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeRed));
            }
            else {
                mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
                mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeRed));
            }
        }
        else if(mLockDeviceName.contains("_X5")) { // _X5 locks keep the layout unchanged
        }
        else {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorCodeRed));
        }
    }

    /**
     * Disabled visuals grey every shown button; names without a listed suffix get the disconnected
     * icon.
     */
    private void updateDisableLockUI(){
        if(mLockDeviceName.contains("_X1")) {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
        }
        else if(mLockDeviceName.contains("_X2")) {
            mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
        }
        else if(mLockDeviceName.contains("_X5")) { // _X5 locks keep the layout unchanged

        }
        else {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_disconnected));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
        }
    }

    /**
     * Disconnected visuals grey the buttons like the disabled case. For "_X2" they also reapply
     * the "Prim"/"Sec" enable rules, reading the lock found by device name rather than the
     * selected lock.
     */
    private void updateDisconnectedLockUI(){
        if(mLockDeviceName.contains("_X1")) {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
        }
        else if(mLockDeviceName.contains("_X2")) {
            mLeftExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mLeftExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
            mRightExtButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_ext_locked));
            mRightExtButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));

            if(Core.getInstance().getLockConnectFromList(mLockDeviceName).getKeyType().contains("G") ||
                    Core.getInstance().getLockConnectFromList(mLockDeviceName).getKeyType().contains("M")){
                if (Core.getInstance().getLockConnectFromList(mLockDeviceName).getLockOption().equals("Prim")){
                    mRightExtButton.setEnabled(false);
                }else if (Core.getInstance().getLockConnectFromList(mLockDeviceName).getLockOption().equals("Sec")){
                    mLeftExtButton.setEnabled(false);
                }else {
                    mRightExtButton.setEnabled(true);
                    mLeftExtButton.setEnabled(true);
                }
            }

        }
        else if(mLockDeviceName.contains("_X5")) { // _X5 locks keep the layout unchanged

        }
        else {
            mControlButton.setBackground(ContextCompat.getDrawable(this, R.mipmap.ic_disconnected));
            mControlButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorLightGrey));
        }
    }

    /**
     * Handles the four actions registered in lockIntentFilter while the activity is resumed; any
     * other action falls to the empty default.
     */
    private final BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            Log.d(logTitle, "onReceive action=" + action);

            switch(action) {
                case "tw.com.velvetor.ezsmart.GATT_LOCK_STATUS":
                    // A missing extra defaults to 1, which is the open status.
                    mLockStatus = intent.getIntExtra("LOCK_STATUS", 1);
                    Log.d(logTitle, "LockControlReceiver LOCK_STATUS=" + mLockStatus);
                    // 0 = closed, 1 = open
                    if(mLockStatus == 0 || mLockStatus == 1) {
                        if(Core.getInstance().getLockConnectFromList(mLockDeviceName).getBattery() <= 20){
                            showAlertMessage(getString(R.string.lock_list_battery_low_battery),
                                    getString(R.string.battery_20_alert));
                        }
                    }
                    updateControlLockUI(mLockStatus);
                    break;

                case "tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE":
                    Log.d(logTitle, "LockControlReceiver GATT_ALERT_MESSAGE -->");

                    // The array must hold four entries in order: title, message, ownership and
                    // type; the type selects which dialog is shown.
                    String[] alertMessageInfo = intent.getExtras().getStringArray("ALERT_MESSAGE_INFO");
                    final String title = alertMessageInfo[0];
                    final String message = alertMessageInfo[1];
                    final String ownership = alertMessageInfo[2];
                    final String typeStatus = alertMessageInfo[3];

                    Log.d(logTitle, "GATT_ALERT_MESSAGE title=" + title);
                    Log.d(logTitle, "GATT_ALERT_MESSAGE message=" + message);
                    Log.d(logTitle, "GATT_ALERT_MESSAGE ownership=" + ownership);

                    // For "REMOVE_KEY", OK returns to MainActivity with view stage 4 only when
                    // ownership is "guest"; for other owners it only dismisses the dialog.
                    if(typeStatus.equals("REMOVE_KEY")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ControlLockActivity.this);

                        builder.setTitle(getString(R.string.key_expired_title));
                        builder.setMessage(message);

                        builder.setNeutralButton(R.string.ok, (dialog, id) -> {
                            if (ownership.equals("guest")) {
                                Log.d(logTitle, "LOCK_VIEW_NONE 4");
                                Core.getInstance().setLockViewStage(4);
                                startActivity(new Intent(ControlLockActivity.this, MainActivity.class));
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else if(typeStatus.equals("CONNECT_LOCK")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ControlLockActivity.this);

                        builder.setTitle(getString(R.string.key_expired_title));
                        builder.setMessage(message);

                        builder.setNeutralButton(R.string.ok, (dialog, id) -> {
                            finish();
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        Utilities.showAlertMessage(ControlLockActivity.this, title, message);
                    }
                    break;

                case "tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY":
                    String keyName = intent.getStringExtra("KEY_NAME");
                    // The dialog text is the removed key's name followed by the localized delete
                    // message; OK always sets view stage 4 and opens MainActivity.
                    String removeMessage = keyName + " " + context.getResources().getString(R.string.alert_msg_delete_key);
                    AlertDialog.Builder builderRemove = new AlertDialog.Builder(ControlLockActivity.this);
                    builderRemove.setTitle(getString(R.string.key_expired_title));
                    builderRemove.setMessage(removeMessage);
                    builderRemove.setNeutralButton(R.string.ok, (dialog, id) -> {
                        Core.getInstance().setLockViewStage(4);
                        startActivity(new Intent(ControlLockActivity.this, MainActivity.class));
                    });
                    AlertDialog dialog = builderRemove.create();
                    dialog.show();
                    break;

                case "tw.com.velvetor.ezsmart.GATT_EXT_LOCK_STATUS":
                    int extLockSensor1 = intent.getIntExtra("EXT_LOCK_SENSOR_1", 0);
                    int extLockSensor2 = intent.getIntExtra("EXT_LOCK_SENSOR_2", 0);
                    int extLockStatus1 = intent.getIntExtra("EXT_LOCK_STATUS_1", 0);
                    int extLockStatus2 = intent.getIntExtra("EXT_LOCK_STATUS_2", 0);
                    // EXT_LOCK_SELECTED defaults to 1 and is only logged; the checks below use
                    // Core's side-lock number instead.
                    int extLockSelected = intent.getIntExtra("EXT_LOCK_SELECTED", 1);

                    Log.d(logTitle, "GATT_EXT_LOCK_STATUS extLockSensor1=" + extLockSensor1 + " extLockSensor2=" + extLockSensor2
                            + " extLockStatus1=" + extLockStatus1 + " extLockStatus2=" + extLockStatus2
                            + " extLockSelected=" + extLockSelected + " extLockNum=" + Core.getInstance().getExtLockNum());

                    // A toast is shown only for the side lock currently selected in Core, when its
                    // sensor value is 1, its status value is 0 and the main button is set to send
                    // unlock. For example, with side 2 selected, sensor 2 at 1, status 2 at 0 and
                    // button status 0, the toast is shown.
                    if(extLockSensor1 == 1 && extLockStatus1 == 0 && Core.getInstance().getExtLockNum() == 1 && mControlButtonStatus == 0){
                        Toast.makeText(ControlLockActivity.this, getString(R.string.lock_control_lock_not_locked), Toast.LENGTH_SHORT).show();
                    }
                    
                    if(extLockSensor2 == 1 && extLockStatus2 == 0 && Core.getInstance().getExtLockNum() == 2 && mControlButtonStatus == 0){
                        Toast.makeText(ControlLockActivity.this, getString(R.string.lock_control_lock_not_locked), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds a new filter on each call; its actions must match the cases in
     * mLockControlBroadcastReceiver, or those broadcasts are never delivered here.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_EXT_LOCK_STATUS");
        return intentFilter;
    }
}
