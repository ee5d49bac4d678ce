/*
 * Shows the passcode from index 1 of the REGISTER_LOCK_SUCCESS_INFO array after a lock
 * registration, and opens MainActivity when OK is pressed.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.MainActivity;

public class LockRegSuccessActivity extends AppCompatActivity {

    private static final String logTitle = "LockRegSuccess";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_reg_success);

        Bundle bData = getIntent().getExtras();
        String[] info = bData.getStringArray("REGISTER_LOCK_SUCCESS_INFO");
        // Index 0 holds the lock id and is not shown. A missing extra, or an array shorter than
        // two, throws here.
        String passcode = info[1];

        Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");
        // Replaces the stage 6 that LockRegShowActivity set in Core.
        Core.getInstance().setLockViewStage(4);

        TextView passcodeTextView = (TextView) findViewById(R.id.passcode_text_view);
        passcodeTextView.setBackgroundResource(R.color.colorPasscode);
        passcodeTextView.setText(passcode);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new MainActivity with no flags; this screen is not finished here.
                startActivity(new Intent(LockRegSuccessActivity.this, MainActivity.class));
            }
        });
    }
}
