/* Stand-in for the audio recorder library (not served): told when a recording pauses, under its shipped short name. */
package com.c.a.a;

public interface e {
    void onPaused(String activeRecordFileName);

    void onException(Exception e);
}
