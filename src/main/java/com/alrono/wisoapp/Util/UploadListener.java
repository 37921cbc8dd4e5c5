/*
 * Receives an upload's success flag and the file path it used.
 */
package com.alrono.wisoapp.Util;

public interface UploadListener {
    public void onFinish(boolean status, String path);
}
