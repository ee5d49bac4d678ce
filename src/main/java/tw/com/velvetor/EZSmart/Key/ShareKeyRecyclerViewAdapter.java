/*
 * Backs a RecyclerView list of shared keys. Each row shows a ShareKeyContent.ShareKeyItem's key
 * name, passes row taps to the fragment's listener, and opens UpdateKeyActivity for that key's id
 * from the chevron button. Rows are added through ShareKeyContent.addKeyItem, removed from the
 * held list by id, or cleared through ShareKeyContent, and each change is followed by the matching
 * notify call.
 */
package tw.com.velvetor.EZSmart.Key;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.model.Key;

public class ShareKeyRecyclerViewAdapter extends RecyclerView.Adapter<ShareKeyRecyclerViewAdapter.ViewHolder> {
    private final static String logTitle = "ShareKeyViewAdapter";
    /**
     * The list given to the constructor is held, not copied, and is read for every row and count.
     */
    private final List<ShareKeyContent.ShareKeyItem> mValues;
    private final ShareKeyFragment.OnListFragmentInteractionListener mListener;
    /**
     * Must be an Activity, because the chevron handler casts it to start UpdateKeyActivity for a
     * result.
     */
    private Context mContext;
    public ShareKeyRecyclerViewAdapter shareKeyAdapter = this;

    public ShareKeyRecyclerViewAdapter(Context context, List<ShareKeyContent.ShareKeyItem> items, ShareKeyFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sharekey, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The item is kept on the holder so the click handlers, which run later, use the item
        // bound now rather than a position that inserts or removals may shift.
        holder.mItem = mValues.get(position);
        holder.mKeyNameView.setText(mValues.get(position).keyName);
        holder.mNavButton.setBackgroundResource(R.mipmap.ic_chevron_right_black_24dp);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mListener)
                    mListener.onListFragmentInteraction(holder.mItem);
            }
        });
        holder.mNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String id = holder.mItem.id;

                Bundle bundle = new Bundle();
                // UpdateKeyActivity reads this array as key id then caller name;
                // "ShareKeyActivity" makes it return result 40 instead of 50 after a removal.
                bundle.putStringArray("UPDATE_KEY_INFO", new String[] {id, "ShareKeyActivity"});

                Intent intent = new Intent(context, UpdateKeyActivity.class);
                intent.putExtras(bundle);

                ((Activity)mContext).startActivityForResult(intent, 110);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Linear scan returning the first index whose id equals the given one, or -1: with ids
     * "a","b", "b" gives 1 and "c" gives -1.
     */
    public int getItemById(String id) {
        for(int i = 0; i < mValues.size(); i++) {
            if(mValues.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null or empty lists do nothing; keys that ShareKeyContent does not accept are skipped
     * without a notify.
     */
    public void loadAllShareKeyToFragment(ArrayList<Key> keys) {
        if(keys == null) return;
        if(keys.size() <= 0) return;

        for(Key key:keys) {
            addNewShareKeyToFragment(key.getUuid(), key.getName(), key.getLockDeviceName());
        }
    }

    /**
     * The insert is announced at the last position, which matches only when addKeyItem appends to
     * the list this adapter holds.
     */
    public void addNewShareKeyToFragment(String id, String keyName, String deviceName) {
        if(ShareKeyContent.addKeyItem(id, keyName, deviceName)) {
            Log.d(logTitle, "Add new key (" + keyName + ") to fragment list");
            this.shareKeyAdapter.notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Lookup is by id; the name only appears in the log.
     */
    public void removeShareKeyFromFragment(String keyName, String id) {
        int position = getItemById(id);
        if (position >= 0) {
            Log.d(logTitle, "Key (" + keyName + ") is removed from fragment list");
            mValues.remove(position);
            this.shareKeyAdapter.notifyItemRemoved(position);
        } else {
            Log.e(logTitle, "Key (" + keyName + ") doesn't exist");
        }
    }

    /**
     * Nothing happens when the shared list is null; otherwise every row is redrawn.
     */
    public void clearAllItem() {
        Log.i(logTitle, "clearAllItem");
        if (ShareKeyContent.SHARE_KEY_ITEMS != null) {
            ShareKeyContent.removeAllKeyItem();
            shareKeyAdapter.notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mKeyNameView;
        public final Button mNavButton;
        public ShareKeyContent.ShareKeyItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mKeyNameView = (TextView) view.findViewById(R.id.shareKeyName);
            mNavButton = (Button) view.findViewById(R.id.shareNavButton);
        }
    }
}
