/*
 * Lets the user edit an eight-slot color code for one lock and send it to the lock. onCreate loads
 * the stored ColorCode for the LOCK_ID extra and paints eight buttons grey, green or red. Taps
 * flip a button between green and red, and long presses set how many slots after the first are in
 * use. The sync button reads the colors back, packs them into a two-byte payload held in
 * sendAllKey, and sends it by local broadcast, either at once or after a connection broadcast
 * arrives. A COLOR_CODE_SYNCED broadcast saves the code to the database and ends the wait;
 * otherwise a 30-second Handler timeout closes the progress display and shows a timeout dialog.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.ColorCode;

/**
 * Screen for one lock's color code. The button backgrounds are the working state, and
 * updateColorCode rewrites mColorCode from them before a sync.
 */
public class LockColorCodeActivity extends AppCompatActivity {

    private static final String logTitle = "LockColorCode";

    /**
     * Time in milliseconds a sync may take before mSyncColorCodeRunnable dismisses the progress
     * HUD and reports a timeout.
     */
    private static final int SYNC_TIMEOUT = 30 * 1000;
    /**
     * Each code is compared only with the lowest byte of a button's background color. The three
     * color resources must therefore differ in that byte for the tap handlers, updateColorCode and
     * getStringFromColor to tell them apart.
     */
    private static final byte CODE_GREY = (byte) 0x9a; // 灰
    private static final byte CODE_GREEN = (byte) 0x3b; // 綠
    private static final byte CODE_RED = (byte) 0x3c; // 紅

    private KProgressHUD mHud;
    /**
     * Two-byte payload, high byte first. updateColorCode builds it, the receiver reads it again
     * when a connection broadcast arrives, and it is set to null once the lock reports the sync as
     * done.
     */
    private byte[] sendAllKey;

    /**
     * Slots one to eight of the code, in order. Their background colors are read back as the code,
     * so each must keep a ColorDrawable background set through setBackgroundColor, or the casts in
     * the handlers fail.
     */
    private Button colorCodeBtn1;
    private Button colorCodeBtn2;
    private Button colorCodeBtn3;
    private Button colorCodeBtn4;
    private Button colorCodeBtn5;
    private Button colorCodeBtn6;
    private Button colorCodeBtn7;
    private Button colorCodeBtn8;

    /**
     * Background colors with the alpha byte removed, filled by the tap handlers and by
     * updateColorCode. Only their lowest byte is compared with the CODE_ constants.
     */
    private int colorCode1;
    private int colorCode2;
    private int colorCode3;
    private int colorCode4;
    private int colorCode5;
    private int colorCode6;
    private int colorCode7;
    private int colorCode8;

    /**
     * Created while the activity object is built on the main thread, so the timeout runnable also
     * runs there, where it can dismiss the HUD and show a dialog.
     */
    private Handler mHandler = new Handler();
    /**
     * Timeout task posted by updateColorCode and removed on COLOR_CODE_SYNCED and in onDestroy. It
     * stays null until the first sync.
     */
    private Runnable mSyncColorCodeRunnable;
    /**
     * Stored code for this lock. It is loaded in onCreate and written back to the database only
     * when COLOR_CODE_SYNCED arrives.
     */
    private ColorCode mColorCode;

