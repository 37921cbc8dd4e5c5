/* Stand-in for the audio recorder library's builder (not served), under its shipped short name. */
package com.c.a.a;

import android.content.Context;

public class j {
    final Context context;
    String fileName;
    c_2 config = c_2.a;
    boolean loggable;

    private j(Context context) {
        this.context = context;
    }

    public static j with(Context context) {
        return new j(context);
    }

    public j fileName(String name) {
        fileName = name;
        return this;
    }

    public j config(c_2 value) {
        config = value;
        return this;
    }

    public j loggable() {
        loggable = true;
        return this;
    }

    public b_2 build() {
        return new b_2(this);
    }
}
