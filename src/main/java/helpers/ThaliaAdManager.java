/*
 * Manages the app's ads through one shared instance: an AdMob start interstitial, a set of AdMob
 * interstitials keyed by action code, a Unity Ads interstitial used on exit and as a fallback,
 * plus AdMob banners and native ads. setContext must run first, because it stores the activity,
 * application context and callbacks, initialises Mobile Ads, starts loading the start interstitial
 * and initialises Unity Ads. Each MyInterstitial keeps a countdown in the "MY_PREF" shared
 * preferences under "RATE" plus its ID; every show request lowers it, and reaching zero tries to
 * show an ad and resets it to the fire rate. Closing is reported through OnInterstitialClosed with
 * the interstitial's code.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.caldevo.color.effects.photo.editor.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ThaliaAdManager {
    public static final int START_AD_NO_RESPONSE = 0;
    public static final int START_AD_LOADED = 1;
    public static final int START_AD_ERROR = 2;
    private static final String LOG_TAG = "THALIA_AD_MANAGER";
    /**
     * Static and false by default, so PrintV, PrintE and PrintD stay silent until setLogOnOf(true)
     * is called; plain Log calls elsewhere ignore it.
     */
    private static boolean LogOn;
    private static ThaliaAdManager ourInstance;
    /**
     * Code handed back to the close callback when a Unity ad finishes; showExitInterstitial sets
     * it before each show.
     */
    private int unityInterstitialCode;
    /**
     * Receives load success or failure of the start interstitial only; setContext must store it
     * before loadStartInterstitial passes it to the constructor.
     */
    private OnInterstitialLoaded startLoadedInterface;
    /**
     * Callback used by the Unity listener on finish; both setContext and showExitInterstitial
     * overwrite it, so the latest caller wins.
     */
    private OnInterstitialClosed interstitialClosedInterface;
    /**
     * Guards LoadAllInterstititials so the per-action interstitials are built once; it is set even
     * if building threw partway.
     */
    private boolean interstitialsLoaded = false;
    private MyInterstitial mStartInterstitial;
    /**
     * Keyed by the index into the action_names array, which is the code callers pass to
     * showInterstitial; null until LoadAllInterstititials runs.
     */
    private SparseArray<MyInterstitial> interstitials;
    private Activity mActivity;
    private Context mAppContext;
    private UnityAdsListener mUnityAdsListener;
    private String testDevice = "";

    private ThaliaAdManager() {

    }

    /**
     * Creates the manager on first call; after destroyInstance the next call builds a fresh one
     * that needs setContext again.
     */
    public static ThaliaAdManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ThaliaAdManager();
        }
        return ourInstance;
    }

    /**
     * Only requests built after this call use the value, so set it before setContext, whose start
     * interstitial builds its request at once.
     */
    public void setTestDevice(String testDevice) {
        this.testDevice = testDevice;
    }

    /**
     * Order matters here: the callbacks are stored before loadStartInterstitial because the start
     * interstitial's constructor captures them, and the application context is kept so the ad
     * objects do not hold the activity.
     */
    public void setContext(Activity activity, OnInterstitialClosed mOnInterstitialClosed, OnInterstitialLoaded mOnStartInterstitialLoaded) {
        Log.v(LOG_TAG, "To see ThaliaAdManager Ad Logs filter logcat with THALIA_AD_MANAGER");
        Log.v(LOG_TAG, "To turn logs off after getting an instance of ThaliaAdManager call method setLogOnOf(false)");

        mActivity = activity;
        this.mAppContext = activity.getApplicationContext();
        this.interstitialClosedInterface = mOnInterstitialClosed;
        this.startLoadedInterface = mOnStartInterstitialLoaded;


        MobileAds.initialize(mAppContext, mAppContext.getString(R.string.admob_app_id));
        loadStartInterstitial();
        loadExitInterstitial();
    }

    /**
     * Registers the listener both globally and at initialisation, so finish events reach
     * onUnityAdsFinish and, through it, interstitialClosedInterface.
     */
    private void loadExitInterstitial() {
        mUnityAdsListener = new UnityAdsListener();
        UnityAds.setListener(mUnityAdsListener);
        UnityAds.initialize(mActivity, mActivity.getString(R.string.exit_unity_interstitial_id), mUnityAdsListener);
    }

    /**
     * The code and callback are stored before the readiness check, so a call that returns false
     * still replaces the callback a later Unity finish will use. Any exception is swallowed and
     * reported as false.
     */
    public boolean showExitInterstitial(int interstitialCode, ThaliaAdManager.OnInterstitialClosed mOnInterstitialClosed) {
        try {
            this.unityInterstitialCode = interstitialCode;
            this.interstitialClosedInterface = mOnInterstitialClosed;

            if (UnityAds.isReady()) {
                PrintE("showExitInterstitial true");
                UnityAds.show(mActivity);
                return true;
            } else {
                PrintE("showExitInterstitial false");
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the ad unit ID and the numeric code for the start ad from resources; the created
     * MyInterstitial immediately requests an ad and reports to startLoadedInterface.
     */
    private void loadStartInterstitial() {
        String admobInterstitialId = mActivity.getString(R.string.start_admob_interstitial_id);
        int interstitialID = mAppContext.getResources().getInteger(R.integer.Start);

        mStartInterstitial = new MyInterstitial(mAppContext, interstitialClosedInterface, startLoadedInterface, admobInterstitialId, interstitialID);
    }

    /**
     * Builds one MyInterstitial per entry of action_names, taking the ad unit ID and fire rate at
     * the same index from the parallel arrays. If those arrays are shorter, the exception is
     * caught and printed, leaving the entries built so far. With no context at all, the array
     * stays empty.
     */
    private void loadInterstitials() {
        try {
            interstitials = new SparseArray<>();
            if (mAppContext != null) {
                PrintE("LoadInterstitial using getApplicationContext!");
                for (int i = 0; i < mAppContext.getResources().getStringArray(R.array.action_names).length; i++) {
                    MyInterstitial mInterstitial = new MyInterstitial(mAppContext,
                            mAppContext.getResources().getStringArray(R.array.admob_interstitial_id)[i],
                            i,
                            mAppContext.getResources().getIntArray(R.array.interstital_fire_rate)[i]);
                    interstitials.append(i, mInterstitial);
                }
            } else if (mActivity != null) {
                PrintE("LoadInterstitial using Activity!");
                for (int i = 0; i < mActivity.getResources().getStringArray(R.array.action_names).length; i++) {
                    MyInterstitial mInterstitial = new MyInterstitial(mAppContext,
                            mAppContext.getResources().getStringArray(R.array.admob_interstitial_id)[i],
                            i,
                            mAppContext.getResources().getIntArray(R.array.interstital_fire_rate)[i]);
                    interstitials.append(i, mInterstitial);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when setContext has not run, when the countdown has not reached zero, when no ad is
     * loaded, or when anything throws.
     */
    public boolean showStartInterstitial(OnInterstitialClosed mOnInterstitialClosed) {
        try {
            return mStartInterstitial != null && mStartInterstitial.showInterstitialStart(mOnInterstitialClosed);
        } catch (Throwable all) {
            return false;
        }
    }

    /**
     * Show an interstitial ad
     *
     * @param interstitialCode Set the code of the interstitial you want to show
     * @return the result based on the ad's fire rate
     */
    public boolean showInterstitial(int interstitialCode, OnInterstitialClosed mOnInterstitialClosed) {
        try {
            // An unknown code makes get return null, and the resulting exception is caught below,
            // so the call returns false.
            if (interstitials != null) {
                return interstitials.get(interstitialCode).showInterstitial(mOnInterstitialClosed);
            } else {
                return false;
            }
        } catch (Throwable all) {
            return false;
        }
    }

    /**
     * Init interstitials
     */
    public void LoadAllInterstititials() {
        if (!interstitialsLoaded) {
            Log.e(LOG_TAG, "LoadAllInterstititials");
            loadInterstitials();
            interstitialsLoaded = true;
        } else {
            Log.e(LOG_TAG, "LoadAllInterstititials Not Needed!");
        }
    }

    /**
     * Create a banner view
     *
     * @param adContainer context
     * @return ad
     */
    public AdView createBanner(Context adContainer, final BannerListenerInterface bannerLoaded) {
        // The view is returned while its ad is still loading; the caller adds it to a layout and
        // learns the outcome through bannerLoaded(true or false). Null is returned if building it
        // throws.
        PrintV("create Admob Banner");
        try {
            AdView mBannerAdMob = new AdView(adContainer);
            mBannerAdMob.setAdSize(AdSize.SMART_BANNER);
            mBannerAdMob.setAdUnitId(adContainer.getString(R.string.admob_banner_id));

            mBannerAdMob.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    PrintE("Admob Banner onAdFailedToLoad: " + error);
                    bannerLoaded.bannerLoaded(false);
                    super.onAdFailedToLoad(error);
                }

                @Override
                public void onAdLoaded() {
                    PrintV("Admob Banner onAdLoaded");
                    bannerLoaded.bannerLoaded(true);
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(testDevice).build();
            mBannerAdMob.loadAd(adRequest);

            return mBannerAdMob;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clearing the contexts also makes onUnityAdsFinish skip its callback, and clearing
     * ourInstance lets getInstance build a new manager. This object is not otherwise reset.
     */
    public void destroyInstance() {
        if (mAppContext != null) {
            mAppContext = null;
        }

        if (mActivity != null) {
            mActivity = null;
        }


        if (ourInstance != null) {
            ourInstance = null;
        }
        PrintV("destroy ad manager instance!");
    }

    /**
     * Turn on - off logs
     *
     * @param mBoolean set to false to deactivate the logs (Default is: false)
     */
    public void setLogOnOf(boolean mBoolean) {
        LogOn = mBoolean;
    }

    public static void PrintV(String mString) {
        if (LogOn) {
            Log.v(LOG_TAG, mString);
        }
    }

    public static void PrintE(String mString) {
        if (LogOn) {
            Log.e(LOG_TAG, mString);
        }
    }

    private void PrintD(String mString) {
        if (LogOn) {
            Log.d(LOG_TAG, mString);
        }
    }

    /**
     * Needs mAppContext from setContext. Each loaded ad goes to nativeLoaded; a load failure is
     * only logged, so the listener hears nothing in that case.
     */
    public void loadNativeAd(final NativeListenerInterface mNativeListenerInterface) {
        // A native ad loader is used to load the ads.
        AdLoader.Builder builder = new AdLoader.Builder(mAppContext, mAppContext.getString(R.string.admob_native_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                mNativeListenerInterface.nativeLoaded(ad);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder().build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                PrintE("Native failed to load: " + errorCode);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                PrintE("Native clicked");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PrintE("Native opened");
                // Opening an ad starts another load with the same listener, so a fresh native ad
                // replaces the one the user opened.
                loadNativeAd(mNativeListenerInterface);
            }
        }).build();


        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(testDevice)
                .build();

        adLoader.loadAd(adRequest);
    }

    public interface OnInterstitialLoaded {
        void interstitialLoaded(boolean loaded);
    }

    public interface OnInterstitialClosed {
        void interstitialClosed(int interstitialCode);
    }

    public interface BannerListenerInterface {
        void bannerLoaded(boolean loaded);
    }

    public interface NativeListenerInterface {
        void nativeLoaded(UnifiedNativeAd nativeAd);
    }


    /**
     * Only onUnityAdsFinish acts; the other callbacks just log through PrintE.
     */
    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {
            PrintE("onUnityAdsReady " + s);
        }

        @Override
        public void onUnityAdsStart(String s) {

            PrintE("onUnityAdsStart " + s);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            PrintE("onUnityAdsFinish " + placementId + ", finish state: " + finishState.toString());
            // Skipped after destroyInstance has cleared the context, so no close callback fires
            // for a destroyed manager.
            if (mAppContext != null) {
                interstitialClosedInterface.interstitialClosed(unityInterstitialCode);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            PrintE("onUnityAdsError " + message + ", error: " + error.toString());

        }

    }

    /**
     * Inner class, so it reads testDevice and calls PrintE and showExitInterstitial on the
     * enclosing manager. Each instance wraps one AdMob interstitial and a persisted countdown
     * keyed by its ID.
     */
    public class MyInterstitial {

        private Context mContext;
        private int fireRate, interstitialID;
        private InterstitialAd mInterstitialAdAdMob;
        private OnInterstitialClosed mOnInterstitialClosed;
        /**
         * Lets showInterstitial try to show on its first request regardless of the stored
         * countdown; showInterstitialStart does not use it.
         */
        private boolean firstTime = true;

        private void SetInterstitalNull() {
            mInterstitialAdAdMob = null;
        }

        /**
         * Used for the start ad: the fire rate is fixed at 1, and the stored countdown is
         * overwritten with it on every construction, so earlier progress is lost. Loading starts
         * at once and the result goes to onInterstitialLoaded.
         */
        public MyInterstitial(final Context mContext, final OnInterstitialClosed mOnInterstitialClosed, final OnInterstitialLoaded onInterstitialLoaded, String interstitialKey, final int interstitialID) {
            Log.e("Create Interstitial", "START - ID: " + interstitialID);

            this.fireRate = 1;
            this.interstitialID = interstitialID;
            this.mContext = mContext;

            this.mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialID, fireRate).apply();

            mInterstitialAdAdMob = new InterstitialAd(mContext);
            mInterstitialAdAdMob.setAdUnitId(interstitialKey);

            this.mOnInterstitialClosed = mOnInterstitialClosed;

            AdListener listener = new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Calls whatever callback the most recent showInterstitialStart stored, not
                    // the one given to the constructor. No new ad is requested after closing here.
                    MyInterstitial.this.mOnInterstitialClosed.interstitialClosed(interstitialID);
                    PrintE("Action Start AdMob closed");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);
                    PrintE("Action Start AdMob onAdFailedToLoad: " + error);
                    onInterstitialLoaded.interstitialLoaded(false);
                }

                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    PrintE("Action Start AdMob onAdLeftApplication");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PrintE("Action Start AdMob onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    PrintE("Action Start AdMob onAdLoaded");
                    onInterstitialLoaded.interstitialLoaded(true);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    PrintV("Action Start AdMob onAdClicked");
                }

                /**
                 * Called when an impression is recorded for an ad.
                 */
                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    PrintV("Action Start AdMob onAdImpression");
                }
            };

            mInterstitialAdAdMob.setAdListener(listener);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(testDevice)
                    .build();

            mInterstitialAdAdMob.loadAd(adRequest);
        }


        /**
         * Used for per-action ads: construction writes fireRate as the stored countdown,
         * restarting any earlier one, and starts loading. Load failures are only logged; there is
         * no loaded callback.
         */
        public MyInterstitial(Context mContext, String interstitialKey, final int interstitialID, int fireRate) {

            this.fireRate = fireRate;

            this.interstitialID = interstitialID;

            this.mContext = mContext;

            mInterstitialAdAdMob = new InterstitialAd(mContext);
            mInterstitialAdAdMob.setAdUnitId(interstitialKey);
            this.mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + this.interstitialID, fireRate).apply();

            AdListener  listener = new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // The field holds the callback set by the last showInterstitial, which always
                    // runs before an ad can be shown and closed.
                    mOnInterstitialClosed.interstitialClosed(interstitialID);
                    // Requests the next ad only when none is already loaded, so the same
                    // interstitial can be shown again after a later countdown.
                    if (!mInterstitialAdAdMob.isLoaded()) {
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice(testDevice)
                                .build();

                        mInterstitialAdAdMob.loadAd(adRequest);
                    }
                    PrintV("Action AdMob closed");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);
                    PrintE("Action AdMob onAdFailedToLoad: " + error);
                }

                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    PrintV("Action AdMob onAdLeftApplication " + interstitialID);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PrintV("Action AdMob onAdOpened " + interstitialID);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    PrintV("Action  AdMob onAdLoaded " + interstitialID);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    PrintV("Action  AdMob onAdClicked " + interstitialID);
                }

                /**
                 * Called when an impression is recorded for an ad.
                 */
                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    PrintV("Action AdMob onAdImpression " + interstitialID);
                }


            };
            mInterstitialAdAdMob.setAdListener(listener);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(testDevice)
                    .build();
            mInterstitialAdAdMob.loadAd(adRequest);
        }


        /**
         * With fireRate 1 the stored value is 1, so each call computes 1 - 1 = 0, resets the
         * counter to 1 and shows if loaded; every call tries to show. False means no loaded ad or
         * the countdown is not yet done, with no fallback.
         */
        public boolean showInterstitialStart(OnInterstitialClosed mOnInterstitialClosed) {
            this.mOnInterstitialClosed = mOnInterstitialClosed;

            // Stored counter runs down on each request; the ad is shown when it reaches zero
            int rate = mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getInt("RATE" + interstitialID, fireRate);
            rate -= 1;

            Log.e("RATE_start", "Interstitial ID: " + interstitialID + " Rate: " + rate);
            if (rate <= 0) {
                // Reset happens before the loaded check, so a request with no ad ready still uses
                // up the turn.
                mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + interstitialID, fireRate).apply();

                if (mInterstitialAdAdMob != null && mInterstitialAdAdMob.isLoaded()) {
                    mInterstitialAdAdMob.show();
                    PrintE("SHOW START INTERSTITIAL!");
                    return true;
                } else {
                    PrintE("FAIL TO SHOW START INTERSTITIAL!");
                    return false;
                }
            } else {
                mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + interstitialID, rate).apply();
                return false;
            }
        }


        /**
         * Example with fireRate 3: the first call forces 0 and tries to show, storing 3; the next
         * calls store 2, then 1, returning false; the fourth reaches 0 and tries again. So it
         * tries on the first request and then every third.
         */
        public boolean showInterstitial(OnInterstitialClosed mOnInterstitialClosed) {
            int rate;
            this.mOnInterstitialClosed = mOnInterstitialClosed;

            rate = mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).getInt("RATE" + interstitialID, fireRate);
            rate -= 1;

            // The first request always tries to show an ad
            if (firstTime) {
                firstTime = false;
                rate = 0;
            }
            Log.e("RATE", "Interstitial ID: " + interstitialID + " Rate: " + rate);
            if (rate <= 0) {

                // The counter resets even when no AdMob ad is loaded, so the Unity fallback below
                // takes that turn.
                mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + interstitialID, fireRate).apply();

                if (mInterstitialAdAdMob != null && mInterstitialAdAdMob.isLoaded()) {
                    mInterstitialAdAdMob.show();
                    PrintE("SHOW INTERSTITIAL!");
                    return true;
                } else {
                    // Fall back to the Unity interstitial
                    return showExitInterstitial(interstitialID, mOnInterstitialClosed);
                }
            } else {
                // Saves the lowered count, so the countdown survives restarts until a constructor
                // overwrites it.
                mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("RATE" + interstitialID, rate).apply();
                return false;
            }
        }
    }
}
