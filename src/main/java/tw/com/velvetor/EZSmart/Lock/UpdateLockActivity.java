/*
 * Edits the stored settings of one lock, identified by the device name passed in the intent, and
 * mirrors each change to the selected connection held by Core. onCreate picks the matching
 * LockConnect and wires the save and remove buttons. Each onResume then runs setupUi, which
 * reloads the lock row and its keys from DbAdapter, binds every control and shows or hides
 * sections by key type and device name. Setting changes update mLock, the lock row and, when this
 * lock is selected, Core's LockConnect; auto lock steps also send a LeGatt command. A shared
 * Handler drives the one-second auto lock colour poll, the key fob switch check and the
 * registration HUD countdown, and onPause unregisters the broadcast receiver and stops the poll.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.velvetor.EZSmart.Key.ShareKeyActivity;
import tw.com.velvetor.EZSmart.Lock.Indoor.LockIndoorIntroActivity;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.bluetoothLE.LeGatt;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.keypad.KeypadListActivity;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.LockConnect;
import tw.com.velvetor.EZSmart.model.Setting;

/**
 * Lives for one lock, so every listener reads and writes the single mLock loaded by the latest
 * setupUi call.
 */
public class UpdateLockActivity extends AppCompatActivity {
    private final static String logTitle="UpdateLockActivity";

    /**
     * Taken from element 1 of the UPDATE_LOCK_INFO array; it is the key for every DbAdapter lookup
     * and for matching entries in Core's connection list.
     */
    private String mLockDeviceName;
    /**
     * Replaced by a fresh database read in each setupUi call; listeners change it in memory and
     * write it back with DbAdapter.updateLock or updateLock.
     */
    private Lock mLock;
    /**
     * The first key of this lock whose owner ID equals the setting's owner ID; setupUi reads its
     * type and lock device name to lay out the screen, so such a key must exist.
     */
    private Key mLockKey;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the auto lock poll, the key fob switch check and the HUD countdown all run through
     * it.
     */
    private Handler mHandler;
    private EditText mLockNameEditText;
    private EditText mAutoLockEditText;
    /**
     * Each optional section is a divider plus a row; hiding one sets both to INVISIBLE and the
     * row's layout height to 0 so it takes no space, and showing one sets the row height to the
     * pixel value setupUi passes in.
     */
    private View autoLockDivider;
    private View autoLockLinearView;

    private View touchUnlockDivider;
    private View touchUnlockLayout;

    private View nearfieldDivider;
    private View nearfieldLinearView;

    private View indoorDivider, indoorLinearView;
    private View indoorSetupDivider, indoorSetupLinearView;
    private View colorCodeDivider, colorCodeLinearView;
    private View keypadCodeDivider;
    private View keypadLinearView;

    private View shareKeyDivider;
    private View shareKeyLinearView;

    private View regKeyfobDivider, regKeyfobLinearView;
    /**
     * Forced off with its listener detached on every setupUi call, then enabled or disabled by
     * checkRegKeyfob one second later.
     */
    private Switch mRegKeyfobSwitch;
    /**
     * Number of keys stored for this lock; at 40 or more the share key button is disabled.
     */
    private int mKeyCount = 0;
    /**
     * Both step buttons are recoloured every second by checkAutoLock, and their click handlers do
     * their own security and selection checks.
     */
    private Button mIncrementBtn;
    private Button mDecrementBtn;
    /**
     * Always holds the runnable that is pending, because each run of checkAutoLock builds and
     * posts a new one before the old one ends; onPause removes it by this reference.
     */
    private Runnable mAutoLockRunnable;
    /**
     * Registration progress HUD; a new one replaces the old on each confirm, and it is dismissed
     * either by the countdown reaching 0 or by the stop broadcast.
     */
    KProgressHUD mHud;
    /**
     * Countdown ticks left for the key fob HUD. Confirming sets it to 64 and each one-second tick
     * lowers it by one, so the label reads 60 at the start and 0 after 60 ticks, and the HUD
     * closes on the tick after the count reaches 0, 65 seconds after confirming.
     */
    int mDismissCount = 0;

    private boolean mIsUpdateAutoLockTimeOK = false;

    /**
     * True only when the lock row has an owner ID equal to the one in the app setting; a lock with
     * no owner ID gives false.
     */
    private boolean mIsOwner = false;

    /**
     * The no-argument Handler binds to the current thread's Looper, which for an activity being
     * constructed is the main thread.
     */
    public UpdateLockActivity() {
        mHandler = new Handler();
    }

