/* Stand-in for Google+ (not served): the signed-in person. */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;

    public Person(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
