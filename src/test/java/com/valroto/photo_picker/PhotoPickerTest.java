/*
 * Unit tests for PhotoPicker under Robolectric, with one activity serving as the game. Each test
 * starts from a fresh activity with the picker started for object "Photo". It then drives
 * SendIntentPhotoPicker, feeds back a gallery result and reads the message the object receives
 * from the "Unity" log tag. Photos are built as red, green and blue bands. The tests check that
 * the saved image has the requested size and green corners, so that the red and blue outer bands
 * are cropped away.
 */
package com.valroto.photo_picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private Activity activity;

    @Before
    public void startPicker() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PhotoPicker.start("Photo");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAddsRetainedPicker() {
        assertSame(PhotoPicker.instance, activity.getFragmentManager().findFragmentByTag(PhotoPicker.TAG));
        assertTrue(PhotoPicker.instance.getRetainInstance());
    }

    @Test
    public void asksGalleryForImage() {
        // The float sizes are expected to be truncated toward zero, so 30.9 becomes 30.
        PhotoPicker.instance.SendIntentPhotoPicker(30.9f, 20f);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        assertEquals(PhotoPicker.GALLERY_REQUEST, asked.requestCode);
        assertEquals(30, PhotoPicker.widthPreview);
        assertEquals(20, PhotoPicker.heightPreview);
    }

    @Test
    public void tallPhotoComesBackCroppedToRows() throws Exception {
        String path = new File(activity.getApplicationInfo().dataDir, "res.png").getPath();
        // The path is expected to be res.png in the app's data folder, quoted inside
        // LoadUserPhoto.
        assertEquals("Photo.LoadUserPhoto(\"" + path + "\")", pick(30, 20, Activity.RESULT_OK, photo(200, 400, true)));
        // A 200 by 400 photo fitted to the 30:20 ratio keeps about 133 of its 400 rows, and a
        // centred cut spans about rows 133 to 267, inside the green band of rows 100 to 299.
        assertCentreKept(path, 30, 20);
    }

    @Test
    public void widePhotoComesBackCroppedToColumns() throws Exception {
        // Turned sideways: about 133 of the 400 columns fit the 20:30 ratio, and centred they stay
        // within the green columns 100 to 299.
        pick(20, 30, Activity.RESULT_OK, photo(400, 200, false));
        assertCentreKept(PhotoPicker.instance.getOutputMediaFile().getPath(), 20, 30);
    }

    @Test
    public void noPhotoSendsEmptyPath() throws Exception {
        // A cancelled pick, a URI to a file that does not exist and a zero-byte file must each
        // send an empty path.
        assertEquals("Photo.LoadUserPhoto(\"\")", pick(30, 20, Activity.RESULT_CANCELED, null));
        Intent missing = new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "none.png")));
        assertEquals("Photo.LoadUserPhoto(\"\")", pick(30, 20, Activity.RESULT_OK, missing));
        File empty = new File(activity.getCacheDir(), "empty.png");
        empty.createNewFile();
        assertEquals("Photo.LoadUserPhoto(\"\")", pick(30, 20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty))));
    }

    @Test
    public void otherRequestIsLeftAlone() {
        PhotoPicker.instance.onActivityResult(PhotoPicker.GALLERY_REQUEST + 1, Activity.RESULT_CANCELED, null);
        // Any request code other than GALLERY_REQUEST must send no message at all.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void outputIsResPngInDataFolder() {
        File data = new File(activity.getApplicationInfo().dataDir);
        // The data folder is removed first so the test shows that getOutputMediaFile creates it
        // again.
        data.delete();
        assertEquals(new File(data, "res.png"), PhotoPicker.instance.getOutputMediaFile());
        assertTrue(data.isDirectory());
    }

    private String pick(int width, int height, int resultCode, Intent data) {
        // The log is cleared first, so the last message read below belongs to this pick. If
        // nothing is sent, get(-1) throws and the test fails.
        ShadowLog.clear();
        PhotoPicker.instance.SendIntentPhotoPicker(width, height);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        return sent.get(sent.size() - 1).msg;
    }

    /** A photo in quarter, half and quarter bands, red, green and blue, along rows or columns. */
    private Intent photo(int width, int height, boolean rows) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For a height of 400, rows 0 to 99 fall in band 0 (red), rows 100 to 299 in bands
                // 1 and 2 (green) and rows 300 to 399 in band 3 (blue).
                int band = rows ? y * 4 / height : x * 4 / width;
                bitmap.setPixel(x, y, band == 0 ? Color.RED : band == 3 ? Color.BLUE : Color.GREEN);
            }
        }
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact pixel colours survive for the equality checks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    private static void assertCentreKept(String path, int width, int height) throws Exception {
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(path)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        // Opposite corners are green only if both outer bands were cut off.
        assertEquals(Color.GREEN, saved.getPixel(0, 0));
        assertEquals(Color.GREEN, saved.getPixel(width - 1, height - 1));
    }
}