    /**
     * Only the lock name and the connection choice are set up here; all settings controls are
     * filled in by setupUi from onResume, so they reflect changes made in screens opened from
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_lock);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle bundle = getIntent().getExtras();
        // Only element 1 of the array is used, so the caller must pass at least two entries or the
        // next line throws.
        String[] lockInfo = bundle.getStringArray("UPDATE_LOCK_INFO");

        mLockDeviceName = lockInfo[1];

        Core.getInstance().setLockViewStage(10);

        // Selects the connection whose device name matches. If none matches, the earlier selection
        // stays in Core. Another lock selected is let go first and this one chosen, as a row tap
        // does, so the changes made here reach this lock.
        for(LockConnect connect: Core.getInstance().getLockConnectList()) {
            if(connect.getLockDeviceName().equals(mLockDeviceName)) {
                LockConnect selected = Core.getInstance().getSelectedLockConnect();
                if (selected != null && !selected.getLockDeviceName().equals(mLockDeviceName)) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));
                    Intent choose = new Intent("tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE");
                    choose.putExtra("CONNECTION_INFO", new String[] {"Connect", mLockDeviceName});
                    LocalBroadcastManager.getInstance(this).sendBroadcast(choose);
                }
                // Core's selection changes at once, while local broadcasts are delivered later on
                // the main looper, so isThisLockSelected already sees this lock before the
                // connection broadcasts are handled.
                Core.getInstance().setSelectedLockConnect(connect);
                break;
            }
        }

        View removeLockButton = findViewById(R.id.removeLockButton);
        // A missing view fails here at creation with a RuntimeException rather than later as a
        // null dereference inside a listener; the same check repeats for most views in setupUi.
        if (removeLockButton == null) {
            throw new RuntimeException();
        }

        View saveLockButton = findViewById(R.id.saveLockButton);
        if (saveLockButton == null) {
            throw new RuntimeException();
        }

        // Copies the name field into mLock, then updateLock writes the name to the cached
        // connection and the whole row to the database; the toast follows unconditionally because
        // updateLock reports no result.
        saveLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mLockNameEditText.getText().toString();
                mLock.setName(name);
                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 7");
                updateLock(mLock);
                Toast.makeText(UpdateLockActivity.this, getString(R.string.lock_saved_message),
                        Toast.LENGTH_SHORT).show();
            }
        });

        removeLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateLockActivity.this);

                builder.setTitle(getString(R.string.remove_lock_title));
                builder.setMessage(getString(R.string.remove_lock_message));

                // The disconnect broadcast goes out before the row is deleted, then result code 10
                // is set and the screen closes without writing the lock again.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(logTitle, "GATT_DISCONNECT_LOCK 1");
                        LocalBroadcastManager.getInstance(UpdateLockActivity.this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK"));

                        DbAdapter.deleteLock(mLock);

                        // Result code 10 is the same one the home button sets, so the caller
                        // receives 10 after either removal or a normal exit through the toolbar.
                        UpdateLockActivity.this.setResult(10);
                        UpdateLockActivity.this.finish();
                    }
                });
                // The dialog closes on its own when No is tapped, so the empty handler leaves the
                // lock untouched.
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Keeps the keyboard closed when the screen opens even though the name field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * setupUi runs on every resume, so returning from the indoor, keypad, colour code or share
     * screens reloads the row and rebinds all controls; the receiver registered here is paired
     * with the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setupUi(mLockDeviceName);

        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, updateLockIntentFilter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Log.i(logTitle, "Update lock info");

                mLock.setName(mLockNameEditText.getText().toString());

                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 12");
                updateLock(mLock);

                this.setResult(10);

                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(logTitle, "onPause");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mHandler.removeCallbacks(mAutoLockRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(logTitle, "[onBackPressed]");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)    //caught event when users press the back button
        {
            Log.d(logTitle, "[onKeyDown] KEYCODE_BACK");
            Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 13");
            String name = mLockNameEditText.getText().toString();
            mLock.setName(name);
            updateLock(mLock);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used by save, home and back; the setting listeners call DbAdapter.updateLock directly
     * instead, so they do not push the name into the connection list.
     */
    private void updateLock(Lock lock) {
        // The name goes to the cached connection list first, when the lock is listed there, then
        // the whole lock row goes to the database.
        LockConnect lockConnect = Core.getInstance().getLockConnectFromList(lock.getDeviceName());
        if (lockConnect != null) {
            lockConnect.setLockName(lock.getName());
            Core.getInstance().updateLockConnectList(lockConnect);
        }
        DbAdapter.updateLock(lock);
    }

    /** Whether the selected connection is this screen's lock. */
    private boolean isThisLockSelected() {
        // Compares by device name against the freshly loaded mLock, and a null selection counts as
        // not selected.
        LockConnect selected = Core.getInstance().getSelectedLockConnect();
        return selected != null && selected.getLockDeviceName().equals(mLock.getDeviceName());
    }

