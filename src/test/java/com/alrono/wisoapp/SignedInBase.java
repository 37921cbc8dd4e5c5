package com.alrono.wisoapp;

import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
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

    /** Stores a contact that the device's emergencies reach (type 0 SMS, 1 e-mail, 2 call). */
    protected static void receiver(Device device, int type, String name, String address) {
        Receiver receiver = new Receiver();
        receiver.device = device;
        receiver.type = type;
        receiver.name = name;
        receiver.address = address;
        receiver.contactId = "1";
        receiver.save();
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
