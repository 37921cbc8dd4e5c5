package com.alrono.wisoapp;

import com.alrono.wisoapp.host.AppHost;
import com.alrono.wisoapp.host.ReplacementServer;

import org.junit.After;
import org.junit.Before;

/** Starts the replacement server and the app, and signs in with the Weibo stand-in's account. */
public abstract class SignedInBase {
    protected ReplacementServer server;
    protected AppHost host;
    protected ReplacementServer.User user;

    @Before
    public void signIn() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("wiso.server.url", server.baseUrl());
        beforeLaunch();
        host = AppHost.launch();
        if (host.activity().getFragmentManager().findFragmentByTag("WisoMainFragment") == null) {
            host.signInWithWeibo();
        }
        user = server.user("3000001@weibo");
    }

    /** What is there before the app starts: stored devices, buttons nearby. */
    protected void beforeLaunch() {
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("wiso.server.url");
    }
}
