package com.alrono.wisoapp.Util;

// Listener for record activity callback
public interface RecordListener {
    /**
     * Both callbacks pass the recording file path along with an exception value.
     */
    void onRecordStart(String filepath, Exception exception);
    void onRecordStop(String filepath, Exception exception);
}
