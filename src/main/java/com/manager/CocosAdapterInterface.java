package com.manager;

/**
 * 引擎一侧交给 SDKManager 的接口: 执行 JS, 屏幕尺寸, 要检查的权限, 服务器配置
 */
public interface CocosAdapterInterface {
    void evalString(String cmd);

    int getScreenWidth();

    int getScreenHeight();

    boolean getStatusBarIsShow();

    String[] getCheckPermissions();

    void loadServerCfg(SDKManager.IloadServerCfgCallback callback);
}
