/* Stand-in for the Twitter SDK's callback (not served), under its shipped short name. */
package com.twitter.sdk.android.core;

public abstract class f<T> {
    public abstract void success(s<T> result);

    public abstract void failure(z exception);
}
