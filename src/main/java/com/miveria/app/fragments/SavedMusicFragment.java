/*
 * The saved tab: a single shared BaseMusicListFragment tagged with list type 1, with the search
 * controls hidden, whose list comes from the local audio table instead of the network. Each row
 * becomes an Audio whose url is a file path under the current user's download folder, so playing
 * it reads the local file.
 */
package com.miveria.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveria.app.data.model.Audio;
import com.miveria.app.utils.Constants;
import com.miveria.app.utils.VKPreferenceManager;

public class SavedMusicFragment extends BaseMusicListFragment {

    /**
     * Shared through getInstance. The tests set it back to null through reflection to mimic a
     * fresh process.
     */
    private static SavedMusicFragment mInstance;

    /**
     * Single shared instance. list_type 1 is read back in onCreate.
     */
    public static synchronized SavedMusicFragment getInstance() {
        if (mInstance == null) {
            mInstance = new SavedMusicFragment();
            Bundle args = new Bundle();
            args.putInt(Constants.LIST_TYPE, 1);
            mInstance.setArguments(args);
        }
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are present whenever the fragment came from getInstance, and also after
        // recreation, because the framework restores them.
        if (getArguments() != null)
            mListType = getArguments().getInt(Constants.LIST_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // This tab lists the downloaded files, so the search controls are hidden.
        mSearchField.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.GONE);

        return v;
    }

    /**
     * Lists the current user's downloaded tracks, each played from its file.
     */
    @Override
    protected void loadListData() {
        String owner = VKPreferenceManager.getOwnerId();
        String folder = Environment.getExternalStorageDirectory() + "/Download/vkmusic/" + owner + "/";
        // Only this owner's rows are selected, so another account signed in on the same device
        // sees none of them.
        Cursor c = mDb.rawQuery("select _id, artist, name, duration from audio where owner = ?",
                new String[]{owner});
        while (c.moveToNext()) {
            mListData.add(new Audio(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                    folder + c.getString(0)));
        }
        c.close();
        // The rows are appended to mListData first, and the adapter is told only once, after the
        // loop.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getPageIndex() {
        // Must match this fragment's position 1 in MusicFragment's tab list.
        return Constants.SAVED_MUSIC_POS;
    }
}
