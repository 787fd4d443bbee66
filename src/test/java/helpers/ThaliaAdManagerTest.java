/*
 * Tests how the ThaliaAdManager singleton paces interstitials, along with its close callbacks, its
 * start interstitial and its banner and native loaders. Each test destroys the singleton, switches
 * logging off and sets up a MainActivity, whose setup loads the ads. Ad callbacks are posted to
 * the main looper, so tests call idle() before checking them. The listener rec appends each closed
 * slot number to closed, which the tests compare with the expected order.
 */
package helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caldevo.color.effects.photo.editor.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThaliaAdManagerTest {
    private static final int BACK = 0, SAVE_SHARE = 1, EXIT = 11;
    private final List<Integer> closed = new ArrayList<>();
    private final ThaliaAdManager.OnInterstitialClosed rec = closed::add;
    private MainActivity main;

    @Before
    public void start() {
        ThaliaAdManager.getInstance().destroyInstance();
        ThaliaAdManager.getInstance().setLogOnOf(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        ThaliaAdManager.getInstance().setLogOnOf(false);
        ThaliaAdManager.getInstance().destroyInstance();
    }

    private static ThaliaAdManager ads() {
        return ThaliaAdManager.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logs(String msg) {
        return ShadowLog.getLogsForTag("THALIA_AD_MANAGER").stream().filter(l -> l.msg.equals(msg)).count();
    }

    // MainActivity.setup() has run the main looper: every ad is loaded and the start one shown.
    @Test
    public void backShowsOnFirstRequestThenEveryThirdAndCloseReportsTheSlot() {
        assertTrue(ads().showInterstitial(BACK, rec));
        idle();
        assertFalse(ads().showInterstitial(BACK, rec));
        assertFalse(ads().showInterstitial(BACK, rec));
        // Requests 1 to 4 give true, false, false, true: shown on the first, then again after two
        // refusals.
        assertTrue(ads().showInterstitial(BACK, rec));
        assertTrue(ads().showInterstitial(SAVE_SHARE, rec));
        idle();
        assertEquals(List.of(BACK, BACK, SAVE_SHARE), closed);
    }

    @Test
    public void slotWhoseAdMobAdIsUsedUpFallsBackToUnityWhoseFinishReportsTheSlot() {
        assertTrue(ads().showInterstitial(SAVE_SHARE, rec));
        // There is no idle between the three requests, so no close callback has run yet. The third
        // is still served, and both closes arrive on idle, each reporting slot 1.
        assertFalse(ads().showInterstitial(SAVE_SHARE, rec));
        assertTrue(ads().showInterstitial(SAVE_SHARE, rec));
        idle();
        assertEquals(List.of(SAVE_SHARE, SAVE_SHARE), closed);
    }

    @Test
    public void unknownSlotOrFreshInstanceAnswersFalse() {
        assertFalse(ads().showInterstitial(EXIT, rec));
        ThaliaAdManager old = ads();
        old.destroyInstance();
        // getInstance then builds a new object. It has loaded nothing, so even the first BACK
        // request is refused.
        assertNotSame(old, ads());
        assertFalse(ads().showInterstitial(BACK, rec));
        idle();
        assertTrue(closed.isEmpty());
    }

    @Test
    public void secondStartScreenKeepsTheSlotCountdown() {
        assertTrue(ads().showInterstitial(BACK, rec));
        // Building a second start screen does not reset the BACK countdown, so the next request is
        // still refused.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ads().showInterstitial(BACK, rec));
    }

    @Test
    public void startInterstitialIsUsedUpByMainActivityAndLogsOnlyWhenSwitchedOn() {
        assertEquals(1, ShadowLog.getLogsForTag("RATE_start").size());
        // MainActivity's setup already showed the start interstitial, so it is refused. This first
        // refusal logs nothing because logging is off; the second logs once.
        assertFalse(ads().showStartInterstitial(rec));
        ads().setLogOnOf(true);
        assertFalse(ads().showStartInterstitial(rec));
        assertEquals(1, logs("FAIL TO SHOW START INTERSTITIAL!"));
        idle();
        assertTrue(closed.isEmpty());
    }

    @Test
    public void bannerAndNativeAdReachTheirListeners() {
        List<Boolean> banner = new ArrayList<>();
        List<UnifiedNativeAd> natives = new ArrayList<>();
        AdView view = ads().createBanner(main, banner::add);
        ads().loadNativeAd(natives::add);
        assertNotNull(view);
        // Both loads only post their callbacks, so nothing arrives before idle().
        assertTrue(banner.isEmpty() && natives.isEmpty());
        idle();
        assertEquals(List.of(true), banner);
        assertEquals(1, natives.size());
        assertNotNull(natives.get(0));
    }
}
