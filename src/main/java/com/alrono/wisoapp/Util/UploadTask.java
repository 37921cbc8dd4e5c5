/*
 * Uploads one local file to an Azure Storage block blob off the main thread, then reports the
 * outcome to an UploadListener on the main thread. args[0] is the blob URI and args[1] is the file
 * path. The path is kept in a field so that onPostExecute can pass it back.
 */
package com.alrono.wisoapp.Util;

import android.os.AsyncTask;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class UploadTask extends AsyncTask<String, Void, Boolean> {

    private String lastFilePath;
    private UploadListener callback;

    public UploadTask(UploadListener callback){this.callback = callback;}

    @Override
    protected Boolean doInBackground(String... args) {

        try {
            // Stored before anything can fail, so the callback gets the path even when the upload
            // fails.
            lastFilePath = args[1];
            URI uri = new URI(args[0]);
            CloudBlockBlob boxUploader = new CloudBlockBlob(uri);
            boxUploader.uploadFromFile(args[1]);
            return true;
        } catch (StorageException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Storage, URI syntax and I/O errors all end here as false; any other exception is not
        // caught.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        callback.onFinish(aBoolean,lastFilePath);
    }
}
