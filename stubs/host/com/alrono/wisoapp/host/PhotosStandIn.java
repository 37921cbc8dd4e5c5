/*
 * Stand-in for the phone's photo album (the host's media provider and gallery): photos made on the
 * spot as PNG files, served under MediaStore's image URIs, and a picker a test answers.
 */
package com.alrono.wisoapp.host;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public class PhotosStandIn extends ReadOnlyProvider {
    private static int count;

    public static void install() {
        Robolectric.setupContentProvider(PhotosStandIn.class, MediaStore.AUTHORITY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.gallery";
        info.activityInfo.name = "com.android.gallery.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), info);
    }

    private static File file(long id) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "album-" + id + ".png");
    }

    /** Takes a photo of one colour; returns the URI the album hands back for it. */
    public static Uri addPhoto(int width, int height, int rgb) throws IOException {
        long id = ++count;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ImageIO.write(image, "png", file(id));
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION});
        if (file(Long.parseLong(uri.getLastPathSegment())).exists()) {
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
