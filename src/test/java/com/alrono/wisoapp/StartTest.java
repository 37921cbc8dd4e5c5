/*
 * Launches the app in a fresh process without signing in and checks that the login fragment is on
 * top with the expected texts.
 */
package com.alrono.wisoapp;

import com.alrono.wisoapp.host.AppHost;
import com.alrono.wisoapp.host.Screen;
import com.alrono.wisoapp.view.Login.LoginCHFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.alrono.wisoapp.host.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(FreshProcessRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsTheWeiboLoginScreen() {
        AppHost host = AppHost.launch();

        assertTrue(Screen.top(host.activity()) instanceof LoginCHFragment);
        // The joined list is compared as a whole, so an added, missing or reordered label fails.
        assertEquals("[WISO, Sign in with Weibo, No account with these providers?]",
                Screen.texts(Screen.top(host.activity()).getView()).toString());
    }
}
