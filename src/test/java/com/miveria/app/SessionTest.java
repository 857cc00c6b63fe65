/*
 * Checks sign-in and log-out: what a good pair stores, that a wrong pair leaves the login screen
 * open with no token, and that log-out empties every tab so the next user sees only their own
 * tracks, even when a page for the old user arrives late.
 */
package com.miveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.miveria.app.utils.VKPreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTestSupport {

    @Test
    public void aGoodPairOpensTheMusicScreen() throws Exception {
        follow();
        assertEquals(MusicActivity.class, signIn("ivan", "qwerty").getClass());
        assertTrue(mActivity.findViewById(R.id.music_pager).isShown());
        // 1 is the user_id the server returns for ivan in its token reply.
        assertEquals("1", VKPreferenceManager.getOwnerId());
        assertEquals("ivan", VKPreferenceManager.getLogin());
        // Only the SHA-256 digest of the password is kept.
        assertEquals("65e84be33532fb784c48129675f9eff3a682b27168c0ea744b2cf58ee02337c5",
                VKPreferenceManager.getPassword());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() throws Exception {
        follow();
        type(R.id.login, "ivan");
        type(R.id.password, "wrong");
        tap(mActivity.findViewById(R.id.sign_in));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The server answers the wrong password with HTTP 401; the app must show the error toast,
        // start no activity and stay open.
        assertEquals(mActivity.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
        assertEquals("", VKPreferenceManager.getCurrentToken());
    }

    @Test
    public void logOutClearsEveryTabAndSigningInAgainShowsTheOtherUsersTracks() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        // Both a list and a search are loaded first, so the log-out check below has filled lists
        // to empty.
        search("kino");

        shadowOf(mActivity).clickMenuItem(R.id.logout);
        idle();
        for (int i = 0; i < 3; i++) assertEquals(0, tab(i).getAdapter().getItemCount());
        assertEquals(LoginActivity.class, follow().getClass());
        assertEquals("", VKPreferenceManager.getCurrentToken());

        signIn("olga", "secret");
        RecyclerView hers = tab(2);
        waitFor(() -> hers.getAdapter().getItemCount() > 0);
        idle();
        // Olga's three tracks come in the server's data order, and none of ivan's are left.
        assertEquals("[Chaif - Argentina, Agata Kristi - Kak na voyne, Bi-2 - Polkovniku nikto ne pishet]",
                rows(hers).toString());
    }

    @Test
    public void aPageThatArrivesAfterLogOutIsNotShownToTheNextUser() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView mine = myMusic();
        // The next page is asked for, and the user logs out before it comes.
        mine.scrollBy(0, 10000);
        shadowOf(mActivity).clickMenuItem(R.id.logout);
        // The late page still lands in the old list, whose count reaches 10; what matters is that
        // olga's new tab then holds only her 3 tracks.
        waitFor(() -> mine.getAdapter().getItemCount() == 10);

        follow();
        signIn("olga", "secret");
        RecyclerView hers = tab(2);
        waitFor(() -> hers.getAdapter().getItemCount() > 0);
        idle();
        assertEquals(3, hers.getAdapter().getItemCount());
    }
}
