// Stand-in for the ad SDK's listener, which is not rebuilt here: the callbacks that
// VservServiceManager's listener overrides.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

public interface VmaxAdListener {
    void didInteractWithAd(VmaxAdView adView);

    void adViewDidLoadAd(VmaxAdView adView);

    void willPresentOverlay(VmaxAdView adView);

    void willDismissOverlay(VmaxAdView adView);

    void adViewDidCacheAd(VmaxAdView adView);

    VmaxAdView didFailedToLoadAd(String error);

    VmaxAdView didFailedToCacheAd(String error);

    void willLeaveApp(VmaxAdView adView);

    void onVideoCompleted();
}
