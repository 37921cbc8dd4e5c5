/* Stand-in for the audio recorder library's builder (not served). */
package com.github.lassana.recorder;

import android.content.Context;

public class AudioRecorderBuilder {
    final Context context;
    String fileName;
    AudioRecorder.MediaRecorderConfig config = AudioRecorder.MediaRecorderConfig.DEFAULT;
    boolean loggable;

    private AudioRecorderBuilder(Context context) {
        this.context = context;
    }

    public static AudioRecorderBuilder with(Context context) {
        return new AudioRecorderBuilder(context);
    }

    public AudioRecorderBuilder fileName(String name) {
        fileName = name;
        return this;
    }

    public AudioRecorderBuilder config(AudioRecorder.MediaRecorderConfig value) {
        config = value;
        return this;
    }

    public AudioRecorderBuilder loggable() {
        loggable = true;
        return this;
    }

    public AudioRecorder build() {
        return new AudioRecorder(this);
    }
}
