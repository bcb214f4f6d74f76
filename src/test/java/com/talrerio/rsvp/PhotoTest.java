/*
 * Drives the event photo flow through MainActivity against the stub ApiServer. Each test picks a
 * source from the profile's dialog, feeds back the camera or gallery result, runs the cropper,
 * then checks the upload on the server, the header image and the removal. The test itself hands
 * results between activities with receiveResult. Waits go through AppHarness.waitForPaced because
 * the processing, upload and server update finish after the click returns. The last test calls
 * ApiPostMe.updateThumbnail directly to reach its failure callback without any screen.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubserver.ApiServer;

/** J3: the event photo from the profile header: camera or gallery, the cropper, the upload and its removal. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * The stub server shared with AppHarness, so what the app posts can be read back for each
     * phone.
     */
    private static final ApiServer SERVER = AppHarness.SERVER;

    /** Frames run only as the clock is moved, so the progress indicator's endless animation cannot hold the looper. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Logs in with a complete event, grants camera and storage permissions before MainActivity
     * starts so no permission prompt comes between click and dialog, and opens the profile screen.
     */
    private static MainActivity profileWithPhotoPermissions(String phone) throws Exception {
        AppHarness.loginWithCompleteEvent(phone, 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileTest.openProfile(main);
        return main;
    }

    /**
     * The source dialog (camera, gallery, remove) appears on the upload button's click and is read
     * back as the most recent dialog Robolectric recorded.
     */
    private static Dialog openSources(MainActivity main) {
        main.findViewById(R.id.upload_image_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Writes a PNG of the given size with one coloured row across its middle, then closes the
     * stream so the file is complete before the app reads it.
     */
    private static void writePicture(OutputStream out, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            image.setRGB(x, height / 2, 0xFF8800);
        ImageIO.write(image, "png", out);
        out.close();
    }

    /**
     * The cropper starts only after the picked image is handled, so this waits for a pending
     * start, consumes it and checks that it targets CropImageActivity.
     */
    private static Intent awaitCropper(MainActivity main) {
        AppHarness.waitForPaced("the cropper", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    @Test
    public void galleryPhotoIsCroppedUploadedShownAndRemoved() throws Exception {
        String phone = AppHarness.newPhone();
        MainActivity main = profileWithPhotoPermissions(phone);
        Application app = RuntimeEnvironment.getApplication();

        // The gallery button starts an ACTION_PICK for a result; the next lines fake what the
        // gallery hands back.
        openSources(main).findViewById(R.id.gallery_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery hands back a uri of its provider whose _data column is the picture's file.
        File picture = new File(app.getExternalFilesDir(null), "beach.png");
        writePicture(Files.newOutputStream(picture.toPath()), 320, 240);
        Uri media = Uri.parse("content://com.android.gallery3d.provider/picasa/item/41");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{picture.getAbsolutePath()}});
        // Queries on the media uri now return one row whose _data column is the file written
        // above.
        shadowOf(main.getContentResolver()).setCursor(media, row);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));

        Intent crop = awaitCropper(main);
        // Creating the cropper with the app's intent is enough for it to set its result, which is
        // then read from its shadow.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File croppedFile = new File(CropImage.getActivityResult(cropped).getUri().getPath());
        BufferedImage croppedImage = ImageIO.read(croppedFile);
        // With a 320 px wide source, height * 16 == 320 * 9 means the crop is 180 px high, the
        // 16:9 height for that width.
        assertEquals(320 * 9, croppedImage.getHeight() * 16);
        // Handing the cropped result to MainActivity starts the upload; the server's thumb_url
        // turns non-null once it lands.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, cropped);
        AppHarness.waitForPaced("thumb_url on the server", () -> !SERVER.eventJson(phone).get("thumb_url").isJsonNull());

        String url = SERVER.eventJson(phone).get("thumb_url").getAsString();
        String prefix = "http://s3-eu-west-1.amazonaws.com/";
        // The stored key sits under sample-bucket/event/ and starts with the user's server id and
        // an underscore, which ties the photo to its owner.
        assertTrue(url, url.startsWith(prefix + "sample-bucket/event/" + SERVER.userIdOf(phone) + "_"));
        // The test reads the stored upload from files/s3/ plus the url's path after the prefix.
        // The bytes must match the cropped file exactly, so the upload sends it unchanged.
        File uploaded = new File(app.getFilesDir(), "s3/" + url.substring(prefix.length()));
        assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), Files.readAllBytes(uploaded.toPath()));
        ImageView header = main.findViewById(R.id.couple_image);
        // The header bitmap must be decoded from the cropped file itself, not from the original
        // picture.
        assertEquals(croppedFile.getAbsolutePath(), shadowOf(((BitmapDrawable) header.getDrawable()).getBitmap()).getCreatedFromPath());

        Dialog sources = openSources(main);
        // With a photo set, the dialog offers removal; the camera test checks that the button is
        // hidden when there is no photo.
        assertEquals(View.VISIBLE, sources.findViewById(R.id.remove_btn).getVisibility());
        sources.findViewById(R.id.remove_btn).performClick();
        AppHarness.waitForPaced("the photo to be removed", () -> SERVER.eventJson(phone).get("thumb_url").isJsonNull());
        AppHarness.waitForPaced("the header to be cleared", () -> header.getDrawable() == null);
        // Removal is a POST to events/me whose thumb_url is empty, either alone or followed by
        // other parameters.
        assertTrue(SERVER.requestLog().stream().anyMatch(r -> r.matches("POST events/me thumb_url=(&.*)?")));
    }

    @Test
    public void aGalleryPictureThatCannotBeLoadedLiftsTheGuestListsOverlay() throws Exception {
        String phone = AppHarness.newPhone();
        // A guest is added and the user reloaded so the main screen has guest lists to show before
        // the pick.
        AppHarness.loginWithCompleteEvent(phone, 2);
        SERVER.addGuest(phone, "Avi Cohen", "0521000001");
        AppHarness.reloadUser(phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Here the source dialog is opened from the main screen's header, not from the profile.
        main.findViewById(R.id.top_header_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery's file is gone by the time the app reads it.
        Uri media = Uri.parse("content://com.android.gallery3d.provider/picasa/item/42");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        // The _data path points at a file that is never written.
        row.setResults(new Object[][]{{new File(main.getExternalFilesDir(null), "gone.png").getAbsolutePath()}});
        shadowOf(main.getContentResolver()).setCursor(media, row);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));

        String cannot = main.getString(R.string.error_common_cant_load_image);
        AppHarness.waitForPaced("the refusal", () -> cannot.equals(ShadowToast.getTextOfLatestToast()));
        // The loading overlay must be hidden again after the failure, or it would stay over the
        // guest lists.
        assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void cameraPhotoGoesToTheCropperAndACancelledCropUploadsNothing() throws Exception {
        String phone = AppHarness.newPhone();
        MainActivity main = profileWithPhotoPermissions(phone);
        Application app = RuntimeEnvironment.getApplication();

        // As on a device, the public Pictures folder lies inside external storage (the FileProvider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Dialog sources = openSources(main);
        // No photo is set yet, so removal is not offered.
        assertEquals(View.GONE, sources.findViewById(R.id.remove_btn).getVisibility());
        sources.findViewById(R.id.camera_btn).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its photo into the uri the app gave it.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(output, "w");
        writePicture(new FileOutputStream(file.getFileDescriptor()), 200, 150);
        // The camera returns no data intent, because the photo is already in the EXTRA_OUTPUT uri.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = awaitCropper(main);
        // The cropper's source is the captured photo, unchanged at 200 by 150.
        Uri source = crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        BufferedImage handed = ImageIO.read(app.getContentResolver().openInputStream(source));
        assertEquals(200, handed.getWidth());
        assertEquals(150, handed.getHeight());
        // The spinner stays visible while the cropper is open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb).getVisibility());

        // Cancelling the crop hides the spinner, sets no header image and leaves thumb_url null on
        // the server.
        shadowOf(main).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, main.findViewById(R.id.pb).getVisibility());
        assertNull(((ImageView) main.findViewById(R.id.couple_image)).getDrawable());
        assertTrue(SERVER.eventJson(phone).get("thumb_url").isJsonNull());
    }

    /** An upload that fails (its file is gone) ends in the caller's failure callback, which hides the spinner. */
    @Test
    public void failedUploadReportsFailure() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> failure = new AtomicReference<>();
        new ApiPostMe(app).updateThumbnail("file://" + new File(app.getCacheDir(), "gone.png"), () -> { }, failure::set);
        AppHarness.waitFor("the failure", () -> failure.get() != null);
        // The failure message names the missing file.
        assertTrue(failure.get(), failure.get().contains("gone.png"));
    }
}
