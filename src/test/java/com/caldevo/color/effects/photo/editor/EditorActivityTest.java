/*
 * Robolectric tests that drive EditorActivity the way the app does. Each test first sets up
 * MainActivity so the shared ad manager singleton is live with logging on, then builds the editor
 * from an intent with a path, an optional Uri and a request code. It then checks the shown bitmap
 * and its image matrix, views, toasts, dialogs and started intents. Helpers write a solid-colour
 * JPEG with an optional EXIF orientation, and interstitials are counted from the ad manager's log.
 * After each test the manager is destroyed and FileProvider's static roots are cleared, so nothing
 * carries into the next test.
 */
package com.caldevo.color.effects.photo.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import helpers.ThaliaAdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * Read first and write second; the tests set the rationale flag on STORAGE[1], the write
     * permission.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The Robolectric application, new for each test, whose files dir holds the test photos.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startAppAsLauncherDoes() {
        // Cleared before setup as well, so roots cached by an earlier test class cannot point at
        // old folders.
        forgetFileProviderRoots();
        // With logging on the manager writes SHOW INTERSTITIAL! lines, which adsShown counts.
        ThaliaAdManager.getInstance().setLogOnOf(true);
        // Creating the launcher gives the singleton ad manager its context and starts interstitial
        // loading, as the app does before any editor opens.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup posted to the main looper, such as ad callbacks.
        idle();
    }

    @After
    public void stopAdManager() {
        ThaliaAdManager.getInstance().setLogOnOf(false);
        // Destroyed so the next test starts from a fresh singleton.
        ThaliaAdManager.getInstance().destroyInstance();
        forgetFileProviderRoots();
    }

    /** The support FileProvider caches its roots statically, but each Robolectric test has new folders. */
    private static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted callbacks and dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a w x h JPEG filled with one colour to photo.jpg in the files dir, replacing any
     * earlier one. An EXIF orientation tag is added only when exifOrientation is not 0.
     */
    private File photo(int w, int h, int exifOrientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        File f = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return f;
    }

    /**
     * Grants both storage permissions when granted is true, so the editor can read the file
     * without asking. The activity is then created, started and resumed, and the looper is idled.
     */
    private EditorActivity editor(String path, Uri uri, int requestCode, boolean granted) {
        if (granted) shadowOf(app).grantPermissions(STORAGE);
        Intent i = new Intent(app, EditorActivity.class).putExtra("selectedImagePath", path).putExtra("requestCode", requestCode);
        if (uri != null) i.putExtra("imageUri", uri);
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Screen-wide: scale 1, so under LEGACY graphics the picture keeps its pixels (a scaled one has none). */
    private File wide() throws Exception {
        int w = app.getResources().getDisplayMetrics().widthPixels;
        // A photo as wide as the screen and half as high.
        return photo(w, w / 2, 0);
    }

    private EditorActivity gallery(File f) {
        // Request code 1 is the gallery path, which also carries the Uri.
        return editor(f.getPath(), Uri.fromFile(f), 1, true);
    }

    private static Bitmap picture(EditorActivity a) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.picture)).getDrawable();
        // null when the ImageView has no drawable, i.e. no picture was loaded.
        return d == null ? null : d.getBitmap();
    }

    private static DisplayMetrics screen(EditorActivity a) {
        DisplayMetrics m = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(m);
        return m;
    }

    private static void click(EditorActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int shownRes(EditorActivity a, int id) {
        // Robolectric's shadow records which drawable resource the button's image came from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Interstitials shown so far, as the ad manager logs them with its log switch on. */
    private static long adsShown() {
        return ShadowLog.getLogsForTag("THALIA_AD_MANAGER").stream().filter(l -> l.msg.equals("SHOW INTERSTITIAL!")).count();
    }

    private static float[] translation(EditorActivity a) {
        float[] v = new float[9];
        ((ImageView) a.findViewById(R.id.picture)).getImageMatrix().getValues(v);
        // Indexes 2 and 5 of the 3x3 matrix values are the x and y translation.
        return new float[]{v[2], v[5]};
    }

    @Test
    public void galleryPhotoFillsScreenWidthCentredAndFollowsExifRotation() throws Exception {
        EditorActivity a = gallery(photo(200, 100, 0));
        DisplayMetrics m = screen(a);
        Bitmap b = picture(a);
        // The picture is scaled to the screen width and keeps the 2:1 ratio. On a screen 480 wide
        // and 800 high, the 200x100 photo would become 480x240.
        assertEquals(m.widthPixels, b.getWidth());
        assertEquals(m.widthPixels / 2, b.getHeight());
        // Centred vertically: on that screen the y translation would be (800 - 240) / 2 = 280,
        // with x 0.
        assertArrayEquals(new float[]{0, (m.heightPixels - b.getHeight()) / 2f}, translation(a), 0.5f);
        // The banner, once loaded, is put into its holder.
        ViewGroup banner = a.findViewById(R.id.banner_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Rotating 90 degrees by EXIF makes the same photo taller than wide, and it is then
        // centred both ways.
        a = gallery(photo(200, 100, ExifInterface.ORIENTATION_ROTATE_90));
        b = picture(a);
        assertTrue(b.getHeight() > b.getWidth());
        assertArrayEquals(new float[]{(m.widthPixels - b.getWidth()) / 2f, (m.heightPixels - b.getHeight()) / 2f}, translation(a), 0.5f);
    }

    @Test
    public void webAddressIsRefusedWithToastAndNoPicture() {
        String url = "https://example.com/photo.jpg";
        // An http address given as both path and Uri must not load.
        EditorActivity a = editor(url, Uri.parse(url), 1, true);
        assertEquals(a.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
        assertNull(picture(a));
    }

    @Test
    public void cameraPhotoFromPathFitsAboveMenu() throws Exception {
        // Request code 0 is the camera path, with a path and no Uri.
        EditorActivity a = editor(photo(100, 300, 0).getPath(), null, 0, true);
        DisplayMetrics m = screen(a);
        Bitmap b = picture(a);
        // The height is 0.847 of the screen height and the width keeps the 1:3 ratio. An 800-high
        // screen would give 677, and width 100 * 677 / 300 = 225.
        assertEquals((int) (0.847 * m.heightPixels), b.getHeight(), 1);
        assertEquals(100 * b.getHeight() / 300, b.getWidth(), 1);

        File notAPhoto = new File(app.getFilesDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAPhoto)) {
            out.write("not a picture".getBytes());
        }
        // Robolectric then refuses to decode bytes that are no image, so the editor finds nothing
        // to show and finishes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertTrue(editor(notAPhoto.getPath(), null, 0, true).isFinishing());
    }

    @Test
    public void storagePermissionRequestedDeniedAskedAgainWithSettingsGrantedLoads() throws Exception {
        File f = photo(200, 100, 0);
        // Started without the permissions, the editor asks for both and shows no picture yet.
        EditorActivity a = editor(f.getPath(), Uri.fromFile(f), 1, false);
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(STORAGE, first.requestedPermissions);
        assertNull(picture(a));

        int no = PackageManager.PERMISSION_DENIED, yes = PackageManager.PERMISSION_GRANTED;
        // With a rationale to show, a denial brings a dialog whose positive button asks again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        a.onRequestPermissionsResult(0, STORAGE, new int[]{yes, no});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertNotSame(first, again);

        // Denied for good: no request that would be refused at once, only the way to the settings.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], false);
        a.onRequestPermissionsResult(0, STORAGE, new int[]{yes, no});
        assertSame(again, shadowOf(a).getLastRequestedPermission());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Cleared so that the next started activity read below is the one the dialog's button
        // starts.
        shadowOf(a).clearNextStartedActivities();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button opens this app's settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(picture(a));

        // A later grant of both permissions loads the picture at screen width.
        a.onRequestPermissionsResult(0, STORAGE, new int[]{yes, yes});
        assertEquals(screen(a).widthPixels, picture(a).getWidth());
    }

    @Test
    public void colourButtonsPaintTheirTableMarkThemselvesAndResetRestores() throws Exception {
        // The colour checks need the picture's pixels, hence the screen-wide photo.
        EditorActivity a = gallery(wide());
        Bitmap original = picture(a);
        int[] buttons = {R.id.button_blue, R.id.button_cyan, R.id.button_green, R.id.button_yellow, R.id.button_red, R.id.button_magenta};
        int[] plain = {R.drawable.color1, R.drawable.color2, R.drawable.color3, R.drawable.color4, R.drawable.color5, R.drawable.color6};
        int[] sel = {R.drawable.color1_sel, R.drawable.color2_sel, R.drawable.color3_sel, R.drawable.color4_sel, R.drawable.color5_sel, R.drawable.color6_sel};
        // The lookup tables of the six buttons, in button order.
        int[] tables = {R.drawable.lookup_amatorka_b, R.drawable.lookup_amatorka_c, R.drawable.lookup_amatorka_g, R.drawable.lookup_amatorka_y, R.drawable.lookup_amatorka_r, R.drawable.lookup_amatorka_m};
        click(a, R.id.colors_button);
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            Bitmap shown = picture(a);
            // The centre pixel of the shown picture must equal the pixel at (0,0) of the clicked
            // button's table.
            assertEquals(BitmapFactory.decodeResource(a.getResources(), tables[i]).getPixel(0, 0), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
            for (int j = 0; j < buttons.length; j++) {
                // Only the clicked button shows its _sel drawable; the other five show the plain
                // one.
                assertEquals(j + " after " + i, j == i ? sel[j] : plain[j], shownRes(a, buttons[j]));
            }
            assertEquals(View.VISIBLE, a.findViewById(R.id.reset_button).getVisibility());
        }

        click(a, R.id.reset_button);
        // Reset puts back the very same bitmap object that was first loaded, not a copy.
        assertSame(original, picture(a));
        assertEquals(View.GONE, a.findViewById(R.id.reset_button).getVisibility());
        // After reset the last-selected button shows its plain drawable again.
        assertEquals(R.drawable.color6, shownRes(a, R.id.button_magenta));
    }

    @Test
    public void colourMenuOpensAndClosesByItsBackButtonAndDeviceBack() throws Exception {
        EditorActivity a = gallery(photo(200, 100, 0));
        View colours = a.findViewById(R.id.colorPickLayout), menu = a.findViewById(R.id.menu_layout);
        click(a, R.id.colors_button);
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());
        click(a, R.id.back_button);
        assertEquals(View.GONE, colours.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());

        click(a, R.id.colors_button);
        // While the colour menu is open, device back closes it like its own back button and does
        // not finish the editor.
        a.onBackPressed();
        assertEquals(View.GONE, colours.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void saveWritesPictureToGalleryFolderToastsAndShowsSaveShareAd() throws Exception {
        EditorActivity a = gallery(photo(200, 100, 0));
        // Saved pictures go to a folder named after the app inside the public Pictures folder.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), a.getString(R.string.app_name));
        long shown = adsShown();
        click(a, R.id.save_button);
        File[] saved = folder.listFiles();
        // A single click writes exactly one file, and it must decode as an image.
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        assertEquals(a.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
        // Saving shows one interstitial.
        assertEquals(shown + 1, adsShown());
    }

    @Test
    public void shareSendsContentUriOfAppFileInChooserAndShowsSaveShareAdOnReturn() throws Exception {
        EditorActivity a = gallery(photo(200, 100, 0));
        click(a, R.id.share_button);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The share chooser is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(a.getString(R.string.app_id_string), uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/saved_image.png"));
        // Opening the Uri through the content resolver must give a decodable image.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        long shown = adsShown();
        // Returning from the chooser shows one interstitial.
        shadowOf(a).receiveResult(chooser, EditorActivity.RESULT_OK, null);
        assertEquals(shown + 1, adsShown());
    }

    @Test
    public void backWithChangesAsksNoStaysYesLeavesAfterBackAd() throws Exception {
        EditorActivity a = gallery(wide());
        // Picking a colour counts as a change, so back asks first.
        click(a, R.id.button_blue);
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_no).performClick();
        idle();
        // No closes the dialog and the editor stays open.
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Yes does not finish at once: the back interstitial is shown, and the editor finishes
        // only after the looper runs its close.
        assertFalse(a.isFinishing());
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWithoutChangesLeavesAfterFirstBackAdThenAtOnce() throws Exception {
        File f = photo(200, 100, 0);
        EditorActivity a = gallery(f);
        // The first back with no changes shows the back interstitial and finishes only once the
        // looper has run.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        idle();
        assertTrue(a.isFinishing());

        EditorActivity again = gallery(f);
        // A second editor then finishes on back at once, without waiting.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void getImageUriGivesUriOfStoredBitmap() {
        // Stores an 8x8 bitmap and expects a Uri back.
        assertNotNull(EditorActivity.getImageUri(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void sampleSizeIsLargestWholeRatioWithSidesSwappedForTurnedLandscape() {
        // Traced against 1080x1920: 4000 / 1080 gives 3. Turned 90 or 270 degrees, the landscape
        // 4000x1000 is compared with its sides swapped: 4000 / 1920 gives 2. The portrait
        // 1000x4000 turned 90 also gives 4000 / 1920 = 2. 500x500 gives the minimum 1.
        assertEquals(3, sample(4000, 1000, 0));
        assertEquals(2, sample(4000, 1000, 90));
        assertEquals(2, sample(4000, 1000, 270));
        assertEquals(2, sample(1000, 4000, 90));
        assertEquals(1, sample(500, 500, 0));

        EditorActivity e = new EditorActivity();
        assertTrue(e.isPowerOfTwo(1) && e.isPowerOfTwo(8));
        // 0, 6 and the negative -8 are not powers of two; 1 and 8 are.
        assertFalse(e.isPowerOfTwo(0) || e.isPowerOfTwo(6) || e.isPowerOfTwo(-8));
    }

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would fill them, and the target
     * is 1080x1920.
     */
    private static int sample(int w, int h, float angle) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = w;
        o.outHeight = h;
        return EditorActivity.calculateInSampleSize(o, 1080, 1920, angle);
    }
}
