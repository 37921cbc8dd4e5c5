/*
 * Host: the phone's microphone. Robolectric's stock MediaRecorder shadow writes nothing; this one
 * leaves a short recording in the output file when the recording stops, as a phone does.
 */
package com.alrono.wisoapp.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    public static final byte[] RECORDING = "\0\0\0\u0018ftypmp42 recorded sound".getBytes(StandardCharsets.ISO_8859_1);

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() != null) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(RECORDING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
