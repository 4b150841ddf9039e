/*
 * Process-wide static state for the agent, filled by init: the application context, a name used
 * for the data directory, the app id and the language id. init must run before the getters that
 * read the context, which would otherwise throw NullPointerException.
 */
package cc.evrofen.common;

import android.content.Context;

import java.io.File;

/**
 * agent 的全局上下文: 应用, 名称, appId, 语言, 数据目录, 日志级别 (0 未知, 1 错误, 2 警告, 3 信息, 4 调试)
 */
public class AppContext {
    private static Context sContext;
    private static String sName;
    private static int sAppId;
    private static short sLangId;
    private static int sLogLevel = 2;

    public static void init(Context ctx, String name, int appId, short langId) {
        // Keeps the application context rather than the one passed in, so no Activity is held for
        // the lifetime of the process.
        sContext = ctx.getApplicationContext();
        sName = name;
        sAppId = appId;
        sLangId = langId;
        Log.i("Sfox.AppContext", "init name=" + name + " appId=" + appId + " langId=" + langId);
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }

    /**
     * Builds filesDir/name and creates it if absent, on every call.
     */
    public static File getDataDir() {
        File dir = new File(sContext.getFilesDir(), sName);
        dir.mkdirs();
        return dir;
    }

    public static String getNativeLibraryDir() {
        return sContext.getApplicationInfo().nativeLibraryDir;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }
}
