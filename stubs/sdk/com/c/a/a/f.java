/* Stand-in for the audio recorder library (not served): told when a recording starts, under its shipped short name. */
package com.c.a.a;

public interface f {
    void onStarted();

    void onException(Exception e);
}
