/*
 * The README's start command: launches the app as Android would, with Robolectric as the host
 * and the replacement server on 127.0.0.1 and two simulated buttons nearby, and prints the screen
 * it shows. Run only on request
 * (mvn test -Dtest=StartApp), never with the tests.
 */
package com.alrono.wisoapp.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("wiso.server.url", server.baseUrl());
        try {
            // Two buttons nearby, ready to be added.
            SimulatedButton.add("AA:BB:CC:00:00:01", "WISO", 150, "A1.0.60");
            SimulatedButton.add("AA:BB:CC:00:00:02", "Safety Companion", 160, "B1.0.61");
            AppHost host = AppHost.launch();
            System.out.println(Screen.describe(host.activity()));
        } finally {
            server.stop();
        }
    }
}
