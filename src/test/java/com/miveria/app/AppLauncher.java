/*
 * A single test that launches the app, follows the screens it hands over to, signs in when
 * credentials are given as system properties, and prints every visible text view of the final
 * screen.
 */
package com.miveria.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a phone would, against the VK stand-in, and prints the screen that shows.
 * With -Dlogin and -Dpassword it signs in from the login screen too. Run: see README.md.
 */
public class AppLauncher extends AppTestSupport {

    /**
     * MusicActivity finishes itself when it opens login, so the loop at the top follows finished
     * screens until one stays open.
     */
    @Test
    public void launch() throws Exception {
        while (mActivity.isFinishing()) follow();
        String login = System.getProperty("login");
        if (login != null) {
            signIn(login, System.getProperty("password", ""));
            // The pause and the idle let the music screen's first requests get their answers
            // before the screen is printed.
            Thread.sleep(1000);
            idle();
        }
        System.out.println("Screen: " + mActivity.getClass().getSimpleName());
        print(mActivity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses instead of its text.
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