    /**
     * Runs on every resume: it reloads the lock, its keys and the app setting, rebinds each
     * control, then lays out sections and starts the key fob check and the auto lock poll last,
     * after every view it touches has been found. The setOn...Listener calls replace earlier
     * listeners, so a resume does not stack them.
     */
    public void setupUi(String lockDeviceName) {
        Core core = Core.getInstance();
        // Snapshot of Core's selection at this call; listeners only test it for null and then read
        // Core's current selection, which may have changed since.
        LockConnect lockConnect = Core.getInstance().getSelectedLockConnect();
        Setting setting = DbAdapter.getSetting();

        // The lock must already exist in the database, since its fields are read straight away.
        mLock = DbAdapter.getLock(lockDeviceName);
        Log.d(logTitle, "onCreate nearFieldEnabled=" + mLock.getNearFieldEnabled());

        ArrayList<Key> keyList = DbAdapter.getKeyListForLock(lockDeviceName);
        mKeyCount = keyList.size();

        // Converts dp to pixels with the screen density; the added 0.5 rounds to the nearest
        // pixel, so at density 2.0 the 60 dp KeeFree row is 120 px and the 80 dp row is 160 px.
        float scale = getResources().getDisplayMetrics().density;
        int keeFreeHeightPX = (int) (60.0f * scale + 0.5f);
        int adLockHeightPX = (int) (80.0f * scale + 0.5f);

        Log.d(logTitle, "mLock ownerId=" + mLock.getOwnerID() + " setting ownerId=" + setting.getOwnerID());

        if(mLock.getOwnerID() != null)
            mIsOwner = mLock.getOwnerID().equals(setting.getOwnerID());
        else
            mIsOwner = false;

        // Stops at the first key owned by the setting's owner; if none matches, mLockKey keeps the
        // value from an earlier call. Each key's owner ID is dereferenced, so stored keys need
        // one.
        for(Key key: keyList) {
            Log.d(logTitle, "key name=" + key.getName() + " type=" + key.getType());
            if (key.getOwnerID().equals(setting.getOwnerID())) {
                mLockKey = key;
                break;
            }
        }

        // The text is set before this call's watcher is added, so filling the field from the
        // database does not run the new watcher.
        mLockNameEditText = (EditText)findViewById(R.id.updateNameEditText);
        mLockNameEditText.setText(mLock.getName());

        mAutoLockEditText = (EditText)findViewById(R.id.updateAutoLockEditText);
        // The field is display only; the step buttons below rewrite its text, and a time of 0 is
        // replaced with the off label a few lines down.
        mAutoLockEditText.setText(mLock.getAutoLockTime().toString() + " " + getResources().getString(R.string.auto_lock_secs));
        mAutoLockEditText.setEnabled(false);

        autoLockDivider = findViewById(R.id.autoLockDivider);
        if (autoLockDivider == null) {
            throw new RuntimeException();
        }

        autoLockLinearView = findViewById(R.id.autoLockLinearView);
        if (autoLockLinearView == null) {
            throw new RuntimeException();
        }

        // Same view as mAutoLockEditText, looked up again; the step button handlers write their
        // text through this local.
        EditText autoLockEditText = (EditText) findViewById(R.id.updateAutoLockEditText);
        mIncrementBtn = (Button) findViewById(R.id.btn_plus);

        // An auto lock time of 0 means auto lock is off.
        if(mLock.getAutoLockTime() == 0) {
            autoLockEditText.setText(getString(R.string.lock_update_off));
        }
        else {
            autoLockEditText.setText(mLock.getAutoLockTime() + " " +
                    getString(R.string.auto_lock_secs));
        }

        mIncrementBtn.setOnClickListener(v -> {
            // Changes are refused until this lock is the selected one and the security check
            // passes. The button colours set by checkAutoLock only reflect the security state;
            // they do not block presses.
            if(!Core.getInstance().isSecurityPassed() || !isThisLockSelected()) {
                Toast.makeText(UpdateLockActivity.this, R.string.lock_update_waiting_for_lock_connected, Toast.LENGTH_SHORT).show();
                return;
            }
            // 99 seconds is the ceiling: at 99 the step would give 100, so the press is refused
            // with a toast and nothing changes.
            if( (mLock.getAutoLockTime() + 1) > 99 ) {
                Toast.makeText(UpdateLockActivity.this, R.string.auto_lock_greater_than_ninety_nine, Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                // Normal step is one second, for example 10 becomes 11; the special case below
                // covers stepping up from 0.
                Integer newAutoLockTime = mLock.getAutoLockTime() + 1;
                // Turning auto lock on from "off" starts at 6 seconds
                 if(newAutoLockTime > 0 && mLock.getAutoLockTime() == 0 ) {
                    newAutoLockTime = 6 ;
                }

                autoLockEditText.setText(newAutoLockTime + " " +
                            getString(R.string.auto_lock_secs));
                mLock.setAutoLockTime(newAutoLockTime);

                // The selected connection is known to be this lock because the guard at the top
                // returned otherwise, so it is updated directly.
                core.getSelectedLockConnect().setAutoLockUpdated(true);
                core.getSelectedLockConnect().setLockAutoLockTime(newAutoLockTime);

                // The new time lives only in mLock and the connection until save, home or back
                // runs updateLock; the lock itself is told through LeGatt with the time under the
                // AUTOLOCK_TIME key.
                if (core.isSecurityPassed()) {
                    Map<String, byte[]> argMap = new HashMap<>();
                    argMap.put("AUTOLOCK_TIME", Utilities.intToByte(newAutoLockTime));
                    LeGatt.getInstance().executeLockCmd(LeGatt.CmdType.CMD_UPDATE_AUTOLOCK_TIME, argMap);
                }
            }
        });

        mDecrementBtn = (Button) findViewById(R.id.btn_minus);
        // Mirrors the increment handler: same guard, same connection update and the same LeGatt
        // command, but stepping down.
        mDecrementBtn.setOnClickListener(v -> {
            if(!Core.getInstance().isSecurityPassed() || !isThisLockSelected()) {
                Toast.makeText(UpdateLockActivity.this, R.string.lock_update_waiting_for_lock_connected, Toast.LENGTH_SHORT).show();
                return;
            }

            // 0 is the floor: at 0 the step would give -1, so the press is refused with a toast.
            if( (mLock.getAutoLockTime() - 1) < 0 ) {
                Toast.makeText(UpdateLockActivity.this, R.string.auto_lock_less_than_six, Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                // For example 10 becomes 9 and is shown in seconds; stepping down from 6 gives 5,
                // which the branch below turns into 0 and shows as off.
                Integer newAutoLockTime = mLock.getAutoLockTime() - 1;
                // Going below 6 seconds turns auto lock off
                if( newAutoLockTime < 6 && mLock.getAutoLockTime() != 0) {
                    autoLockEditText.setText(getString(R.string.lock_update_off));
                    newAutoLockTime = 0;
                }
                else {
                    autoLockEditText.setText(newAutoLockTime + " " +
                            getString(R.string.auto_lock_secs));
                }

                mLock.setAutoLockTime(newAutoLockTime);

                core.getSelectedLockConnect().setAutoLockUpdated(true);
                core.getSelectedLockConnect().setLockAutoLockTime(newAutoLockTime);

                if (core.isSecurityPassed()) {
                    Map<String, byte[]> argMap = new HashMap<>();
                    argMap.put("AUTOLOCK_TIME", Utilities.intToByte(newAutoLockTime));
                    LeGatt.getInstance().executeLockCmd(LeGatt.CmdType.CMD_UPDATE_AUTOLOCK_TIME, argMap);
                }
            }
        });

        // Unlike the setOn...Listener calls, this adds a watcher rather than replacing one, so a
        // watcher from an earlier resume stays attached; each writes the same text into the same
        // mLock.
        mLockNameEditText.addTextChangedListener (new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The name is updated in memory on every keystroke; it reaches the database only
                // through updateLock on save, home or back.
                mLock.setName(String.valueOf(s));
                // The catch covers the case where Core has no selected connection, in which the
                // comparison would throw.
                try {
                    if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName())) {
                        core.getSelectedLockConnect().setLockName(mLock.getName());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        touchUnlockDivider = findViewById(R.id.touchUnlockDividerLayout);
        if (touchUnlockDivider == null) {
            throw new RuntimeException();
        }
        touchUnlockLayout = findViewById(R.id.touchUnlockLayout);
        if (touchUnlockLayout == null) {
            throw new RuntimeException();
        }

        Switch touchUnlockSwitch = findViewById(R.id.touchUnlockSwitch);
        if (touchUnlockSwitch == null) {
            throw new RuntimeException();
        }
        // The switch shows the stored flag, where any non-zero value counts as enabled.
        touchUnlockSwitch.setChecked( mLock.getTouchEnabled() != 0 );
        // This listener is replaced a few lines down before setupUi returns, because a switch
        // keeps only one listener.
        touchUnlockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName()))
                    core.getSelectedLockConnect().setLockTouchEnabled(isChecked);
                mLock.setTouchEnabled(isChecked ? 1 : 0);
                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 8");
                DbAdapter.updateLock(mLock);
            }
        });

        // Seek bar progress is the range offset by 60
        SeekBar touchUnlockSeekBar = findViewById(R.id.touchUnlockSeekBar);
        if (touchUnlockSeekBar == null) {
            throw new RuntimeException();
        }
        // Progress is the range minus 60, so a stored range of 100 puts the bar at 40 and progress
        // 0 means range 60.
        touchUnlockSeekBar.setProgress(mLock.getTouchRange() - 60);
        touchUnlockSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress step, programmatic or from the user, and only changes
                // memory; the database write happens once when the finger lifts.
                mLock.setTouchRange(progress + 60);
                if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName())) {
                    core.getSelectedLockConnect().setTouchRange(mLock.getTouchRange());
                }
                Log.d(logTitle, "touchSeekBar setTouchRange=" + (progress + 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 9");
                if (isThisLockSelected()) {
                    core.getSelectedLockConnect().setTouchRange(mLock.getTouchRange());
                }
                DbAdapter.updateLock(mLock);
                Log.d(logTitle, "touchSeekBar onStopTrackingTouch");
            }
        });

        // This is the listener that stays active: it also copies the seek bar's current range into
        // mLock and the connection before saving, so flag and range are written together.
        touchUnlockSwitch.setChecked( mLock.getTouchEnabled() != 0 );
        touchUnlockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isThisLockSelected())
                    core.getSelectedLockConnect().setLockTouchEnabled(isChecked);
                mLock.setTouchEnabled(isChecked ? 1 : 0);
                mLock.setTouchRange(touchUnlockSeekBar.getProgress() + 60);

                if (isThisLockSelected()) {
                    core.getSelectedLockConnect().setTouchRange(mLock.getTouchRange());
                    core.getSelectedLockConnect().setLockTouchEnabled(isChecked);
                }

                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 8");
                DbAdapter.updateLock(mLock);
            }
        });

        nearfieldDivider = findViewById(R.id.nearfieldDivider);
        if (nearfieldDivider == null) {
            throw new RuntimeException();
        }
        nearfieldLinearView = findViewById(R.id.nearfieldLayout);
        if (nearfieldLinearView == null) {
            throw new RuntimeException();
        }

        Switch nearfieldSwitch = (Switch) findViewById(R.id.nearfieldSwitch);
        if (nearfieldSwitch == null) {
            throw new RuntimeException();
        }
        // Non-zero stored values show the switch as on.
        nearfieldSwitch.setChecked( mLock.getNearFieldEnabled() != 0 );

        // Replaced by the listener set after the seek bar, which is the one that stays attached.
        nearfieldSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLock.setNearFieldEnabled(isChecked ? 1 : 0);
                Log.d(logTitle, "LOCK_REGISTER_PASSCODE_RESPONSE updateLock 10");
                DbAdapter.updateLock(mLock);
                if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName()))
                    core.getSelectedLockConnect().setLockNearfieldEnabled(isChecked);
            }
        });

        SeekBar nearfieldSeekBar = (SeekBar) findViewById(R.id.nearfieldSeekBar);
        if (nearfieldSeekBar == null) {
            throw new RuntimeException();
        }
        // Same offset as the touch bar: progress = range minus 60, so a range of 90 shows as 30.
        nearfieldSeekBar.setProgress(mLock.getNearFieldRange() - 60);
        nearfieldSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps mLock and the selected connection in step while dragging; the row is saved
                // in onStopTrackingTouch.
                mLock.setNearFieldRange(progress + 60);
                if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName())) {
                    core.getSelectedLockConnect().setNearfieldRange(mLock.getNearFieldRange());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isThisLockSelected()) {
                    Log.d(logTitle, "setupUi updateLock 11");
                    core.getSelectedLockConnect().setNearfieldRange(mLock.getNearFieldRange());
                }

                DbAdapter.updateLock(mLock);
            }
        });

        nearfieldSwitch.setChecked( mLock.getNearFieldEnabled() != 0 );

        // The active near field listener: it saves the flag together with the range taken from the
        // seek bar, and pushes both to the connection only when this lock is selected.
        nearfieldSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLock.setNearFieldEnabled(isChecked ? 1 : 0);
                mLock.setNearFieldRange(nearfieldSeekBar.getProgress() + 60);
                Log.d(logTitle, "setupUi NearField selectedLockConnect deviceName=" +
                        (core.getSelectedLockConnect() != null ? core.getSelectedLockConnect().getLockDeviceName() : null) +
                        " deviceName=" + mLock.getDeviceName());

                if (isThisLockSelected()) {
                    Log.d(logTitle, "setupUi updateLock 10");
                    core.getSelectedLockConnect().setNearfieldRange(mLock.getNearFieldRange());
                    core.getSelectedLockConnect().setLockNearfieldEnabled(isChecked);
                }

                DbAdapter.updateLock(mLock);
            }
        });

        /* Indoor */
        indoorDivider = findViewById(R.id.indoorDivider);
        if (indoorDivider == null) {
            throw new RuntimeException();
        }
        indoorLinearView = findViewById(R.id.indoorLinearView);
        if (indoorLinearView == null) {
            throw new RuntimeException();
        }

        Switch indoorSwitch = (Switch) findViewById(R.id.indoorSwitch);
        if (indoorSwitch == null) {
            throw new RuntimeException();
        }
        // The stored state is restored before this listener is attached, so opening the screen
        // sends no location-service broadcast and does not rewrite the lock row.
        indoorSwitch.setChecked(mLock.getIndoor() != 0);
        indoorSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle, in either direction, sets Core's KFregistorRQ flag and a wait count
                // of 60 before the location service broadcast.
                Core.getInstance().setKFregistorRQ(true);
                Core.getInstance().setWaitKFregisterCNT(60);

                if (!isChecked) {
                    // Turning indoor off also clears the unlock-indoor-once flag on the selected
                    // connection, when that is this lock.
                    if (isThisLockSelected())
                        core.getSelectedLockConnect().setLockUnlockIndoorOnce(false);
                    LocalBroadcastManager.getInstance(UpdateLockActivity.this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_STOP"));
                    mLock.setIndoor(0);
                }
                else {
                    mLock.setIndoor(1);
                    LocalBroadcastManager.getInstance(UpdateLockActivity.this).sendBroadcast(new Intent("tw.com.velvetor.ezsmart.LOCK_LOCATION_SERVICE_START"));
                }

                // The selected connection gets the new indoor flag only when it is this lock; the
                // row is saved in every case.
                if (lockConnect != null && mLock.getDeviceName().equals(core.getSelectedLockConnect().getLockDeviceName()))
                    core.getSelectedLockConnect().setLockIndoorEnabled(isChecked);
                DbAdapter.updateLock(mLock);
            }
        });

        indoorSetupDivider = findViewById(R.id.indoorSetupDivider);
        if (indoorSetupDivider == null) {
            throw new RuntimeException();
        }
        indoorSetupLinearView = findViewById(R.id.indoorSetupLinearView);
        if (indoorSetupLinearView == null) {
            throw new RuntimeException();
        }

        Button indoorSetupNavBtn = (Button) findViewById(R.id.indoorSetupNavBtn);
        if (indoorSetupNavBtn == null) {
            throw new RuntimeException();
        }

        // Request code 20; nothing is read back here, the returned changes appear because onResume
        // reloads the row through setupUi.
        indoorSetupNavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateLockActivity.this, LockIndoorIntroActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LOCK_NAME", mLock.getDeviceName());
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        });

        colorCodeDivider = findViewById(R.id.colorCodeDivider);
        colorCodeLinearView = findViewById(R.id.colorCodeLinearView);

        // Passes the device name under LOCK_ID, while the indoor and keypad screens receive it
        // under LOCK_NAME.
        findViewById(R.id.colorCodeNavBtn).setOnClickListener(v -> {
            Intent intent = new Intent(this, LockColorCodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("LOCK_ID", mLock.getDeviceName());
            intent.putExtras(bundle);
            startActivity(intent);
        });


        /* keypad Passcode */
        keypadCodeDivider = findViewById(R.id.keypadCodeDivider);
        if (keypadCodeDivider == null) {
            throw new RuntimeException();
        }

        keypadLinearView = findViewById(R.id.keypadLinearView);
        if (keypadLinearView == null) {
            throw new RuntimeException();
        }

        // The whole row and its nav button open the same keypad list with the same extras and
        // request code 10.
        keypadLinearView. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateLockActivity.this, KeypadListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LOCK_NAME", mLock.getDeviceName());
                intent.putExtras(bundle);
                startActivityForResult(intent, 10);
            }
        });

        View keypadCodesNavBtn = findViewById(R.id.keypadCodesNavBtn);
        if (keypadCodesNavBtn == null) {
            throw new RuntimeException();
        }

        keypadCodesNavBtn. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UpdateLockActivity.this, KeypadListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LOCK_NAME", mLock.getDeviceName());
                intent.putExtras(bundle);
                startActivityForResult(intent, 10);
            }
        });

        // Filled for every key type here; the version row itself is shown only for type "A" keys
        // further down.
        TextView hwVersionNumberLabel = (TextView) findViewById(R.id.hwVersionNumberLabel);
        hwVersionNumberLabel.setText(mLock.getVersion());

        shareKeyDivider = findViewById(R.id.shareKeyDivider);
        if (shareKeyDivider == null) {
            throw new RuntimeException();
        }
        shareKeyLinearView = findViewById(R.id.shareLinearView);
        if (shareKeyLinearView == null) {
            throw new RuntimeException();
        }

        // Both the row and its nav button open the share screen with a one-element array holding
        // only the device name.
        shareKeyLinearView. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), ShareKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("SHARE_KEY_INFO", new String[] {mLock.getDeviceName()});
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        View shareKeyNavBtn = findViewById(R.id.shareKeyNavBtn);
        if (shareKeyNavBtn == null) {
            throw new RuntimeException();
        }

        shareKeyNavBtn. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTitle, "ShareKeyNavBtn onClick");
                Intent intent = new Intent(getApplicationContext(), ShareKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("SHARE_KEY_INFO", new String[] {mLock.getDeviceName()});
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        /* 註冊key fob */
        regKeyfobDivider = findViewById(R.id.regKeyfobDivider);
        if (regKeyfobDivider == null) {
            throw new RuntimeException();
        }
        regKeyfobLinearView = findViewById(R.id.regKeyfobLinearView);
        if (regKeyfobLinearView == null) {
            throw new RuntimeException();
        }

        mRegKeyfobSwitch = (Switch) findViewById(R.id.regKeyfobSwitch);
        if (mRegKeyfobSwitch == null) {
            throw new RuntimeException();
        }

        Button infoKeyfobButton = (Button) findViewById(R.id.infoKeyfobBtn);
        if (infoKeyfobButton == null) {
            throw new RuntimeException();
        }

        // An information dialog only; its single button just closes it.
        infoKeyfobButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateLockActivity.this);
                builder.setTitle(getString(R.string.lock_info_title));
                builder.setMessage(getString(R.string.lock_info_content));

                builder.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The listener is cleared before resetting the switch so forcing it off does not open the
        // registration dialog; the switch therefore starts off on every resume.
        mRegKeyfobSwitch.setOnCheckedChangeListener(null);
        mRegKeyfobSwitch.setChecked(false);
        // Runs on any toggle, on or off, and the switch is not reset afterwards, so each tap opens
        // the dialog again.
        mRegKeyfobSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateLockActivity.this);

            builder.setTitle(R.string.reg_keyfob_label);
            builder.setMessage(R.string.reg_keyfob_content);

            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Core's registerKeyfob flag stays true until the countdown reaches 0 in
                    // scheduleDismiss.
                    Core.getInstance().setRegisterKeyfob(true);
                    // The label shows mDismissCount minus 4, so it starts at 60 and drops by one
                    // per tick. A countdown still running starts again from 60 with the new HUD.
                    boolean isCounting = mDismissCount > 0;
                    mDismissCount = 64;

                    if (mHud != null) {
                        mHud.dismiss();
                    }
                    mHud = KProgressHUD.create(UpdateLockActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getResources().getString(R.string.reg_keyfob_hud_title))
                            .setDetailsLabel(getResources().getString(R.string.reg_keyfob_hud_detail)+ " " +(mDismissCount-4) );
                    mHud.show();

                    // Only one countdown chain runs: when one is already ticking, resetting the
                    // count to 64 extends it, and the running chain updates the new HUD because it
                    // reads mHud on each tick.
                    if (!isCounting) {
                        scheduleDismiss();
                    }

                    // The key registration broadcast is sent only after the security check has
                    // passed; otherwise the HUD and countdown still run but no broadcast goes out.
                    if(Core.getInstance().isSecurityPassed()) {
                        LocalBroadcastManager.getInstance(UpdateLockActivity.this)
                                .sendBroadcast(new Intent("tw.com.velvetor.ezsmart.GATT_REGKEY"));
                    }
                }
            });

            builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

        // 39 keys leave the share button enabled and 40 disable it. The layout step that follows
        // uses setupKeeFreeUI when the key's lock device name contains KeeFree, passing the 60 dp
        // height, and setupAdLockUI otherwise with the 80 dp height.
        if (mKeyCount >= 40) {
            shareKeyNavBtn.setEnabled(false);
        }
        else
            shareKeyNavBtn.setEnabled(true);

        /* keeFree */
        if( !mLockKey.getLockDeviceName().contains("KeeFree") )
            setupAdLockUI(adLockHeightPX);
        else
            setupKeeFreeUI(keeFreeHeightPX);

        /* 韌體版本  */
        LinearLayout hwVersionLayout = (LinearLayout) findViewById(R.id.hwVersionLayout);
        // Unlike the optional sections, the version row is only made INVISIBLE for other key types
        // and keeps its layout height.
        LinearLayout hwVersionDivider = (LinearLayout) findViewById(R.id.hwVersionDivider);

        if (mLockKey.getType().equals("A")) {
            hwVersionLayout.setVisibility(View.VISIBLE);
            hwVersionDivider.setVisibility(View.VISIBLE);
            hwVersionNumberLabel.setText(mLock.getVersion());
        }
        else {
            hwVersionLayout.setVisibility(View.INVISIBLE);
            hwVersionDivider.setVisibility(View.INVISIBLE);
        }

        // Both checks are posted to run one second later, after the layout above is in place.
        checkRegKeyfob();

        checkAutoLock();
    }

    /* for KeeFree Adlock */
    private void setupKeeFreeUI(int heightPX) {
        // Hides every optional section, from auto lock through colour code, with zero height; only
        // the share section can stay, and only for a type "A" key, at the height passed in.
        autoLockDivider.setVisibility(View.INVISIBLE);
            autoLockLinearView.setVisibility(View.INVISIBLE);
            autoLockLinearView.getLayoutParams().height=0;

            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=0;

        touchUnlockDivider.setVisibility(View.INVISIBLE);
        touchUnlockLayout.setVisibility(View.INVISIBLE);
        touchUnlockLayout.getLayoutParams().height=0;

        keypadCodeDivider.setVisibility(View.INVISIBLE);
        keypadLinearView.setVisibility(View.INVISIBLE);
        keypadLinearView.getLayoutParams().height=0;

        indoorDivider.setVisibility(View.INVISIBLE);
        indoorLinearView.setVisibility(View.INVISIBLE);
        indoorLinearView.getLayoutParams().height=0;

        indoorSetupDivider.setVisibility(View.INVISIBLE);
        indoorSetupLinearView.setVisibility(View.INVISIBLE);
        indoorSetupLinearView.getLayoutParams().height=0;

        regKeyfobDivider.setVisibility(View.INVISIBLE);
        regKeyfobLinearView.setVisibility(View.INVISIBLE);
        regKeyfobLinearView.getLayoutParams().height=0;

        colorCodeDivider.setVisibility(View.INVISIBLE);
        colorCodeLinearView.setVisibility(View.INVISIBLE);
        colorCodeLinearView.getLayoutParams().height=0;

        if(mLockKey.getType().equals("A")) {
            shareKeyDivider.setVisibility(View.VISIBLE);
            shareKeyLinearView.setVisibility(View.VISIBLE);
            shareKeyLinearView.getLayoutParams().height=heightPX;
        }
        else {
            shareKeyDivider.setVisibility(View.INVISIBLE);
            shareKeyLinearView.setVisibility(View.INVISIBLE);
            shareKeyLinearView.getLayoutParams().height=0;
        }
    }

    /**
     * For a type "A" key the branches test device name substrings in the order written and take
     * the first match, so a name containing both _T and _K takes the _T branch, and a name
     * matching none leaves sections as the layout or a previous call set them. Sections a branch
     * does not mention keep their current state. Any other key type hides every optional section,
     * including share.
     */
    private void setupAdLockUI(int heightPX) {
        if (mLockKey.getType().equals("A")) {
            // Shows only the touch unlock section of the four this branch sets, hiding near field,
            // keypad and colour code.
            if (mLock.getDeviceName().contains("_B")) {
                nearfieldDivider.setVisibility(View.INVISIBLE);
                nearfieldLinearView.setVisibility(View.INVISIBLE);
                nearfieldLinearView.getLayoutParams().height = 0;

                touchUnlockDivider.setVisibility(View.VISIBLE);
                touchUnlockLayout.setVisibility(View.VISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_T")) {
                nearfieldDivider.setVisibility(View.INVISIBLE);
                nearfieldLinearView.setVisibility(View.INVISIBLE);
                nearfieldLinearView.getLayoutParams().height = 0;

                touchUnlockDivider.setVisibility(View.VISIBLE);
                touchUnlockLayout.setVisibility(View.VISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_C")) {
                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.VISIBLE);
                touchUnlockLayout.setVisibility(View.VISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            }
            else if (mLock.getDeviceName().contains("_K")) {
                nearfieldDivider.setVisibility(View.INVISIBLE);
                nearfieldLinearView.setVisibility(View.INVISIBLE);
                nearfieldLinearView.getLayoutParams().height = 0;

                touchUnlockDivider.setVisibility(View.VISIBLE);
                touchUnlockLayout.setVisibility(View.VISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.VISIBLE);
                keypadLinearView.setVisibility(View.VISIBLE);
                keypadLinearView.getLayoutParams().height = heightPX;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_P")) {
                autoLockDivider.setVisibility(View.INVISIBLE);
                autoLockLinearView.setVisibility(View.INVISIBLE);
                autoLockLinearView.getLayoutParams().height = 0;

                nearfieldDivider.setVisibility(View.INVISIBLE);
                nearfieldLinearView.setVisibility(View.INVISIBLE);
                nearfieldLinearView.getLayoutParams().height = 0;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = 0;

                regKeyfobDivider.setVisibility(View.INVISIBLE);
                regKeyfobLinearView.setVisibility(View.INVISIBLE);
                regKeyfobLinearView.getLayoutParams().height = 0;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                indoorDivider.setVisibility(View.INVISIBLE);
                indoorLinearView.setVisibility(View.INVISIBLE);
                indoorLinearView.getLayoutParams().height = 0;

                indoorSetupDivider.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_M")) {
                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_H") ||
                    mLock.getDeviceName().contains("_A")) {
                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_D")) {
                nearfieldDivider.setVisibility(View.INVISIBLE);
                nearfieldLinearView.setVisibility(View.INVISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.VISIBLE);
                touchUnlockLayout.setVisibility(View.VISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.VISIBLE);
                keypadLinearView.setVisibility(View.VISIBLE);
                keypadLinearView.getLayoutParams().height = heightPX;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_R")) {
                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = heightPX;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_X1") ||
                    mLock.getDeviceName().contains("_X2")) {
                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = 0;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                indoorDivider.setVisibility(View.INVISIBLE);
                indoorLinearView.setVisibility(View.INVISIBLE);
                indoorLinearView.getLayoutParams().height = 0;

                indoorSetupDivider.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            } else if (mLock.getDeviceName().contains("_ml")) {
                autoLockDivider.setVisibility(View.INVISIBLE);
                autoLockLinearView.setVisibility(View.INVISIBLE);
                autoLockLinearView.getLayoutParams().height = 0;

                nearfieldDivider.setVisibility(View.VISIBLE);
                nearfieldLinearView.setVisibility(View.VISIBLE);
                nearfieldLinearView.getLayoutParams().height = heightPX;

                touchUnlockDivider.setVisibility(View.INVISIBLE);
                touchUnlockLayout.setVisibility(View.INVISIBLE);
                touchUnlockLayout.getLayoutParams().height = 0;

                keypadCodeDivider.setVisibility(View.INVISIBLE);
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height = 0;

                indoorDivider.setVisibility(View.INVISIBLE);
                indoorLinearView.setVisibility(View.INVISIBLE);
                indoorLinearView.getLayoutParams().height = 0;

                indoorSetupDivider.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.setVisibility(View.INVISIBLE);
                indoorSetupLinearView.getLayoutParams().height = 0;

                regKeyfobDivider.setVisibility(View.VISIBLE);
                regKeyfobLinearView.setVisibility(View.VISIBLE);
                regKeyfobLinearView.getLayoutParams().height = 0;

                colorCodeDivider.setVisibility(View.INVISIBLE);
                colorCodeLinearView.setVisibility(View.INVISIBLE);
                colorCodeLinearView.getLayoutParams().height = 0;
            }
        }
        else {
            // Keys of any type other than "A" get no optional section at all, not even share.
            autoLockDivider.setVisibility(View.INVISIBLE);
            autoLockLinearView.setVisibility(View.INVISIBLE);
            autoLockLinearView.getLayoutParams().height = 0;

            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height = 0;

            touchUnlockDivider.setVisibility(View.INVISIBLE);
            touchUnlockLayout.setVisibility(View.INVISIBLE);
            touchUnlockLayout.getLayoutParams().height = 0;

            keypadCodeDivider.setVisibility(View.INVISIBLE);
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height = 0;

            indoorDivider.setVisibility(View.INVISIBLE);
            indoorLinearView.setVisibility(View.INVISIBLE);
            indoorLinearView.getLayoutParams().height = 0;

            indoorSetupDivider.setVisibility(View.INVISIBLE);
            indoorSetupLinearView.setVisibility(View.INVISIBLE);
            indoorSetupLinearView.getLayoutParams().height = 0;

            shareKeyDivider.setVisibility(View.INVISIBLE);
            shareKeyLinearView.setVisibility(View.INVISIBLE);
            shareKeyLinearView.getLayoutParams().height = 0;

            regKeyfobDivider.setVisibility(View.INVISIBLE);
            regKeyfobLinearView.setVisibility(View.INVISIBLE);
            regKeyfobLinearView.getLayoutParams().height = 0;

            colorCodeDivider.setVisibility(View.INVISIBLE);
            colorCodeLinearView.setVisibility(View.INVISIBLE);
            colorCodeLinearView.getLayoutParams().height = 0;
        }
    }

    /**
     * Each tick posts the next one a second later, so the chain runs until the count is already 0,
     * then clears Core's registerKeyfob flag and dismisses whichever HUD mHud holds at that
     * moment.
     */
    final void scheduleDismiss() {
        mHandler.postDelayed(() -> {
            if (mDismissCount == 0) {
                Core.getInstance().setRegisterKeyfob(false);
                mHud.dismiss();
            } else {
                mDismissCount--;
                mHud.setDetailsLabel(getResources().getString(R.string.reg_keyfob_hud_detail)+ " " +(mDismissCount-4) );
                scheduleDismiss();
            }
        }, 1000);
    }

    private void checkRegKeyfob() {
        // One-shot check one second after setupUi; the switch's enabled state does not follow
        // later security changes until the next resume runs setupUi again.
        mHandler.postDelayed(() -> {
            Log.d(logTitle, "CheckRegKeyfob");
            if(Core.getInstance().isSecurityPassed()) {
                mRegKeyfobSwitch.setEnabled(true);
            }
            else {
                mRegKeyfobSwitch.setEnabled(false);
            }
        }, 1000);
    }

    /**
     * Reposts itself every 1000 ms until onPause removes it; setupUi starts it again at resume.
     * Each run colours the auto lock buttons with the accent when the security check has passed
     * and light grey otherwise.
     */
    private void checkAutoLock() {
        mAutoLockRunnable = () -> {
            if(Core.getInstance().isSecurityPassed()) {
                // Context.getColor(int) exists from API 23, so older versions go through
                // ContextCompat; both give the same colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mIncrementBtn.setBackgroundColor(this.getColor(R.color.colorAccent));
                    mDecrementBtn.setBackgroundColor(this.getColor(R.color.colorAccent));
                } else {
                    mIncrementBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                    mDecrementBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                }
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mIncrementBtn.setBackgroundColor(this.getColor(R.color.colorLightGrey));
                    mDecrementBtn.setBackgroundColor(this.getColor(R.color.colorLightGrey));
                } else {
                    mIncrementBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                    mDecrementBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                }
            }

            // Re-arming builds a new runnable and stores it in mAutoLockRunnable, which is why
            // onPause can always remove the pending one.
            checkAutoLock();
        };

        mHandler.postDelayed(mAutoLockRunnable, 1000);
    }

    /**
     * Listens for the single action that ends key fob registration.
     */
    private static IntentFilter updateLockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_STOP_KF_REGISTOR_RQ");
        return intentFilter;
    }

    /**
     * Registered only between onResume and onPause. It closes the HUD; the countdown chain keeps
     * ticking and still clears Core's registerKeyfob flag when its count reaches 0.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_STOP_KF_REGISTOR_RQ")) {
                mHud.dismiss();
            }
        }
    };
}