    /**
     * Reads the LOCK_ID extra, so the activity must be started with extras or the getString call
     * fails. It opens DbAdapter, which onDestroy stops. Each button gets its stored color before
     * any listener is attached, because every handler casts the background to ColorDrawable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_color_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // get intent data
        Intent mIntent = this.getIntent();
        Bundle mExtras = mIntent.getExtras();
        String id = mExtras.getString("LOCK_ID");

        DbAdapter.init(this);
        // Each stored code must be grey, green or red. getColorFromString returns 0 for any other
        // value, and that 0 is passed to ContextCompat.getColor as a resource id.
        mColorCode = DbAdapter.getColorCode(id);
        Log.d(logTitle, "onCreate colorCode1=" + mColorCode.getCode1());
        Log.d(logTitle, "onCreate colorCode2=" + mColorCode.getCode2());
        Log.d(logTitle, "onCreate colorCode3=" + mColorCode.getCode3());
        Log.d(logTitle, "onCreate colorCode4=" + mColorCode.getCode4());
        Log.d(logTitle, "onCreate colorCode5=" + mColorCode.getCode5());
        Log.d(logTitle, "onCreate colorCode6=" + mColorCode.getCode6());
        Log.d(logTitle, "onCreate colorCode7=" + mColorCode.getCode7());
        Log.d(logTitle, "onCreate colorCode8=" + mColorCode.getCode8());

        colorCodeBtn1 = (Button) findViewById(R.id.color_code_btn_1);
        colorCodeBtn2 = (Button) findViewById(R.id.color_code_btn_2);
        colorCodeBtn3 = (Button) findViewById(R.id.color_code_btn_3);
        colorCodeBtn4 = (Button) findViewById(R.id.color_code_btn_4);
        colorCodeBtn5 = (Button) findViewById(R.id.color_code_btn_5);
        colorCodeBtn6 = (Button) findViewById(R.id.color_code_btn_6);
        colorCodeBtn7 = (Button) findViewById(R.id.color_code_btn_7);
        colorCodeBtn8 = (Button) findViewById(R.id.color_code_btn_8);
        Button colorCodeSyncBtn = (Button) findViewById(R.id.color_code_sync_btn);

        //set color-button background
        colorCodeBtn1.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode1())));
        // A tap flips only between green and red. A grey slot matches neither branch and stays
        // grey, so a slot can be switched on only with a long press.
        colorCodeBtn1.setOnClickListener(view -> {

            Log.d(logTitle, "colorCodeBtn1 onClick");
            // Reads the current color instead of a field, so the button's appearance stays the
            // single record of the slot's state.
            int colorCode = ((ColorDrawable) colorCodeBtn1.getBackground()).getColor();
            // Masking off alpha leaves the RGB part; the byte casts below then compare only its
            // lowest byte.
            colorCode1 = colorCode & 0x00ffffff;
            if ((byte) colorCode1 == CODE_GREEN) {
                mColorCode.setCode1("green");
                colorCodeBtn1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode1 == CODE_RED) {
                mColorCode.setCode1("red");
                colorCodeBtn1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        // A long press on slot n makes slots 2 to n green and every slot after n grey; see
        // setNumberOfButton.
        colorCodeBtn1.setOnLongClickListener(view -> {
            setNumberOfButton(1);
            return true;
        });

        colorCodeBtn2.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode2())));
        // Slots two to eight use the same green/red toggle as slot one but do not touch
        // mColorCode. updateColorCode rewrites every slot from the backgrounds before sending.
        colorCodeBtn2.setOnClickListener(view -> {

            Log.d(logTitle, "colorCodeBtn2 onClick");
            int colorCode = ((ColorDrawable) colorCodeBtn2.getBackground()).getColor();
            colorCode2 = colorCode & 0x00ffffff;
            if ((byte) colorCode2 == CODE_GREEN) {
                colorCodeBtn2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode2 == CODE_RED) {
                colorCodeBtn2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn2.setOnLongClickListener(view -> {
            setNumberOfButton(2);
            return true;
        });

        colorCodeBtn3.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode3())));
        colorCodeBtn3.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn3.getBackground()).getColor();
            colorCode3 = colorCode & 0x00ffffff;
            if ((byte) colorCode3 == CODE_GREEN) {
                colorCodeBtn3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode3 == CODE_RED) {
                colorCodeBtn3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn3.setOnLongClickListener(view -> {
            setNumberOfButton(3);
            return true;
        });

        colorCodeBtn4.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode4())));
        colorCodeBtn4.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn4.getBackground()).getColor();
            colorCode4 = colorCode & 0x00ffffff;
            if ((byte) colorCode4 == CODE_GREEN) {
                colorCodeBtn4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode4 == CODE_RED) {
                colorCodeBtn4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn4.setOnLongClickListener(view -> {
            setNumberOfButton(4);
            return true;
        });

        colorCodeBtn5.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode5())));
        colorCodeBtn5.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn5.getBackground()).getColor();
            colorCode5 = colorCode & 0x00ffffff;
            if ((byte) colorCode5 == CODE_GREEN) {
                colorCodeBtn5.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode5 == CODE_RED) {
                colorCodeBtn5.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn5.setOnLongClickListener(view -> {
            setNumberOfButton(5);
            return true;
        });

        colorCodeBtn6.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode6())));
        colorCodeBtn6.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn6.getBackground()).getColor();
            colorCode6 = colorCode & 0x00ffffff;
            if ((byte) colorCode6 == CODE_GREEN) {
                colorCodeBtn6.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode6 == CODE_RED) {
                colorCodeBtn6.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn6.setOnLongClickListener(view -> {
            setNumberOfButton(6);
            return true;
        });

        colorCodeBtn7.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode7())));
        colorCodeBtn7.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn7.getBackground()).getColor();
            colorCode7 = colorCode & 0x00ffffff;
            if ((byte) colorCode7 == CODE_GREEN) {
                colorCodeBtn7.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode7 == CODE_RED) {
                colorCodeBtn7.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn7.setOnLongClickListener(view -> {
            setNumberOfButton(7);
            return true;
        });

        colorCodeBtn8.setBackgroundColor(ContextCompat.getColor(this, getColorFromString(mColorCode.getCode8())));
        colorCodeBtn8.setOnClickListener(view -> {

            int colorCode = ((ColorDrawable) colorCodeBtn8.getBackground()).getColor();
            colorCode8 = colorCode & 0x00ffffff;
            if ((byte) colorCode8 == CODE_GREEN) {
                colorCodeBtn8.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeRed));
            } else if ((byte) colorCode8 == CODE_RED) {
                colorCodeBtn8.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
            }
        });
        colorCodeBtn8.setOnLongClickListener(view -> {
            setNumberOfButton(8);
            return true;
        });

        // Starts a sync using whatever colors the buttons show at the moment of the tap.
        colorCodeSyncBtn.setOnClickListener(view -> {
            updateColorCode();
        });

    }

    /**
     * The receiver is unregistered here and registered again in onResume, so connection or sync
     * broadcasts that arrive while the screen is paused are not seen. A posted timeout task stays
     * posted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTitle, "onPause");
        // Core's lock view stage is set to 8 here and to 3 in onResume.
        Core.getInstance().setLockViewStage(8);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(logTitle, "onBackPressed");
    }

    @Override
    public boolean onKeyDown(int keyCOde, KeyEvent keyEvent) {
        if (keyCOde == KeyEvent.KEYCODE_BACK) {
            Log.d(logTitle, "onKeyDown KEYCODE_BACK");
        }
        return super.onKeyDown(keyCOde, keyEvent);
    }

    /**
     * Removes a pending timeout so it cannot show a dialog after the activity is gone. It then
     * closes the HUD if one was created and stops the DbAdapter opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mSyncColorCodeRunnable);
        if (mHud != null) {
            mHud.dismiss();
        }
        DbAdapter.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core.getInstance().setLockViewStage(3);
        Log.d(logTitle, "onResume");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, lockColorCodeIntentFilter());
    }

    /**
     * The toolbar's up arrow acts like the back key; any other item gets the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a stored slot name to a color resource id. Matching is exact and case-sensitive, and a
     * null argument throws NullPointerException from the string switch.
     */
    private int getColorFromString(String color) {
        switch (color) {
            case "grey": {
                return R.color.colorCodeGrey;
            }
            case "green": {
                return R.color.colorCodeGreen;
            }
            case "red": {
                return R.color.colorCodeRed;
            }
        }
        // Names other than the three listed fall through to 0.
        return 0;
    }

