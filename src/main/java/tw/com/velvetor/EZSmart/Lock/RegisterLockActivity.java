/*
 * Runs a four-page walkthrough for registering one lock and reacts to the registration outcome. On
 * creation it reads the lock name from the launching intent and stores it, with view stage 6, on
 * the shared Core instance. It then builds the pager and broadcasts a connection request in
 * "Register" mode for that name. Its local receiver, registered in onCreate and removed in
 * onDestroy, handles registration responses. SUCCESS opens MainActivity, while NOTINREG or
 * DUPLICATE shows an alert and broadcasts a failure carrying the lock name. Pause and resume
 * broadcast a background flag of 1 and 0.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.MainActivity;

public class RegisterLockActivity extends AppCompatActivity {
    private static final String logTitle = "RegisterLockActivity";

    /**
     * The receiver reaches the page adapter through this pager, which onCreate assigns before the
     * receiver is registered.
     */
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;

    /**
     * The lock being registered, from the REGISTER_LOCK_NAME extra; it is resent in the failure
     * broadcast.
     */
    private String mLockDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_lock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, since the bundle is used without a null check.
        mLockDeviceName = bundle.getString("REGISTER_LOCK_NAME");
        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName);

        // Both values are set on Core before any page exists; the ready button on page 4 writes
        // the same registration id again.
        Core.getInstance().setLockRegistrationId(mLockDeviceName);
        Core.getInstance().setLockViewStage(6);

        Log.d(logTitle, "LOCK_NAME=" + mLockDeviceName);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(mViewPager, mLockDeviceName);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Asks for a connection in register mode; the array order is {mode, lock name}.
        Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_SET_CONNECTION_DEVICE");
        Bundle extras = new Bundle();
        extras.putStringArray("CONNECTION_INFO", new String[] {"Register", mLockDeviceName});
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // LocalBroadcastManager.getInstance resolves to one application-wide manager, so using
        // this here and getApplicationContext() above reach the same receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegisterLockBroadcastReceiver, registerLockIntentFilter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag 1 marks the app as going to the background; onResume sends 0 for the same
        // action.
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no response is delivered to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegisterLockBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 20 is acted on; results for other requests are ignored.
        if (requestCode == 20) {
            closeRegistration();
        }
    }

    /**
     * Position i holds page i + 1, so position 3 is page 4, the only page with an enabled ready
     * button; the receiver relies on that index.
     */
    private void setupViewPager(ViewPager viewPager, String lockDeviceName) {
        MyAdapter adapter = new MyAdapter(getSupportFragmentManager());
        adapter.addFragment(RegisterLockActivityFragment.create(1, lockDeviceName), "1");
        adapter.addFragment(RegisterLockActivityFragment.create(2, lockDeviceName), "2");
        adapter.addFragment(RegisterLockActivityFragment.create(3, lockDeviceName), "3");
        adapter.addFragment(RegisterLockActivityFragment.create(4, lockDeviceName), "4");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by position; addFragment appends to
     * both, so they stay aligned.
     */
    static class MyAdapter extends FragmentPagerAdapter {

        private final List<RegisterLockActivityFragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(RegisterLockActivityFragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public RegisterLockActivityFragment getItem(int position) {
            // Returns the stored instance rather than building one; FragmentPagerAdapter asks for
            // it only when the fragment manager has no fragment for that position.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        /**
         * After a recreation the fragment manager hands back the page it restored, not the stored
         * one, so the page on screen is kept in its place.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RegisterLockActivityFragment fragment = (RegisterLockActivityFragment) super.instantiateItem(container, position);
            // Overwriting the slot makes getItem(3) in the receiver return the live page whose
            // countdown is running, not a detached copy.
            mFragments.set(position, fragment);
            return fragment;
        }

        public RegisterLockActivityFragment getFragment(int position) {
            return mFragments.get(position);
        }
    }

    /**
     * Handles registration responses; the HUD on page 4 stays up until a response stops it or its
     * countdown runs out.
     */
    private final BroadcastReceiver mRegisterLockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRegFailed = false;

            Log.d(logTitle, "onReceive action=" + intent.getAction());
            String action = intent.getAction();
            // Cleared for every received action before the match; the ready button on page 4 set
            // it to true.
            Core.getInstance().setHardResetRunning(false);
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE")) {
                String registrationStatus = intent.getStringExtra("REGISTRATION_STATUS");
                MyAdapter adapter = (MyAdapter) mViewPager.getAdapter();
                // Setting page 4's count to 0 makes its next tick, within about a second, dismiss
                // the HUD and end the countdown. This holds for any status, including ones matched
                // below by no branch.
                adapter.getItem(3).resetDismissCount();
                if (registrationStatus.equals("SUCCESS")) {
                    startActivity(new Intent(RegisterLockActivity.this, MainActivity.class));
                }
                else if (registrationStatus.equals("NOTINREG")) {
                    isRegFailed = true;
                    showAlertMessage(getString(R.string.failed_registration_title), getString(R.string.not_in_reg_mode));
                }
                else if (registrationStatus.equals("DUPLICATE")) {
                    isRegFailed = true;
                    showAlertMessage(getString(R.string.failed_registration_title), getString(R.string.duplicate_lock_registration));
                }
                // Both failure branches end here with one LOCK_REGISTRATION_FAILED broadcast;
                // SUCCESS and unmatched statuses send nothing.
                if (isRegFailed) {
                    Intent failIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_FAILED");
                    failIntent.putExtra("LOCK_DEVICE_NAME", mLockDeviceName);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failIntent);
                }
            }
        }
    };

    /**
     * The neutral button's listener does nothing; the dialog closes on the click itself.
     */
    private void showAlertMessage(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Matches only the registration response action, so the action check in the receiver passes
     * for every delivered intent.
     */
    private static IntentFilter registerLockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REGISTRATION_RESPONSE");

        return intentFilter;
    }

    private void closeRegistration() {

    }
}
