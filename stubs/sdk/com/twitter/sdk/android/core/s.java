/* Stand-in for the Twitter SDK's result (not served), under its shipped short name. */
package com.twitter.sdk.android.core;

public class s<T> {
    public final T a;

    public s(T data) {
        a = data;
    }
}
