/* Stand-in for the audio recorder library's settings (not served), under its shipped short name. */
package com.c.a.a;

import android.media.MediaRecorder;

public class c_2 {
    public static final c_2 a = new c_2(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC);

    final int source;
    final int format;
    final int encoder;

    public c_2(int source, int format, int encoder) {
        this.source = source;
        this.format = format;
        this.encoder = encoder;
    }
}
