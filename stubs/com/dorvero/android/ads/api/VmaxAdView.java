// Stand-in for the ad SDK's interstitial, an ad service that is not rebuilt here. Like the SDK it
// answers later on the main thread, never inside the call: caching succeeds while the device has
// a connected active network, showing loads and presents the ad, and the back key closes it.
package com.dorvero.android.ads.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.dorvero.android.ads.common.VmaxAdListener;

public class VmaxAdView {
    public static final int UX_INTERSTITIAL = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VmaxAdListener listener;
    private boolean shown;

    public VmaxAdView(Context context, String adspotId, int ux) {
        this.context = context;
    }

    public void setAdListener(VmaxAdListener listener) {
        this.listener = listener;
    }

    public void cacheAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network != null && network.isConnected()) {
                    listener.adViewDidCacheAd(VmaxAdView.this);
                } else {
                    listener.didFailedToCacheAd("no network");
                }
            }
        });
    }

    public void cacheAdWithOrientation(int orientation) {
        cacheAd();
    }

    public void showAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shown = true;
                listener.adViewDidLoadAd(VmaxAdView.this);
                listener.willPresentOverlay(VmaxAdView.this);
            }
        });
    }

    public void onBackPressed() {
        if (shown) {
            shown = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.willDismissOverlay(VmaxAdView.this);
                }
            });
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
