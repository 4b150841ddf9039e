/*
 * Groups compile-time string constants in one object so every caller refers to identical values;
 * all but RENEW_BY_AD_REWARD share the same dotted prefix.
 */
package com.github.shadowsocks.utils

object Action {
    const val SERVICE = "com.github.shadowsocks.SERVICE"
    const val CLOSE = "com.github.shadowsocks.CLOSE"
    const val RELOAD = "com.github.shadowsocks.RELOAD"
    const val ABORT = "com.github.shadowsocks.ABORT"
    const val RENEW_BY_AD_REWARD = "cc.lansadex.client.pro.RENEW.AD.REWARD"
    const val EXTRA_PROFILE_ID = "com.github.shadowsocks.EXTRA_PROFILE_ID"
}
