// Stand-in for Vungle's BaseAd: an ad for a placement.
package com.vungle.ads;

public abstract class BaseAd {
    final String placementId;

    BaseAd(String placementId) {
        this.placementId = placementId;
    }
}
