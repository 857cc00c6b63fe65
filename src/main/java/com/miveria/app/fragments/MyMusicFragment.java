/*
 * Shows the user's own tracks as list type 2, fetched a page at a time from
 * WebServiceManager.getUsersMusic with the current list size as the offset, and hides the base
 * class's search controls. A single shared instance comes from getInstance. On first login it
 * empties its list and clears the flag that SearchMusicFragment also reads.
 */
package com.miveria.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.miveria.app.R;
import com.miveria.app.data.WebServiceManager;
import com.miveria.app.data.model.Audio;
import com.miveria.app.utils.Constants;
import com.miveria.app.utils.VKPreferenceManager;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyMusicFragment extends BaseMusicListFragment {

    private static MyMusicFragment mInstance;


    /**
     * Creates the single instance once and stores list type 2 in its arguments, which onCreate
     * reads back.
     */
    public static synchronized MyMusicFragment getInstance() {
        if (mInstance == null) {
            mInstance = new MyMusicFragment();
            Bundle args = new Bundle();
            args.putInt(Constants.LIST_TYPE, 2);
            mInstance.setArguments(args);
        }
        return mInstance;
    }

    public MyMusicFragment() {
        super();
        // Starts the inherited list empty when the instance is constructed.
        mListData.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. The first-login flag is shared with SearchMusicFragment, which
        // is created first and leaves it set; it is cleared here, once both lists are emptied.
        if (VKPreferenceManager.isFirstLogin()) {
            mListData.clear();
            VKPreferenceManager.setFirstLogin(false);
        }
        super.onCreate(savedInstanceState);
        // The list type comes from the arguments set in getInstance.
        if (getArguments() != null)
            mListType = getArguments().getInt(Constants.LIST_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mSearchField.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    protected void loadListData() {
        isPrefetching = true;
        // The offset is the number of tracks already held, so each call asks for the next page;
        // with 40 loaded, the request starts at 40.
        WebServiceManager.getUsersMusic(mListData.size(), new Callback<ArrayList<Audio>>() {
            @Override
            public void success(ArrayList<Audio> audios, Response response) {
                // Appends the new page to the existing list.
                mListData.addAll(audios);
                mAdapter.notifyDataSetChanged();
                isPrefetching = false;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The callback can arrive after the fragment is detached, and the Toast needs an
                // attached activity.
                if (isAdded()) {
                    System.out.println("error" + retrofitError.getMessage());
                    Toast.makeText(getActivity(), getResources().getString(R.string.operation_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected int getPageIndex() {
        return Constants.MY_MUSIC_POS;
    }
}
