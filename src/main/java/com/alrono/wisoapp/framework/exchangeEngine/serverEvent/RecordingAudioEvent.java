/*
 * Carries an upload status string and an optional emergency id; the one-argument constructor
 * leaves emergencyId at 0.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class RecordingAudioEvent {
    /**
     * Values for the status field: upload in progress, then upload finished.
     */
    public static final String STATE_FILE_UPLOADING = "recording_file_uploading";
    public static final String STATE_FILE_UPLOAD_FINISH = "recording_file_upload_finish";
    public String status;
    public long emergencyId;

    public RecordingAudioEvent(String state) {
        status = state;
    }

    public RecordingAudioEvent(String state, long emergency_id) {
        status = state;
        emergencyId = emergency_id;
    }
}
