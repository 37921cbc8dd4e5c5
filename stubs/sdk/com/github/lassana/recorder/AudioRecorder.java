/*
 * Stand-in for the audio recorder library (not served): hands on to
 * Android's MediaRecorder. Pausing ends the recording and leaves the file complete.
 */
package com.github.lassana.recorder;

import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorder {
    public interface OnStartListener {
        void onStarted();

        void onException(Exception e);
    }

    public interface OnPauseListener {
        void onPaused(String activeRecordFileName);

        void onException(Exception e);
    }

    public static class MediaRecorderConfig {
        public static final MediaRecorderConfig DEFAULT = new MediaRecorderConfig(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC);

        final int source;
        final int format;
        final int encoder;

        public MediaRecorderConfig(int source, int format, int encoder) {
            this.source = source;
            this.format = format;
            this.encoder = encoder;
        }
    }

    private final AudioRecorderBuilder settings;
    private MediaRecorder recorder;

    AudioRecorder(AudioRecorderBuilder settings) {
        this.settings = settings;
    }

    /**
     * Each start records into the file name afresh and overwrites it, whereas the library's
     * recorder joins a start made after a pause onto the earlier audio.
     */
    public void start(OnStartListener listener) {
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

    public void pause(OnPauseListener listener) {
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
