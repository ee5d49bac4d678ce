package tw.com.velvetor.EZSmart.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * The lock list of the main screen. Its rows are Core's LockConnect list, which LockService
 * rebuilds from the database and announces with LOCKCONNECT_LIST_REFRESH.
 * <p/>
 * Activities containing this fragment MUST implement the {@link LockFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class LockFragment extends Fragment {
    private static final String logTitle = "LockFragment";

    private OnListFragmentInteractionListener mListener;
    private LockRecyclerViewAdapter mLockRecyclerViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LockFragment() {
    }

    public static LockFragment newInstance() {
        return new LockFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter casts its context to Activity to start the control and settings screens, so
        // it gets the host activity. UpdateLockActivity's result (request code 10) then reaches
        // the host.
        mLockRecyclerViewAdapter = new LockRecyclerViewAdapter(getActivity(), LockContent.ITEMS, mListener);
        recyclerView.setAdapter(mLockRecyclerViewAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLockRecyclerViewAdapter = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLockBroadcastReceiver);
    }

    /**
     * LOCKCONNECT_LIST_REFRESH sent before this point is lost (the first one can come before the
     * fragment is resumed), so the list is also drawn from Core's list here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLockBroadcastReceiver, lockIntentFilter());
        reloadLockList();
    }

    /**
     * Redraws every row from Core's LockConnect list, which also redraws the border of the
     * selected lock. Does nothing while the fragment has no view.
     */
    public void reloadLockList() {
        showLockList(Core.getInstance().getLockConnectList());
    }

    private void showLockList(ArrayList<LockConnect> lockConnectList) {
        if (mLockRecyclerViewAdapter == null) {
            return;
        }
        mLockRecyclerViewAdapter.clearAllItem();
        if (lockConnectList != null) {
            mLockRecyclerViewAdapter.loadAllLockToFragment(lockConnectList);
        }
    }

    private final BroadcastReceiver mLockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("tw.com.velvetor.ezsmart.LOCKCONNECT_LIST_REFRESH")) {
                ArrayList<LockConnect> lockConnectList = intent.getParcelableArrayListExtra("LockConnectList");
                Log.d(logTitle, "LOCKCONNECT_LIST_REFRESH size=" + (lockConnectList == null ? 0 : lockConnectList.size()));
                showLockList(lockConnectList);
            }
        }
    };

    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.velvetor.ezsmart.LOCKCONNECT_LIST_REFRESH");

        return intentFilter;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LockContent.LockItem item);
    }
}
