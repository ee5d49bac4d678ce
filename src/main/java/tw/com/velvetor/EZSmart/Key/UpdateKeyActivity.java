/*
 * Shows one stored key, found by the UUID passed in the UPDATE_KEY_INFO extra. Its name is
 * editable, and its slot, type, lock option and validity period are shown as labels. Removing it
 * queues a deleteKey Task for the key's lock, deletes the key from the database and returns result
 * 40 or 50 depending on the caller name in the extra; the Up button saves the edited name before
 * closing. While the screen is in front it listens for share-key removal broadcasts and shows a
 * dialog when one names this key's lock, and onPause/onResume report background state to Core and
 * to local listeners.
 */
package tw.com.velvetor.EZSmart.Key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Task;

public class UpdateKeyActivity extends AppCompatActivity {
    private final static String logTitle = "UpdateKeyActivity";
    private EditText mUpdateKeyNameTxt;
    /**
     * Loaded once in onCreate and used by the labels, the rename on Up, the deletion and the
     * broadcast check.
     */
    private Key mKey;
    /**
     * Caller name from the extra; only "ShareKeyActivity" gives result 40 on removal, and any
     * other value gives 50.
     */
    private String mParentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_key);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle bundle = getIntent().getExtras();
        // Throws when the activity starts without extras; the array must hold the key UUID first
        // and the caller name second.
        Objects.requireNonNull(bundle);
        final String[] keyInfo = bundle.getStringArray("UPDATE_KEY_INFO");
        final String keyUUID = keyInfo[0];
        mParentActivity = keyInfo[1];

        // A key must exist for this UUID, since its fields are read right away.
        mKey = DbAdapter.getKeyUsingUUID(keyUUID);
        Log.d(logTitle, "keyUUID=" + mKey.getUuid() +
                " keyName=" + mKey.getName() +
                " assignedSlot=" + mKey.getAssignedSlot());

        Button removeKeyBtn = (Button)findViewById(R.id.removeKeyButton);
        // Multiplying by white and adding white saturates every color channel, so the button
        // background is drawn white whatever its tint.
        removeKeyBtn.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF,0xFFFFFFFF));
        removeKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the key and its lock, so the Task carries the stored slot, encrypted
                // key and lock device name.
                Key key = DbAdapter.getKeyUsingUUID(keyUUID);
                Lock lock = DbAdapter.getLock(key.getLockDeviceName());
                final Task task = new Task();
                task.setLockID(lock.getDeviceName());
                task.setAssignedSlot(key.getAssignedSlot());
                task.setKeyEncryptedID(key.getEncryptedKey());
                task.setKeyID(key.getUuid());
                task.setMessage(key.getName() + " " + getResources().getString(R.string.remove_key_message));
                task.setEvent("deleteKey");

                Log.d(logTitle, "deleteKey ####### Remove Key Task #######");
                Log.d(logTitle, "deleteKey lockID=" + lock.getDeviceName());
                Log.d(logTitle, "deleteKey assignedSlot=" + key.getAssignedSlot());

                // Queues the removal for the lock as a stored Task, then deletes the key row; the
                // Task fields were already filled from the key above.
                DbAdapter.insertTask(task);
                DbAdapter.deleteKey(mKey);

                // Result 40 for the share-key caller and 50 otherwise lets the caller tell which
                // list the removal came from.
                if(mParentActivity.equals("ShareKeyActivity")) {
                    setResult(40);
                }
                else {
                    setResult(50);
                }

                finish();
            }
        });

        mUpdateKeyNameTxt = (EditText)findViewById(R.id.updateKeyNameText);
        mUpdateKeyNameTxt.setText(mKey.getName());

        TextView keySlotLabel = (TextView)findViewById(R.id.keyNumberLabel);
        keySlotLabel.setText(mKey.getAssignedSlot().toString());

        Log.d(logTitle, "keyType=" + mKey.getType());
        TextView keyTypeLabel = (TextView)findViewById(R.id.keyTypeLabel);
        // Maps the one-letter type code to its label; any other code leaves the layout's default
        // text.
        switch (mKey.getType()) {
            case "A":
                keyTypeLabel.setText(getText(R.string.key_type_owner));
                break;
            case "M":
                keyTypeLabel.setText(getText(R.string.key_type_family));
                break;
            case "G":
                keyTypeLabel.setText(getText(R.string.key_type_guest));
                break;
            case "F":
                keyTypeLabel.setText(getText(R.string.key_type_keyfob));
                break;
            default:
                break;
        }

        TextView lockOptionLabel = (TextView)findViewById(R.id.lockOptionType);
        // Same for the lock option code: unknown values leave the label unchanged.
        switch (mKey.getLockOption()) {
            case "Prim":
                lockOptionLabel.setText(getText(R.string.lock_option_prim_desc));
                break;
            case "Sec":
                lockOptionLabel.setText(getText(R.string.lock_option_sec_desc));
                break;
            case "None":
                lockOptionLabel.setText(getText(R.string.lock_option_none));
                break;
            case "Both":
                lockOptionLabel.setText(getText(R.string.lock_option_both));
                break;
            default:
                break;
        }

        LinearLayout lockOptionLayout = findViewById(R.id.lockOptionLayout);
        LinearLayout lockOptionSeperatorLayout = findViewById(R.id.lockOptionSeperatorLayout);
        String deviceName = mKey.getLockDeviceName();
        // The lock option row applies only to locks whose device name contains "_X2"; INVISIBLE
        // hides it but keeps its space in the layout.
        if (deviceName.contains("_X2")) {
            lockOptionLayout.setVisibility(View.VISIBLE);
            lockOptionSeperatorLayout.setVisibility(View.VISIBLE);
        }
        else {
            lockOptionLayout.setVisibility(View.INVISIBLE);
            lockOptionSeperatorLayout.setVisibility(View.INVISIBLE);
        }

        TextView keyStartDateLabel = (TextView)findViewById(R.id.keyStartDateLabel);
        // Types A and M have no expiry; other types show the start time as month/day/year
        // hours:minutes in the default locale.
        if(mKey.getType().equals("A") || mKey.getType().equals("M")) {
            keyStartDateLabel.setText(R.string.key_no_expiration);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            String startDate = dateFormat.format(mKey.getStartTime());
            keyStartDateLabel.setText(startDate);
        }

        TextView keyEndDateLabel = (TextView)findViewById(R.id.keyEndDateLabel);
        // Same rule for the end time.
        if(mKey.getType().equals("A") || mKey.getType().equals("M")) {
            keyEndDateLabel.setText(R.string.key_no_expiration);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            String endDate = dateFormat.format(mKey.getEndTime());
            keyEndDateLabel.setText(endDate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as in the background and broadcasts Background=1; unregistering here pairs
        // with registering in onResume, so alerts arrive only while this screen is in front.
        Core.getInstance().setInBackground(true);
        Intent i = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        i.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKeyUpdateBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: Background=0 is broadcast and the receiver is registered again each
        // time the screen returns.
        Core.getInstance().setInBackground(false);
        Intent i = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        i.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        LocalBroadcastManager.getInstance(this).registerReceiver(mKeyUpdateBroadcastReceiver, updateKeyIntentFilter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Up button saves the edited name; leaving by the system back does not call
        // updateKey.
        if (id == android.R.id.home) {
            mKey.setName(mUpdateKeyNameTxt.getText().toString());
            DbAdapter.updateKey(mKey);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default back behavior closes the screen without saving the name; the alert's OK button
        // uses it too.
        super.onBackPressed();
    }

    /**
     * Only share-key removal broadcasts reach the receiver.
     */
    private static IntentFilter updateKeyIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY");
        return intentFilter;
    }

    private final BroadcastReceiver mKeyUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_REMOVE_SHARE_KEY")) {
                Log.d(logTitle, "LOCK_REMOVE_SHARE_KEY");

                String lockName = intent.getStringExtra("LOCK_NAME");
                // LOCK_NAME must be present; removals for other locks are ignored, and a match
                // shows an alert.
                if (lockName.equals(mKey.getLockDeviceName())) {
                    String message = mKey.getName() + " " + context.getResources().getString(R.string.alert_msg_delete_key);
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateKeyActivity.this);
                    builder.setTitle(getString(R.string.key_expired_title));
                    builder.setMessage(message);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the screen through onBackPressed, so the edited name is not
                            // saved.
                            onBackPressed();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    };
}
