/*
 * Starts the shared ad manager with this activity as context and as both listeners, and wires
 * three buttons: the system gallery picker, the camera writing to a file shared through
 * FileProvider, and the promo wall. A picker or camera result opens EditorActivity with a file
 * path and the request code, plus the Uri for a gallery pick. A start interstitial is shown once
 * the manager reports one loaded, and the manager is destroyed with this activity.
 */
package com.caldevo.color.effects.photo.editor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.caldevo.color.effects.photo.editor.promotion.PromoWall;

import helpers.ThaliaAdManager;

import java.io.File;

/**
 * The launcher: sets the ad manager going and leads to the editor, with a gallery picture
 * (requestCode 1) or a camera photo (requestCode 0), and to the promo wall.
 */
public class MainActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.OnInterstitialLoaded {

    /**
     * onActivityResult treats any request code other than GALLERY_REQUEST as a camera result.
     */
    private static final int CAMERA_REQUEST = 0, GALLERY_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.gallery_button).setOnClickListener(this);
        findViewById(R.id.camera_button).setOnClickListener(this);
        findViewById(R.id.more_apps).setOnClickListener(this);

        // this is passed as context and as both listeners, so interstitialLoaded and
        // interstitialClosed below receive the callbacks.
        ThaliaAdManager.getInstance().setContext(this, this, this);
        // Loading starts at once; interstitialLoaded shows the start interstitial when a load
        // succeeds.
        ThaliaAdManager.getInstance().LoadAllInterstititials();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_button:
                // ACTION_PICK on the external images table returns the picked image's Uri in the
                // result data.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
                break;

            case R.id.camera_button:
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no activity able to take the capture intent, a toast is shown and nothing
                // starts.
                if (camera.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(this, getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The camera writes to cameraFile() through a content Uri whose authority is the
                // app_id_string resource.
                camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getString(R.string.app_id_string), cameraFile()));
                // Lets the camera app write to that content Uri.
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(camera, CAMERA_REQUEST);
                break;

            case R.id.more_apps:
                startActivity(new Intent(this, PromoWall.class));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick opens nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        Intent editor = new Intent(this, EditorActivity.class);
        if (requestCode == GALLERY_REQUEST) {
            // The result data is read only for a gallery pick; for the camera the photo is read
            // back from cameraFile().
            editor.putExtra("imageUri", data.getData());
            editor.putExtra("selectedImagePath", getPath(data.getData()));
        } else {
            editor.putExtra("selectedImagePath", cameraFile().getAbsolutePath());
        }
        // The editor gets 0 for the camera and 1 for the gallery.
        editor.putExtra("requestCode", requestCode);
        startActivity(editor);
    }

    // The camera writes its photo here, in the app's own pictures folder.
    private File cameraFile() {
        // The name is the same every time, so each new photo replaces the last one.
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photo.jpg");
    }

    // The editor reads the EXIF rotation from a file path, so a media store Uri is turned into one.
    private String getPath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // When the resolver gives no cursor, or an empty one, the Uri's own path is used instead.
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    @Override
    public void interstitialLoaded(boolean loaded) {
        if (loaded) {
            // The start interstitial is shown only when loading succeeded.
            ThaliaAdManager.getInstance().showStartInterstitial(this);
        }
    }

    @Override
    public void interstitialClosed(int interstitialCode) {
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the shared manager drops this activity while it is still
        // alive.
        ThaliaAdManager.getInstance().destroyInstance();
        super.onDestroy();
    }
}
