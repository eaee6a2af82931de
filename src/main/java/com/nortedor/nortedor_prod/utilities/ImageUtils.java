/*
 * Small image helpers for the app's photos. fixOrientation reads a JPEG's EXIF orientation tag and
 * rotates an already decoded bitmap upright. getOutputFile names a file in a folder on external
 * storage, and saveBitmap writes a bitmap to such a file as JPEG. calculateInSampleSize expects
 * options whose outWidth and outHeight are already filled, as a bounds-only decode leaves them.
 * The methods share no state; the constructor keeps nothing, so an instance only groups the two
 * non-static methods.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public ImageUtils(Activity activity) {
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the file at path. Returns the bitmap
     * itself when no rotation is needed, and null when the file cannot be read.
     */
    public Bitmap fixOrientation(String path, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Mirrored and transposed orientations, a missing tag (read as ORIENTATION_NORMAL)
                // and unknown values all land here, so those bitmaps come back unrotated.
                default:
                    degrees = 0;
            }
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Rotating into a new bitmap leaves the input untouched, and filtering smooths the
            // result; a 90 or 270 turn swaps the sides, e.g. 4000x3000 becomes 3000x4000.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file fileName in the folder folderName of external storage; the folder is created when
     * missing.
     */
    public File getOutputFile(String folderName, String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return new File(folder, fileName);
    }

    /**
     * Writes the bitmap to the file as a JPEG. Returns false (after printing the error) when it
     * cannot.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 of 100; compress reports failure by returning false rather than throwing,
            // and that value is passed back as is.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The largest power of two that keeps both halves of the decoded image at least the requested
     * size. A requested size of 0 does not count (a 0 height means only the width does).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // Neither side was asked for, so the image is decoded at full size.
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        boolean tooWide = reqWidth > 0 && width > reqWidth;
        boolean tooHigh = reqHeight > 0 && height > reqHeight;
        if (tooWide || tooHigh) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            // Worked example: a 4000x3000 image with reqWidth 1000 and reqHeight 0 gives halfWidth
            // 2000; 2000/1 and 2000/2 are both at least 1000, so the factor doubles to 4, then
            // 2000/4 = 500 stops the loop, and the decoded width is 4000/4 = 1000.
            while ((reqWidth <= 0 || halfWidth / inSampleSize >= reqWidth)
                    && (reqHeight <= 0 || halfHeight / inSampleSize >= reqHeight)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
