/*
 * Routes the launch. With an empty saved token it hands over to LoginActivity and finishes;
 * otherwise it shows the shared MusicFragment full screen. logout clears the token and owner id,
 * so the next launch routes to login again.
 */
package com.miveria.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.miveria.app.fragments.MusicFragment;
import com.miveria.app.utils.VKPreferenceManager;

/**
 * The launcher: the login screen while no token is saved, else the music screen.
 */
public class MusicActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKPreferenceManager.init(getApplicationContext());
        if (VKPreferenceManager.getCurrentToken().isEmpty()) {
            showLogin();
        } else if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the fragment manager restores the fragment
            // itself, so the restored one is kept.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MusicFragment.getInstance()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music, menu);
        return true;
    }

    /**
     * Stops playback, forgets the session and returns to the login screen.
     */
    public void logout() {
        MusicFragment.getInstance().playAudio(null);
        // onCreate tests for an empty token, not a removed one.
        VKPreferenceManager.saveCurrentToken("");
        VKPreferenceManager.saveOwnerId("");
        showLogin();
    }

    private void showLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
