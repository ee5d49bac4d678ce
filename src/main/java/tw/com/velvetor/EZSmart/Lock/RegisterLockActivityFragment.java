/*
 * Shows one page of the lock registration walkthrough, chosen by a page number from 1 to 4 that is
 * passed with the lock name as a two-string argument. Only page 4 enables its ready button.
 * Tapping it sets the hard-reset flag and registration id on Core, shows a spinning HUD with a
 * 30-second countdown driven by handler posts, and broadcasts a scan-control request. The
 * countdown ends when it reaches zero, when the activity calls resetDismissCount, or when the
 * fragment is destroyed. Abort finishes the host activity.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;

public class RegisterLockActivityFragment extends Fragment {
    private static final String logTitle = "RegisterLockFragment";

    private int mPageNumber;
    /**
     * Seconds left on the HUD countdown; once it is 0, the next tick dismisses the HUD instead of
     * rescheduling.
     */
    private int mDismissCount = 0;
    private String mLockDeviceName;

    /**
     * Stays null until the ready button is tapped.
     */
    private KProgressHUD mHud;
    // Created with the fragment on the main thread, so the countdown may update the HUD.
    private final Handler mHandler = new Handler();

    /**
     * The page number is stored as a string so both values fit one string array. Fragment
     * arguments are restored after recreation, so the page and lock name survive it.
     */
    public static RegisterLockActivityFragment create(int pageNumber, String lockDeviceName) {
        RegisterLockActivityFragment fragment = new RegisterLockActivityFragment();
        Log.d(logTitle, "lockDeviceName=" + lockDeviceName);
        Bundle args = new Bundle();
        args.putStringArray("FRAGMENT_INFO", new String[] {String.valueOf(pageNumber), lockDeviceName});
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With the count at 0, the next pending tick dismisses the HUD and posts no further tick.
     */
    public void resetDismissCount() {
        this.mDismissCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] fragmenrArgument = getArguments().getStringArray("FRAGMENT_INFO");
        // Element 0 is the page number written by create and element 1 is the lock name.
        mPageNumber = Integer.parseInt(fragmenrArgument[0]);
        mLockDeviceName = fragmenrArgument[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_register_lock, container, false);

        // Pages 1 to 3 grey out and disable the ready button; page 4 enables it in green. Any
        // other number keeps the layout's defaults.
        switch (mPageNumber) {
            case 1:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register1);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 2:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register2);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 3:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register3);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 4:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register4);
                rootView.findViewById(R.id.readyButton).setEnabled(true);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorGreen);
                break;
        }

        rootView.findViewById(R.id.readyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTitle, "LOCK_REGISTRATION");
                Core.getInstance().setHardResetRunning(true);
                Core.getInstance().setLockRegistrationId(mLockDeviceName);
                // Starting from 30, ticks show 29 down to 0, one per second. A 31st tick finds 0
                // and dismisses, about 31 seconds after the tap.
                mDismissCount = 30;
                mHud = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getResources().getString(R.string.lock_registration_progress_title))
                        .setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + mDismissCount);
                mHud.show();
                // The countdown starts before the scan request is sent, so the HUD runs regardless
                // of any response timing.
                scheduleDismiss();
                Intent intent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                // A switch value of 1 is sent with the scan-control action.
                intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        rootView.findViewById(R.id.abortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abort closes the walkthrough without sending any registration or failure
                // broadcast.
                getActivity().finish();
            }
        });

        return rootView;
    }

    /**
     * The countdown ends with the fragment: its ticks read the fragment's resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // The HUD exists only if the ready button was tapped on this page.
        if (mHud != null) {
            mHud.dismiss();
        }
    }

    // Counts down once a second, updating the HUD, and dismisses it at zero.
    private void scheduleDismiss() {
        final Runnable r = new Runnable() {
            public void run() {
                if (mDismissCount == 0) {
                    // Dismissal posts no new runnable, which ends the chain.
                    mHud.dismiss();
                }
                else {
                    mDismissCount --;
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + mDismissCount);
                    // Each tick posts a fresh runnable, so the chain ends only when the count
                    // reaches 0 or the fragment is destroyed.
                    scheduleDismiss();
                }
            }
        };

        // The first tick runs one second after the tap; each later tick is posted one second after
        // the one before.
        mHandler.postDelayed(r, 1000);
    }

}
