/*
 * Stand-in for Google+ sign-in (not served; no sign-in service is reached): answers with the
 * account that the settings wiso.google.id and wiso.google.name give, once the client is connected.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Object API = new Object();
    public static final Object SCOPE_PLUS_LOGIN = new Object();
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(System.getProperty("wiso.google.name", "Google User")) : null;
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
