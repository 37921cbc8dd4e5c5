/*
 * Receives the outcome of a social sign-in: a user ID and name, or failure.
 */
package com.alrono.wisoapp.Util.login;

public interface LoginCallback {
    void success(String userId, String name);

    void failure();
}
