package tw.com.velvetor.EZSmart.Key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;

/**
 * Lists the keys stored for one lock. A key opens UpdateKeyActivity, where it can be renamed or
 * removed. The list is read from the database again on every resume and whenever the lock confirms
 * a key deletion (LOCK_REFRESH_SHARE_KEY, sent only while the view stage is 9).
 */
public class ShareKeyActivity extends AppCompatActivity implements ShareKeyFragment.OnListFragmentInteractionListener {
    private static final String logTitle = "ShareKeyActivity";

    private String mLockDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_key);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_key_title);

        // The starting intent must carry SHARE_KEY_INFO; index 0 is the lock's device name.
        Bundle bundle = getIntent().getExtras();
        String[] shareKeyInfo = bundle.getStringArray("SHARE_KEY_INFO");
        mLockDeviceName = shareKeyInfo[0];
        Log.d(logTitle, "mLockDeviceName=" + mLockDeviceName);
    }

    /**
     * Stage 9 lets LeGatt announce confirmed key deletions to this screen. Background=0 is
     * broadcast besides setting the Core flag: the Background=1 broadcast of the screen left behind
     * is delivered after this method and would otherwise leave the flag set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        Core.getInstance().setLockViewStage(9);
        Core.getInstance().setInBackground(false);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        LocalBroadcastManager.getInstance(this).registerReceiver(mShareKeyBroadcastReceiver, shareKeyIntentFilter());
        reloadShareKeyList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        Core.getInstance().setInBackground(true);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShareKeyBroadcastReceiver);
    }

    /**
     * UpdateKeyActivity answers request 110 with result 40 after removing a key (RESULT_CANCELED
     * after a rename). onResume runs right after this and reloads the list, which covers both, so
     * nothing is reloaded here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTitle, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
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
     * A row tap opens the key like the row's chevron does, for result 110.
     */
    @Override
    public void onListFragmentInteraction(ShareKeyContent.ShareKeyItem item) {
        Log.d(logTitle, "onListFragmentInteraction key=" + item.keyName);
        Bundle bundle = new Bundle();
        bundle.putStringArray("UPDATE_KEY_INFO", new String[] {item.id, "ShareKeyActivity"});
        Intent intent = new Intent(this, UpdateKeyActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 110);
    }

    /**
     * Shows the keys of this lock as stored in key_table now.
     */
    private void reloadShareKeyList() {
        ShareKeyFragment fragment = (ShareKeyFragment) getSupportFragmentManager().findFragmentById(R.id.shareKeyFragment);
        if (fragment != null) {
            fragment.reloadShareKeyList(DbAdapter.getKeyListForLock(mLockDeviceName));
        }
    }

    private final BroadcastReceiver mShareKeyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_REFRESH_SHARE_KEY")) {
                Log.d(logTitle, "LOCK_REFRESH_SHARE_KEY");
                reloadShareKeyList();
            }
        }
    };

    private static IntentFilter shareKeyIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REFRESH_SHARE_KEY");

        return intentFilter;
    }
}
