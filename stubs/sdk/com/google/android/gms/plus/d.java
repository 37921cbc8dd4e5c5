/*
 * Stand-in for Google+ sign-in (not served; no sign-in service is reached): answers with the
 * account that the settings wiso.google.id and wiso.google.name give, once the client is connected.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.a.a.a_2;

public final class d {
    public static final Object c = new Object();
    public static final Object e = new Object();
    public static final People g = new People();
    public static final Account h = new Account();

    private d() {
    }

    public static final class People {
        public a_2 getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new a_2(System.getProperty("wiso.google.name", "Google User")) : null;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("not connected");
            }
            return System.getProperty("wiso.google.id", "google.user@example.com");
        }

        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
