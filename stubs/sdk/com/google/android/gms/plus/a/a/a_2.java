/* Stand-in for Google+ (not served): the signed-in person, under its shipped short name. */
package com.google.android.gms.plus.a.a;

public class a_2 {
    private final String displayName;

    public a_2(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
