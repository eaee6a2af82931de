/*
 * Turns the results of the image and video pickers and the camera into an ActivityResultInfo. It
 * holds a file path, a generated file name that keeps the source extension, and a media type of
 * "image" or "video". handleActivityResult chooses the case by request code and resolves each
 * returned Uri to a path through FilePathResolver. If a picked image has no resolvable path, it is
 * decoded at screen width and saved under GroupMessaging. A camera thumbnail is first inserted
 * into MediaStore and its new Uri is resolved.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nortedor.nortedor_prod.model.ActivityResultInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MediaResultHandler {

    // the request codes that the pickers and the camera are started with
    public static final int REQUEST_PICK_IMAGE = 1003;
    public static final int REQUEST_CAPTURE_IMAGE = 1005;
    public static final int REQUEST_PICK_VIDEO = 1006;
    public static final int REQUEST_RECORD_VIDEO = 1007;

    /**
     * Inserts the bitmap into MediaStore and returns the content Uri for the new image, or null when
     * the insert fails.
     */
    private Uri saveBitmapToGallery(Context inContext, Bitmap inImage) {
        // This JPEG stream is local and is never read after compression.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // insertImage stores the bitmap under the title "Title" with no description and returns a
        // content Uri string, or null.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    private String generateImageFileName() {
        return ActionBarHelper.generateFileName() + ".jpg";
    }

    /**
     * Keeps only the extension of the source path and attaches it to a freshly generated name, so
     * ".../pic.png" becomes "<generated>.png". No path gives no name.
     */
    private String generateFileNameFromPath(String path) {
        // When path is non-null, the extension is whatever MimeTypeMap finds in it, which can be
        // empty, giving a name ending in ".".
        if (path == null) return null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(new File(path).toString());

        return ActionBarHelper.generateFileName() + "." + extension;
    }

    /**
     * Writes the image at data into GroupMessaging/fileName after making sure the app folder
     * exists. Every exception is printed and swallowed, so the caller checks whether a non-empty
     * file exists at outPath.
     */
    private void saveImageFromUri(Uri data, String outPath, String fileName, Activity activity) {

        try {

            new AppStorage().createAppDirectory();

            ImageUtils utils = new ImageUtils(activity);

            // Width and height of 0: decodeScaledBitmap then uses the display width, and the
            // height is passed on as 0.
            Bitmap decodedBitmap = decodeScaledBitmap(data, 0, 0, utils, activity);

            Bitmap loadedBitmap = utils.fixOrientation(outPath, decodedBitmap);

            // When fixOrientation gives null, the decoded bitmap is saved unchanged.
            if (loadedBitmap == null) {
                ImageUtils.saveBitmap(decodedBitmap, utils.getOutputFile("GroupMessaging", fileName));
            } else {
                ImageUtils.saveBitmap(loadedBitmap, utils.getOutputFile("GroupMessaging", fileName));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes. The first reads only the image bounds, and the second decodes with
     * the sample size computed from them. The stream is opened again for the second pass because
     * the first pass consumes it. A requiredWidth of 0 is replaced by the display width. A failed
     * decode shows a toast and returns null. IOException and NullPointerException are printed, and
     * whatever bitmap was decoded, possibly null, is returned.
     */
    public Bitmap decodeScaledBitmap(Uri uri, int requiredWidth, int requiredHeight, ImageUtils utils, Activity activity) {

        Bitmap decodedBitmap = null;
        InputStream inputStream = null;
        try {
            final InputStream imageStream = activity.getContentResolver().openInputStream(uri);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills in outWidth and outHeight and
            // returns no bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            if (requiredWidth == 0) {
                requiredWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            }

            options.inSampleSize = ImageUtils.calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;
            inputStream = activity.getContentResolver().openInputStream(uri);
            decodedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            if (decodedBitmap == null) {
                Toast.makeText(activity, "Image is not Loaded", Toast.LENGTH_SHORT).show();
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return decodedBitmap;
    }

    /**
     * Always returns a non-null ActivityResultInfo. Its fields are set only on RESULT_OK, so a
     * cancelled result or an unknown request code returns it with nothing filled in. Cancellations
     * also show a toast.
     */
    public ActivityResultInfo handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {


        ActivityResultInfo info = new ActivityResultInfo();
        String fileName, filePath;


        switch (requestCode) {

            // Image picked from the gallery
            case REQUEST_PICK_IMAGE:

                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImageUri = data.getData();

                    // If the path cannot be resolved, it stays null and triggers the copy below.
                    filePath = FilePathResolver.resolvePath(activity, selectedImageUri);

                    if (filePath == null) {
                        String outFileName = generateImageFileName();
                        // The copy goes straight under GroupMessaging in external storage, with a
                        // generated ".jpg" name.
                        String outPath = Environment.getExternalStorageDirectory() + "/GroupMessaging/" + outFileName;

                        saveImageFromUri(selectedImageUri, outPath, outFileName, activity);

                        // The path is reported only if saveImageFromUri wrote the image.
                        filePath = new File(outPath).length() > 0 ? outPath : null;
                    }

                    info.setFilePath(filePath);

                    // A null path leaves the file name null.
                    fileName = generateFileNameFromPath(filePath);
                    info.setFileName(fileName);

                    info.setMediaType("image");


                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String toastMessage = "Image not selected";
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }

                break;

            // Image picked, path resolved without a fallback copy
            case 1004:

                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImageUri = data.getData();

                    filePath = FilePathResolver.resolvePath(activity, selectedImageUri);

                    info.setFilePath(filePath);

                    fileName = generateFileNameFromPath(filePath);
                    info.setFileName(fileName);

                    info.setMediaType("image");

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String toastMessage = "Image not selected";
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }

                break;

            // Image captured with the camera
            case REQUEST_CAPTURE_IMAGE:

                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        // The camera returns its image as a Bitmap extra named "data". If it is
                        // missing, nothing is set and the media type stays unset.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        if (photo != null) {
                            // If the insert fails, a null Uri is passed on to the path resolution.
                            Uri selectedImageUri = saveBitmapToGallery(activity.getApplicationContext(), photo);

                            filePath = FilePathResolver.resolvePath(activity, selectedImageUri);

                            info.setFilePath(filePath);

                            fileName = generateFileNameFromPath(filePath);
                            info.setFileName(fileName);

                            info.setMediaType("image");
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String toastMessage = "Image not Captured";
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }

                break;

            // Video picked from the gallery
            case REQUEST_PICK_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedVideoUri = data.getData();

                    filePath = FilePathResolver.resolvePath(activity, selectedVideoUri);

                    info.setFilePath(filePath);

                    fileName = generateFileNameFromPath(filePath);
                    info.setFileName(fileName);

                    info.setMediaType("video");

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String toastMessage = "Video not selected";
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }
                break;

            // Video recorded with the camera
            case REQUEST_RECORD_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri videoFileUri = data.getData();

                    filePath = FilePathResolver.resolvePath(activity, videoFileUri);

                    info.setFilePath(filePath);

                    fileName = generateFileNameFromPath(filePath);
                    info.setFileName(fileName);

                    info.setMediaType("video");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String toastMessage = "Video not recorded";
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                }

                break;
        }

        return info;
    }
}
