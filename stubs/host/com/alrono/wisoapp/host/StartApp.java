/*
 * The README's start command: launches the app as Android would, with Robolectric as the host,
 * and prints the screen it shows. Run only on request (mvn test -Dtest=StartApp), never with the
 * tests.
 */
package com.alrono.wisoapp.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = AppHost.launch();
        System.out.println(Screen.describe(host.activity()));
    }
}
