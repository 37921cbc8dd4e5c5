/*
 * Stand-in for the phone's photo album and camera (the host's media provider, gallery and camera
 * app): photos made on the spot as PNG files, served under MediaStore's image URIs, a picker a test
 * answers, and a camera that writes its shot where the app asked.
 */
package com.alrono.wisoapp.host;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public class PhotosStandIn extends ReadOnlyProvider {
    private static final Map<Long, File> files = new HashMap<>();

    public static void install() {
        Robolectric.setupContentProvider(PhotosStandIn.class, MediaStore.AUTHORITY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.gallery";
        info.activityInfo.name = "com.android.gallery.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    private static synchronized File file(long id) {
        return files.get(id);
    }

    private static synchronized Uri register(File file) {
        long id = files.size() + 1;
        files.put(id, file);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** Takes a photo of one colour; returns the URI the album hands back for it. */
    public static Uri addPhoto(int width, int height, int rgb) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album-" + (files.size() + 1) + ".png");
        write(file, width, height, rgb);
        return register(file);
    }

    /** The camera app's shot for a capture request: written to the file the request names. */
    public static void shoot(Intent capture, int width, int height, int rgb) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write("file".equals(output.getScheme()) ? new File(output.getPath()) : file(Long.parseLong(output.getLastPathSegment())),
                width, height, rgb);
    }

    private static void write(File file, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ImageIO.write(image, "png", file);
    }

    /** The media scan Android runs for a file a camera is asked to write: the file gets an entry. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, register(new File(arg)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION});
        File file = file(Long.parseLong(uri.getLastPathSegment()));
        if (file != null && file.exists()) {
            cursor.addRow(new Object[]{Long.parseLong(uri.getLastPathSegment()), 0});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(Long.parseLong(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

}
