package com.alrono.wisoapp.Util;

import android.os.AsyncTask;

import com.storage.client.StorageException;
import com.storage.client.transfer.FileUploader;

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
            lastFilePath = args[1];
            URI uri = new URI(args[0]);
            FileUploader boxUploader = new FileUploader(uri);
            boxUploader.uploadFromFile(args[1]);
            return true;
        } catch (StorageException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        callback.onFinish(aBoolean,lastFilePath);
    }
}
