/* Stand-in for the Twitter SDK's exception (not served), under its shipped short name. */
package com.twitter.sdk.android.core;

public class z extends RuntimeException {
    public z(String message) {
        super(message);
    }
}
