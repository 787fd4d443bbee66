package helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class Helper {

    /**
     * Draws the view into a bitmap of its size and saves it as a new PNG in folderPath, which is
     * created if missing. The file is then passed to the media scanner so it shows in the gallery.
     * Any failure is only logged.
     */
    public static void SavePic(String folderPath, View view, Activity activity) {
        try {
            // A view not yet laid out has width or height 0, and createBitmap then throws; that
            // failure also ends in the log.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));

            File folder = new File(folderPath);
            // The result of mkdirs is not checked. If the folder is missing, FileOutputStream
            // throws and that is logged.
            folder.mkdirs();

            // A suffix is added when a save in the same millisecond already used the name.
            String name = "IMG_" + System.currentTimeMillis();
            File file = new File(folder, name + ".png");
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, name + "_" + i + ".png");
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                // Closed even when compress throws.
                fos.close();
            }
            bitmap.recycle();

            // Passed with the image/png type and no callback.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", "Saving the picture failed", e);
        }
    }
}
