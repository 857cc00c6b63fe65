/*
 * Base tab of a music screen. It shows a list of tracks, plays a tapped track through the parent
 * MusicFragment and downloads tracks to external storage. Subclasses fill mListData in
 * loadListData, which runs when the view is built over an empty list and again when the scroll
 * prefetcher fires. The parent steps through tracks with getNextAudio and clears the highlight
 * with resetPlaylist, while mCurrentPlayingPosition holds the row marked as playing. Saved track
 * ids are read from the local database into a list shared by every tab. Each download runs in
 * DownloadFileAsync, which posts a progress notification and reports a new file to the parent.
 */
package com.miveria.app.fragments;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.miveria.app.MusicListAdapter;
import com.miveria.app.R;
import com.miveria.app.data.model.Audio;
import com.miveria.app.utils.DBHelper;
import com.miveria.app.utils.ScrollPrefetcher;
import com.miveria.app.utils.VKPreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

public abstract class BaseMusicListFragment extends Fragment {
    protected MusicListAdapter mAdapter;
    /**
     * Final, so every add and clear below acts on the one list object handed to the adapter.
     */
    protected final ArrayList<Audio> mListData = new ArrayList<>();
    protected EditText mSearchField;
    protected ImageButton mSearchButton;
    protected SQLiteDatabase mDb;
    protected ScrollPrefetcher mScrollPrefetcher;
    /**
     * Checked by the prefetch listener so no load starts while it is set. Nothing in this class
     * sets it, so subclasses own it.
     */
    protected boolean isPrefetching;
    /**
     * mCurrentPlayingPosition may stop indexing the list once the data is replaced, which is why
     * reads of it are guarded. mListType goes to the adapter, and the value 1 turns off loading on
     * scroll.
     */
    protected int mCurrentPlayingPosition, mListType;
    /**
     * Both are replaced on each download tap. Each task keeps its own builder but posts through
     * this shared manager.
     */
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    // Shared by every tab, so a saved track shows as saved in each list.
    private static final ArrayList<Long> mSavedMusicList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy. A download task, which may end after that, writes
        // through a handle of its own.
        mDb = new DBHelper(getActivity()).getWritableDatabase();
        // Refills the saved-id list before the view, and with it the adapter, is made.
        getSavedAudios();
    }

    /**
     * Rebuilds the shared saved-id list from the first column of every audio row whose owner is
     * the current owner id. A null cursor leaves the list empty.
     */
    protected void getSavedAudios() {
        mSavedMusicList.clear();

        Cursor c = mDb.rawQuery("select * from audio where owner = " +
                VKPreferenceManager.getOwnerId(), null);
        if (c != null) {
            while (c.moveToNext()) {
                mSavedMusicList.add(c.getLong(0));
            }
            c.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.music_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fires as scrolling nears the end and loads the next page, unless a load is under way or
        // the list type is 1.
        mScrollPrefetcher = new ScrollPrefetcher(list, new ScrollPrefetcher.PrefetchListener() {
            @Override
            public void onPrefetch() {
                if (!isPrefetching && mListType != 1) loadListData();
            }
        });
        list.setOnScrollListener(mScrollPrefetcher);
        mSearchField = (EditText) view.findViewById(R.id.search_field);
        mSearchButton = (ImageButton) view.findViewById(R.id.search);
        // The adapter gets the shared saved-id list so it can mark saved rows.
        mAdapter = new MusicListAdapter(getActivity(), mListData, mListType,
                new MusicListAdapter.AudioClickListener() {
                    @Override
                    public void onClick(int position) {
                        try {
                            // The old row's flag is cleared before the new one is set. A stored
                            // position that no longer indexes the list (a new, shorter result)
                            // lands in the catch, and the row is played all the same.
                            mListData.get(mCurrentPlayingPosition).setIsPlaying(false);
                        } catch (Exception e) {
                            Log.d("error", "wrong mCurrentPlayingPosition, cancelling skipped");
                        }
                        mCurrentPlayingPosition = position;
                        mListData.get(position).setIsPlaying(true);
                        // A full redraw, since both the old and the new row change. The parent is
                        // then told to reset its playlists, record this tab's index and play the
                        // track.
                        mAdapter.notifyDataSetChanged();

                        ((MusicFragment) getParentFragment()).resetPlaylists();
                        ((MusicFragment) getParentFragment()).setCurrentPlayingFragment(getPageIndex());
                        ((MusicFragment) getParentFragment()).playAudio(mListData.get(position));
                    }

                    @Override
                    public void onDownloadClick(int position) {
                        // Marks the row as downloading at once, so it redraws before the task
                        // starts.
                        Audio item = mListData.get(position);
                        item.setIsDownloading(true);
                        mAdapter.notifyItemChanged(position);
                        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        mBuilder = new NotificationCompat.Builder(getActivity());
                        // Ongoing, so the user cannot swipe the notification away while the
                        // download runs.
                        mBuilder.setOngoing(true);
                        mBuilder.setContentTitle(getResources().getString(R.string.title_section3))
                                .setSmallIcon(R.mipmap.download);

                        // The track id, cast to int, is the notification id; onPreExecute,
                        // onProgressUpdate and onPostExecute all post or cancel under it.
                        new DownloadFileAsync((int) item.getId(), getActivity(), item.getAuthor() + " - " + item.getName(), position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getUrl(), item);
                    }
                }, mSavedMusicList);
        list.setAdapter(mAdapter);

        // Only an empty list triggers a load, so a view rebuilt over kept data does not fetch
        // again.
        if (mListData.size() == 0) loadListData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes only this fragment's handle. Downloads use their own.
        mDb.close();
    }

    /**
     * Fills mListData and notifies mAdapter. It is called from onCreateView and from the
     * prefetcher.
     */
    protected abstract void loadListData();

    /**
     * With repeat, returns the current row unchanged. Otherwise it unmarks that row, moves one row
     * back or forward (or to a random row with shuffle), wraps the index and marks the new row. It
     * returns the row at the resulting position.
     */
    public Audio getNextAudio(boolean repeat, boolean shuffle, boolean isPrev) {
        // An emptied list (a new search still loading) has no next track; null stops playback.
        if (mListData.isEmpty()) return null;
        if (!repeat) {
            int listSize = mListData.size();

            // Guarded as in onClick, since the stored position may be past the end of a replaced
            // list.
            try {
                mListData.get(mCurrentPlayingPosition).setIsPlaying(false);
                mAdapter.notifyItemChanged(mCurrentPlayingPosition);
            } catch (Exception e) {
                Log.d("error", "wrong mCurrentPlayingPosition, cancelling skipping");
            }
            if (!shuffle) {
                if (isPrev) mCurrentPlayingPosition--;
                else mCurrentPlayingPosition++;
            } else {
                Random r = new Random();
                // Each row of the list equally likely.
                mCurrentPlayingPosition = r.nextInt(listSize);
            }
            // Wraps both ends. With 5 rows, previous from 0 gives -1 and then 4, and next from 4
            // gives 5 and then 0. A stale position of 7 also steps to 8 and then to 0.
            if (mCurrentPlayingPosition < 0) mCurrentPlayingPosition = listSize - 1;
            if (mCurrentPlayingPosition > listSize - 1) mCurrentPlayingPosition = 0;
            mListData.get(mCurrentPlayingPosition).setIsPlaying(true);
            mAdapter.notifyItemChanged(mCurrentPlayingPosition);
        }
        return mListData.get(mCurrentPlayingPosition);
    }

    /**
     * Unmarks the playing row and sets the position back to 0, but only while the position still
     * indexes the list. Otherwise nothing changes and the old position stays.
     */
    public void resetPlaylist() {
        if (mListData.size() > mCurrentPlayingPosition) {
            mListData.get(mCurrentPlayingPosition).setIsPlaying(false);
            mAdapter.notifyItemChanged(mCurrentPlayingPosition);
            mCurrentPlayingPosition = 0;
        }
    }

    /**
     * Index of this tab, passed to the parent as the playing fragment.
     */
    protected abstract int getPageIndex();

    /**
     * Appends a newly saved track as the last row and records its id as saved for every tab.
     */
    public void notifySavedAudio(Audio audio) {
        mListData.add(audio);
        mSavedMusicList.add(audio.getId());
        mAdapter.notifyItemInserted(mListData.size() - 1);
    }

    /**
     * Downloads one track in the background. Execute it with the URL string and the Audio item as
     * the two params. Progress arrives as percentage strings, and the result string is always
     * null.
     */
    class DownloadFileAsync extends AsyncTask<Object, String, String> {
        private int mCode;
        private Context mContext;
        private String mTitle;
        private Audio mSavedAudio;
        private double mSpeed;
        private long mRemaining;
        private int mPosition;
        // The builder made for this download, so a second download does not take over its
        // notification.
        private final NotificationCompat.Builder mBuilder = BaseMusicListFragment.this.mBuilder;

        /**
         * code is the notification id, and position is the row to unmark when the task ends.
         */
        public DownloadFileAsync(int code, Context context, String title, int position) {
            mCode = code;
            mContext = context;
            mTitle = title;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A determinate bar at 0 of 100, with the track title replacing the section title set
            // on tap.
            mBuilder.setProgress(100, 0, false);
            mBuilder.setContentTitle(mTitle);
            mNotifyManager.notify(mCode, mBuilder.build());
        }

        @Override
        protected String doInBackground(Object... params) {
            ContentValues cv;
            System.out.println("came to background");
            int count;
            File outputFile = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                Audio item = (Audio) params[1];
                // Files go under Download/vkmusic/<owner id>/ on external storage, named <track
                // id>.mp3.
                File file = new File(Environment.getExternalStorageDirectory() + "/Download/vkmusic/" + VKPreferenceManager.getOwnerId() + "/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                outputFile = new File(Environment.getExternalStorageDirectory() + "/Download/vkmusic/" + VKPreferenceManager.getOwnerId() + "/" + item.getId() + ".mp3");
                // A file already there counts as downloaded. Nothing is fetched or inserted, and
                // mSavedAudio stays null.
                if (!outputFile.exists()) {
                    URL url = new URL((String) params[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // Used only to work out percentages.
                    int lengthOfFile = connection.getContentLength();
                    Log.d("ANDRO_ASYNC", "Length of file: " + lengthOfFile);

                    input = new BufferedInputStream(url.openStream());
                    output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/vkmusic/" + VKPreferenceManager.getOwnerId() + "/" + item.getId() + ".mp3");

                    byte data[] = new byte[4096];
                    long total = 0;
                    long startingTime = System.currentTimeMillis();
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percentage of bytes read, so 400,000 of 2,000,000 gives 20. The 100L
                        // keeps the product in long range for large files.
                        int progress = (int) ((100L * total) / lengthOfFile);
                        // Update the notification only on every 10 percent
                        if (progress % 10 == 0) {
                            // Several chunks can share one percentage, so the same multiple of 10
                            // may be posted more than once.
                            publishProgress("" + progress);
                        }

                        output.write(data, 0, count);
                        // Speed of this one chunk in KB/s: 4,096 bytes after 99 ms gives 4 / ((99
                        // + 1) / 1000) = 40. The added 1 ms keeps the divisor above zero.
                        mSpeed = (count / (double) 1024) / ((System.currentTimeMillis() - startingTime + 1) / (double) 1000);
                        // Reset so the next chunk is timed on its own.
                        startingTime = System.currentTimeMillis();
                    }
                    output.flush();
                    output.close();
                    input.close();

                    System.out.println("saved audio info: " + item.getId() + ", " + item.getAuthor() + ", " + item.getName() + ", " + item.getDuration());
                    // Set only once the file is complete. onPostExecute and the cleanup below both
                    // test it.
                    mSavedAudio = item;
                    cv = new ContentValues();
                    // _id holds the file name, the track id followed by .mp3.
                    cv.put("_id", item.getId() + ".mp3");
                    cv.put("artist", item.getAuthor());
                    cv.put("name", item.getName());
                    cv.put("duration", item.getDuration());
                    cv.put("owner", VKPreferenceManager.getOwnerId());
                    // Opened and closed on this background thread, apart from the fragment's mDb.
                    SQLiteDatabase db = new DBHelper(mContext).getWritableDatabase();
                    db.insert("audio", null, cv);
                    db.close();
                }
            } catch (Exception e) {
                System.out.println("catch: " + e.getMessage());
                // A download cut short closes its streams and deletes the part written, so the
                // next try downloads the track again.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                if (output != null && mSavedAudio == null) outputFile.delete();
            }
            // The result is unused, and success is read from mSavedAudio instead.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Parses the published string back to an int for the bar.
            mBuilder.setProgress(100, Integer.valueOf(progress[0]), false);
            // mSpeed is in KB/s, so times 8 gives kbit/s: 40 shows as 320.00 kbit/s.
            mBuilder.setContentText(String.format("%.2f kbit/s", (mSpeed * 8)));
            mNotifyManager.notify(mCode, mBuilder.build());
        }

        @Override
        protected void onPostExecute(String unused) {
            // Only a newly written file is reported to the parent.
            if (mSavedAudio != null)
                ((MusicFragment) getParentFragment()).addAudioToSaved(mSavedAudio);
            // The list may have been cleared or replaced since the tap, so a stale position is
            // ignored.
            try {
                mListData.get(mPosition).setIsDownloading(false);
                mAdapter.notifyItemChanged(mPosition);
            } catch (Exception e) {

            }
            // The notification is removed whether the task saved, failed or skipped.
            mNotifyManager.cancel(mCode);
        }
    }

    /**
     * Empties the rows and the saved-id list. That list is shared, so every tab loses its saved
     * marks until getSavedAudios runs again. The adapter is null if the view was never made.
     */
    public void clearData() {
        mListData.clear();
        mSavedMusicList.clear();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows so that marks changed while hidden show, such as ids added to the
        // shared saved list by another tab.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }
}
