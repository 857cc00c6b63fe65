/*
 * Binds a list of Audio to item_audio rows and forwards row taps and download-button taps to an
 * AudioClickListener by adapter position. The track list and the saved-id list are held by
 * reference, so their owner changes them and calls the notify methods. Each bind re-reads the
 * playing and downloading flags and the saved ids, so those changes show on the next bind.
 */
package com.miveria.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveria.app.data.model.Audio;
import com.miveria.app.utils.Utils;

import java.util.ArrayList;

/**
 * Rows of a music tab: artist - title and duration; the playing row is marked, and the download
 * button is hidden in the saved tab (list type 1) and for tracks already saved.
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.AudioHolder> {

    public interface AudioClickListener {
        void onClick(int position);

        void onDownloadClick(int position);
    }

    private final Context mContext;
    private final ArrayList<Audio> mListData;
    /**
     * 1 means the saved tab. Any other value shows the download button for tracks that are not yet
     * saved.
     */
    private final int mListType;
    private final AudioClickListener mListener;
    /**
     * Ids of tracks already downloaded. It is searched with contains on every bind, so the cost of
     * a bind grows with the length of this list.
     */
    private final ArrayList<Long> mSavedMusicList;

    public MusicListAdapter(Context context, ArrayList<Audio> listData, int listType,
                            AudioClickListener listener, ArrayList<Long> savedMusicList) {
        mContext = context;
        mListData = listData;
        mListType = listType;
        mListener = listener;
        mSavedMusicList = savedMusicList;
    }

    class AudioHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDuration;
        final View mDownloading;
        final View mDownload;

        AudioHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mDuration = (TextView) view.findViewById(R.id.duration);
            mDownloading = view.findViewById(R.id.downloading);
            mDownload = view.findViewById(R.id.download);
            // A position, not an Audio, is passed, so the listener looks up the track in its own
            // list at that index.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClick(getAdapterPosition());
                }
            });
            mDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDownloadClick(getAdapterPosition());
                }
            });
        }
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(mContext).inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(AudioHolder holder, int position) {
        Audio audio = mListData.get(position);
        holder.mTitle.setText(audio.getAuthor() + " - " + audio.getName());
        // The duration is stored in seconds and passed on in milliseconds, so 215 becomes 215000.
        holder.mDuration.setText(Utils.timestampToString(audio.getDuration() * 1000));
        // Both branches are set on every bind because holders are recycled. A colour of 0 clears a
        // background left over from a row that was playing.
        holder.itemView.setBackgroundColor(audio.isPlaying()
                ? mContext.getResources().getColor(R.color.playing) : 0);
        holder.mDownloading.setVisibility(audio.isDownloading() ? View.VISIBLE : View.GONE);
        // The button is hidden in the saved tab, for ids already in the saved list and while the
        // track downloads. This keeps it from being offered again during or after a download.
        boolean saved = mListType == 1 || mSavedMusicList.contains(audio.getId());
        holder.mDownload.setVisibility(saved || audio.isDownloading() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }
}
