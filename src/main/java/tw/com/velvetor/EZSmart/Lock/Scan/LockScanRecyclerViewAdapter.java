/*
 * Binds the shared lock scan list to rows and runs the wait after a lock is tapped. Tapping a name
 * containing "_C" opens registration at once. Any other name is saved in Core as the hardware
 * version check ID, a progress HUD is shown, a scan control switch of 1 is broadcast, and
 * scheduleDismiss starts a one-second countdown in mDismissCount. The activity's receiver ends the
 * wait early through cancelProgressHud on a version reply or syncFailedProgressHud on a failure
 * reply; both only change the count that the next tick reads.
 */
package tw.com.velvetor.EZSmart.Lock.Scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

import tw.com.velvetor.EZSmart.Lock.RegisterLockActivity;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;

public class LockScanRecyclerViewAdapter extends RecyclerView.Adapter<LockScanRecyclerViewAdapter.ViewHolder> {

    private static final String logTitle = LockScanRecyclerViewAdapter.class.getSimpleName();

    /**
     * This is the same list object as LockScan.ITEMS when the activity builds the adapter, so
     * LockScan's static methods change what this adapter shows.
     */
    private final List<LockScan.LockScanItem> mValues;
    private KProgressHUD mHud;
    /**
     * Ticks left in the countdown: above 4 the HUD shows the waiting text, from 1 to 4 it shows
     * the failure text, and at 0 it closes.
     */
    private int mDismissCount = 0;
    private final Handler mHandler = new Handler();

    /**
     * Plain alias of this adapter, used for change notifications.
     */
    public LockScanRecyclerViewAdapter lockAdapter = this;

    private Context mContext;

    public LockScanRecyclerViewAdapter(Context context, List<LockScan.LockScanItem> items) {
        mContext = context;
        mValues = items;
    }

    @Override
    public LockScanRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(logTitle, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_lock_scan_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LockScanRecyclerViewAdapter.ViewHolder holder, int position) {
        final String title = mValues.get(position).title;
        holder.mTitleView.setText(title);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title.contains("_C")) {
                    Bundle bundle = new Bundle();
                    // Starting an activity from mContext requires the adapter to be built with an
                    // Activity, as the scan activity does.
                    Intent intent  = new Intent(mContext, RegisterLockActivity.class);
                    bundle.putString("REGISTER_LOCK_NAME", title);
                    intent.putExtras(bundle);
                    ((Activity) mContext).startActivity(intent);
                } else {
                    // The activity reads this ID back when the version reply arrives, to choose
                    // the lock passed to the next screen.
                    Core.getInstance().setHwVersionCheckID(title);
                    Core.getInstance().setHwVersionVerifyOn(true);
                    Core.getInstance().setLockViewStage(7);

                    // 64 one-second ticks: the detail label counts 60 down to 1 while waiting,
                    // then 4 ticks show the failure text. A countdown still running from an
                    // earlier tap ends here, with its HUD.
                    mHandler.removeCallbacksAndMessages(null);
                    if (mHud != null) {
                        mHud.dismiss();
                    }
                    mDismissCount = 64;
                    mHud = KProgressHUD.create(mContext).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(mContext.getResources().getString(R.string.lock_scan_progress_title))
                            .setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_progress_detail) + " " + (mDismissCount - 4));

                    mHud.show();
                    scheduleDismiss();

                    Intent mCtrlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    mCtrlIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(mCtrlIntent);
                }
            }
        });
    }

    // Counts down once per second; the last four ticks show the sync failure before dismissing
    private void scheduleDismiss() {
        // The Handler uses the looper of the thread that made the adapter. Each tick posts the
        // next, and the chain ends when the count reaches 0 or another item is tapped.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Reached after cancelProgressHud or after the failure ticks; the HUD is closed
                // and no further tick is posted.
                if (mDismissCount == 0) {
                    mHud.dismiss();
                } else if ((mDismissCount < 5) && (mDismissCount > 0) ) {
                    // Each of these ticks broadcasts a switch value of 0 again and rewrites the
                    // failure text; starting from a count of 4 they run at counts 4, 3, 2 and 1.
                    Intent mCtrlIntent = new Intent("tw.com.velvetor.ezsmart.LOCK_SCAN_CONTROL");
                    mCtrlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(mCtrlIntent);

                    mHud.setLabel(mContext.getResources().getString(R.string.lock_scan_sync_failed));
                    mHud.setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_try_again));
                    mHud.setCancellable(true);
                    mDismissCount--;
                    scheduleDismiss();
                } else {
                    // Decrements before updating the label, so the first tick after a fresh count
                    // of 64 reads 63 and shows 59, and a count of 5 shows 1.
                    mDismissCount--;
                    mHud.setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_progress_detail) + " " + (mDismissCount - 4));
                    scheduleDismiss();
                }
            }
        }, 1000);
    }

    /**
     * A count of 0 makes the next pending tick close the HUD; if no tick is pending, nothing else
     * happens.
     */
    public void cancelProgressHud() {
        mDismissCount = 0;
    }

    public void syncFailedProgressHud() {
        // Only lowers the count, so a failure reply that arrives during the last four ticks does
        // not restart them; a count of 30 drops to 4.
        if (mDismissCount > 4) {
            mDismissCount = 4;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.titleTextView);
        }

        @Override
        public String toString() {
            return mTitleView.toString();
        }
    }

    public void addNewLockScan(String name) {
        if (LockScan.checkDuplicateLockScanItem(name)) {
            Log.d(logTitle,"Add new lock (" + name + ") to fragment list");
            LockScan.addLockScanItem(name);
            // The new item was appended to the shared list that backs mValues, so its position is
            // the last index.
            lockAdapter.notifyItemInserted(getItemCount() - 1);
        }
    }

    public void clearAllItem() {
        Log.i(logTitle, "clearAllItem");
        // Skips the full refresh when the list is already empty.
        if (LockScan.ITEMS.size() > 0) {
            LockScan.removeAllItem();
            lockAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
