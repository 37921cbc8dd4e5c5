/*
 * Stand-in for the audio recorder library (not served), under its shipped short name: hands on to
 * Android's MediaRecorder. Pausing ends the recording and leaves the file complete.
 */
package com.c.a.a;

import android.media.MediaRecorder;
import android.util.Log;

public class b_2 {
    private final j settings;
    private MediaRecorder recorder;

    b_2(j settings) {
        this.settings = settings;
    }

    public void start(f listener) {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(settings.config.source);
            recorder.setOutputFormat(settings.config.format);
            recorder.setAudioEncoder(settings.config.encoder);
            recorder.setOutputFile(settings.fileName);
            recorder.prepare();
            recorder.start();
            if (settings.loggable) {
                Log.d("Recorder", "recording to " + settings.fileName);
            }
            listener.onStarted();
        } catch (Exception e) {
            release();
            listener.onException(e);
        }
    }

    public void pause(e listener) {
        if (recorder == null) {
            listener.onException(new IllegalStateException("not recording"));
            return;
        }
        try {
            recorder.stop();
            listener.onPaused(settings.fileName);
        } catch (RuntimeException ex) {
            listener.onException(ex);
        } finally {
            release();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
