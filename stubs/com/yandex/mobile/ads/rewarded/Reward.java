// Stand-in for Yandex Mobile Ads' Reward.
package com.yandex.mobile.ads.rewarded;

public class Reward {
    public int getAmount() {
        return 1;
    }

    public String getType() {
        return "reward";
    }
}
