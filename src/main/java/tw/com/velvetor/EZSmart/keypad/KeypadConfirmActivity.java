/*
 * Shows the keypad confirmation layout under a toolbar with an up arrow and an empty title, and
 * otherwise only reports whether the app is in front. Each pause sets Core's background flag and
 * broadcasts APP_IN_BACKGROUND with a Background extra of 1; each resume clears the flag and sends
 * 0 on the same action.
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

public class KeypadConfirmActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_confirm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The flag is updated before the broadcast goes out, so Core already holds the new value
        // when any listener of this action runs.
        Core.getInstance().setInBackground(true);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 1);
        LocalBroadcastManager.getInstance(KeypadConfirmActivity.this).sendBroadcast(intent);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Core.getInstance().setInBackground(false);
        Intent intent = new Intent("tw.com.velvetor.ezsmart.APP_IN_BACKGROUND");
        intent.putExtra("Background", 0);
        LocalBroadcastManager.getInstance(KeypadConfirmActivity.this).sendBroadcast(intent);
    }
}
