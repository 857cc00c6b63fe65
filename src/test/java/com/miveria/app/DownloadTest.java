package com.miveria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miveria.app.utils.DBHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadTest extends AppTestSupport {

    /** Taps the download button of the first two rows of my music and waits for both. */
    private RecyclerView downloadTwo() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 2; i++) mine.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.download).performClick();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        waitFor(() -> savedRows() == 2 && shadowOf(notifications).getAllNotifications().isEmpty());
        return mine;
    }

    private long savedRows() {
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "audio");
        }
    }

    @Test
    public void downloadWritesTheFileAndARowAndSavesTheTrackOnce() throws Exception {
        RecyclerView mine = downloadTwo();
        for (long id : new long[]{101, 102}) {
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
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, download.getVisibility());
        }

        // The hidden button's listener again: the file is there, so nothing is added.
        tab(2).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download).performClick();
        Thread.sleep(300);
        idle();
        assertEquals(2, savedRows());
        assertEquals(2, saved.getAdapter().getItemCount());
    }

    @Test
    public void theSavedTabListsThisUsersTracksAfterARestart() throws Exception {
        downloadTwo();
        startApp();
        assertEquals("[Kino - Gruppa krovi, Kino - Zvezda po imeni Solntse]", rows(tab(1)).toString());

        shadowOf(mActivity).clickMenuItem(R.id.logout);
        follow();
        signIn("olga", "secret");
        assertEquals(0, tab(1).getAdapter().getItemCount());
    }
}
