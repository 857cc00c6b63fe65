/*
 * End-to-end download tests on Robolectric. Each signs in, opens my music and taps download
 * buttons, then checks the files under external storage, the rows in the audio table, the
 * notifications and the saved tab. Two tests use a local HttpServer and reflection to point a
 * track's url at a server that breaks off in the middle of the body or holds its reply until the
 * screen is gone. The saved tab is compared as a set where two downloads can end in either order.
 */
package com.miveria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miveria.app.data.model.Audio;
import com.miveria.app.fragments.BaseMusicListFragment;
import com.miveria.app.fragments.MyMusicFragment;
import com.miveria.app.utils.DBHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadTest extends AppTestSupport {

    /** Taps the download button of the first two rows of my music and waits for both. */
    private RecyclerView downloadTwo() throws Exception {
        // The launcher first hands over to login, which is followed before signing in.
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two clicks come one after the other, so both downloads start before either ends,
        // which the title check below needs.
        for (int i = 0; i < 2; i++) mine.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.download).performClick();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // Step by step, each notification keeps its own track's title while the other one runs.
        long end = System.currentTimeMillis() + 10000;
        while (savedRows() < 2 || !shadowOf(notifications).getAllNotifications().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Notifications are looked up by track id: 101 must always carry the first title and
            // 102 the second.
            for (int id = 101; id <= 102; id++) {
                Notification shown = shadowOf(notifications).getNotification(id);
                if (shown != null) assertEquals(id == 101 ? "Kino - Gruppa krovi" : "Kino - Zvezda po imeni Solntse",
                        shown.extras.getString(Notification.EXTRA_TITLE));
            }
            // Running one task per step lets the titles be checked between every posted update,
            // not only after a full idle.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return mine;
    }

    private long savedRows() {
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
            // Counts every row whatever its owner. Try-with-resources closes the database each
            // time.
            return DatabaseUtils.queryNumEntries(db, "audio");
        }
    }

    @Test
    public void downloadWritesTheFileAndARowAndSavesTheTrackOnce() throws Exception {
        RecyclerView mine = downloadTwo();
        for (long id : new long[]{101, 102}) {
            // Each file is compared byte for byte with what the server returns for the same track,
            // under the folder of owner 1.
            try (InputStream served = new URL(sStub.url() + "/audio/1_" + id + ".mp3").openStream()) {
                assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Path.of(
                        Environment.getExternalStorageDirectory().getPath(), "Download/vkmusic/1", id + ".mp3")));
            }
        }
        RecyclerView saved = tab(1);
        assertEquals(Set.of("Kino - Gruppa krovi", "Kino - Zvezda po imeni Solntse"), new HashSet<>(rows(saved)));
        idle();
        for (int i = 0; i < 3; i++) {
            View download = mine.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.download);
            // Rows 0 and 1 are now saved, so only row 2 still offers the button.
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, download.getVisibility());
        }

        // The hidden button's listener again: the file is there, so nothing is added.
        tab(2).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download).performClick();
        // The click just before runs the GONE button's listener, because performClick ignores
        // visibility, and so tries a track already on disk. The pause and the idle give any
        // background work time to finish before the rows are counted.
        Thread.sleep(300);
        idle();
        assertEquals(2, savedRows());
        assertEquals(2, saved.getAdapter().getItemCount());
    }

    @Test
    public void theSavedTabListsThisUsersTracksAfterARestart() throws Exception {
        downloadTwo();
        // Runs the app start again with the singletons cleared. The stored token sends it straight
        // to the music screen, so nothing is followed.
        startApp();
        // The two downloads may end in either order.
        assertEquals(Set.of("Kino - Gruppa krovi", "Kino - Zvezda po imeni Solntse"), new HashSet<>(rows(tab(1))));

        shadowOf(mActivity).clickMenuItem(R.id.logout);
        follow();
        signIn("olga", "secret");
        // The second account sees an empty saved tab because the query filters on owner.
        assertEquals(0, tab(1).getAdapter().getItemCount());
    }

    /** Starts a server that answers every request with the handler. */
    private static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the returned url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the first row of my music at the url and returns its track. */
    @SuppressWarnings("unchecked")
    private static Audio pointFirstRowAt(String url) throws Exception {
        Field listData = BaseMusicListFragment.class.getDeclaredField("mListData");
        listData.setAccessible(true);
        Audio first = ((List<Audio>) listData.get(MyMusicFragment.getInstance())).get(0);
        Field field = Audio.class.getDeclaredField("mUrl");
        field.setAccessible(true);
        // Writes the private url field directly, since Audio has no setter for it.
        field.set(first, url);
        return first;
    }

    @Test
    public void aDownloadCutShortLeavesNoFileAndTheNextTrySavesTheTrack() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        Audio first = pointFirstRowAt(serve(exchange -> {
            // A length of 0 sends the body chunked, so the client cannot tell it is short until
            // the exchange fails after 10000 bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            throw new IOException("the network drops");
        }) + "/audio/1_101.mp3");
        View download = mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download);
        download.performClick();
        // The downloading flag returning to false marks the end of the failed attempt.
        waitFor(() -> !first.isDownloading());
        assertFalse(Path.of(Environment.getExternalStorageDirectory().getPath(), "Download/vkmusic/1/101.mp3").toFile().exists());

        // Pointed back at the working server, the same row must now save exactly one row.
        pointFirstRowAt(sStub.url() + "/audio/1_101.mp3");
        download.performClick();
        waitFor(() -> savedRows() == 1);
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenIsLeftIsSaved() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        CountDownLatch left = new CountDownLatch(1);
        pointFirstRowAt(serve(exchange -> {
            try {
                // Holds the reply until the activity has been destroyed below.
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 10000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        }) + "/audio/1_101.mp3");
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download).performClick();
        // Destroys the screen while the request is still waiting on the latch.
        leave();
        left.countDown();
        // When no notification is left, the download has finished.
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());

        startApp();
        assertEquals("[Kino - Gruppa krovi]", rows(tab(1)).toString());
    }
}
