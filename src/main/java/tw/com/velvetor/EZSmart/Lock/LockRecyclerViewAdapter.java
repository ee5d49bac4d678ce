/*
 * Shows each lock entry from a shared list as a row with its name, a battery word coloured by
 * level, a lock-type icon and a details button. The row whose device name matches the lock
 * selected in Core gets a green outline. Tapping a row passes its item to the fragment listener.
 * Tapping the icon opens ControlLockActivity, first broadcasting a disconnect if a lock is
 * selected, and the details button opens UpdateLockActivity for a result. The load, add, remove
 * and clear helpers change the data through LockContent or the list itself, then send the matching
 * RecyclerView notification through lockAdapter, which the constructor sets to this adapter.
 */
package tw.com.velvetor.EZSmart.Lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * {@link RecyclerView.Adapter} that can display a {@link LockContent.LockItem} and makes a call to the
 * specified {@link LockFragment.OnListFragmentInteractionListener}.
 */
public class LockRecyclerViewAdapter extends RecyclerView.Adapter<LockRecyclerViewAdapter.ViewHolder> {

    /**
     * Backing list for the rows, held by reference as passed in; every position used by binding
     * and notifications indexes into it.
     */
    private final List<LockContent.LockItem> mValues;
    private final LockFragment.OnListFragmentInteractionListener mListener;
    private Context mContext;

    private static final String logTitle = "LockRecyclerViewAdapter";

    /**
     * Set to this adapter in the constructor; the mutation helpers send their change notifications
     * through it.
     */
    public LockRecyclerViewAdapter lockAdapter;

    public LockRecyclerViewAdapter(Context context, final List<LockContent.LockItem> items, LockFragment.OnListFragmentInteractionListener listener) {
        lockAdapter = this;
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(logTitle, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_lock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.i(logTitle, "onBindViewHolder");
        // The item is kept on the holder so the row click listener hands over whatever item this
        // holder was last bound to.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).id);

        holder.mActionButton.setBackgroundResource(R.drawable.detail_button_selector);

        final Core core = Core.getInstance();
        // When no lock is selected, every row gets the unselected style.
        if (core.getSelectedLockConnect() != null) {
            // The selected lock's device name is compared against the item's deviceName, so a
            // renamed lock keeps its border.
            if (core.getSelectedLockConnect().getLockDeviceName().equals(mValues.get(position).deviceName)) {
                setSelectLockLayoutColor(holder);
            } else {
                defaultLockLayoutColor(holder);
            }
        } else {
            defaultLockLayoutColor(holder);
        }

        // A battery of 999 or more shows the no-value text; otherwise above 40 is normal, above 15
        // is low, and the rest asks for replacement. For example 41 shows normal, 40 shows low and
        // 15 shows replace.
        if (mValues.get(position).battery >= 999) {
            holder.mBatteryView.setText(R.string.lock_list_battery_value);
            holder.mBatteryView.setTextColor(ContextCompat.getColor(mContext, R.color.colorNoneBattery));
        } else if (mValues.get(position).battery > 40) {
            holder.mBatteryView.setText(R.string.lock_list_battery_normal_battery);
            holder.mBatteryView.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormalBattery));
        } else if (mValues.get(position).battery > 15) {
            holder.mBatteryView.setText(R.string.lock_list_battery_low_battery);
            holder.mBatteryView.setTextColor(ContextCompat.getColor(mContext, R.color.colorLowBattery));
        } else {
            holder.mBatteryView.setText(R.string.lock_list_battery_replace_battery);
            holder.mBatteryView.setTextColor(ContextCompat.getColor(mContext, R.color.colorReplaceBattery));
        }

        // The same "_K" marker in the registration id decides whether LockRegShowActivity waits
        // for a keypad read.
        if (mValues.get(position).deviceName.contains("_K")) {
            holder.mLockTypeView.setImageResource(R.mipmap.ic_pad);
        } else {
            holder.mLockTypeView.setImageResource(R.mipmap.ic_locked);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mLockTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Context context = v.getContext();
                String deviceName = mValues.get(position).deviceName;
                String id = mValues.get(position).id;

                // If any lock is already connected, disconnect it before going to ControlLockActivity
                if (core.getSelectedLockConnect() != null) {
                    // Sent through LocalBroadcastManager, so only receivers in this process
                    // registered for this action get it.
                    Intent intent = new Intent("tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                Bundle bData = new Bundle();
                // mContext is cast to Activity to start the screen, so the adapter must be built
                // with an Activity context.
                Intent it = new Intent(context, ControlLockActivity.class);

                // Order is device name first, then id; the details button below passes the reverse
                // order.
                bData.putStringArray("CONTROL_LOCK_NAME", new String[] {deviceName, id});
                it.putExtras(bData);
                ((Activity) mContext).startActivity(it);
            }
        });

