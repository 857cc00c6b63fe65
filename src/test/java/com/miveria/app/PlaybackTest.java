/*
 * Checks playback from the lists: tapping a row, the pause, step, seek, loop and shuffle controls,
 * the notification, and stopping on log-out. Every test first registers each track URL with
 * Robolectric's shadow player and signs in as ivan. It then reads the app's own MediaPlayer out of
 * MusicFragment by reflection to see which source is loaded and whether it plays.
 */
package com.miveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.miveria.app.fragments.MusicFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppTestSupport {

    /** The host's part: the device's player knows every track of the stand-in, 3:00 each. */
    @Before
    public void registerTracks() throws Exception {
        // The shadow player fails on a data source it has no info for, so every reachable id from
        // 101 to 130 gets a 180000 ms length and no preparation delay.
        for (int id = 101; id <= 130; id++) {
            ShadowMediaPlayer.addMediaInfo(track(id),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        follow();
        signIn("ivan", "qwerty");
    }

    private static DataSource track(int id) {
        // Builds the same url the server puts in each item, owner 1 then the id, so that it
        // compares equal to the player's data source.
        return DataSource.toDataSource(sStub.url() + "/audio/1_" + id + ".mp3");
    }

    private MediaPlayer player() throws Exception {
        // Reads the private mMediaPlayer of the current MusicFragment instance, so renaming that
        // field breaks every test here.
        Field field = MusicFragment.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(MusicFragment.getInstance());
    }

    private DataSource playing() throws Exception {
        return shadowOf(player()).getDataSource();
    }

    private void tapRow(RecyclerView list, int position) {
        tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private void control(int id) {
        tap(mActivity.findViewById(id));
    }

    @Test
    public void tappingARowPlaysItAndShowsControlsAndNotification() throws Exception {
        RecyclerView list = tab(2);
        waitFor(() -> list.getChildCount() > 1);
        tapRow(list, 1);
        // Row 1 of tab 2 is track 102, Zvezda po imeni Solntse, which the notification below names
        // too; the registered 180000 ms shows as 03:00.
        assertEquals(track(102), playing());
        assertTrue(player().isPlaying());
        assertEquals(mActivity.getResources().getColor(R.color.playing),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
        assertTrue(mActivity.findViewById(R.id.controls).isShown());
        assertEquals("03:00", ((TextView) mActivity.findViewById(R.id.duration)).getText().toString());
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Kino", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zvezda po imeni Solntse", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MusicActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theControlsPauseStepLoopSeekAndAdvance() throws Exception {
        RecyclerView list = search("kino");
        tapRow(list, 1);
        control(R.id.pause);
        assertFalse(player().isPlaying());
        control(R.id.pause);
        assertTrue(player().isPlaying());

        // In the two-row kino search, next from row 1 wraps to row 0 (track 101), and prev comes
        // back to row 1.
        control(R.id.next);
        assertEquals(track(101), playing());
        control(R.id.prev);
        assertEquals(track(102), playing());

        Bundle to = new Bundle();
        // Seeks to 60000 ms through the progress bar's set-progress accessibility action; the
        // check allows just under a second past that.
        to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 60000);
        mActivity.findViewById(R.id.play_progress).performAccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), to);
        idle();
        int position = player().getCurrentPosition();
        assertTrue("at " + position, position >= 60000 && position < 61000);

        // From 60 s into a 180 s track, 121 s of clock runs past its end, so completion advances
        // from row 1 and wraps to row 0, track 101, which is still playing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(track(101), playing());
        assertTrue(player().isPlaying());
        // With loop on, next keeps the current track instead of stepping on to row 1.
        control(R.id.loop);
        control(R.id.next);
        assertEquals(track(101), playing());
    }

    @Test
    public void tappingARowAfterAShorterSearchPlaysIt() throws Exception {
        // Tapping a row of the longer r search first means row 1 of the later kino search must be
        // played from the new list, not the old one.
        tapRow(search("r"), 3);
        RecyclerView list = search("kino");
        tapRow(list, 1);
        assertEquals(track(102), playing());
    }

    @Test
    public void shufflePicksEachRowOfTwoAboutHalfTheTime() throws Exception {
        tapRow(search("kino"), 0);
        control(R.id.shuffle);
        int first = 0;
        // Over 300 shuffled nexts a fair pick between two rows gives track 101 150 times on
        // average, with a spread near 8.7, so the window from 120 to 180 fails only far out in the
        // tails. The current row stays a candidate.
        for (int i = 0; i < 300; i++) {
            control(R.id.next);
            if (playing().equals(track(101))) first++;
        }
        assertTrue("row 0 came " + first + " times of 300", first > 120 && first < 180);
    }

    @Test
    public void logOutWhilePlayingStopsThePlayer() throws Exception {
        tapRow(search("kino"), 0);
        shadowOf(mActivity).clickMenuItem(R.id.logout);
        assertFalse(player().isPlaying());
        // 200 s is more than a whole 180 s track, so anything the player had queued has run before
        // the next screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(LoginActivity.class, follow().getClass());
    }
}
