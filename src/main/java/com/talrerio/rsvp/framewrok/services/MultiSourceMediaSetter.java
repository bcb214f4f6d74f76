package com.talrerio.rsvp.framewrok.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.framewrok.utils.ImageLoaderUtils;
import com.talrerio.rsvp.ui.dialogs.SelectPhotoSourceButtonsDialog;
import com.talrerio.rsvp.ui.fragments.rsvp.FilteredGuestsFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew;
import com.talrerio.rsvp.ui.fragments.rsvp.MainRsvpFragment;
import com.talrerio.rsvp.ui.main_flow.ProfileFragment;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class MultiSourceMediaSetter {

    /**
     * Request codes passed to startActivityForResult. onActivityResultURL has branches only for
     * ACTIVITY_SELECT_IMAGE and ACTIVITY_SELECT_CAMERA, so the two video codes fall to its default
     * branch and are ignored.
     */
    static public final int ACTIVITY_SELECT_IMAGE = 1123;
    static public final int ACTIVITY_SELECT_VIDEO = 2;
    static public final int ACTIVITY_SELECT_CAMERA = 4097;
    static public final int ACTIVITY_SELECT_CAMERA_VIDEO = 3;

    /**
     * Path of the file the camera app was told to write into. Either startCameraImageCapture
     * overload sets it, and the camera branch below reads it. Because it is one static field,
     * starting a second capture before the first result arrives replaces it.
     */
    private static String capturedMediaPath;

    /**
     * Call this from the host's onActivityResult with the same arguments. onFailure is handed to
     * the image loader. Some outcomes, such as a cancelled pick or a source that is neither local
     * nor http, call neither callback.
     */
    public static void onActivityResultURL(Activity activity, int requestCode, int resultCode, Intent data, TAction<String> imageUrlAction, Action onFailure) {
        switch (requestCode) {

            case ACTIVITY_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // Querying only the DATA column gives a file path when the provider
                        // exposes one. A null cursor, an empty cursor or a missing column leaves
                        // mediaPath empty.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        String mediaPath = "";

                        Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (columnIndex >= 0) mediaPath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }

                        // It is not local
                        if (mediaPath == null || mediaPath.isEmpty()) {
                            try {
                                // After URL-decoding, a "/0/http" or "/1/http" segment collapses
                                // to "http", so a decoded path of "/0/http…" becomes "http…". Only
                                // such http paths are copied locally; any other path returns with
                                // no callback.
                                mediaPath = URLDecoder.decode(selectedImage.getEncodedPath(), "UTF-8")
                                        .replaceAll("/0/http", "http")
                                        .replaceAll("/1/http", "http");

                                if (mediaPath.startsWith("http")) {
                                    // downloadImage reads the original Uri through the content
                                    // resolver, not the decoded text. It returns null on failure,
                                    // and the null check below then skips loading.
                                    mediaPath = downloadImage(selectedImage);
                                    Log.d("OUTERNICE", "OUTERNICE - - - - " + mediaPath);
                                } else {
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // Videos are ignored, only images are loaded
                        if (mediaPath != null) {
                            // Paths ending in ".mp4" are dropped without a callback. The loaded
                            // bitmap goes through storeImage, so the callback gets the cache
                            // copy's path, not the source path.
                            if (!mediaPath.endsWith(".mp4")) {
                                new ImageLoaderUtils().loadPicture("file://" + mediaPath, filePicturePath -> imageUrlAction.execute("file://" + storeImage(filePicturePath)), onFailure);
                            }
                        }
                    }
                }
                break;
            case ACTIVITY_SELECT_CAMERA:
                // Loads the path recorded by the most recent startCameraImageCapture call.
                new ImageLoaderUtils().loadPicture("file://" + capturedMediaPath, filePicturePath -> imageUrlAction.execute("file://" + storeImage(filePicturePath)), onFailure);

                break;
            default:
                break;
        }
    }

    /**
     * Creates an empty PNG under Pictures/talrerio and asks the camera app to write the photo
     * into it.
     */
    public static void startCameraImageCapture(Fragment fragment) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath(), "talrerio");

        // Create the storage directory if it does not exist
        mediaStorageDir.mkdirs();

        // createTempFile appends random digits and ".png" to this prefix, giving names such as
        // "pic<millis>_<digits>.png".
        String timeStamp = "pic" + new Date().getTime() + "_";

        try {
            // If the directory could not be created or written, this throws IOException, which is
            // only printed, so no capture starts.
            File imageFile = File.createTempFile(timeStamp, ".png", mediaStorageDir);
            MultiSourceMediaSetter.capturedMediaPath = imageFile.getAbsolutePath();

            // create a intent to capture media
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            // The FileProvider authority must match a provider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            captureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(
                            TalreRioApplication.context,
                            "com.talrerio.rsvp.provider",
                            imageFile
                    ));
            // Started from the hosting activity, so the result arrives in the activity's
            // onActivityResult rather than the fragment's.
            fragment.getActivity().startActivityForResult(captureIntent, ACTIVITY_SELECT_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the Fragment overload, but started from the activity itself and using the file
     * prefix "pic_".
     */
    public static void startCameraImageCapture(Activity activity) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/talrerio");

        mediaStorageDir.mkdirs();

        String timeStamp = "pic_" + new Date().getTime() + "_";

        try {
            File imageFile = File.createTempFile(timeStamp, ".png", mediaStorageDir);
            MultiSourceMediaSetter.capturedMediaPath = imageFile.getAbsolutePath();

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            captureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(
                            TalreRioApplication.context,
                            "com.talrerio.rsvp.provider",
                            imageFile
                    ));
            activity.startActivityForResult(captureIntent, ACTIVITY_SELECT_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void initiatePhotoOnlySelectionSelection(Fragment fragment) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        Handler handler = new Handler();

        SelectPhotoSourceButtonsDialog imageDialog = new SelectPhotoSourceButtonsDialog(
                fragment.getActivity(),
                () -> startCameraImageCapture(fragment),
                () -> {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // requireNonNull throws if the fragment is no longer attached when the gallery
                    // option is chosen.
                    Objects.requireNonNull(fragment.getActivity()).startActivityForResult(intent      , ACTIVITY_SELECT_IMAGE);
                },
                                () -> handler.post(() -> {
                                    if (fragment instanceof ProfileFragment)
                                        ((ProfileFragment) fragment).updateHeaderImage();
                                    else if (fragment instanceof FragmentMainNew)
                                        ((FragmentMainNew) fragment).updateHeaderView();
                                    else if (fragment instanceof FilteredGuestsFragment)
                                        ((FilteredGuestsFragment) fragment).updateHeaderView();
                                    else if (fragment instanceof MainRsvpFragment)
                                        ((MainRsvpFragment) fragment).updateHeaderView();
                                }));

        imageDialog.show();
    }

    public static void initiatePhotoOnlySelectionSelection(Activity activity) {

        SelectPhotoSourceButtonsDialog imageDialog = new SelectPhotoSourceButtonsDialog(
                activity,
                () -> startCameraImageCapture(activity),
                () -> {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // Wraps the pick in a chooser with a fixed title. The third callback is null,
                    // so no header refresh happens.
                    activity.startActivityForResult(Intent.createChooser(intent        , "\u05d1\u05d7\u05e8 \u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d4"), ACTIVITY_SELECT_IMAGE);

                }, null);

        imageDialog.show();
    }

    /**
     * Decodes the image downsampled by a power of two while both halved sides stay at least 70.
     * For a 1000×600 image, halves 500/300, 250/150 and 125/75 pass, and 62/37 fails. That gives
     * inSampleSize 8, about 125×75. Returns null if the file is missing.
     */
    private static Bitmap decodeFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //The new size we want to scale to
            final int REQUIRED_SIZE = 70;

            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
                scale *= 2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {

        }
        return null;
    }


    /**
     * Writes the bitmap as PNG into a new cache file and returns its absolute path. Returns null
     * when no file could be made or the write fails.
     */
    private static String storeImage(Bitmap imageData) {
        //get a file in the app cache directory
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.d("WOW",
                    "Error creating media file, isNotEmpty storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            imageData.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return pictureFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.d("WOW", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("WOW", "Error accessing file: " + e.getMessage());
        }

        return null;
    }


    //create a File object for storing an image
    private static File getOutputMediaFile() {

        //get the app cache directory
        File picDir = TalreRioApplication.context.getCacheDir();
        // Returns null only when the cache directory is missing and cannot be created. Names have
        // one-second resolution, so two calls in the same second return the same file, and the
        // later write replaces the earlier one.
        if (!picDir.exists()) {
            if (picDir.mkdirs()) {
                //image storage location
                String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                String imageName = "MI_" + timeStamp + ".jpg";

                return new File(picDir.getPath() + File.separator + imageName);
            }
        } else {
            //image storage location
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
            String imageName = "MI_" + timeStamp + ".jpg";

            return new File(picDir.getPath() + File.separator + imageName);
        }
        return null;
    }

    private static String downloadImage(Uri imageUri) {
        // Every call writes to the same cache file, so each download overwrites the previous one.
        File file = new File(TalreRioApplication.context.getCacheDir(), "downloaded_file.png");

        // try-with-resources closes both streams even on failure. Any exception, including one
        // caused by a null stream from the resolver, is logged and yields null.
        try (InputStream inputStream = TalreRioApplication.context.getContentResolver().openInputStream(imageUri);
             OutputStream outputStream = new FileOutputStream(file)) {
            copyStream(inputStream, outputStream);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.d("OUTERNICE", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream; the caller owns
     * both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserts the bitmap into the shared image collection with the title "Title" and parses
        // the returned string into a Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Returns the DATA column of the first row. Returns null when the query gives no cursor or no
     * rows, and the finally block closes the cursor on every path.
     */
    public String getRealPathFromURI(Activity activity, Uri uri) {
        Cursor cursor = activity.getContentResolver()
                .query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }


}
