/*
 * Base for the Robolectric tests. Before each test it points both VK hosts at one shared VKStub
 * server, clears the app's static singletons and opens MusicActivity as the launcher would.
 * Screens are swapped by reading the intent the current activity started and building that
 * activity in its place. Every helper then runs the main looper, so callbacks posted from network
 * threads run before the next step.
 */
package com.miveria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveria.app.fragments.MusicFragment;
import com.miveria.app.fragments.MyMusicFragment;
import com.miveria.app.fragments.SavedMusicFragment;
import com.miveria.app.fragments.SearchMusicFragment;
import com.miveria.app.utils.VKPreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.VKStub;

/**
 * Drives the app as a person would: starts it from its launcher against the VK stand-in, types,
 * taps and follows the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static, so the server started by the first test is reused for the rest of the run.
     */
    static VKStub sStub;

    private ActivityController<? extends Activity> mController;
    protected Activity mActivity;

    @Before
    public void startApp() throws Exception {
        if (sStub == null) {
            sStub = VKStub.start(0);
            // WebServiceManager reads these properties on each call, so they apply to the app
            // opened below.
            System.setProperty("vk.api", sStub.url());
            System.setProperty("vk.oauth", sStub.url());
        }
        // A new process: the app's singletons start empty.
        for (Class<?> c : new Class<?>[]{MusicFragment.class, SearchMusicFragment.class,
                SavedMusicFragment.class, MyMusicFragment.class, VKPreferenceManager.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("mInstance");
            field.setAccessible(true);
            // Setting each static instance field to null makes the next getInstance build a new
            // object, as a new process would.
            field.set(null, null);
        }
        open(new Intent(Intent.ACTION_MAIN).setClassName("com.miveria.app", MusicActivity.class.getName()));
    }

    @After
    public void closeApp() {
        if (mController != null) mController.pause().stop().destroy();
    }

    /** Opens the activity of the intent in place of the current one. */
    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent) throws Exception {
        // Only one activity is alive at a time, so the previous one is taken through pause, stop
        // and destroy first.
        if (mController != null) mController.pause().stop().destroy();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity until it is resumed and visible.
        mController = Robolectric.buildActivity(type, intent).setup();
        mActivity = mController.get();
        idle();
        return mActivity;
    }

    /** Leaves the screen as the back key does: the activity is finished and destroyed. */
    protected void leave() {
        mActivity.finish();
        mController.pause().stop().destroy();
        mController = null;
        idle();
    }

    /** Follows the screen that the current one started. */
    protected Activity follow() throws Exception {
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // Fails when the current screen started nothing, for example after a sign-in that got an
        // error.
        assertTrue("no screen was started", next != null);
        return open(next);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition ten seconds. The main looper is idled between 10 ms sleeps so that
        // posted network callbacks can change the answer.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    protected void type(int id, String text) {
        ((TextView) mActivity.findViewById(id)).setText(text);
    }

    protected void tap(View view) {
        // A false result means the view had no click listener.
        assertTrue(view.performClick());
        idle();
    }

    /** Signs in from the login screen and follows to the music screen. */
    protected Activity signIn(String login, String password) throws Exception {
        type(R.id.login, login);
        type(R.id.password, password);
        tap(mActivity.findViewById(R.id.sign_in));
        // The sign-in answer comes from another thread, so this polls until the activity has
        // started the next screen.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        return follow();
    }

    /** Taps the title of a music tab and returns that tab's list. */
    protected RecyclerView tab(int index) {
        MusicTabbedPager pager = (MusicTabbedPager) mActivity.findViewById(R.id.music_pager);
        // Child 0 of the pager is its tab strip, whose children are the titles in tab order.
        tap(((ViewGroup) pager.getChildAt(0)).getChildAt(index));
        MusicFragment.TabsFragmentAdapter tabs = (MusicFragment.TabsFragmentAdapter) pager.getViewPager().getAdapter();
        return (RecyclerView) tabs.getItem(index).getView().findViewById(R.id.music_list);
    }

    /** Opens my music and waits for its first page. */
    protected RecyclerView myMusic() throws Exception {
        RecyclerView list = tab(2);
        // 20 is PAGE_SIZE, so this waits for one full first page.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        idle();
        return list;
    }

    /** Types the query into the search tab and taps search; returns the list once it shows rows. */
    protected RecyclerView search(String query) throws Exception {
        RecyclerView list = tab(0);
        View page = (View) list.getParent();
        ((TextView) page.findViewById(R.id.search_field)).setText(query);
        tap(page.findViewById(R.id.search));
        // Waits for laid-out children rather than the item count, so the rows are on screen when
        // it returns.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** The text of every row of a list, as each row shows it. */
    @SuppressWarnings("unchecked")
    protected List<String> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so rows outside the visible
            // area are read too and the list's own layout is left alone.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }
}
