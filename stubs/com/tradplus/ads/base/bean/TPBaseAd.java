// Stand-in for TradPlus' TPBaseAd.
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
