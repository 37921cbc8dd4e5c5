/*
 * Returns a fixed client ID string; identity hands its argument back unchanged.
 */
package com.alrono.wisoapp.Util.login;

class ClientIdProvider {
    public static String getClientId() {
        return identity("YOUR_CLIENT_ID");
    }

    private static String identity(String origin) {
        return origin;
    }
}
