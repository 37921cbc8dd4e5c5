/* Stand-in for Google Play services' internal preconditions helper (not served). */
package com.google.android.gms.common.internal;

public final class bb {
    private bb() {
    }

    public static void zzb(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
