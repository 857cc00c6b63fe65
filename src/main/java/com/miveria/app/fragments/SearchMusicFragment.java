/*
 * Search page with list type 0, filled only by the search button, which empties the list and
 * requests the field's text from WebServiceManager.searchMusic at offset 0. loadListData is empty,
 * so no further pages load by scrolling. On first login both the list and the search field are
 * emptied.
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

public class SearchMusicFragment extends BaseMusicListFragment {

    private static SearchMusicFragment mInstance;

    /**
     * Creates the single instance once and stores list type 0 in its arguments for onCreate to
     * read back.
     */
    public static synchronized SearchMusicFragment getInstance() {
        if (mInstance == null) {
            mInstance = new SearchMusicFragment();
            Bundle args = new Bundle();
            args.putInt(Constants.LIST_TYPE, 0);
            mInstance.setArguments(args);
        }
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mListType = getArguments().getInt(Constants.LIST_TYPE);
        // The first-login flag is shared with MyMusicFragment, which is created later and clears
        // it, so both lists are emptied for a new user.
        if (VKPreferenceManager.isFirstLogin()) {
            mListData.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // On first login the search field is emptied along with the list.
        if (VKPreferenceManager.isFirstLogin()) {
            mSearchField.setText("");
        }
        // Shows the search controls that MyMusicFragment hides.
        mSearchField.setVisibility(View.VISIBLE);
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old results are cleared and the view refreshed before the request, and every
                // search asks for the first page at offset 0.
                mListData.clear();
                mAdapter.notifyDataSetChanged();
                WebServiceManager.searchMusic(mSearchField.getText().toString(), 0, new Callback<ArrayList<Audio>>() {
                    @Override
                    public void success(ArrayList<Audio> audios, Response response) {

                        // Results go into the list emptied when the button was pressed.
                        mListData.addAll(audios);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The callback can arrive after the fragment is detached, and the Toast
                        // needs an attached activity.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.operation_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        return v;
    }

    @Override
    protected void loadListData() {

    }

    @Override
    protected int getPageIndex() {
        // The search page's index in the pager.
        return Constants.SEARCH_MUSIC_POS;
    }
}
