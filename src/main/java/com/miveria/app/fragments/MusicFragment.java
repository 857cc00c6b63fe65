/*
 * Hosts a three-page pager of music lists together with one MediaPlayer, its on-screen controls
 * and an ongoing notification. playAudio resets the player and prepares the new track
 * asynchronously, and the prepared callback starts playback, the progress refresh and the
 * notification. When a track completes, the list at mCurrentPlayingFragment is asked for the next
 * one, so tracks play one after another until that list returns null, which stops playback and
 * hides the controls. The loop and shuffle flags are toggled here but applied by the list
 * fragments when they pick a track. The progress runnable reposts itself every second while
 * playing; pause, playAudio and destroyPlayer remove it, and notification id 1 is shared by every
 * show and cancel.
 */
package com.miveria.app.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miveria.app.MusicActivity;
import com.miveria.app.MusicTabbedPager;
import com.miveria.app.R;
import com.miveria.app.data.model.Audio;
import com.miveria.app.utils.Constants;
import com.miveria.app.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class MusicFragment extends Fragment {
    /**
     * Lazily created and shared by all callers of getInstance; synchronized so two threads cannot
     * create two instances.
     */
    private static MusicFragment mInstance;

    private TabsFragmentAdapter mAdapter;
    /**
     * Pager index of the list whose tracks are playing; next, previous and auto-advance all query
     * this list, and it stays 0 until setCurrentPlayingFragment changes it.
     */
    int mCurrentPlayingFragment;
    /**
     * Created with the fragment, so the progress runnable runs on the thread that built it.
     */
    final Handler mHandler = new Handler();

    boolean mLoop;
    boolean mShuffle;

    public static synchronized MusicFragment getInstance() {
        if (mInstance == null)
            mInstance = new MusicFragment();
        return mInstance;
    }


    /**
     * Serves the prebuilt list fragments by index; the page count comes from
     * Constants.MUSIC_TAB_COUNT, not from the list, so the list must hold at least that many
     * entries.
     */
    public class TabsFragmentAdapter extends FragmentPagerAdapter {

        ArrayList<BaseMusicListFragment> mFragments;

        public TabsFragmentAdapter(FragmentManager fm, ArrayList<BaseMusicListFragment> fragments) {
            super(fm);
            this.mFragments = fragments;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so pages are rebuilt rather than kept.
            return POSITION_NONE;
        }

        @Override
        public BaseMusicListFragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return Constants.MUSIC_TAB_COUNT;
        }
    }

    RelativeLayout mPlayControls;
    MusicTabbedPager mTabbedPager;
    /**
     * A single player reused for every track: playAudio resets it, and after destroyPlayer
     * releases it, it cannot be started again.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    Audio mCurrentAudio;

    TextView mProgressText;
    TextView mDurationText;
    SeekBar mProgressBar;
    ImageView mPause;
    NotificationManager mNotifyMgr;
    NotificationCompat.Builder mNotificationBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the logout item.
        setHasOptionsMenu(true);
        Intent intent = new Intent(getActivity(), MusicActivity.class);
        // Tapping the notification opens MusicActivity; FLAG_UPDATE_CURRENT makes a repeat call
        // update the existing intent for request code 0 instead of creating another.
        resultPendingIntent = PendingIntent.getActivity(getActivity(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Built once and reused; it is ongoing, so it stays until cancelled by id 1, and
        // showNotification overwrites its title and text with the current track.
        mNotificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentTitle("My notification")
                .setContentIntent(resultPendingIntent)
                .setContentText("Hello World!");
        mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

    }
    PendingIntent resultPendingIntent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music, container, false);

        mTabbedPager = (MusicTabbedPager) v.findViewById(R.id.music_pager);

        ArrayList<BaseMusicListFragment> fragments = new ArrayList<BaseMusicListFragment>();

        // The add order fixes the page indices: search is 0, saved is 1 and my music is 2.
        fragments.add(SearchMusicFragment.getInstance());
        fragments.add(SavedMusicFragment.getInstance());
        fragments.add(MyMusicFragment.getInstance());

        // The child fragment manager is used because the pages are nested inside this fragment.
        mAdapter = new TabsFragmentAdapter(getChildFragmentManager(), fragments);

        mTabbedPager.setPagerAdapter(mAdapter);

        mPlayControls = (RelativeLayout) v.findViewById(R.id.controls);
        final ImageView loop = (ImageView) v.findViewById(R.id.loop);
        loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoop = !mLoop;
                // The flag is applied on the next playAudio through setLooping and is passed to
                // the lists when they choose the next track.
                loop.setImageDrawable(mLoop ? getResources().getDrawable(R.mipmap.repeat_blue) : getResources().getDrawable(R.mipmap.repeat));

            }
        });

        ImageView prev = (ImageView) v.findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudio(getPreviousAudio());
            }
        });

        mPause = (ImageView) v.findViewById(R.id.pause);

        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    // Pausing removes the pending refresh and the notification; resuming starts
                    // the player and brings both back.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mHandler.removeCallbacks(runnable);
                        mNotifyMgr.cancel(1);
                        mPause.setImageDrawable(getResources().getDrawable(R.mipmap.play_blue));
                    } else {
                        mMediaPlayer.start();
                        mHandler.post(runnable);
                        showNotification();
                        mPause.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                    }
                }
            }
        });

        ImageView next = (ImageView) v.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudio(getNextAudio());
            }
        });

        final ImageView shuffle = (ImageView) v.findViewById(R.id.shuffle);
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShuffle = !mShuffle;
                shuffle.setImageDrawable(mShuffle ? getResources().getDrawable(R.mipmap.shuffle_blue) : getResources().getDrawable(R.drawable.shuffle));
            }
        });

        mProgressText = (TextView) v.findViewById(R.id.progress);
        mDurationText = (TextView) v.findViewById(R.id.duration);
        mProgressBar = (SeekBar) v.findViewById(R.id.play_progress);
        // Only user drags seek the player; the runnable's own setProgress calls report fromUser as
        // false, so they do not seek.
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mMediaPlayer.seekTo(progress);
                    mProgressBar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return v;
    }
    /**
     * Reads mCurrentAudio, so it runs only after a track is set; reusing id 1 replaces any earlier
     * notification.
     */
    private void showNotification(){
        mNotificationBuilder.setContentTitle(mCurrentAudio.getAuthor());
        mNotificationBuilder.setContentText(mCurrentAudio.getName());
        mNotifyMgr.notify(1, mNotificationBuilder.build());

    }
    public Audio getNextAudio() {

        // The final false asks the playing list to step forward, and that list applies loop and
        // shuffle.
        return mAdapter.getItem(mCurrentPlayingFragment).getNextAudio(mLoop, mShuffle, false);
    }

    public Audio getPreviousAudio() {
        // The same list call with true steps back instead of forward.
        return mAdapter.getItem(mCurrentPlayingFragment).getNextAudio(mLoop, mShuffle, true);
    }

   /**
    * A non-null track replaces whatever is playing, and the UI waits for onPrepared; null stops
    * playback, zeroes the progress, cancels the notification and hides the controls, so a list
    * that runs out of tracks ends the chain.
    */
   public void playAudio(final Audio audio) {

        this.mCurrentAudio = audio;

        if (audio != null) {
            String url = audio.getUrl();

            if (mPlayControls.getVisibility() == View.GONE) {
                mPlayControls.setVisibility(View.VISIBLE);

            }
            try {
                // The pending refresh is removed first so it does not query the player while it is
                // stopped and reset.
                mHandler.removeCallbacks(runnable);
                mMediaPlayer.stop();
                // reset returns the player to the idle state, the only state in which
                // setDataSource is accepted.
                mMediaPlayer.reset();
                // While looping is set, the player repeats the track itself and the completion
                // listener is not called, so looping keeps the same track.
                mMediaPlayer.setLooping(mLoop);
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Preparation finishes later, possibly after the fragment is detached, and
                        // getResources needs an attached fragment.
                        if (isAdded()) {
                            audio.setIsPlaying(true);
                            mDurationText.setText(Utils.timestampToString(mMediaPlayer.getDuration()));
                            // The seek bar's maximum is the duration in milliseconds, so its
                            // progress values go straight to seekTo.
                            mProgressBar.setMax(mMediaPlayer.getDuration());
                            mp.start();
                            mHandler.post(runnable);
                            showNotification();
                            mPause.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                        }
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            // Auto-advance picks the next track from the playing list; a null
                            // result takes playAudio's stop branch.
                            playAudio(getNextAudio());
                        }
                    }
                });
                // Returns at once; the IOException caught below can only come from setDataSource.
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                if (isAdded()) Toast.makeText(getActivity(), R.string.operation_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Stopping path used when there is no next track.
            mMediaPlayer.stop();
            mNotifyMgr.cancel(1);
            mProgressText.setText(Utils.timestampToString(0));
            mDurationText.setText(Utils.timestampToString(0));
            mProgressBar.setProgress(0);
            mPause.setImageDrawable(getResources().getDrawable(R.mipmap.play_blue));
            mPlayControls.setVisibility(View.GONE);
        }
    }

    public void destroyPlayer() {
        if (mMediaPlayer != null) {
            // The pending refresh and the notification go first; the refresh must not query the
            // released player.
            mHandler.removeCallbacks(runnable);
            mNotifyMgr.cancel(1);
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to the fragment, the controls are shown again only if a track is still
        // playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every list except the page currently shown in the pager.
     */
    public void resetPlaylists() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (i != mTabbedPager.getViewPager().getCurrentItem())
                mAdapter.getItem(i).resetPlaylist();
        }
    }

    // Refreshes the progress and duration once a second while playing
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling happens only while playing, so the loop ends by itself on pause or
            // completion, and the play paths post it again.
            if (mMediaPlayer.isPlaying()) {
                mProgressText.setText(Utils.timestampToString(mMediaPlayer.getCurrentPosition()));
                mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
                mDurationText.setText(Utils.timestampToString(mMediaPlayer.getDuration()));
                mProgressBar.setMax(mMediaPlayer.getDuration());
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Empties the data of every page; logout calls it before handing off to the activity.
     */
    public void clear() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).clearData();
        }
    }

    public void addAudioToSaved(Audio audio) {
        // Forwards the saved track to the page at Constants.SAVED_MUSIC_POS.
        mAdapter.getItem(Constants.SAVED_MUSIC_POS).notifySavedAudio(audio);
    }

    public int getCurrentPlayingFragment() {
        return mCurrentPlayingFragment;
    }

    public void setCurrentPlayingFragment(int mCurrentPlayingFragment) {
        this.mCurrentPlayingFragment = mCurrentPlayingFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        // The logout item clears every list and then calls logout on the host, which must be a
        // MusicActivity for the cast to succeed.
        if (item.getItemId() == R.id.logout) {
            clear();
            ((MusicActivity) getActivity()).logout();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