        holder.mActionButton.setOnClickListener(new View.OnClickListener(){

           public void onClick(View view)
           {
               Context context = view.getContext();
               String name = mValues.get(position).id;
               String deviceName = mValues.get(position).deviceName;

               Bundle bData = new Bundle();
               // Order is id first, then device name, the reverse of CONTROL_LOCK_NAME.
               bData.putStringArray("UPDATE_LOCK_INFO", new String[] {name, deviceName});
               Intent updateLockIntent = new Intent(context, UpdateLockActivity.class);
               // Started with request code 10, so the result goes to the hosting activity's
               // onActivityResult.
               updateLockIntent.putExtras(bData);
               ((Activity) mContext).startActivityForResult(updateLockIntent, 10);
           }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Linear scan by exact device name that returns the first matching position. It returns -1
     * when nothing matches, including on an empty list or a null argument.
     */
    public int getItemByDeviceName(String deviceName) {
        for (int i=0; i<mValues.size(); i++) {
            if (mValues.get(i).deviceName.equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The single neutral button has an empty handler, so pressing it only closes the dialog.
     */
    private void showAlertDialog(String title, String text) {
        Log.d(logTitle, "showAlertDialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle(title);
        alertDialog.setMessage(text);

        alertDialog.setNeutralButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Unselected style: a 1px white stroke over the theme's window background colour.
     */
    public void defaultLockLayoutColor(final ViewHolder holder) {
        GradientDrawable gd = new GradientDrawable();
        int strokeColor = Color.parseColor("#FFFFFF");
        int fillColor = Color.parseColor("#FFFFFF");

        //Windows_BackgroudColor
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // windowBackground may resolve to a drawable instead of a colour; only colour types are
        // taken, otherwise the fill stays white.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            fillColor = typedValue.data;
        }

        gd.setColor(fillColor);
        gd.setStroke(1, strokeColor);

        holder.mLockLayout.setBackground(gd);
    }

    /**
     * Selected style: a 3px green stroke over a fixed white fill, ignoring the theme background.
     */
    public void setSelectLockLayoutColor(final ViewHolder holder) {
        GradientDrawable gd = new GradientDrawable();
        int strokeColor = Color.parseColor("#48E569");
        int fillColor = Color.parseColor("#FFFFFF");

        gd.setColor(fillColor);
        gd.setStroke(3, strokeColor);

        holder.mLockLayout.setBackground(gd);
    }

    /**
     * An empty list only refreshes the whole view. Otherwise each lock goes through
     * addNewLockToFragment, so any lock for which LockContent.addLockItem returns false raises no
     * notification.
     */
    public void loadAllLockToFragment(ArrayList<LockConnect> lockConnectList) {
        Log.d(logTitle, "loadAllLockToFragment -------");
        if (lockConnectList.size() == 0) {
            lockAdapter.notifyDataSetChanged();
        } else {
            for (LockConnect lockConnect : lockConnectList) {
                Log.d(logTitle, "loadAllLockToFragment lockConnect name=" + lockConnect.getLockName() + " deviceName=" + lockConnect.getLockDeviceName());
                addNewLockToFragment(lockConnect.getLockName(), lockConnect.getLockDeviceName(), lockConnect.getBattery());
            }
        }
    }

    public void addNewLockToFragment(String name, String deviceName, Integer battery)
    {
        boolean isAdd = LockContent.addLockItem(name, deviceName, battery);
        if (isAdd) {
            Log.d(logTitle, "Add new lock (" + name + ") to fragment list");
            // The insert is reported at the last index, which relies on addLockItem appending to
            // the same list held in mValues.
            lockAdapter.notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeLockFromFragment(String name, String deviceName) {
        // Matches by device name only; name is used just for logging. The item is taken out of
        // mValues directly, not through LockContent.
        int index = getItemByDeviceName(deviceName);

        if (index >= 0) {
            Log.d(logTitle, "Lock (" + name + ") is removed from fragment list");
            mValues.remove(index);
            lockAdapter.notifyItemRemoved(index);
        } else {
            Log.e(logTitle, "Lock (" + name + ") doesn't exist");
        }
    }

    public void clearAllItem() {
        Log.i(logTitle, "clearAllItem");
        // Nothing is cleared or notified when LockContent.ITEMS is null.
        if (LockContent.ITEMS != null) {
            LockContent.removeAllItem();
            lockAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's child views once per inflated layout, so rebinding a recycled row reuses
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mBatteryView;
        public final ImageView mLockTypeView;
        public final Button mActionButton;
        public final LinearLayout mLockLayout;

        /**
         * Reassigned on every bind and read by the row click listener.
         */
        public LockContent.LockItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mBatteryView = (TextView) view.findViewById(R.id.batteryTextView);
            mLockTypeView = (ImageView) view.findViewById(R.id.lockTypeImageView);
            mActionButton = (Button) view.findViewById(R.id.actionButton);
            mLockLayout = (LinearLayout) view.findViewById(R.id.lockLayout);
        }
    }
}
