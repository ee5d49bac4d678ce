/*
 * Shows the stored lock event records as a list, or an empty-message layout when no records were
 * passed in. onCreateView reads the records, locks and keys from the fragment arguments and has
 * the adapter rebuild the shared RecordContent.ITEMS from them. While the fragment is resumed, a
 * local broadcast receiver listens for two actions: one empties the list, and the other re-reads
 * all three lists from DbAdapter and reloads. The host activity must implement
 * OnListFragmentInteractionListener, which receives taps on rows.
 */
package tw.com.velvetor.EZSmart.Record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Record;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RecordFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class RecordFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column gives a vertical list; larger values give a grid with that many columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Stays null when the empty layout was shown, because the adapter is only built when there are
     * records.
     */
    private RecordRecyclerViewAdapter mRecordRecyclerViewAdapter;

    private static final String logTitle = "RecordFragment";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordFragment() {
    }

    @SuppressWarnings("unused")
    public static RecordFragment newInstance(int columnCount) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // All three lists come from the arguments under these keys, and the record count alone
        // decides which layout is inflated.
        ArrayList<Record> queryRecordsList = getArguments().getParcelableArrayList("RecordFromDB");
        ArrayList<Lock> queryLockList = getArguments().getParcelableArrayList("LockList");
        ArrayList<Key> queryKeysList = getArguments().getParcelableArrayList("KeyList");
        if (queryRecordsList.size() > 0) {
            view = inflater.inflate(R.layout.fragment_record_list, container, false);

            // Set the adapter
            if (view instanceof RecyclerView) {
                Context context = view.getContext();
                RecyclerView recyclerView = (RecyclerView) view;
                // A count of 0 or 1 uses a linear layout; for example, 3 gives a three-column
                // grid.
                if (mColumnCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
                }
                // The adapter works on the static RecordContent.ITEMS list itself, so items added
                // through RecordContent are the rows it shows.
                mRecordRecyclerViewAdapter = new RecordRecyclerViewAdapter(RecordContent.ITEMS, mListener, context);
                recyclerView.setAdapter(mRecordRecyclerViewAdapter);

                // ITEMS is static and keeps items from earlier views, so it is emptied first;
                // otherwise old rows would stay, and records whose ids are already present would
                // be skipped by the duplicate check.
                mRecordRecyclerViewAdapter.clearAllRecordItem();
                mRecordRecyclerViewAdapter.loadAllRecordToFragment(queryRecordsList, queryLockList, queryKeysList);

            }
        } else { //show an empty message when there are no records
            view = inflater.inflate(R.layout.fragment_list_empty, container, false);
            TextView empty_text = ((TextView) view.findViewById(R.id.emptyMessage));
            empty_text.setText(R.string.record_list_empty);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive row taps.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Unregistering here pairs with the registration in onResume, so the receiver reacts only
        // while the fragment is resumed.
        mLocalBroadcastManager.unregisterReceiver(mRecordBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mLocalBroadcastManager.registerReceiver(mRecordBroadcastReceiver, lockIntentFilter());

    }

    private final BroadcastReceiver mRecordBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action strings must match those added in lockIntentFilter; any other action is
            // ignored.
            if (action.equals("tw.com.velvetor.ezsmart.LOCK_CLEAR_ALL_RECORD")) {

                Log.d(logTitle, "mRecordBroadcastReceiver LOCKCONNECT_LIST_REFRESH");
                if (mRecordRecyclerViewAdapter != null)
                    mRecordRecyclerViewAdapter.clearAllRecordItem();
            } else if (action.equals("tw.com.velvetor.ezsmart.LOCK_REFRESH_LOG")) {
                Log.d(logTitle, "mRecordBroadcastReceiver LOCK_REFRESH_LOG");
                // When the empty layout was shown there is no adapter, so neither action changes
                // anything; the list appears only once the view is created again with records.
                if (mRecordRecyclerViewAdapter != null) {
                    ArrayList<Lock> queryLockList = DbAdapter.getLockList();
                    ArrayList<Key> queryKeysList = DbAdapter.getAllKeyList();
                    // The lists are fetched fresh from DbAdapter instead of from the arguments, so
                    // the reload reflects records stored after the fragment was created.
                    ArrayList<Record> queryRecordsList = DbAdapter.getRecordList();

                    mRecordRecyclerViewAdapter.clearAllRecordItem();
                    mRecordRecyclerViewAdapter.loadAllRecordToFragment(queryRecordsList, queryLockList, queryKeysList);
                }
            }
        }
    };

    /**
     * Builds a new filter holding exactly the two actions that onReceive handles.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_CLEAR_ALL_RECORD");
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCK_REFRESH_LOG");

        return intentFilter;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the RecordItem bound to the row that was tapped.
         */
        void onListFragmentInteraction(RecordContent.RecordItem item);
    }
}
