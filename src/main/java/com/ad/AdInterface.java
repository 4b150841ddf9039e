/*
 * Contract for one ad platform: it exposes its configured ads keyed by string, its ad-type
 * handlers, event names, init state and config reload.
 */
package com.ad;

import java.util.List;
import java.util.Map;

/**
 * 广告平台接口: 每个广告 SDK 模块 (*Manip) 实现, AdManager 通过它加载, 播放, 关闭广告
 */
public interface AdInterface {
    Map<String, AdManager.AdData> getAdDatas();

    List<AdTypeInterface> getAdTypeObjs();

    String getClassName();

    String getAdLoadResultEventName();

    String getAdStateTypeEventName();

    boolean isInited();

    boolean isOffVpnAd();

    void setIsOffVpnAd(boolean isOffVpnAd);

    void reloadSdkCfg();

    void startShowAd();

    // 配置中有这个平台的广告才打开
    default boolean isOpen() {
        // The platform counts as open when it has at least one configured ad.
        return !getAdDatas().isEmpty();
    }
}
