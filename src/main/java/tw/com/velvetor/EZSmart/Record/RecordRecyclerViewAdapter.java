/*
 * Turns database records into display rows and binds them to a RecyclerView over a list shared
 * with RecordContent. For each record, loadAllRecordToFragment works out a lock name from the lock
 * list and an event label from the key number in its detail: a keypad name, a key name or the
 * owner label. It then adds the row through RecordContent and notifies the view of the insertion.
 * clearAllRecordItem empties the shared list and redraws, and row taps go to the listener passed
 * in.
 */
package tw.com.velvetor.EZSmart.Record;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Record;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RecordContent.RecordItem} and makes a call to the
 * specified {@link RecordFragment.OnListFragmentInteractionListener}.
 */
public class RecordRecyclerViewAdapter extends RecyclerView.Adapter<RecordRecyclerViewAdapter.ViewHolder> {

    private final List<RecordContent.RecordItem> mValues;
    private final RecordFragment.OnListFragmentInteractionListener mListener;
    /**
     * Always this adapter, set in the constructor; insert and change notifications go through it.
     */
    private RecordRecyclerViewAdapter recordAdapter;
    private static final String logTitle = "RecordRecyViewAdapter";
    private Context mContext;

    public RecordRecyclerViewAdapter(List<RecordContent.RecordItem> items, RecordFragment.OnListFragmentInteractionListener listener, Context context) {
        recordAdapter = this;
        // The list is kept by reference; the fragment passes RecordContent.ITEMS, so additions and
        // clears made through RecordContent are what this adapter shows.
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is reset on every bind, so a click on a recycled row reports the item it now
        // shows, not the one it first held.
        holder.mItem = mValues.get(position);
        holder.mLockNameView.setText(mValues.get(position).device);
        holder.mDateTimeView.setText(mValues.get(position).dateTime);
        holder.mLogView.setText(mValues.get(position).log);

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
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void loadAllRecordToFragment(ArrayList<Record> queryRecordsList, ArrayList<Lock> queryLockList, ArrayList<Key> queryKeysList) {

        //Filtrate Record list between Lock list and Keys list
        if (queryRecordsList.size() > 0 && queryLockList.size() > 0 && queryKeysList.size() > 0) {

            for (Record record : queryRecordsList) {

                Log.d(logTitle, "loadAllRecordToFragment eventId=" + record.getEventID() + " eventDevice=" + record.getEventDevice() + " eventDetail=" + record.getEventDetail());
                // The raw device name is shown unless a lock with the same device name is found
                // below.
                String lockName = record.getEventDevice();
                Integer keyNum = null;
                // With no matching lock this stays a new Lock, and the keypad branch reads its
                // keypad names.
                Lock mLock = new Lock();
                // The characters at index 1 and 2 of the event detail hold the key number. For
                // example, "x13..." gives "13", which is 13, and "x 5..." gives " 5", which is 5.
                // A detail shorter than three characters, or a non-numeric pair, gives 0, a slot no
                // key holds, so the detail is shown as stored.
                String keyNumString = "";
                try {
                    keyNumString = record.getEventDetail().substring(1, 3);
                    keyNum = Integer.parseInt(keyNumString.trim().replaceAll("\\s+", " "));
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    keyNum = 0;
                }
                // The stored detail text is the fallback label when no rule below replaces it.
                String keyEvent = record.getEventDetail();
                for (Lock lock : queryLockList) {

                    if (lock.getDeviceName().equals(record.getEventDevice())) {
                        lockName = lock.getName();
                        mLock = lock;
                        break;
                    }
                }

                Log.d(logTitle, "loadAllRecordToFragment lockName=" + lockName + " keyNum=" + keyNum + " keyNumString=" + keyNumString);

                //keypad devices ("_K") with key numbers 11-15 use the keypad name
                if (record.getEventDevice().contains("_K") && keyNum >= 11 && keyNum < 16) {
                    switch (keyNum) {
                        case 11:
                            keyEvent = mLock.getKeypadName1() != null ? mLock.getKeypadName1() + " " + mContext.getResources().getString(R.string.key_open_lock) : "#1 Keypad " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        case 12:
                            keyEvent = mLock.getKeypadName2() != null ? mLock.getKeypadName2() + " " + mContext.getResources().getString(R.string.key_open_lock) : "#2 Keypad " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        case 13:
                            keyEvent = mLock.getKeypadName3() != null ? mLock.getKeypadName3() + " " + mContext.getResources().getString(R.string.key_open_lock) : "#3 Keypad " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        case 14:
                            keyEvent = mLock.getKeypadName4() != null ? mLock.getKeypadName4() + " " + mContext.getResources().getString(R.string.key_open_lock) : "#4 Keypad " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        case 15:
                            keyEvent = mLock.getKeypadName5() != null ? mLock.getKeypadName5() + " " + mContext.getResources().getString(R.string.key_open_lock) : "#5 Keypad " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        // The default case is never reached, because the condition above limits
                        // keyNum to 11 through 15.
                        default:
                            break;
                    }
                }
                //otherwise find the key assigned to this slot
                else if (!keyNum.equals(1)) {
                    for (Key key : queryKeysList) {
                        if (key.getAssignedSlot().equals(keyNum)) {
                            keyEvent = key.getName() + " " + mContext.getResources().getString(R.string.key_open_lock);
                            break;
                        }
                    }
                } else {//keyNum: 1 for Owner
                    keyEvent = mContext.getString(R.string.key_type_owner) + " open lock";
                }
                // Formats the month, day and 24-hour time with no year, in the device's default
                // locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
                String dateTime = dateFormat.format(record.getEventTime());

                // The event id becomes the item id, which RecordContent uses to skip records that
                // are already listed.
                addNewRecordToFragment(record.getEventID().toString(), lockName, dateTime, keyEvent);
            }
        }
    }

    private void addNewRecordToFragment(String id, String device, String dateTime, String log) {
        // Only a record that RecordContent accepted is announced, and it was appended, so its
        // position is the last index, getItemCount() - 1.
        if (RecordContent.addRecordItem(id, device, dateTime, log)) {
            Log.d(logTitle, "Add new record (" + id + ") to fragment list");
            recordAdapter.notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Announces a full change because every row is removed at once; the fragment calls this before
     * each reload and on the clear-all broadcast.
     */
    void clearAllRecordItem() {
        RecordContent.removeAllItem();
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the three text views once per row view, so binding only sets their text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mLockNameView;
        final TextView mDateTimeView;
        final TextView mLogView;
        RecordContent.RecordItem mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mLockNameView = view.findViewById(R.id.lock_name_view);
            mDateTimeView = view.findViewById(R.id.date_time_view);
            mLogView = view.findViewById(R.id.log_view);
        }

    }
}
