package com.alrono.wisoapp.view.Login;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.host.AppHost;
import com.alrono.wisoapp.host.ReplacementServer;
import com.alrono.wisoapp.host.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alrono.wisoapp.host.FreshProcessRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(FreshProcessRunner.class)
public class SignInTest {
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("wiso.server.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("wiso.server.url");
    }

    @Test
    public void weiboSignInRegistersAndEntersTheMainScreen() {
        AppHost host = AppHost.launch();

        host.signInWithWeibo();

        ReplacementServer.User user = server.user("3000001@weibo");
        assertNotNull(user);
        assertEquals("Weibo User", user.name);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        assertEquals("3000001@weibo", EncryptedPrefs.getEncryptedString(prefs, "user_id", "encryption_user_id"));
        assertEquals(user.token, EncryptedPrefs.getEncryptedString(prefs, "security_token", "encryption_security_token"));
        assertNotNull(Screen.describe(host.activity()), host.activity().getFragmentManager().findFragmentByTag("WisoMainFragment"));
    }
}
