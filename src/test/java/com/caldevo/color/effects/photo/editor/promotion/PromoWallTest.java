/*
 * Tests the promo wall activity and its catalog parser against a local PromoServer, which each
 * test starts on a folder and installs as the HTTP proxy, so catalog requests read files under
 * that folder. openWall waits until the list is filled or the empty text shows; the tests then
 * check views, a tap's market intent, back-press and the parsed lists. The ad manager singleton is
 * destroyed around each test, so no earlier ad is ready.
 */
package com.caldevo.color.effects.photo.editor.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.caldevo.color.effects.photo.editor.R;

import helpers.ThaliaAdManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class PromoWallTest {
    /**
     * This app's own market link: the parser drops catalog entries that carry it, and a catalog
     * holding only this entry makes parseXML throw.
     */
    private static final String OWN = "market://details?id=com.caldevo.color.effects.photo.editor";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PromoServer server;

    @Before
    public void noAdsSetUp() {
        ThaliaAdManager.getInstance().destroyInstance();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the standard Java HTTP proxy properties makes later connections in this JVM use
        // no proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        ThaliaAdManager.getInstance().destroyInstance();
    }

    private void serve(File root) throws Exception {
        server = PromoServer.start(root, 0);
        server.useAsProxy();
    }

    private PromoWall openWall() throws Exception {
        PromoWall wall = Robolectric.buildActivity(PromoWall.class).setup().get();
        RecyclerView list = wall.findViewById(R.id.promo_recycler);
        View empty = wall.findViewById(R.id.emptyListText);
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops at whichever comes first: an adapter (catalog parsed), the visible empty text
        // (load failed), or 10 seconds. Sleeping gives the loading work real time, and idle() runs
        // what it posted to the main thread.
        while (list.getAdapter() == null && empty.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return wall;
    }

    @Test
    public void wallListsTheOtherAppsAndATapOpensTheAppsMarketLink() throws Exception {
        serve(new File("stubs/promo"));
        PromoWall wall = openWall();
        RecyclerView list = wall.findViewById(R.id.promo_recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, wall.findViewById(R.id.BannerHolder).getVisibility());

        // RecyclerView binds item views only during layout, so the list is measured and laid out
        // at 1080x1920 before a view holder can be looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View item = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sketch Booth", ((TextView) item.findViewById(R.id.latestAppTitle)).getText().toString());
        item.performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.example.promo.sketchbooth", open.getDataString());
    }

    @Test
    public void missingCatalogShowsTheEmptyTextAndBackWithNoAdReadyLeaves() throws Exception {
        // An empty folder holds no apps.xml, so the catalog request fails.
        serve(tmp.newFolder());
        PromoWall wall = openWall();
        assertEquals(View.VISIBLE, wall.findViewById(R.id.emptyListText).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.promo_recycler).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.promo_app).getVisibility());
        // With no interstitial ready, back finishes the wall at once.
        wall.onBackPressed();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void parserKeepsOtherAppsWithDefaultsLeavesOwnOutAndFailsOnOwnOnly() throws Exception {
        File root = tmp.newFolder();
        File xml = new File(root, "content/catalog/color_effects_photo_editor/apps.xml");
        xml.getParentFile().mkdirs();
        // Four entries: A with every attribute, this app's own entry, B with no icon or template,
        // and a oneApp element that the parser reads apart from the lists.
        Files.writeString(xml.toPath(), "<apps>"
                + "<app title='A' gameIconLink='a.png' googlePlayLink='market://details?id=com.example.a' template='Arcade'/>"
                + "<app title='Me' googlePlayLink='" + OWN + "'/>"
                + "<app title='B' googlePlayLink='market://details?id=com.example.b'/>"
                + "<oneApp title='One' promoGraphic='one.png' googlePlayLink='market://details?id=com.example.one'/>"
                + "</apps>");
        serve(root);
        PromoWallParser parser = new PromoWallParser(RuntimeEnvironment.getApplication());
        parser.parseXML();
        // The own entry is dropped and oneApp stays out of the lists, so four elements give 2
        // items; B's missing gameIconLink and template become empty strings.
        assertEquals(List.of("A", "B"), parser.appTitles);
        assertEquals(List.of("market://details?id=com.example.a", "market://details?id=com.example.b"), parser.appMarketLinks);
        assertEquals(List.of("a.png", ""), parser.appIconLinks);
        assertEquals(List.of("Arcade", ""), parser.appCategories);
        assertEquals(2, parser.sizeOfLists);
        // The oneApp entry is read, but the second download (from "") fails and resets the flag.
        assertEquals("One", parser.oneTitle);
        assertEquals(0, parser.oneAppExists);

        Files.writeString(xml.toPath(), "<apps><app title='Me' googlePlayLink='" + OWN + "'/></apps>");
        try {
            new PromoWallParser(RuntimeEnvironment.getApplication()).parseXML();
            // Nothing is left once the own entry is dropped, so parseXML must throw.
            fail("a catalog with only this app must throw");
        } catch (Exception expected) {
        }
    }
}
