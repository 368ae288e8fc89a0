/*
 * Lets a Unity scene pick a gallery image, crop its centre to a requested aspect ratio, scale it
 * to that exact size and write it as a PNG in the app's data directory. start attaches a headless
 * fragment to Unity's current activity and records the receiving game object.
 * SendIntentPhotoPicker must then store the target size and open the picker. onActivityResult
 * decodes, crops, scales and saves the image, then sends the saved path to LoadUserPhoto, or an
 * empty string on cancel or IOException.
 */
package com.valroto.photo_picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoPicker extends Fragment {
    public static final String TAG = "PhotoPickerFragment";
    private static final String CALLBACK_METHOD_NAME = "LoadUserPhoto";
    private static final String GAME_FOLDER = "AnimeFacePhotoEditor";
    /**
     * Replaced by each call to start, so it refers to the most recently attached picker.
     */
    public static PhotoPicker instance;
    static final int   GALLERY_REQUEST = 100;
    /**
     * Static so the size set before the picker opens is still readable when onActivityResult runs.
     */
    static int widthPreview;
    static int heightPreview;
    String gameObjectName;

    public static void start(String gameObjectName) {
        instance = new PhotoPicker();
        instance.gameObjectName = gameObjectName;
        // commit only schedules the transaction, so getActivity() is usable once it has run, not
        // on return from start.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its gameObjectName through configuration changes such as
        // rotation while the picker is open.
        setRetainInstance(true);
    }

    public void SendIntentPhotoPicker(float width, float height) {
        // The casts truncate, e.g. 512.9 becomes 512.
        widthPreview = (int)width;
        heightPreview = (int)height;
        Intent photo = new Intent(Intent.ACTION_PICK);
        photo.setType("image/*");
        startActivityForResult(photo, GALLERY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and height, e.g. 4000x3000 becomes 2000x1500,
                    // quartering memory.
                    options.inSampleSize = 2;
                    InputStream photoStream = getActivity().getContentResolver().openInputStream(data.getData());
                    Bitmap originalBitmap = BitmapFactory.decodeStream(photoStream, null, options);
                    photoStream.close();
                    if (originalBitmap == null) {
                        throw new IOException("Cannot decode " + data.getData());
                    }

                    // Scale factors from the bitmap to the preview on each axis; the larger one
                    // marks the axis that needs no trimming. Example: preview 512x512, bitmap
                    // 2000x1500 gives k1=0.256, k2=0.341, so the else branch trims width:
                    // outW=2000*(1-0.256/0.341)=500, crop starts at x=250 and leaves 1500x1500.
                    float k1 = (float) widthPreview / originalBitmap.getWidth();
                    float k2 = (float) heightPreview / originalBitmap.getHeight();
                    Bitmap croppedBitmap;

                    // Crop the centre of the image to the preview's aspect ratio
                    if (k1 > k2){
                        // Rows to remove, height*(1-k2/k1), split evenly top and bottom so the
                        // remainder matches the preview ratio.
                        float outH = originalBitmap.getHeight() * (k1 - k2) / k1;
                        croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, (int)(outH/2),
                                originalBitmap.getWidth(), originalBitmap.getHeight()-(int)outH);
                    }
                    else{
                        float outW = originalBitmap.getWidth() * (k2 - k1) / k2;
                        croppedBitmap = Bitmap.createBitmap(originalBitmap, (int)(outW/2), 0,
                                originalBitmap.getWidth()-(int)outW, originalBitmap.getHeight());
                    }

                    // filter=false gives nearest-neighbour scaling.
                    Bitmap preparedBitmap = Bitmap.createScaledBitmap(croppedBitmap, widthPreview, heightPreview, false);

                    if (!SaveBitmap(preparedBitmap)) {
                        throw new IOException("Cannot save the photo");
                    }
                    SendUnityMessage(CALLBACK_METHOD_NAME, Uri.fromFile(getOutputMediaFile()).getPath());
                } catch (IOException e) {
                    SendUnityMessage(CALLBACK_METHOD_NAME, "");
                    e.printStackTrace();
                }

            } else {
                SendUnityMessage(CALLBACK_METHOD_NAME, "");
            }
        }
    }

    private boolean SaveBitmap(Bitmap bmpOutput) {
        File file = getOutputMediaFile();
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Returns false if res.png already exists; the stream below then overwrites it.
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 has no effect.
            boolean saved = bmpOutput.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.close();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the app's data directory, or the package name as a relative path if lookup fails. The
     * fixed name means each pick replaces the previous result.
     */
    public File getOutputMediaFile(){
        PackageManager m = getActivity().getPackageManager();
        String s = getActivity().getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }

        File mediaStorageDir = new File(s);
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        return new File(mediaStorageDir.getPath() + File.separator + "res.png");
    }

    /**
     * Unity invokes the named method on the named game object with this string.
     */
    void SendUnityMessage(String methodName, String argument) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, argument);
    }
}
