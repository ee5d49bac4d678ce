package tw.com.velvetor.EZSmart.Key;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.model.Key;

/**
 * The key list of one lock. It only owns the RecyclerView: the hosting activity decides which keys
 * to show and calls reloadShareKeyList.
 * <p/>
 * Activities containing this fragment MUST implement the {@link ShareKeyFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class ShareKeyFragment extends Fragment {
    private static final String logTitle = "ShareKeyFragment";

    private OnListFragmentInteractionListener mListener;
    private ShareKeyRecyclerViewAdapter mShareKeyRecyclerViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. from the layout).
     */
    public ShareKeyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sharekey_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter starts UpdateKeyActivity for result 110 through its context, so it gets the
        // host activity, which then receives the result.
        mShareKeyRecyclerViewAdapter = new ShareKeyRecyclerViewAdapter(getActivity(), ShareKeyContent.SHARE_KEY_ITEMS, mListener);
        recyclerView.setAdapter(mShareKeyRecyclerViewAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mShareKeyRecyclerViewAdapter = null;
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

    /**
     * Replaces every row with the given keys. Does nothing while the fragment has no view.
     */
    public void reloadShareKeyList(ArrayList<Key> keys) {
        if (mShareKeyRecyclerViewAdapter == null) {
            return;
        }
        Log.d(logTitle, "reloadShareKeyList size=" + (keys == null ? 0 : keys.size()));
        mShareKeyRecyclerViewAdapter.clearAllItem();
        mShareKeyRecyclerViewAdapter.loadAllShareKeyToFragment(keys);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ShareKeyContent.ShareKeyItem item);
    }
}
