// Example run (see README): plays the Unity script and the gallery app around the plugin, under Robolectric.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.valroto.photo_picker.PhotoPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerExample {
    @Test
    public void pickPhoto() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The receiving object's name comes from the "object" system property and defaults to
        // "UserPhoto", so a run can target another script without code changes.
        PhotoPicker.start(System.getProperty("object", "UserPhoto"));
        // Draining the main looper runs work queued on the main thread, so PhotoPicker.instance is
        // in place before the next line uses it, as the tests also do after start.
        shadowOf(Looper.getMainLooper()).idle();
        // Width and height come from system properties as floats and default to 300 by 200.
        PhotoPicker.instance.SendIntentPhotoPicker(Float.parseFloat(System.getProperty("width", "300")),
                Float.parseFloat(System.getProperty("height", "200")));

        // Robolectric records the started activity instead of opening a gallery, so the result
        // below is played back against that same intent.
        Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("Gallery asked with " + asked);
        String photo = System.getProperty("photo");
        // Without a "photo" property the pick is cancelled, which the tests expect to reach the
        // object as an empty path.
        if (photo == null) {
            shadowOf(game).receiveResult(asked, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(game).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        }

        // UnitySendMessage writes each message to the log under tag "Unity", so reading that tag
        // shows what the script would receive.
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity object received " + sent.msg);
        }
        File saved = PhotoPicker.instance.getOutputMediaFile();
        // The size is printed only when a file was written at the output path.
        if (saved.exists()) {
            try (FileInputStream in = new FileInputStream(saved)) {
                Bitmap loaded = BitmapFactory.decodeStream(in);
                System.out.println(saved + " is " + loaded.getWidth() + "x" + loaded.getHeight());
            }
        }
    }
}
