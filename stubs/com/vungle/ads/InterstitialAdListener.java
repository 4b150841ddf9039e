// Stand-in for Vungle's InterstitialAdListener.
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
