/*
 * Robolectric tests for the start screen. Each test builds MainActivity from the package's own
 * launch intent, clicks one of its buttons, and checks what the activity starts, shows or logs.
 * Flows that return a result go through ShadowActivity: the test takes the intent started for
 * result, feeds a result back with receiveResult, then reads the next started intent to check the
 * extras given to EditorActivity. The ad manager is a process-wide singleton, so setup switches
 * its logging on, and teardown switches it off and destroys the instance, giving each test a fresh
 * one.
 */
package com.caldevo.color.effects.photo.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.caldevo.color.effects.photo.editor.promotion.PromoWall;

import helpers.ThaliaAdManager;

import java.io.File;

import promo.PromoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity main;

    @Before
    public void launch() {
        // Logging must be on before setup(), otherwise the start interstitial's log line checked
        // in the first test is not written.
        ThaliaAdManager.getInstance().setLogOnOf(true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails early if the manifest's launcher entry no longer points at MainActivity; setup()
        // then takes the activity through create, start and resume with that intent.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @After
    public void tearDown() {
        ThaliaAdManager.getInstance().setLogOnOf(false);
        ThaliaAdManager.getInstance().destroyInstance();
    }

    @Test
    public void launcherOpensTheStartScreenAndShowsTheStartInterstitialOnceLoaded() {
        assertTrue(main.findViewById(R.id.gallery_button).isShown());
        assertTrue(main.findViewById(R.id.camera_button).isShown());
        assertTrue(main.findViewById(R.id.more_apps).isShown());

        // The stand-in reports the start ad loaded on the main looper, which setup() has run.
        assertTrue(ShadowLog.getLogsForTag("THALIA_AD_MANAGER").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.equals("SHOW START INTERSTITIAL!")));
    }

    @Test
    public void galleryPictureOpensTheEditorWithItsUriAndPath() {
        main.findViewById(R.id.gallery_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The test creates no such file; only the URI and its path are checked on the editor
        // intent, so no image is needed on disk.
        Uri picked = Uri.fromFile(new File(main.getFilesDir(), "photo.jpg"));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getParcelableExtra("imageUri"));
        assertEquals(picked.getPath(), editor.getStringExtra("selectedImagePath"));
        // The gallery path marks the editor request with code 1, and the camera path with 0.
        assertEquals(1, editor.getIntExtra("requestCode", -1));
    }

    @Test
    public void cameraPhotoOpensTheEditorWithRequestCodeZero() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without an activity that resolves the capture intent, the click shows the no_camera
        // toast instead, as the next test checks.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        main.findViewById(R.id.camera_button).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getString(R.string.app_id_string), output.getAuthority());

        // Null data is what a camera returns when it wrote straight to EXTRA_OUTPUT; the editor
        // still gets a path ending in camera_photo.jpg.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("requestCode", -1));
        assertTrue(editor.getStringExtra("selectedImagePath").endsWith("camera_photo.jpg"));
    }

    @Test
    public void noCameraAppGivesAToast() {
        main.findViewById(R.id.camera_button).performClick();
        assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void moreAppsOpensThePromoWallWithTheCatalogsOtherApps() throws Exception {
        PromoServer server = PromoServer.start(new File("stubs/promo"), 0);
        server.useAsProxy();
        try {
            main.findViewById(R.id.more_apps).performClick();
            Intent wallIntent = shadowOf(main).getNextStartedActivity();
            assertEquals(PromoWall.class.getName(), wallIntent.getComponent().getClassName());

            PromoWall wall = Robolectric.buildActivity(PromoWall.class, wallIntent).setup().get();
            RecyclerView list = wall.findViewById(R.id.promo_recycler);
            // The adapter appears only after the catalog is loaded, which needs both real time and
            // a drained main looper, so the loop sleeps and idles in turn for at most 10 seconds;
            // past the deadline, getAdapter() stays null and the assertion below throws.
            for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Three other apps; the catalog's entry for this app is left out.
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, list.getVisibility());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }
}
