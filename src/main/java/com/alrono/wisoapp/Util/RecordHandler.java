/*
 * A bound service that records audio to a file named from a caller-supplied record name. A client
 * binds, obtains the service through RecordBinder, registers a RecordListener with
 * setAudioCallback, then calls doStartRecord and later doStopRecord. Both report their outcome
 * asynchronously through the listener with the file path and either null or the exception raised.
 */
package com.alrono.wisoapp.Util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.github.lassana.recorder.AudioRecorder;
import com.github.lassana.recorder.AudioRecorderBuilder;

public class RecordHandler extends Service {
    /**
     * One binder is built per service instance and handed to every client that binds.
     */
    private final IBinder binder = new RecordBinder(this);
    private AudioRecorder recorder;
    String recordName;
    String audioPath;
    RecordListener audioCallback;

    /**
     * Returns the file path at once. The start result arrives later through onRecordStart, with
     * the same path and a null exception on success. setAudioCallback must be called first,
     * because the callbacks use it without a null check.
     */
    public String doStartRecord(String _recordName) {
        recordName = _recordName;
        audioPath = AppUtils.getAudioFilePath(this, _recordName);
        // Each start builds a fresh recorder for the new path and replaces the reference kept for
        // doStopRecord.
        recorder = AudioRecorderBuilder.with(this).fileName(audioPath).config(AudioRecorder.MediaRecorderConfig.DEFAULT).loggable().build();
        recorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onException(Exception e) {
                audioCallback.onRecordStart(audioPath, e);
            }

            @Override
            public void onStarted() {
                audioCallback.onRecordStart(audioPath, null);
            }
        });
        return audioPath;
    }

    public void doStopRecord() {
        if (recorder != null) {
            // Stopping is done by pausing the recorder; when no recording has been started,
            // nothing is called and no callback fires.
            recorder.pause(new AudioRecorder.OnPauseListener() {
                @Override
                public void onException(Exception e) {
                    audioCallback.onRecordStop(audioPath, e);
                }

                @Override
                public void onPaused(String activeRecordFileName) {
                    // The reported path is the one saved at start, not the file name the recorder
                    // passes in.
                    audioCallback.onRecordStop(audioPath, null);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The default implementation returns false, so onRebind is not called when clients bind
        // again.
        return super.onUnbind(intent);
    }

    public RecordHandler setAudioCallback(RecordListener _cb) {
        this.audioCallback = _cb;
        return this;
    }
}
