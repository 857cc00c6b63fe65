/*
 * With no saved token, the launcher finishes at once and hands over to the login screen, whose
 * sign-in button is shown.
 */
package com.miveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void withNoTokenTheLauncherShowsTheLoginScreen() throws Exception {
        assertTrue(mActivity.isFinishing());
        assertEquals(LoginActivity.class, follow().getClass());
        assertTrue(mActivity.findViewById(R.id.sign_in).isShown());
    }
}
