/*
 * Shows the five keypad names and codes stored for one lock and lets the user rename each keypad.
 * onCreate attaches a watcher to each name field that copies the edit into the shared Lock and
 * saves it through DbAdapter, then loads that lock by the name in the LOCK_NAME extra. While the
 * screen is resumed, a local receiver listens for keypad-status broadcasts about the same lock and
 * reloads the fields from the database. Pausing and resuming also flip Core's background flag and
 * broadcast the new state.
 */
package tw.com.velvetor.EZSmart.keypad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Lock;

public class KeypadListActivity extends AppCompatActivity{
    private static final String logTitle = "KeypadListActivity";
    /**
     * Set from the launching intent in onCreate, which runs before onResume registers the
     * receiver, so broadcasts are always compared against a real name.
     */
    private String mKeypadListName;
    /**
     * Replaced on each setKeypadCodes call; all five watchers change and save this same instance,
     * so it must be loaded before any name field changes.
     */
    private Lock mLock;
    /**
     * Slots 1 to 5 pair each name field with the Lock's keypadName1 to keypadName5, and each code
     * view below with keypadCode1 to keypadCode5.
     */
    private EditText mKeypadNameEdit1;
    private EditText mKeypadNameEdit2;
    private EditText mKeypadNameEdit3;
    private EditText mKeypadNameEdit4;
    private EditText mKeypadNameEdit5;
    /**
     * Code views are display-only; no watcher is attached to them, so codes change here only when
     * setKeypadCodes reloads the lock.
     */
    private TextView mKeypadCodeView1;
    private TextView mKeypadCodeView2;
    private TextView mKeypadCodeView3;
    private TextView mKeypadCodeView4;
    private TextView mKeypadCodeView5;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        mKeypadNameEdit1 = (EditText)findViewById(R.id.keypad_name_edit1);
        mKeypadNameEdit2 = (EditText)findViewById(R.id.keypad_name_edit2);
        mKeypadNameEdit3 = (EditText)findViewById(R.id.keypad_name_edit3);
        mKeypadNameEdit4 = (EditText)findViewById(R.id.keypad_name_edit4);
        mKeypadNameEdit5 = (EditText)findViewById(R.id.keypad_name_edit5);
        mKeypadCodeView1 = (TextView) findViewById(R.id.keypad_code_textview1);
        mKeypadCodeView2 = (TextView) findViewById(R.id.keypad_code_textview2);
        mKeypadCodeView3 = (TextView) findViewById(R.id.keypad_code_textview3);
        mKeypadCodeView4 = (TextView) findViewById(R.id.keypad_code_textview4);
        mKeypadCodeView5 = (TextView) findViewById(R.id.keypad_code_textview5);

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        mKeypadNameEdit1.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                // Saves on every change, so typing "abc" one key at a time writes the lock three
                // times, with "a", "ab" and "abc".
                mLock.setKeypadName1(editable.toString());
                DbAdapter.updateLock(mLock);
            }

        });

        // Same pattern for slot 2, writing keypadName2 and saving the whole lock.
        mKeypadNameEdit2.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                mLock.setKeypadName2(editable.toString());
                DbAdapter.updateLock(mLock);
            }

        });

        mKeypadNameEdit3.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                mLock.setKeypadName3(editable.toString());
                DbAdapter.updateLock(mLock);
            }

        });

        mKeypadNameEdit4.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                mLock.setKeypadName4(editable.toString());
                DbAdapter.updateLock(mLock);
            }

        });

        mKeypadNameEdit5.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                mLock.setKeypadName5(editable.toString());
                DbAdapter.updateLock(mLock);
            }

        });

        // The extras are used without a null check, so this screen must be started with a
        // LOCK_NAME extra.
        Bundle extras = getIntent().getExtras();
        mKeypadListName = extras.getString("LOCK_NAME");
        // Runs after all five watchers are attached, so the setText calls inside fire them; since
        // setKeypadCodes assigns mLock before any setText, those writes go to the freshly loaded
        // lock.
        setKeypadCodes(mKeypadListName);
    }

    @Override
    protected void onPause(){
        super.onPause();

        Log.d(logTitle, "onPause");

        // Pairs with the register call in onResume, so keypad-status updates are handled only
        // while this screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKeypadListReceiver);

        // Background 1 marks the app as leaving the foreground; onResume sends 0 on the same
        // action after clearing the flag.
        Core.getInstance().setInBackground(true);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(KeypadListActivity.this).sendBroadcast(intent);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Log.d(logTitle, "onResume");

        // DbAdapter is initialised on every resume, before the receiver is registered and can
        // reach setKeypadCodes.
        DbAdapter.init(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(mKeypadListReceiver, keypadListFilter());

        Core.getInstance().setInBackground(false);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(KeypadListActivity.this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The toolbar up arrow enabled in onCreate is handled the same way as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        Log.d(logTitle, "[onBackPressed]");
    }

    /**
     * Reloads the named lock through DbAdapter.getLock and copies its five name and code pairs
     * into the views; called once from onCreate and again from the receiver whenever a matching
     * status broadcast arrives.
     */
    public void setKeypadCodes(String keypadLockName){
        Log.d(logTitle, "setKeypadCodes keypadLockName=" + keypadLockName);
        mLock = DbAdapter.getLock(keypadLockName);

        Log.d(logTitle, "setKeypadCodes keypadName1=" + mLock.getKeypadName1());
        Log.d(logTitle, "setKeypadCodes keypadName2=" + mLock.getKeypadName2());


        // Setting the text fires this slot's watcher, which stores the just-loaded name back into
        // mLock and saves it unchanged.
        mKeypadNameEdit1.setText(mLock.getKeypadName1());
        mKeypadCodeView1.setText(mLock.getKeypadCode1());
        mKeypadCodeView1.invalidate();

        mKeypadNameEdit2.setText(mLock.getKeypadName2());
        mKeypadCodeView2.setText(mLock.getKeypadCode2());
        mKeypadCodeView1.invalidate();

        mKeypadNameEdit3.setText(mLock.getKeypadName3());
        mKeypadCodeView3.setText(mLock.getKeypadCode3());
        mKeypadCodeView3.invalidate();

        mKeypadNameEdit4.setText(mLock.getKeypadName4());
        mKeypadCodeView4.setText(mLock.getKeypadCode4());
        mKeypadCodeView4.invalidate();

        mKeypadNameEdit5.setText(mLock.getKeypadName5());
        mKeypadCodeView5.setText(mLock.getKeypadCode5());
        mKeypadCodeView5.invalidate();
    }

    /**
     * Active only between onResume and onPause, and filtered by keypadListFilter to one action.
     */
    private final BroadcastReceiver mKeypadListReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            Log.d(logTitle, "mKeypadListReceiver action=" + action);
            switch (action) {
                case "tw.com.velvetor.ezsmart.LOCK_READ_KEYPAD_STATUS":
                    // A broadcast for lock "A" while this screen shows lock "B" is ignored; only a
                    // name equal to mKeypadListName reloads the fields.
                    String keypadLockName = mKeypadListName;
                    String lockName = intent.getExtras().getString("LOCK_NAME");
                    Log.d(logTitle, "LOCK_READ_KEYPAD_STATUS lockName=" + lockName + " keypadLockName=" + keypadLockName);
                    if(lockName.equals(keypadLockName)) {
                        Log.d(logTitle, "setKeypadCodes");
                        setKeypadCodes(keypadLockName);
                    }
                    break;
            }
        }
    };

    /**
     * Holds a single action, so the switch in mKeypadListReceiver only ever sees
     * LOCK_READ_KEYPAD_STATUS.
     */
    private static IntentFilter keypadListFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_READ_KEYPAD_STATUS");
        return intentFilter;
    }
}
