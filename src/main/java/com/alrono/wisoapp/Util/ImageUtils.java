package com.alrono.wisoapp.Util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bitmap helpers that decode pictures at reduced size, fix their orientation, crop them to a
 * centered square and mask them into a circle.
 */
public class ImageUtils {

    /**
     *  FUNC:   Calculate max ratio for scale down bitmap.
     *
     *  PARAM 1:   Target bitmap options
     *  PARAM 2:   Max view allow width in pixel.
     *  PARAM 3:   Max view allow height in pixel.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size stays 1 unless at least one side is larger than the requested size.
        if (height > reqHeight || width > reqWidth) {
            // Example: 4000x3000 with a 300x300 request gives halves 2000x1500, and the loop ends
            // at 8, so the decode is 500x375. The result is a power of two, and it only grows
            // while both halved sides still exceed the request.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value.
            //  "inSampleSize" keeps a power of 2 for a faster decoding.

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;

        }

        return inSampleSize;
    }

    private static Bitmap decodeBitmapFromUri(Context context, Uri imageUri) {
        Bitmap bitmap = null;

        try {
            InputStream imgStream = context.getContentResolver().openInputStream(imageUri);

            // Get the dimensions of the bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode returns no bitmap. It only fills outWidth and outHeight for
            // calculateInSampleSize.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imgStream, null, options);
            imgStream.close();

            // Calculate the max scale rate for the bitmap
            options.inSampleSize = calculateInSampleSize(options, 300, 300);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The first stream was consumed by the bounds pass, so the full decode needs a freshly
            // opened stream.
            imgStream = context.getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(imgStream, null, options);
            imgStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    private static Bitmap toCircleBitmap(Bitmap bitmap) {
        // A picture that could not be decoded, cropped or rotated stays null.
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Calculate the resolution of the final bitmap
        float radius;
        float dstX;
        float dstY;
        float dstWidth;
        float dstHeight;
        float srcWidth;
        float srcHeight;

        // The square uses the shorter edge. Portrait images keep the top square, and landscape
        // images keep the horizontal center.
        if (width <= height) {
            radius = (float) (width / 2);

            // Setup size of source bitmap (Keep in square)
            srcWidth = (float) width;
            srcHeight = (float) width;

            // Setup the top area for the source rect
            dstX = 0;
            dstY = 0;
            dstWidth = width;
            dstHeight = width;
        }
        else {
            radius = (float) (height / 2);

            // Setup size of source bitmap (Keep in square)
            srcWidth = (float) height;
            srcHeight = (float) height;

            // Setup the center area for the source rect
            dstX = (width - height) / 2;
            dstY = 0;
            dstWidth = width - dstX;
            dstHeight = height;
        }

        // Create a square temp bitmap with the side of the shorter edge
        Bitmap roundBitmap = Bitmap.createBitmap((int) srcWidth, (int) srcHeight, Bitmap.Config.ARGB_8888);

        // The target bitmap as canvas
        Canvas canvas = new Canvas(roundBitmap);

        // Set-up the paint class
        Paint paint = new Paint();

        // The source and destination rect
        Rect src = new Rect((int) dstX, (int) dstY, (int) dstWidth, (int) dstHeight);
        Rect dst = new Rect((int) 0, (int) 0, (int) srcWidth, (int) srcHeight);
        RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Clear a layer of the canvas
        canvas.drawARGB(0, 0, 0, 0);

        // Prepare for create round bitmap
        paint.setColor(0xFF424242);

        // Drawing the round bitmap to canvas
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Set the mix mode for the paint object
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Drawing the original bitmap when match the area of the mode of paint
        canvas.drawBitmap(bitmap, src, dst, paint);

        return roundBitmap;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int rotateAngleDegree) {
        // A positive angle recycles the input bitmap, so callers must use only the returned one.
        // The -1 that getOrientation gives for an unknown orientation, and a null bitmap, are
        // returned unchanged.
        if (bitmap != null && rotateAngleDegree > 0) {
            // Create a matrix for rotation
            Matrix matrix = new Matrix();
            matrix.setRotate(rotateAngleDegree);

            // Create rotated bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Recycle the original bitmap to free some resources
            bitmap.recycle();

            // Output result
            return rotatedBitmap;
        }
        else return bitmap;
    }

    private static Bitmap decodeBitmapFromPath(String filePath) {
        Bitmap bitmap;

        // Get the dimensions of the bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns null and only fills the dimensions.
        bitmap = BitmapFactory.decodeFile(filePath, options);

        // Calculate the max scale rate for the bitmap
        options.inSampleSize = calculateInSampleSize(options, 300, 300);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, options);

        return bitmap;
    }

    private static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "WISO_JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number after the prefix, so two saves in the same second
        // still get different names.
        File imageFile = File.createTempFile(imageFileName,  ".png", storageDir);

        return imageFile;
    }

    private static int readExifOrientation(String filePath) {
        // UNDEFINED is kept when the file can't be read, and applyExifOrientation then returns the
        // bitmap unchanged.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            File imageFile = new File(filePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        return orientation;
    }

    private static Bitmap applyExifOrientation(Bitmap bitmap, int orientationCode) {
        Matrix matrix = new Matrix();

        switch (orientationCode) {
            case ExifInterface.ORIENTATION_NORMAL:
                // No need to rotate
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:  // 90, (Portrait-up, right-edge on top)
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180: // 180, (Portrait-down)
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270: // 270, (Portrait-up, left-edge on top)
                matrix.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // No rotation, but the image is horizontally flipped
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:   // No rotation, but the image is vertically flipped
                matrix.setRotate(180f);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1, 1);
                break;
            default:
                // Return original bitmap
                return bitmap;
        }

        // The input is recycled only after the new bitmap exists. On OutOfMemoryError it is left
        // intact and null is returned.
        try {
            Bitmap orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();

            return orientedBitmap;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            return null;
        }
    }

    private static Bitmap cropCenterSquare(Bitmap bitmap, int size) {
        // An input that is null, or a size of zero or less, gives null.
        if (bitmap == null || size <= 0) return null;

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // Keep original bitmap
        if (imageWidth <= size || imageHeight <= size) return  bitmap;

        int scaleWidth;
        int scaleHeight;


        // The longer side is scaled in the same ratio as the shorter side. For example, 600x400
        // with size 200 gives 300x200, then a crop at x = 50, y = 0.
        scaleWidth = (Math.max(imageWidth, imageHeight) * size) / Math.min(imageWidth, imageHeight);

        // Scale the shorter side of the bitmap down to the target size
        if (imageWidth > imageHeight) {
            scaleHeight = size;
        }
        else {
            scaleHeight = scaleWidth;
            scaleWidth = size;
        }

        Bitmap scaleBitmap;

        // Scale down the bitmap to the calculated size
        try {
            scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return  null;
        }

        int x = (scaleWidth - size) / 2;
        int y = (scaleHeight - size) / 2;

        // Crop into square image
        try {
            // This returns null if scaling or cropping throws. The scaled copy is recycled only on
            // success.
            Bitmap squareBitmap = Bitmap.createBitmap(scaleBitmap, x, y, size, size);

            // Cleanup
            scaleBitmap.recycle();

            return squareBitmap;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Example: at 480 dpi the factor is 480 / 160 = 3, so 300 px is 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * This returns the MediaStore orientation in degrees, or -1 when the query yields no row or
     * no cursor, as for a file URI.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        if (cursor == null) return -1;

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else return -1;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Each step may recycle the bitmap it receives, so only the last result is kept.
     */
    public static Bitmap getSnapshot(Context context, Uri imageUri, int imageSize) {
        Bitmap imageBitmap = decodeBitmapFromUri(context, imageUri);
        int imageRotation = getOrientation(context, imageUri);
        Bitmap rotateSnapshot = rotateBitmap(imageBitmap, imageRotation);
        Bitmap centerSquare = cropCenterSquare(rotateSnapshot, imageSize);
        Bitmap circleSnapshot = toCircleBitmap(centerSquare);

        return circleSnapshot;
    }

