/*
 * Opens the keypad registration layout for a keypad described by a string array passed under the
 * Keypad_Registration_Info extra. onCreate stores that array and reads its second element; beyond
 * that the activity only tracks foreground state, setting Core's background flag and broadcasting
 * APP_IN_BACKGROUND with Background 1 on pause and 0 on resume.
 */
package tw.com.velvetor.EZSmart.keypad;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;

public class KeypadRegistrationActivity extends AppCompatActivity{
    private int mDismissCount = 0;
    /**
     * Registration data kept for the activity's lifetime; onCreate reads element 1 as keypadName.
     */
    private String[] mkeypadRegInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_registration);

        //Add Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        //get keypad registration info from intent parameter
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry this extra with at least two elements, since index 1 is
        // read right away; a missing extra or a shorter array throws here.
        mkeypadRegInfo = extras.getStringArray("Keypad_Registration_Info");
        String keypadName = mkeypadRegInfo[1];

    }

    @Override
    protected void onPause(){
        super.onPause();

        // Flag first, then broadcast, so Core already reports background when listeners run.
        Core.getInstance().setInBackground(true);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(KeypadRegistrationActivity.this).sendBroadcast(intent);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Core.getInstance().setInBackground(false);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(KeypadRegistrationActivity.this).sendBroadcast(intent);
    }
}
