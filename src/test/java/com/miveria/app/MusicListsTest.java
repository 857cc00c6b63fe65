/*
 * Checks the music lists after signing in as ivan: case-insensitive search, an empty search that
 * clears the list, paging of the user's own list, and a refused token.
 */
package com.miveria.app;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miveria.app.utils.VKPreferenceManager;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MusicListsTest extends AppTestSupport {

    @Test
    public void searchShowsTheMatchesAndAnEmptyQueryNone() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        // Mixed case still matches because the server lowercases both the query and each
        // artist-and-title before comparing, so both Kino rows come back.
        RecyclerView list = search("kINo");
        assertEquals("[Kino - Gruppa krovi, Kino - Zvezda po imeni Solntse]", rows(list).toString());

        View page = (View) list.getParent();
        ((TextView) page.findViewById(R.id.search_field)).setText("");
        tap(page.findViewById(R.id.search));
        // The server answers an empty q with error 100, so the list must end empty rather than
        // keep the two Kino rows; the pause and idle let that round trip finish first.
        Thread.sleep(300);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void myMusicLoadsThePageAndScrollingNearTheEndTheNext() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        RecyclerView list = myMusic();
        assertEquals("Kino - Gruppa krovi", rows(list).get(0));
        // Scrolling far past the end asks for the next page; 30 distinct rows ending in Winter 28
        // show that the page was added without repeating the first one's rows.
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        List<String> rows = rows(list);
        assertEquals(30, new HashSet<>(rows).size());
        assertEquals("Zemfira - Winter 28", rows.get(29));
    }

    @Test
    public void aRefusedTokenShowsTheError() throws Exception {
        follow();
        signIn("ivan", "qwerty");
        // The server answers an unknown token with error 5, which must appear as the
        // operation_error toast.
        VKPreferenceManager.saveCurrentToken("expired");
        tab(2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mActivity.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
    }
}