    public static Bitmap getSnapshot(String filePath, int imageSize) {
        Bitmap fileBitmap = decodeBitmapFromPath(filePath);
        int exifOrientation = readExifOrientation(filePath);
        Bitmap orientedBitmap = applyExifOrientation(fileBitmap, exifOrientation);
        Bitmap centerSquare = cropCenterSquare(orientedBitmap, imageSize);
        Bitmap circleShape = toCircleBitmap(centerSquare);

        return circleShape;
    }

    // Load original file as bitmap
    public static Bitmap loadSnapshot(String filePath) {
        Bitmap fileBitmap = decodeBitmapFromPath(filePath);
        int exifOrientation = readExifOrientation(filePath);
        Bitmap orientedBitmap = applyExifOrientation(fileBitmap, exifOrientation);

        return orientedBitmap;
    }

    /**
     * This returns the absolute path of the PNG file, or "" when there is no bitmap or creating
     * or writing the file fails. PNG is lossless, so the quality value 100 has no effect.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File file;
        FileOutputStream fout;
        if (bitmap == null) return "";

        try {
            // Create a new image file
            file = createImageFile(context);

            // Write the bitmap into the file
            fout = new FileOutputStream(file);

            // compress returns false if an error occurs, and then "" is returned
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();

            if (written) return file.getAbsolutePath();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
