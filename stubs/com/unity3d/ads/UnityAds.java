// Stand-in for the Unity Ads SDK (not served here): one placement that is ready after initialize and always completes.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    private static IUnityAdsListener listener;
    private static String placementId;
    private static boolean ready;

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    private UnityAds() {
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    /** Stores the listener and id, makes the placement ready and posts onUnityAdsReady. */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        // Here the game id doubles as the placement id, whereas Unity Ads reports the placement
        // ids configured for the game.
        placementId = gameId;
        ready = true;
        final String id = gameId;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsReady(id);
                }
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    /** When ready, posts onUnityAdsStart then onUnityAdsFinish(COMPLETED); the placement stays ready. */
    public static void show(Activity activity) {
        if (!ready) {
            return;
        }
        final String id = placementId;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsStart(id);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnityAdsFinish(id, FinishState.COMPLETED);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