    /**
     * Sets how many slots are in use. For number = 4, slots 2 to 4 become green and slots 5 to 8
     * grey. Slot 1 is never changed, and any slot in the range that was red is reset to green.
     */
    private void setNumberOfButton(int number) {
        // Each test uses strict less-than, so slot k turns grey exactly when number < k. With
        // number 1, slots 2 to 8 all turn grey, and with 8 they all turn green.
        if (number < 8) {
            colorCodeBtn8.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn8.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 7) {
            colorCodeBtn7.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn7.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 6) {
            colorCodeBtn6.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn6.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 5) {
            colorCodeBtn5.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn5.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 4) {
            colorCodeBtn4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn4.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 3) {
            colorCodeBtn3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
        if (number < 2) {
            colorCodeBtn2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGrey));
        } else {
            colorCodeBtn2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCodeGreen));
        }
    }

    /**
     * Builds and sends the payload for the current button colors. It takes a snapshot of the
     * colors, copies them as names into mColorCode, folds them into one integer and splits that
     * into two bytes. It then shows the HUD, arms the timeout and sends. The receiver's synced
     * branch dismisses mHud and removes mSyncColorCodeRunnable, and both are assigned here.
     */
    private void updateColorCode() {
        Log.d(logTitle, "updateColorCode ----------------");

        // A background that is none of the three colors maps to an empty name in
        // getStringFromColor. In the bit folding below it is treated like grey.
        int colorCode1 = ((ColorDrawable) colorCodeBtn1.getBackground()).getColor();
        this.colorCode1 = colorCode1 & 0x00ffffff;
        int colorCode2 = ((ColorDrawable) colorCodeBtn2.getBackground()).getColor();
        this.colorCode2 = colorCode2 & 0x00ffffff;
        int colorCode3 = ((ColorDrawable) colorCodeBtn3.getBackground()).getColor();
        this.colorCode3 = colorCode3 & 0x00ffffff;
        int colorCode4 = ((ColorDrawable) colorCodeBtn4.getBackground()).getColor();
        this.colorCode4 = colorCode4 & 0x00ffffff;
        int colorCode5 = ((ColorDrawable) colorCodeBtn5.getBackground()).getColor();
        this.colorCode5 = colorCode5 & 0x00ffffff;
        int colorCode6 = ((ColorDrawable) colorCodeBtn6.getBackground()).getColor();
        this.colorCode6 = colorCode6 & 0x00ffffff;
        int colorCode7 = ((ColorDrawable) colorCodeBtn7.getBackground()).getColor();
        this.colorCode7 = colorCode7 & 0x00ffffff;
        int colorCode8 = ((ColorDrawable) colorCodeBtn8.getBackground()).getColor();
        this.colorCode8 = colorCode8 & 0x00ffffff;

        // mColorCode changes only in memory here; it is saved when COLOR_CODE_SYNCED arrives.
        mColorCode.setCode1(this.getStringFromColor(this.colorCode1));
        mColorCode.setCode2(this.getStringFromColor(this.colorCode2));
        mColorCode.setCode3(this.getStringFromColor(this.colorCode3));
        mColorCode.setCode4(this.getStringFromColor(this.colorCode4));
        mColorCode.setCode5(this.getStringFromColor(this.colorCode5));
        mColorCode.setCode6(this.getStringFromColor(this.colorCode6));
        mColorCode.setCode7(this.getStringFromColor(this.colorCode7));
        mColorCode.setCode8(this.getStringFromColor(this.colorCode8));

        Log.d(logTitle, "colorCode1=" + this.colorCode1 + " getColorCode1=" + mColorCode.getCode1());
        Log.d(logTitle, "colorCode2=" + this.colorCode2 + " getColorCode2=" + mColorCode.getCode2());
        Log.d(logTitle, "colorCode3=" + this.colorCode3 + " getColorCode3=" + mColorCode.getCode3());
        Log.d(logTitle, "colorCode4=" + this.colorCode4 + " getColorCode4=" + mColorCode.getCode4());
        Log.d(logTitle, "colorCode5=" + this.colorCode5 + " getColorCode5=" + mColorCode.getCode5());
        Log.d(logTitle, "colorCode6=" + this.colorCode6 + " getColorCode6=" + mColorCode.getCode6());
        Log.d(logTitle, "colorCode7=" + this.colorCode7 + " getColorCode7=" + mColorCode.getCode7());
        Log.d(logTitle, "colorCode8=" + this.colorCode8 + " getColorCode8=" + mColorCode.getCode8());

        // Folds the slots into bits, most significant first. The value starts at 1 as a leading
        // marker: slot 1 red gives binary 11 (3), green gives 10 (2), and grey leaves 1. Each
        // later red appends a 1 and each green a 0. Example: red, green, red, then five grey slots
        // goes 3, 6, 13 and stays 13.
        int moseCode = 1;
        if ((byte) this.colorCode1 == CODE_RED) {
            moseCode = 3;
        } else if ((byte) this.colorCode1 == CODE_GREEN) {
            moseCode = 2;
        }
        Log.d(logTitle, "updateColorCode colorCode1 moseCode=" + moseCode);

        // Slots two to eight repeat this step, shifting one bit each time. With all eight slots
        // colored the value needs nine bits; all green, for example, gives 2 shifted left seven
        // times, which is 256.
        if ((byte) this.colorCode2 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode2 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            // A grey slot appends nothing and applies a mask with one bit per slot seen so far. In
            // the example above, the fourth slot gives 13 & 0xf = 13, which is unchanged.
            moseCode = moseCode & 0x3;
        }
        Log.d(logTitle, "updateColorCode colorCode2 moseCode=" + moseCode);

        if ((byte) this.colorCode3 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode3 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0x7;
        }
        Log.d(logTitle, "updateColorCode colorCode3 moseCode=" + moseCode);

        if ((byte) this.colorCode4 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode4 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0xf;
        }
        Log.d(logTitle, "updateColorCode colorCode4 moseCode=" + moseCode);

        if ((byte) this.colorCode5 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode5 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0x1f;
        }
        Log.d(logTitle, "updateColorCode colorCode5 moseCode=" + moseCode);

        if ((byte) this.colorCode6 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode6 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0x3f;
        }
        Log.d(logTitle, "updateColorCode colorCode6 moseCode=" + moseCode);

        if ((byte) this.colorCode7 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode7 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0x7f;
        }
        Log.d(logTitle, "updateColorCode colorCode7 moseCode=" + moseCode);

        if ((byte) this.colorCode8 == CODE_RED) {
            moseCode = (moseCode << 1) + 1;
        } else if ((byte) this.colorCode8 == CODE_GREEN) {
            moseCode = moseCode << 1;
        } else {
            moseCode = moseCode & 0xff;
        }
        Log.d(logTitle, "updateColorCode colorCode8 moseCode=" + moseCode);

        // Splits the value into high and low bytes. 13 gives 0 and 13; the all-red maximum of 511
        // (3, 7, 15 … 511) gives 1 and 255. The high byte therefore holds at most the leading
        // marker bit.
        int sendAllKey4 = moseCode / 256;
        Log.d(logTitle, "sendAllKey[4]=" + sendAllKey4);
        int sendAllKey5 = moseCode % 256;
        Log.d(logTitle, "sendAllKey[5]=" + sendAllKey5);

        // Both parts already fit in eight bits because the value never exceeds 511; the casts keep
        // the low eight bits.
        sendAllKey = new byte[] {(byte) sendAllKey4, (byte) sendAllKey5};
        Log.d(logTitle, "updateColorCode sendAllKey=" + Utilities.getHex(sendAllKey));

        // The HUD stays up until COLOR_CODE_SYNCED, the timeout or onDestroy dismisses it.
        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getResources().getString(R.string.lock_color_code_sync_title))
                .setDetailsLabel(getResources().getString(R.string.lock_color_code_sync_message));
        mHud.show();
        Log.d(logTitle, "mHud show");

        // Runs only if no sync confirmation removes it within SYNC_TIMEOUT. It closes the HUD and
        // shows a dialog whose button only closes it, and mColorCode is left unsaved in the
        // database.
        mSyncColorCodeRunnable = () -> {
            if (mHud != null) {
                mHud.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.lock_color_code_sync_title));
            builder.setMessage(getString(R.string.lock_color_code_sync_timeout_message));
            builder.setNeutralButton(R.string.ok, (dialogInterface, i) -> {
                // nothing
            });
            builder.show();
        };
        // Armed before anything is sent, so the wait is bounded even if the lock never answers.
        mHandler.postDelayed(mSyncColorCodeRunnable, SYNC_TIMEOUT);

        // If security has already passed, the payload is sent straight away. Otherwise a scan
        // request is broadcast with flags asking for a color-code update, and the payload goes out
        // later from the receiver when COLOR_CODE_CONNECTED arrives.
        if (Core.getInstance().isSecurityPassed()) {
            Bundle colorCodeBundle = new Bundle();
            colorCodeBundle.putByteArray("COLOR_CODE", sendAllKey);
            Intent i = new Intent("tw.com.velvetor.ezsmart.GATT_UPDATE_COLOR_CODE");
            i.putExtras(colorCodeBundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else {
            Intent i = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
            i.putExtra("SCAN_CONTROL_SWITCH", 1);
            i.putExtra("RUN_UPDATE_COLOR_CODE", 1);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * Actions this screen listens for while resumed: the connection made for a pending update, and
     * the lock's confirmation of the sync.
     */
    private IntentFilter lockColorCodeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.COLOR_CODE_CONNECTED");
        intentFilter.addAction("tw.com.velvetor.ezsmart.COLOR_CODE_SYNCED");
        return intentFilter;
    }

    /**
     * Handles both later steps of a sync and relies on updateColorCode having run first. The
     * connected branch forwards sendAllKey, and the synced branch uses the mHud and
     * mSyncColorCodeRunnable that updateColorCode set.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(logTitle, "action=" + action + " -------------");

            // Forwards the payload built in updateColorCode under the same COLOR_CODE key and
            // action used by the direct path there.
            if (action.contentEquals("tw.com.velvetor.ezsmart.COLOR_CODE_CONNECTED")) {
                Log.d(logTitle, "COLOR_CODE_CONNECTED sendAllKey=" + Utilities.getHex(sendAllKey));
                Bundle colorCodeBundle = new Bundle();
                colorCodeBundle.putByteArray("COLOR_CODE", sendAllKey);
                Intent i = new Intent("tw.com.velvetor.ezsmart.GATT_UPDATE_COLOR_CODE");
                i.putExtras(colorCodeBundle);
                LocalBroadcastManager.getInstance(LockColorCodeActivity.this).sendBroadcast(i);

            } else if (action.contentEquals("tw.com.velvetor.ezsmart.COLOR_CODE_SYNCED")) {
                // The edited code is saved only here, so a sync that times out leaves the database
                // as it was.
                DbAdapter.updateColorCode(mColorCode);
                mHandler.removeCallbacks(mSyncColorCodeRunnable);
                // Clearing the payload means a later COLOR_CODE_CONNECTED carries no code left
                // over from this sync.
                sendAllKey = null;
                mHud.dismiss();
            }
        }
    };

    /**
     * Reverse of getColorFromString, keyed on the low byte of a color. For example, a color whose
     * low byte equals CODE_RED returns red.
     */
    private String getStringFromColor(int color) {
        switch ((byte) color) {
            case CODE_GREEN: {
                return "green";
            }
            case CODE_GREY: {
                return "grey";
            }
            case CODE_RED: {
                return "red";
            }
        }
        // An unmatched color gives an empty name, which getColorFromString does not map to any of
        // the three colors.
        return "";
    }
}
