/*
 * Shows a single button that mirrors a lock's state and sends lock or unlock requests as local
 * broadcasts. While the fragment is resumed, its receiver handles status broadcasts by setting the
 * button image, the activity title and the cached state. The click handler reads that cached state
 * to choose which request to send. Alert broadcasts are shown as a dialog. The receiver is
 * registered in onResume and unregistered in onPause, so updates arrive only while the fragment is
 * in the foreground.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.main.Core;

public class ControlFragment extends Fragment {
    private static final String logTitle = "ControlFragment";
    private Button   mControlButton;
    /**
     * Cached lock state: 0 locked, 1 unlocked, 2 disconnected. Written only by the receiver and by
     * view creation, and read by the click handler.
     */
    private Integer  mControlButtonStatus;
    private boolean  mIsInBackground;

    public ControlFragment() {
    }

    public static ControlFragment newInstance() {
        return new ControlFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_control, container, false);

        mControlButton = (Button)view.findViewById(R.id.controlButton);
        mControlButton.setBackgroundResource(R.mipmap.ic_disconnected);
        // Each new view starts as disconnected, so clicks do nothing until a status broadcast
        // arrives.
        mControlButtonStatus = 2;
        mControlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sends the opposite of the last reported state. For example, status 0 sends the
                // unlock request. The image does not change here; it waits for the next status
                // broadcast. State 2, or any other value, matches no case, so the click is
                // ignored.
                switch ( mControlButtonStatus )
                {
                case 0: // Locked
                    // send broadcast to unlock
                    Intent unlockIntent = new Intent("tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR");
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(unlockIntent);
                    break;
                case 1: // Unlocked
                    // send broadcast to lock
                    Intent lockIntent = new Intent("tw.com.velvetor.ezsmart.GATT_LOCK_DOOR");
                    LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(lockIntent);
                    break;
                }

            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.i(logTitle, "onPause");
        // Pairs with the registration in onResume, so the receiver never touches the views or the
        // activity while paused.
        LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i(logTitle, "onResume");
        LocalBroadcastManager.getInstance( getActivity() ).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    public void onButtonPressed(Uri uri) {
    }

    private final BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final Core coreInstance = Core.getInstance();
            if ( action.equals("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS") )
            {
                // A missing extra defaults to 1, so the broadcast is treated as unlocked.
                int LockStatus = intent.getIntExtra("LOCK_STATUS", 1);
                Log.d(logTitle, "FragmentControlReceiver LOCK_STATUS=" + LockStatus);
                switch ( LockStatus )
                {
                case 0: // Locked
                    getActivity().setTitle(coreInstance.getPeripheralName());
                    mControlButton.setBackgroundResource(R.mipmap.ic_locked);
                    mControlButtonStatus = 0;
                    break;
                case 1: // Unlocked
                    getActivity().setTitle(coreInstance.getPeripheralName());
                    mControlButton.setBackgroundResource(R.mipmap.ic_unlock);
                    mControlButtonStatus = 1;
                    break;
                // Any value other than 0 or 1, such as 5, falls through to here. It shows the
                // disconnected image and resets the title to fixed text.
                case 2: // Disconnected
                default:
                    getActivity().setTitle("ezsmart");
                    mControlButton.setBackgroundResource(R.mipmap.ic_disconnected);
                    mControlButtonStatus = 2;
                    break;
                }
            }
            else if ( action.equals("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE") ) {
                Log.d(logTitle, "LockControlReceiver GATT_ALERT_MESSAGE");
                // Expects a string array with the title at index 0 and the message at index 1.
                final String[] paramsList = intent.getExtras().getStringArray("ALERT_MESSAGE_INFO");
                final String title         = paramsList[0];
                final String message       = paramsList[1];
                Utilities.showAlertMessage(getActivity(), title, message);
            }
        }
    };

    /**
     * Builds a new filter for each registration, holding only the two actions the receiver
     * handles. The lock and unlock requests this fragment sends are not matched.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE");

        return intentFilter;
    }
} // eof
