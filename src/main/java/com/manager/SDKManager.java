/*
 * Connects an Android host app to a list of plug-in SDK objects, and adds many static helpers for
 * device, package, screen, clipboard and intent work. Startup runs in order: attachBaseContext and
 * applicationInit load the plug-in list once from a bundled JSON config and start a server-config
 * fetch through the CocosAdapterInterface, then activityInit stores the main activity and screen
 * size. After that, the host forwards its lifecycle callbacks here, and each one is passed to
 * every loaded SDKClass in load order. Pause, resume and destroy are also reported to script
 * callbacks through evalString. Most static helpers reach the shared instance through getInstance
 * and need the application or main activity stored first. Local and server configs use one key
 * lookup that prefers channel-, version- and country-specific entries over the plain key.
 */
package com.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.manager.service.SDKClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {
    private static final String TAG = "SDKManager";
    /**
     * Channel identifier read from the channel_id entry of the local config. It stays null until
     * initSdkClasses parses it, so config keys built before then contain the text null.
     */
    private static String mChannel_id;
    /**
     * Shared instance created lazily by getInstance. The instance fields below live on it, while
     * many settings are static.
     */
    private static SDKManager mInstace = null;
    /**
     * Main activity stored by activityInit and returned by getContext. Every helper that shows UI
     * or starts activities through getContext needs activityInit to have run.
     */
    private Activity mainActive = null;
    private Activity mTopActivity = null;
    /**
     * Live activities keyed by class name. The lifecycle callbacks registered in applicationInit
     * fill and empty it, so it holds at most one instance per class. getTopActivity looks entries
     * up by the class name the system reports as top.
     */
    private Map<String, Activity> mActivityMap = new HashMap<>();
    private Application mApplication = null;
    /**
     * True when the current process name equals the package name. It is computed once in
     * initSdkClasses and passed to each SDK's applicationInit.
     */
    private static boolean mIsMainProcess;
    private Class mActivityClass = null;
    /**
     * Plug-in SDK objects in the order listed under loadSdks. It stays null until initSdkClasses
     * runs, and every lifecycle forwarder iterates it, so those forwarders need attachBaseContext
     * or applicationInit to have run first.
     */
    private List<SDKClass> sdkClasses = null;
    /**
     * Parsed bundled config; the next field holds the config delivered by the server callback.
     * Both are read only through getCfg and getCfgByJSONArray, which return null while the object
     * is null.
     */
    private static JSONObject mLocalCfgJsonObject;
    private static JSONObject mServerCfgJsonObject;
    /**
     * Set once the server-config attempt ends, whether the text was valid, empty or failed to
     * parse.
     */
    private static boolean mIsloadServerCfgFinish;
    private CocosAdapterInterface mCocosAdapterInterface;
    /**
     * Design resolution from the local config, used as the divisor in getScreenScale.
     */
    private static int mDesignWidth;
    private static int mDesignHeight;
    /**
     * Defaults to true when the config has no isCanRequestPermission entry. When it is false,
     * isCanRequestPermission falls back to a note stored in preferences.
     */
    private static boolean mIsCanRequestPermission = true;//是否能请求权限
    /**
     * Chooses the scale axis in getScreenScale: auto compares aspect ratios, width uses width, and
     * any other value uses height.
     */
    private static String mScreenFitMode = "auto";
    /**
     * Seconds added to the system clock by curTimeMs. It is replaced through setDeltaTimeSec and
     * is zero until then.
     */
    private static int mDeltaTimeSec;//增量时间
    /**
     * Read from the optional debug entry of the config, which optBoolean turns into false when it
     * is absent; debug() returns it.
     */
    private static boolean mDebug;//测试模式
    /**
     * Shows a short centred toast on the main activity's UI thread, so it can be called from any
     * thread once activityInit has stored that activity.
     */
    public static void ToastShow(String datas) {
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(SDKManager.getInstance().getContext(), datas, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                //这个是居中显示Toast
                toast.show();
            }
        });
    }
    /**------------************************* appState start **************************------------*/
    private void appStateCallBack(String methodValue) {
        if (mAppStateCallBack == null) {
            return;
        }
        String javacall = String.format(Locale.US, "%s(\"%s\");", mAppStateCallBack, methodValue);
        Log.e(TAG, "appStateCallBack:" + javacall);
        SDKManager.getInstance().evalString(javacall);
    }
    /**
     * Script function name for lifecycle notifications, set by registerAppStateCallBack and read
     * by appStateCallBack.
     */
    private static String mAppStateCallBack;
    public static void registerAppStateCallBack(String datas) {
        mAppStateCallBack = datas;
    }
    /**
     * Clears the registration whatever argument is passed.
     */
    public static void unRegisterAppStateCallBack(String datas) {
        mAppStateCallBack = null;
    }
    /**------------************************* appState end **************************------------*/
    /**------------************************* checkAppInstalled start **************************------------*/
    public static boolean checkAppInstalled(final String datas) {
        if (datas == null || datas.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = SDKManager.getInstance().getContext().getPackageManager().getPackageInfo(datas, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }
    /**------------************************* checkAppInstalled end **************************------------*/

    /**------------************************* curTimeMs start **************************------------*/
    public static long curTimeMs() {
        // Shifts the current epoch time by the stored delta, so a delta of 3600 adds 3,600,000 ms
        // to System.currentTimeMillis.
        return System.currentTimeMillis() + (mDeltaTimeSec * 1000);
    }

    public static int curTimeSec() {
        // Integer division truncates the milliseconds, so 1,234,567,890 ms becomes 1,234,567 s
        // before the int cast.
        return (int)(curTimeMs() / 1000L);
    }

    /**------------************************* curTimeMs end **************************------------*/
    public static boolean debug() {
        return mDebug;
    }
    /**------------************************* dp2px start **************************------------*/
    public static int dp2px(float dpValue) {
        // Converts density-independent pixels with the top activity's density. Adding 0.5 before
        // truncation rounds half up: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to
        // 28.
        final float scale = SDKManager.getInstance().getTopActivity().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**------------************************* dp2px end **************************------------*/
    /**------------************************* getAllInstalledAppNames start **************************------------*/
    public static String getAllInstalledAppNames() {
        // Collects the display labels of installed packages whose system flag is clear. It returns
        // ArrayList.toString, for example [Maps, Notes], so labels are not quoted. Any exception
        // yields the literal [].
        try {
            ArrayList<String> datas = new ArrayList<String>();
            // 获取packagemanager
            PackageManager packageManager = SDKManager.getInstance().getContext().getPackageManager();
            // 获取所有已安装程序的包信息
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfos) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // 过滤非系统应用程序,只打印非系统应用程序
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    String appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    datas.add(appName);
                }
            }
            String datasJsonStr = datas.toString();
            Log.e(TAG, "getAllInstalledAppNames datasJsonStr:" + datasJsonStr);
            return datasJsonStr;
        } catch (Exception e) {
            e.printStackTrace();
            return "[]";
        }
    }
    /**------------************************* getAllInstalledAppNames end **************************------------*/

    /**------------************************* getAndroidID start **************************------------*/
    public static String getAndroidID() {
        try {
            // Reads the ANDROID_ID value through Settings.System. A null result and any exception
            // both become the empty string.
            String androidId = "";
            androidId = Settings.System.getString(SDKManager.getInstance().getContext().getContentResolver(), Settings.System.ANDROID_ID);
            Log.e(TAG, "androidID=" + androidId);
            if (androidId == null) {
                androidId = "";
            }
            return androidId;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return "";
    }
    /**------------************************* getAndroidID end **************************------------*/

    /**------------************************* getAppName start **************************------------*/
    public static String getAppName() {
        // Takes the label resource id from this package's ApplicationInfo and loads that string. A
        // label given as a literal leaves labelRes at 0, so getString throws and the method
        // returns null.
        try {
            PackageManager packageManager = getInstance().getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getInstance().getApplication().getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            String appName = getInstance().getApplication().getResources().getString(labelRes);
            Log.e(TAG, "appName:" + appName);
            return appName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return null;
    }
    /**------------************************* getAppName end **************************------------*/

    /**------------************************* getBrand start **************************------------*/
    public static String  getBrand() {
        String brand = Build.BRAND;
        Log.e(TAG, "getBrand:" + brand);
        return brand;
    }
    /**------------************************* getBrand end **************************------------*/
    /**------------************************* getChannelID start **************************------------*/
    public static String getChannelID() {
        Log.e(TAG, "getChannelID:" + mChannel_id);
        return mChannel_id;
    }
    /**------------************************* getChannelID end **************************------------*/
    /**------------************************* getCountry start **************************------------*/
    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        Log.e(TAG, "getCountry:" + country);
        return country;
    }
    /**------------************************* getCountry end **************************------------*/
    /**------------************************* getCpuAbi start **************************------------*/
    public static String getCpuAbi() {
        String cpuAbi = Build.CPU_ABI;
        Log.e(TAG,"getCpuAbi:" + cpuAbi);
        return cpuAbi;
    }
    /**------------************************* getCpuAbi end **************************------------*/
    /**------------************************* getDensity start **************************------------*/
    public static float getDensity() {
        // Uses the density of the top activity's resources; getTopActivity falls back to the main
        // activity when the top one is unknown.
        DisplayMetrics metrics = SDKManager.getInstance().getTopActivity().getResources().getDisplayMetrics();
        return metrics.density;
    }
    /**------------************************* getDensity end **************************------------*/
    /**------------************************* getFirstInstallTime start **************************------------*/
    public static long getFirstInstallTime() {
        // Returns the install time in epoch milliseconds from PackageInfo, or 0 when the lookup
        // throws.
        try {
            PackageManager packageManager = SDKManager.getInstance().getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SDKManager.getPackgeName(), 0);
            Log.e(TAG, "getFirstInstallTime:" + packageInfo.firstInstallTime);
            return packageInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0l;
    }
    /**------------************************* getFirstInstallTime end **************************------------*/
    /**------------************************* getIMEI start **************************------------*/
    public static String getIMEI(int slotID) {
        // Asks TelephonyManager for the device id of the given SIM slot. A missing permission or
        // any other exception is caught, and both that case and a null result return the empty
        // string.
        String imei = "";
        try {
            // The do-while(false) runs its body exactly once and only serves as a block; the other
            // telephony getters use the same shape.
            do {
                TelephonyManager tm = (TelephonyManager)SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId(slotID);
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (imei == null) {
            imei = "";
        }
        Log.e(TAG, "getIMEI:" + imei);

        return imei;
    }
    /**------------************************* getIMEI end **************************------------*/
    /**------------************************* getInstance start **************************------------*/
    public static SDKManager getInstance() {
        // Creates the shared instance on first use and returns that same object on every later
        // call.
        if(mInstace == null) {
            mInstace = new SDKManager();
        }
        return mInstace;
    }
    /**------------************************* getInstance end **************************------------*/
    /**------------************************* getJson start **************************------------*/
    public static String getJson(Context context, String fileName) {
        // Joins every line of the asset without line separators. A missing asset or read error
        // clears what was read and returns the empty string, which initSdkClasses treats as an
        // absent file.
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
            stringBuilder.delete(0,stringBuilder.length()) ;
        }
        // trim removes surrounding whitespace, so a file holding only blank lines also comes back
        // empty.
        return stringBuilder.toString().trim();
    }
    /**------------************************* getJson end **************************------------*/
    /**------------************************* getLanguage start **************************------------*/
    public static String getLanguage() {
        try {
            // Returns only the language code, such as zh; the catch supplies en.
            String language = Locale.getDefault().getLanguage();
            return language;
        } catch (Exception e) {
            return "en";
        }
    }
    /**------------************************* getLanguage end **************************------------*/
    /**------------************************* getLanguageObj start **************************------------*/
    public static String getLanguageObj() {
        try {
            // Locale.toString joins language and country with an underscore, such as zh_CN; the
            // catch supplies en_US.
            String language = Locale.getDefault().toString();
            return language;
        } catch (Exception e) {
            return "en_US";
        }
    }
    /**------------************************* getLanguageObj end **************************------------*/
    /**------------************************* getLastUpdateTime start **************************------------*/
    public static long getLastUpdateTime() {
        // Returns the last update time in epoch milliseconds, or 0 when the package lookup throws.
        try {
            PackageManager packageManager = SDKManager.getInstance().getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SDKManager.getPackgeName(), 0);
            Log.e(TAG, "getLastUpdateTime:" + packageInfo.lastUpdateTime);
            return packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0l;
    }
    /**------------************************* getLastUpdateTime end **************************------------*/
    /**------------************************* getLocale start **************************------------*/
    public static String getLocale() {
        String locale = Locale.getDefault().toString();
        Log.e(TAG, "getLocale:" + locale);
        return locale;
    }
    /**------------************************* getLocale end **************************------------*/
    /**------------************************* getMacAddress start **************************------------*/
    /**
     * 根据Android版本来获取MAC地址
     */
    public static String getMacAddress() {
        // Picks a MAC lookup by API level: below M the WifiManager value, from M up to but not
        // including N the wlan0 sysfs file, and from N on the network interface list. The three
        // ranges cover every API level, so a branch result always replaces the initial value.
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        String macAddress = "02:00:00:00:00:00";
        if(sdkInt < Build.VERSION_CODES.M){
            macAddress = getMacDefault();
        }else if(sdkInt >= Build.VERSION_CODES.M && sdkInt < Build.VERSION_CODES.N){
            macAddress = getMacAddressFromFile();
        }else if(sdkInt >= Build.VERSION_CODES.N){
            macAddress = getMacFromHardware();
        }
        Log.e(TAG, "getMacAddress:" + macAddress);
        return macAddress;
    }

    /**
     * Android  6.0 之前（不包括6.0）获取mac地址
     * 必须的权限 <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"></uses-permission>
     **/
    private static String getMacDefault() {
        // Returns the fixed default when the wifi service or its connection info is unavailable.
        // Otherwise it returns the reported address, upper-cased with English rules; a null or
        // empty report is returned unchanged.
        String mac = "02:00:00:00:00:00";
        WifiManager wifi = (WifiManager)SDKManager.getInstance().getApplication().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return mac;
        }
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
        }
        if (info == null) {
            return mac;
        }
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }
    /**
     * Android 6.0-Android 7.0 获取mac地址
     */
    private static String getMacAddressFromFile() {
        String macSerialId;
        // Reads the first line of the wlan0 address file. An unreadable file yields the fixed
        // default, while an empty file gives null from readLine.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
            macSerialId = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            macSerialId = "02:00:00:00:00:00";
        }
        return macSerialId;
    }

    /**
     * Android 7.0之后获取Mac地址, 遍历循环所有的网络接口，拿到wlan接口
     */
    private static String getMacFromHardware() {
        // Walks the network interfaces and ignores every name other than wlan0, compared
        // case-insensitively. The first match decides the result: the empty string when it has no
        // hardware address, otherwise its hex form. The fixed default is returned when there is no
        // such interface or listing throws.
        String defaultMac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon, so bytes 0x1a, 0x2b
                    // build 1A:2B:, and the trailing colon is then removed to give 1A:2B.
                    res1.append(String.format(Locale.US, "%02X:",b));
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultMac;
    }

    /**------------************************* getMacAddress end **************************------------*/
    /**------------************************* getMetaData start **************************------------*/
    public static String getMetaData(String key) {
        // Reads a string value from the application's manifest meta-data. With no meta-data
        // bundle, the null bundle throws and the catch returns the empty string. A missing key or
        // a non-string value gives null from getString, which is also mapped to the empty string.
        try {
            Log.e(TAG, "getMetaData:key " + key);
            ApplicationInfo appInfo = SDKManager.getInstance().getContext().getPackageManager()
                    .getApplicationInfo(SDKManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String value = bundle.getString(key);
            Log.e(TAG, "getMetaData:value " + value);
            if (value == null) {
                value = "";
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getMetaData:Exception:" + e);
        }
        return "";
    }
    /**------------************************* getMetaData end **************************------------*/
    /**------------************************* getMetrics start **************************------------*/
    public static DisplayMetrics getMetrics() {
        // Fills a new DisplayMetrics from the default display of the window service. It returns
        // null when the service or display is missing, and the pixel and dpi getters turn that
        // into 0.
        WindowManager windowManager = (WindowManager) SDKManager.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Display display =  windowManager.getDefaultDisplay();

        if (display == null) {
            return null;
        }

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm;
    }
    /**------------************************* getMetrics end **************************------------*/
    /**------------************************* getModel start **************************------------*/
    public static String  getModel() {
        String model = Build.MODEL;
        Log.e(TAG, "getModel:" + model);
        return model;
    }
    /**------------************************* getModel end **************************------------*/
    /**------------************************* getNetworkCountryIso start **************************------------*/
    public static String  getNetworkCountryIso() {
        // Uses the same pattern as getIMEI: any exception or a null result becomes the empty
        // string.
        String networkCountryIso = "";
        try {
            do {
                TelephonyManager tm = (TelephonyManager)SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                networkCountryIso = tm.getNetworkCountryIso();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (networkCountryIso == null) {
            networkCountryIso = "";
        }
        Log.e(TAG, "getNetworkCountryIso:" + networkCountryIso);

        return networkCountryIso;
    }
    /**------------************************* getNetworkCountryIso end **************************------------*/
    /**------------************************* getNetworkOperator start **************************------------*/
    public static String  getNetworkOperator() {
        // Returns the numeric operator code of the registered network, or the empty string.
        // isCountryIR tests its leading digits.
        String networkOperator = "";
        try {
            do {
                TelephonyManager tm = (TelephonyManager) SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = tm.getNetworkOperator();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (networkOperator == null) {
            networkOperator = "";
        }
        Log.e(TAG, "getNetworkOperator:" + networkOperator);

        return networkOperator;
    }
    /**------------************************* getNetworkOperator end **************************------------*/
    /**------------************************* getNetworkOperatorName start **************************------------*/
    public static String  getNetworkOperatorName() {
        String networkOperatorName = "";
        try {
            do {
                TelephonyManager tm = (TelephonyManager) SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                networkOperatorName = tm.getNetworkOperatorName();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (networkOperatorName == null) {
            networkOperatorName = "";
        }
        Log.e(TAG, "getNetworkOperatorName:" + networkOperatorName);

        return networkOperatorName;
    }
    /**------------************************* getNetworkOperatorName end **************************------------*/
    /**------------************************* getOsVersion start **************************------------*/
    public static String  getOsVersion() {
        String osVersion = Build.VERSION.RELEASE;
        Log.e(TAG, "getOsVersion:" + osVersion);
        return osVersion;
    }
    /**------------************************* getOsVersion end **************************------------*/

    /**------------************************* getPackgeName start **************************------------*/
    public static String getPackgeName() {
        // Needs the application stored by attachBaseContext or applicationInit; the package
        // lookups below go through it.
        return SDKManager.getInstance().getApplication().getPackageName();
    }
    /**------------************************* getPackgeName end **************************------------*/
    /**------------************************* getPicFromBytes start **************************------------*/
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        // Decodes the whole array, passing options only when given. Null bytes give null, and
        // BitmapFactory itself returns null for data it cannot decode.
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }
    /**------------************************* getPicFromBytes end **************************------------*/
    /**------------************************* getProduct start **************************------------*/
    public static String  getProduct() {
        String product = Build.PRODUCT;
        Log.e(TAG, "getProduct:" + product);
        product = Build.MODEL;
        return product;
    }
    /**------------************************* getProduct end **************************------------*/
    /**------------************************* getRealScreenSize start **************************------------*/
    private Point getRealScreenSize() {
        // Measures the full display. From JELLY_BEAN_MR1 it uses getRealSize; before that it calls
        // the hidden getRawWidth and getRawHeight through reflection. If reflection throws, it
        // uses the older getWidth and getHeight. An outer failure returns the Point as filled so
        // far, which can be 0 by 0.
        Point screenSize = null;
        try {
            screenSize = new Point();
            WindowManager windowManager = (WindowManager)SDKManager.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int SDK_INT = Build.VERSION.SDK_INT;
            Log.e(TAG, "SDK_INT:" + SDK_INT + " JELLY_BEAN_MR1:" + Build.VERSION_CODES.JELLY_BEAN_MR1);
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
                Log.e(TAG, "1 screenSize.x:" + screenSize.x + " screenSize.y:" + screenSize.y);
            } else {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    screenSize.set((Integer) mGetRawW.invoke(display),
                            (Integer) mGetRawH.invoke(display));
                    Log.e(TAG, "2 screenSize.x:" + screenSize.x + " screenSize.y:" + screenSize.y);
                } catch (Exception e) {
                    screenSize.set(display.getWidth(), display.getHeight());
                    Log.e(TAG, "3 screenSize.x:" + screenSize.x + " screenSize.y:" + screenSize.y);
                    e.printStackTrace();
                    Log.e(TAG, "Exception:" + e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return screenSize;
    }
    /**------------************************* getRealScreenSize end **************************------------*/
    /**------------************************* getScreenHeight start **************************------------*/
    private static int m_screenHeight = 0;
    /**
     * Refreshes the cached size through syncCocosScreenWidthHeight on every call and returns the
     * height that step leaves behind.
     */
    public static int  getScreenHeight() {
        SDKManager.getInstance().syncCocosScreenWidthHeight();
        Log.e(TAG, "getScreenHeight:" + m_screenHeight);
        return m_screenHeight;
    }
    /**------------************************* getScreenHeight end **************************------------*/
    /**------------************************* getScreenHeightPixels start **************************------------*/
    public static int  getScreenHeightPixels() {
        // Returns 0 when getMetrics yields null.
        DisplayMetrics metrics = getMetrics();
        if (metrics == null) {
            return 0;
        }
        Log.e(TAG, "getScreenHeightPixels:" + metrics.heightPixels);
        return metrics.heightPixels;
    }
    /**------------************************* getScreenHeightPixels end **************************------------*/
    public static float getScreenScale() {
        // Computes the factor that maps the design resolution onto the current screen. In auto
        // mode the narrower aspect decides. With design 720x1280 (ratio 0.5625) and screen
        // 1080x2400 (ratio 0.45), the screen is relatively narrower, so scale is 1080 / 720 = 1.5.
        // A relatively wider screen would divide heights instead.
        float scale;
        Log.e(TAG, "适配模式:" + mScreenFitMode);
        if (mScreenFitMode.equals("auto")) {
            float curRatio = SDKManager.getScreenWidth() / (float)SDKManager.getScreenHeight();
            float designRatio = SDKManager.getDesignWidth() / (float)SDKManager.getDesignHeight();
            if (curRatio < designRatio) {
                scale = SDKManager.getScreenWidth() / (float)SDKManager.getDesignWidth();
            } else {
                scale = SDKManager.getScreenHeight() / (float)SDKManager.getDesignHeight();
            }
        } else if (mScreenFitMode.equals("width")) {
            scale = SDKManager.getScreenWidth() / (float)SDKManager.getDesignWidth();
        } else {
            scale = SDKManager.getScreenHeight() / (float)SDKManager.getDesignHeight();
        }

        return scale;
    }
    public static int getDesignWidth() {
        return mDesignWidth;
    }

    public static int getDesignHeight() {
        return mDesignHeight;
    }
    /**------------************************* getScreenWidth start **************************------------*/
    private static int m_screenWidth = 0;
    /**
     * Like getScreenHeight, it re-syncs the cached size first and returns the width that step
     * leaves.
     */
    public static int  getScreenWidth() {
        SDKManager.getInstance().syncCocosScreenWidthHeight();
        Log.e(TAG, "getScreenWidth:" + m_screenWidth);
        return m_screenWidth;
    }
    /**------------************************* getScreenWidth end **************************------------*/
    /**------------************************* getScreenWidthPixels start **************************------------*/
    public static int  getScreenWidthPixels() {
        DisplayMetrics metrics = getMetrics();
        if (metrics == null) {
            return 0;
        }
        Log.e(TAG, "getScreenWidthPixels:" + metrics.widthPixels);
        return metrics.widthPixels;
    }
    /**------------************************* getScreenWidthPixels end **************************------------*/
    /**------------************************* getScreenXdpi start **************************------------*/
    public static float  getScreenXdpi() {
        // Physical pixels per inch along x from the display metrics, or 0 without metrics.
        DisplayMetrics metrics = getMetrics();
        if (metrics == null) {
            return 0;
        }
        Log.e(TAG, "getScreenXdpi:" + metrics.xdpi);
        return metrics.xdpi;
    }
    /**------------************************* getScreenXdpi end **************************------------*/
    /**------------************************* getScreenYdpi start **************************------------*/
    public static float  getScreenYdpi() {
        DisplayMetrics metrics = getMetrics();
        if (metrics == null) {
            return 0;
        }
        Log.e(TAG, "getScreenYdpi:" + metrics.ydpi);
        return metrics.ydpi;
    }
    /**------------************************* getScreenYdpi end **************************------------*/

    /**------------************************* getSimCountryIso start **************************------------*/
    public static String getSimCountryIso() {
        // Country code of the SIM, with failures and null mapped to the empty string.
        String simCountryIso = "";
        try {
            do {
                TelephonyManager manager = (TelephonyManager) SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                simCountryIso = manager.getSimCountryIso();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (simCountryIso == null) {
            simCountryIso = "";
        }
        Log.e(TAG, "getSimCountryIso:" + simCountryIso);

        return simCountryIso;
    }
    /**------------************************* getSimCountryIso end **************************------------*/
    /**------------************************* getSimOperator start **************************------------*/
    public static String  getSimOperator() {
        // Numeric operator code of the SIM, or the empty string. isCountryIR checks it when the
        // network code does not match.
        String simOperator = "";
        try {
            do {
                TelephonyManager tm = (TelephonyManager)SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                simOperator = tm.getSimOperator();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (simOperator == null) {
            simOperator = "";
        }
        Log.e(TAG, "getSimOperator:" + simOperator);

        return simOperator;
    }
    /**------------************************* getSimOperator end **************************------------*/
    /**------------************************* getSimOperatorName start **************************------------*/
    public static String  getSimOperatorName() {
        String simOperatorName = "";
        try {
            do {
                TelephonyManager manager = (TelephonyManager)SDKManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                simOperatorName = manager.getSimOperatorName();
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        if (simOperatorName == null) {
            simOperatorName = "";
        }
        Log.e(TAG, "getSimOperatorName:" + simOperatorName);

        return simOperatorName;
    }
    /**------------************************* getSimOperatorName end **************************------------*/
    /**------------************************* getStatusBarHeight start **************************------------*/
    public static int getStatusBarHeight() {
        // Looks up the system dimension status_bar_height in the android package and converts it
        // to pixels. It returns 0 only when no activity is available.
        Activity activity = SDKManager.getInstance().getTopActivity();
        if (activity == null) {
            return 0;
        }
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
        int result = resources.getDimensionPixelSize(resourceId);
        Log.e(TAG, "getStatusBarHeight:" + result);
        return result;
    }
    /**------------************************* getStatusBarHeight end **************************------------*/
    /**------------************************* getTimeZone start **************************------------*/
    public static String getTimeZone() {
        // Returns the default zone's ID string, for example Asia/Tokyo.
        TimeZone zone = TimeZone.getDefault();
        String cityId = zone.getID();
        Log.e(TAG, "getTimeZone:" + cityId);
        return cityId;
    }
    /**------------************************* getTimeZone end **************************------------*/
    /**------------************************* getVersionCode start **************************------------*/
    public static int getVersionCode() {
        // Reads this package's versionCode; -1 marks a failed lookup.
        try {

            PackageManager packageManager = SDKManager.getInstance().getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SDKManager.getInstance().getApplication().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            Log.e(TAG, "versionCode:" + versionCode);
            return versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return -1;
    }
    /**------------************************* getVersionCode end **************************------------*/
    /**------------************************* getVersionName start **************************------------*/
    public static String getVersionName() {
        // Returns null when the lookup throws, and getCfg then writes that null into its keys as
        // the text null.
        try {
            PackageManager packageManager = SDKManager.getInstance().getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SDKManager.getInstance().getApplication().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            Log.e(TAG, "versionName:" + versionName);
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return null;
    }
    /**------------************************* getVersionName end **************************------------*/
    /**------------************************* initSdkClasses start **************************------------*/
    private void initSdkClasses(Application context) {
        // The body runs only once. attachBaseContext and applicationInit both call this method,
        // and a non-null list marks the work as done, even when the parse below threw.
        if (sdkClasses != null) {
            return ;
        }

        // Compares process and package names: process com.example.game:remote against package
        // com.example.game gives false, so SDKs learn they are outside the main process.
        String processName = getCurrentProcessName(context);
        String packageName = context.getPackageName();
        mIsMainProcess = TextUtils.equals(processName, packageName);

        Log.e(TAG, "sdkmanager version 1.0.0.0 currentProcessName:" + processName + " packageName:" + packageName + " isMainProcess:" + mIsMainProcess);

        // The list is stored in the field before anything is parsed. A later config failure
        // therefore leaves an empty or partly filled list rather than null, and the lifecycle
        // forwarders still have a list to iterate.
        List<SDKClass> datas = new ArrayList<SDKClass>();
        sdkClasses = datas;

        try {
            String text = null;
            do {
                // Prefers sdkCfg_android.json and falls back to project.json when the first is
                // absent or empty. new JSONObject on empty text throws and ends initialisation
                // through the outer catch.
                text = getJson(context, "sdkCfg_android.json");
                if (TextUtils.isEmpty(text)) {
                    Log.e(TAG, "sdkCfg_android.json 文件不存在, 使用 project.json中的配置");
                    text = getJson(context, "project.json");
                }
                mLocalCfgJsonObject = new JSONObject(text);

                // Fetches this manager's own section through getCfg with key SDKManager.
                // mChannel_id is still null here, so channel keys are tried with channelID(null)
                // in them. getCfg also queries telephony and package data, which needs
                // mApplication stored, and both callers store it first.
                JSONObject cfgJsonObject = SDKManager.getInstance().getLocalCfg(TAG);
                if (cfgJsonObject == null) {
                    Log.e(TAG, "read" + TAG + " not exist");
                    return;
                }
                // getString and getInt throw JSONException when channel_id, designWidth,
                // designHeight or screenFitMode is missing, which abandons the rest of the setup.
                mChannel_id = cfgJsonObject.getString("channel_id");
                mDesignWidth = cfgJsonObject.getInt("designWidth");
                mDesignHeight = cfgJsonObject.getInt("designHeight");
                mScreenFitMode = cfgJsonObject.getString("screenFitMode");
                mDebug = cfgJsonObject.optBoolean("debug");
                if (cfgJsonObject.has("isCanRequestPermission")){
                    mIsCanRequestPermission = cfgJsonObject.getBoolean("isCanRequestPermission");
                }
                Log.e(TAG, "mChannel_id:" + mChannel_id + " mDesignWidth:" + mDesignWidth + " mDesignHeight:" + mDesignHeight + " mIsCanRequestPermission:" + mIsCanRequestPermission + " mScreenFitMode:" + mScreenFitMode);

                // loadSdks lists fully qualified class names. Each is loaded and built through its
                // no-argument constructor in array order, and that order becomes the dispatch
                // order of every forwarded callback.
                JSONArray jsonArray = cfgJsonObject.getJSONArray("loadSdks");
                if (jsonArray == null) {
                    Log.e(TAG, "getJSONArray " + "SDKManagerClassPath" + " not exist");
                    return;
                }
                int len = jsonArray.length();
                for (int i = 0; i < len; ++i) {
                    String classPath = jsonArray.getString(i);
                    try {

                        Class clazz = Class.forName(classPath);
                        SDKClass sdkClass = (SDKClass) clazz.newInstance();
                        datas.add(sdkClass);
                        Log.e(TAG, "add sdk:" + sdkClass.getClass().getSimpleName());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Exception:" + e);
                    }
                }
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
            return;
        }
    }
    /**------------************************* initSdkClasses end **************************------------*/
    /**------------************************* isApkDebugable start **************************------------*/
    public static boolean isApkDebugable() {
        try {
            SDKManager.getInstance().getContext().getApplicationInfo();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**------------************************* isApkDebugable end **************************------------*/
    /**------------************************* isAppInstalled start **************************------------*/
    public static boolean isAppInstalled(String datas) {
        // Unlike checkAppInstalled, this counts a package only if it has an activity answering the
        // launcher MAIN intent. It scans every launcher entry for an exact package-name match.
        PackageManager pm = SDKManager.getInstance().getContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ResolveInfo info = pkgAppsList.get(i);
            //packageName参数2,为应用程序的启动的MAIN
            if (info.activityInfo.packageName.equals(datas)) {
                return true;
            }
        }
        return false;
    }
    /**------------************************* isAppInstalled end **************************------------*/
    /**------------************************* isCanRequestPermission start **************************------------*/
    public static boolean isCanRequestPermission() {
        // Returns true at once when the config allows requests. Otherwise the answer depends on
        // whether startRequestPermissions has ever stored its note in the SDKManager preferences
        // file, and any stored value counts as yes.
        Log.e(TAG, "mIsCanRequestPermission:" + mIsCanRequestPermission);

        if (mIsCanRequestPermission) {
            return mIsCanRequestPermission;
        }

        String obj = SDKManager.getInstance().getSettingNote(TAG, "isCanRequestPermission");
        if (obj == null) {
            Log.e(TAG, "之前没请求过权限，不允许请求");
            return false;
        } else {
            Log.e(TAG, "之前请求过权限，允许请求");
            return true;
        }
    }
    /**------------************************* isCanRequestPermission end **************************------------*/
    /**------------************************* isCountryIR start **************************------------*/
    public static boolean isCountryIR() {
        // True when either the network operator code or the SIM operator code starts with 432.
        // Both getters return the empty string on failure, which never matches.
        boolean ret = false;
        do {
            if (SDKManager.getNetworkOperator().startsWith("432")) {
                ret = true;
            } else if (SDKManager.getSimOperator().startsWith("432")) {
                ret = true;
            }
        } while (false);
        Log.e(TAG, "isCountryIR:" + ret);

        return ret;
    }
    /**------------************************* isCountryIR end **************************------------*/
    /**------------************************* isExistSdk start **************************------------*/
    public static boolean isExistSdk(String datas) {
        // Compares the simple class name, without package, against each loaded SDK and needs
        // sdkClasses initialised.
        boolean ret = false;
        for (SDKClass sdkClass: getInstance().sdkClasses) {
            String sdkClassName = sdkClass.getClass().getSimpleName();
            if (sdkClassName.equals(datas)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**------------************************* isExistSdk end **************************------------*/
    /**------------************************* isMobileDataEnable start **************************------------*/
    public static boolean isMobileDataEnable() {
        // Checks only the mobile network type, and counts a connection still being set up as
        // enabled.
        ConnectivityManager cm = (ConnectivityManager)SDKManager.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean enable = mobNetInfo != null && mobNetInfo.isConnectedOrConnecting();
        Log.e(TAG, "isMobileDataEnable:" + enable);
        return enable;
    }
    /**------------************************* isMobileDataEnable end **************************------------*/
    /**------------************************* isNetworkConnected start **************************------------*/
    public static boolean isNetworkConnected() {
        //获取ConnectivityManager对象对应的NetworkInfo对象
        ConnectivityManager connectivityManager = (ConnectivityManager)SDKManager.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the active network's availability rather than its connected state, and returns
        // false when there is no active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isAvailable()) {
            isAvailable = true;
        }
        Log.e(TAG, "isAvailable:" + isAvailable);
        return isAvailable;
    }
    /**------------************************* isNetworkConnected end **************************------------*/
    /**------------************************* isNotificationEnabled start **************************------------*/
    public static boolean isNotificationEnabled() {
        // On O and later, an app-wide notification importance of none returns false before the
        // reflection check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)SDKManager.getInstance().getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = notificationManager.getImportance();
            if (importance == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        AppOpsManager mAppOps = (AppOpsManager)SDKManager.getInstance().getApplication().getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = SDKManager.getInstance().getContext().getApplicationInfo();
        String pkg = SDKManager.getInstance().getContext().getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        int mode = 0;

        Class appOpsClass = null;
        /* Context.APP_OPS_MANAGER */
        try {
            // Reads the hidden OP_POST_NOTIFICATION constant through reflection; the static field
            // ignores the object passed to get. It then calls checkOpNoThrow with that op, the app
            // uid and the package name. Only MODE_ALLOWED counts as enabled, and any reflection
            // exception returns false.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });

            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = ((Integer)opPostNotificationValue.get(Integer.class)).intValue();
            mode = ((Integer)checkOpNoThrowMethod.invoke(mAppOps, new Object[] { Integer.valueOf(value), Integer.valueOf(uid), pkg })).intValue();
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return false;
    }
    /**------------************************* isNotificationEnabled end **************************------------*/
    /**------------************************* isUiModeNight start **************************------------*/
    public static boolean isUiModeNight() {
        // Night mode counts as on if either the current configuration's night bits say yes or the
        // UiModeManager's own setting does, with the configuration checked first.
        UiModeManager modeManager = (UiModeManager)SDKManager.getInstance().getContext().getSystemService(Context.UI_MODE_SERVICE);
        int uiMode = SDKManager.getInstance().getContext().getResources().getConfiguration().uiMode;
        Log.d(TAG, "isUiModeNight uiMode = " + Integer.toHexString(uiMode) + " H");
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            Log.e(TAG, "isModeNight UI_MODE_NIGHT_MASK night");
            return true;
        }

        Log.d(TAG, "isUiModeNight getNightMode() = " + Integer.toHexString(modeManager.getNightMode()) + " H");
        if (modeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
            Log.e(TAG, "isUiModeNight getNightMode night");
            return true;
        }
        Log.e(TAG, "isUiModeNight not night");
        return false;
    }
    /**------------************************* isUiModeNight end **************************------------*/
    /**------------************************* isWifiDataEnable start **************************------------*/
    public static boolean isWifiDataEnable() {
        // Like isMobileDataEnable, but for the wifi network type.
        ConnectivityManager cm = (ConnectivityManager)SDKManager.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean enable = mobNetInfo != null && mobNetInfo.isConnectedOrConnecting();
        Log.e(TAG, "isWifiDataEnable:" + enable);
        return enable;
    }
    /**------------************************* isWifiDataEnable end**************************------------*/
    /**------------************************* joinQQGroup start **************************------------*/
    public static boolean joinQQGroup(String key) {
        // Launches a fixed deep-link URI with the key appended unencoded. It returns true once
        // startActivity returns, and false when it throws, such as when no installed app handles
        // the scheme.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            SDKManager.getInstance().getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
        }
        return false;
    }
    /**------------************************* joinQQGroup end **************************------------*/
    /**------------************************* loadServerCfg start **************************------------*/
    private void loadServerCfg() {
        // Without an adapter the fetch is skipped and completion is signalled at once, so SDKs
        // still receive loadServerCfgFinish. With an adapter, it receives sLoadServerCfgCallback
        // and completion waits for that callback.
        if (mCocosAdapterInterface == null) {
            Log.e(TAG, "mCocosAdapterInterface == null");
            SDKManager.getInstance().loadServerCfgFinish();
            return;
        }
        mCocosAdapterInterface.loadServerCfg(sLoadServerCfgCallback);
    }

    /**
     * Marks completion and notifies every loaded SDK; each outcome in the callback leads here once
     * per invocation.
     */
    private void loadServerCfgFinish() {
        mIsloadServerCfgFinish = true;
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.loadServerCfgFinish();
        }
    }

    public interface IloadServerCfgCallback {
        void callback(String cfg);
    }
    /**
     * Handles the fetched server config text. Empty text keeps any earlier server config and still
     * finishes; malformed JSON clears it to null; valid JSON replaces it. Each path calls
     * loadServerCfgFinish.
     */
    static IloadServerCfgCallback sLoadServerCfgCallback = new IloadServerCfgCallback() {
        @Override
        public void callback(String cfg) {
            Log.e(TAG, "loadServerCfgCallback:" + cfg);
            if (TextUtils.isEmpty(cfg)) {
                SDKManager.getInstance().loadServerCfgFinish();
                return ;
            }
            try {
                mServerCfgJsonObject = new JSONObject(cfg);
                SDKManager.getInstance().loadServerCfgFinish();
            } catch (JSONException e) {
                Log.e(TAG, "onResponse parse json:" + cfg + " fail");
                mServerCfgJsonObject = null;
                SDKManager.getInstance().loadServerCfgFinish();
            }
        }
    };
    /**------------************************* loadServerCfg end **************************------------*/

    /**------------************************* md5 start **************************------------*/
    /**
     * 文件md5计算
     * @param datas
     * @return
     */
    public static String md5(MappedByteBuffer datas) {
        // Digests the buffer's remaining bytes, which moves its position to the limit, and formats
        // the 16-byte digest as 32 lower-case hex digits. It returns null only if the digest
        // cannot be created.
        String code = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(datas);
            BigInteger bi = new BigInteger(1, md.digest());
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints as
            // 31 characters, and the loop prepends one 0 to restore 32.
            code = bi.toString(16);
            for (int i = code.length(); i < 32; i++) {
                code = "0" + code;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
        return code;
    }

    /**
     * 字符串md5计算
     * @param key
     * @return
     */
    public static String md5(String key) {
        // Hashes the key's bytes in the platform default charset.
        return md5(key, null);
    }

    public static String md5(String key, String enc) {
        String code = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null or empty encoding name selects getBytes with the platform default charset;
            // any other name picks that charset.
            if (enc == null || "".equals(enc)) {
                BigInteger bi = new BigInteger(1, md.digest(key.getBytes()));
                code = bi.toString(16);
            } else {
                BigInteger bi = new BigInteger(1, md.digest(key.getBytes(enc)));
                code = bi.toString(16);
            }
        } catch (Exception e) {
        }
        for (int i = code.length(); i < 32; i++) {
            code = "0" + code;
        }
        Log.e(TAG, "md5code " + code);
        return code;
    }

    /**
     * sha1 加密
     */
    public static String sha1Encrypt(String data) {
        // Returns null for null or empty input and on any exception. Otherwise it returns the
        // SHA-1 digest of the UTF-8 bytes as 40 lower-case hex characters.
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            /* 创建具有指定算法名称的信息摘要 */
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            /* 使用指定的字节数组对摘要进行最后更新，然后完成摘要计算 */
            sha.update(data.getBytes("UTF-8"));
            byte[] rd = sha.digest();
            int len = rd.length;
            char[] cd = new char[len * 2];
            // Each byte yields two characters, high nibble first. The byte is sign-extended to int
            // before the shift, and the mask keeps four bits: for byte 0xA3, b >>> 4 & 0xf is 0xA
            // and b & 0xf is 0x3, giving a3.
            for (int i = 0, k = 0; i < len; i++) {
                byte b = rd[i];
                /* 获取字节中高4位数字转换为16进制字符 */
                cd[k++] = hexDigits[b >>> 4 & 0xf];
                /* 获取字节中低4位数字转换为16进制字符 */
                cd[k++] = hexDigits[b & 0xf];
            }
            return new String(cd);

        } catch (Exception ex) {
        }
        return null;
    }
    /**------------************************* md5 end **************************------------*/
    /**------------************************* notificationEnabled start **************************------------*/
    public static void notificationEnabled() {
        // Does nothing when notifications are already allowed. Otherwise it shows a non-cancelable
        // tips dialog whose action button opens this app's notification settings.
        boolean enabled = SDKManager.isNotificationEnabled();
        Log.e(TAG, "enabled:" + enabled);
        if (enabled) {
            return;
        }
        String message = "未开启通知权限";

        String title = "前往设置";
        DialogInterface.OnClickListener positiveButtonClick= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Picks the settings intent by API level. O and later pass the package through
                // EXTRA_APP_PACKAGE. LOLLIPOP up to O use the app_package and app_uid extras.
                // KITKAT opens the app details page. Older levels use the details page or, at
                // FROYO and below, a view intent aimed at a settings component.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, SDKManager.getInstance().getContext().getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", SDKManager.getInstance().getContext().getPackageName());
                    intent.putExtra("app_uid", SDKManager.getInstance().getContext().getApplicationInfo().uid);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + SDKManager.getInstance().getContext().getPackageName()));
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", SDKManager.getInstance().getContext().getPackageName(), null);
                        intent.setData(uri);
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        // 运行系统在Froyo以下的
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", SDKManager.getInstance().getContext().getPackageName());
                    }
                }
                SDKManager.getInstance().getContext().startActivity(intent);
            }
        };

        SDKManager.showTips(message, title,positiveButtonClick);
    }
    /**------------************************* notificationEnabled end **************************------------*/
    /**------------************************* openAppToUrl start **************************------------*/
    public static void openAppToUrl(String datas) {
        // Opens the URI with whatever app handles ACTION_VIEW for it; a parse or launch exception
        // is caught and ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(datas));
            SDKManager.getInstance().getContext().startActivity(intent);
        } catch (Exception e) {

        }

    }
    /**------------************************* openAppToUrl end **************************------------*/
    /**------------************************* px2dp start **************************------------*/
    public static int px2dp(float pxValue) {
        // Inverse of dp2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5, which
        // truncates to 10.
        final float scale = SDKManager.getInstance().getTopActivity().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**------------************************* px2dp end **************************------------*/
    /**------------************************* skipAppStore start **************************------------*/
    public static void skipAppStore() {
        Log.e(TAG, "skipAppStore");
        // Opens the market details page for this package. With no handler for market URIs,
        // startActivity throws to the caller.
        Uri uri = Uri.parse("market://details?id=" + getPackgeName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        SDKManager.getInstance().getContext().startActivity(intent);
    }
    /**------------************************* skipAppStore end **************************------------*/
    /**------------************************* saveBase64ImageToPhoto start **************************------------*/
    /// 保存图片到相册，并通知相册更新
    /// @param str_image base64字符串
    public static boolean saveBase64ImageToPhoto(String str_image) {
        try {
            // Expects a data URI such as data:image/png;base64,payload and decodes the text
            // between the first and second comma. Input without a comma throws on the index access
            // and, like any other exception, returns false.
            byte[] bit =  Base64.decode(str_image.split(",")[1], Base64.DEFAULT);
            Bitmap bmp = getPicFromBytes(bit, null);
            // insertImage stores the bitmap in the shared image collection and returns its content
            // URI, or null, which returns false. The broadcast then asks the media scanner to pick
            // up that URI.
            String url = MediaStore.Images.Media.insertImage(SDKManager.getInstance().getContext().getContentResolver(), bmp, null, null);
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            SDKManager.getInstance().getContext().sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**------------************************* saveBase64ImageToPhoto end **************************------------*/
    /**------------************************* sendEmail start **************************------------*/
    static private  String mSendEmailCallBack;
    /**
     * Builds a mailto URI with subject and body percent-encoded, while the address is inserted as
     * given. It opens a chooser and stores the callback name. onResume later evaluates it with
     * argument 2, such as onMail(2);, when the user returns, then clears it.
     */
    public static void sendEmail(String subject, String address, String body, String callback) {
        mSendEmailCallBack = callback;
        Intent data = new Intent(Intent.ACTION_SENDTO);
        Uri uri = Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
        data.setData(uri);
        Intent chooser = Intent.createChooser(data, "Choose Email Client");
        SDKManager.getInstance().getContext().startActivity(chooser);
    }
    /**------------************************* sendEmail end **************************------------*/
    /**------------************************* setDeltaTimeSec start **************************------------*/
    public static void setDeltaTimeSec(int datas) {
        // Replaces the offset used by curTimeMs; it does not add to the old value.
        mDeltaTimeSec = datas;
    }
    /**------------************************* setDeltaTimeSec end **************************------------*/
    /**------------************************* setPrimaryClip start **************************------------*/
    public static void setPrimaryClip(String copyStr) {
        setPrimaryClip(copyStr, "复制成功");
    }
    public static void setPrimaryClip(final String copyStr, final String toastShowStr) {
        Log.e(TAG, "copyStr:" + copyStr + " enter");
        // Posts to the main activity's UI thread, puts the text on the clipboard under the label
        // Label, then shows the toast. ToastShow posts again, and runOnUiThread runs that at once
        // when already on the UI thread.
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) SDKManager.getInstance().getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label",copyStr);
                    cm.setPrimaryClip(clip);
                    SDKManager.ToastShow(toastShowStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception:" + e);
                }
            }
        });

    }
    /**------------************************* setPrimaryClip end **************************------------*/
    /**------------************************* showTips start **************************------------*/
    public static  void showTips(String msg, String title, DialogInterface.OnClickListener positiveButtonClick) {//通知设置跳转
        // Builds a non-cancelable dialog showing msg. The positive slot holds the 取消 label with an
        // empty listener, while the caller's listener goes in the negative slot, labelled with the
        // title argument. The dialog is attached to the main activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(SDKManager.getInstance().getContext());
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setTitle("温馨提示");

        //点取消
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //点设置
        builder.setNegativeButton(title, positiveButtonClick);

        builder.create().show();  //显示弹框
    }
    /**------------************************* showTips end **************************------------*/
    /**------------************************* startAppByPackName start **************************------------*/
    public static void startAppByPackName(String name){
        // Finds the first launcher activity of the named package, then reuses the same
        // MAIN/LAUNCHER intent with that component set explicitly. A package without a launcher
        // entry only logs and returns.
        PackageManager pm = SDKManager.getInstance().getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        //获取到应用的启动类，即启动的第一个Activity，通过此String打开应用
        String className = null;
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ResolveInfo info = pkgAppsList.get(i);
            //packageName参数2,为应用程序的启动的MAIN
            if (info.activityInfo.packageName.equals(name)) {
                className = info.activityInfo.name;
                break;
            }
        }
        if (TextUtils.isEmpty(className)) {
            Log.e(TAG, "startAppByPackName:isEmpty packageName " + name);
            return;
        }
        //构造ComponetName
        ComponentName compon = new ComponentName(name, className);
        intent.setComponent(compon);
        SDKManager.getInstance().getContext().startActivity(intent);
        Log.e(TAG, "startAppByPackName: success packageName " + name);
    }
    /**------------************************* startAppByPackName end **************************------------*/
    /**------------************************* startRequestPermissions start **************************------------*/

    static String sPermissionsCallback = null;
    /**
     * Stores a note that permissions were requested, so later isCanRequestPermission calls return
     * true even when the config forbids requests. Then, on the UI thread, it gathers permissions
     * from the adapter and every SDK and passes them to PermissionsUtils with request code 102.
     */
    public static void startRequestPermissions(String callback) {
        sPermissionsCallback = callback;
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("isCanRequestPermission", "true");
        SDKManager.getInstance().saveSettingNote(TAG, stringMap);
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
            public void run() {
                Set<String> permissionsSet = new HashSet<>();
                // The set removes duplicates when several SDKs ask for the same permission.
                // getCheckPermissions calls the adapter directly, so setCocosAdapterInterface must
                // have run.
                permissionsSet = SDKManager.getInstance().getCheckPermissions(permissionsSet);

                String[] permissionsArr = new String[permissionsSet.size()];
                permissionsSet.toArray(permissionsArr);

                PermissionsUtils.showSystemSetting = false;
                PermissionsUtils.getInstance().checkPermissions(SDKManager.getInstance().getContext(), mCheckPermissionRequestCodeBySdks,permissionsArr, sSdksPermissionsResult);
            }
        });

    }
    /**
     * Request code that links the prompt started here to the SDK fan-out in
     * onRequestPermissionsResult.
     */
    private static final int mCheckPermissionRequestCodeBySdks = 102;
    /**
     * Receives the combined outcome. Every SDK first gets permissionsResult; then, if a callback
     * name was given, script code is evaluated as name(true); or name(false);.
     */
    static PermissionsUtils.IPermissionsResult sSdksPermissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void permissionsResult(boolean passOrNot) {
            Log.e(TAG, "sSdksPermissionsResult:" + "权限是否通过:" + passOrNot);
            SDKManager.getInstance().permissionsResult(passOrNot);
            if (sPermissionsCallback != null) {
                String javacall = String.format(Locale.US, "%s(%b);", sPermissionsCallback, passOrNot);
                SDKManager.getInstance().evalString(javacall);
            }
        }
    };

    /**------------************************* startRequestPermissions end **************************------------*/


    public boolean IsloadServerCfgFinish() {
        return mIsloadServerCfgFinish;
    }
    /**
     * Must follow applicationInit or attachBaseContext, because it iterates sdkClasses. The
     * context must be an Activity, since it is cast and stored as the main activity.
     */
    public void activityInit(Context context, Class mainActivityClass) {
        mainActive = (Activity)context;
        mActivityClass = mainActivityClass;
        {
            // The cached size is set three times: window metrics, then the real display size, then
            // syncCocosScreenWidthHeight. That last step writes metrics again when no adapter is
            // set, or the adapter's values where they are positive. The real size remains only in
            // a dimension the adapter reports as non-positive.
            DisplayMetrics metrics = getMetrics();
            float density = mainActive.getResources().getDisplayMetrics().density;
            m_screenWidth = metrics.widthPixels;
            m_screenHeight = metrics.heightPixels;
            Log.e(TAG, "widthPixels:" + metrics.widthPixels + " heightPixels:" + metrics.heightPixels + " density:" + density);
            Log.e(TAG, "m_screenWidth:" + m_screenWidth + " m_screenHeight:" + m_screenHeight);

            Point realSize = getRealScreenSize();
            m_screenWidth = realSize.x;
            m_screenHeight = realSize.y;
            syncCocosScreenWidthHeight();
        }
        for (SDKClass sdkClass : sdkClasses) {
            Log.e(TAG, "init sdk:" + sdkClass.getClass().getSimpleName());
            sdkClass.activityInit(context);
        }

        // These calls run only for their log output; the returned values are discarded.
        SDKManager.getVersionName();
        SDKManager.getVersionCode();
        SDKManager.getAppName();
    }

    /**
     * Stores the application and starts tracking activities. It loads the SDK list if
     * attachBaseContext has not, then gives each SDK the application and the main-process flag.
     * Last, it starts the server config fetch; an exception there is logged and startup continues.
     */
    public void applicationInit(Application context) {
        mApplication = context;
        context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Records the newest activity and indexes it by class name; a later instance of
                // the same class replaces the entry.
                Log.e(TAG, "onActivityCreated:" + activity.getClass().getName());
                mTopActivity = activity;
                mActivityMap.put(activity.getClass().getName(), activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e(TAG, "onActivityDestroyed:" + activity.getClass().getName());
                // Unknown class names are only logged; a known one removes that class's entry.
                if (!mActivityMap.containsKey(activity.getClass().getName())) {
                    Log.e(TAG, "find activity:" + activity.getClass().getName() + " not exist");
                    return ;
                }
                mActivityMap.remove(activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e(TAG, "onActivityPaused:" + activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e(TAG, "onActivityResumed:" + activity.getClass().getName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.e(TAG, "onActivitySaveInstanceState:" + activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e(TAG, "onActivityStarted:" + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e(TAG, "onActivityStopped:" + activity.getClass().getName());
            }
        });
        initSdkClasses(context);
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.applicationInit(context, mIsMainProcess);
        }
        try{
            loadServerCfg();
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
    }
    /**
     * Stores the application first so initSdkClasses can read assets and package data, then gives
     * each SDK the base context.
     */
    public void attachBaseContext(Context base, Application mApplication) {
        this.mApplication = mApplication;
        initSdkClasses(mApplication);
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.attachBaseContext(base, mApplication);
        }
    }

    /**
     * Passes a script snippet to the adapter. Without an adapter the call is dropped, so every
     * script callback in this class does nothing before setCocosAdapterInterface.
     */
    public void evalString(String cmd) {
        if (mCocosAdapterInterface == null) {
            return ;
        }
        mCocosAdapterInterface.evalString(cmd);
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * Returns the main activity, not the application; it is null before activityInit.
     */
    public Activity getContext() {
        return mainActive;
    }


    /**
     * Finds this pid among the running app processes and returns its name. If the pid is not
     * listed, it returns the empty string, which then fails the main-process comparison.
     */
    public String getCurrentProcessName(Context context) {

        int pid = android.os.Process.myPid();

        String currentProcessName = "";

        ActivityManager tActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = tActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {

            if (appProcess.pid == pid) {

                currentProcessName = appProcess.processName;

                break;

            }

        }
        return currentProcessName;
    }

    /**
     * Finds a config section by trying up to eight keys from most to least specific: channel with
     * version, channel, version, then the bare key. When isCountryIR is true, each is preceded by
     * its countryIR variant. For key Ads, channel gp and version 1.2 outside that country, the
     * order is Ads:channelID(gp):versionName(1.2), Ads:channelID(gp), Ads:versionName(1.2), Ads.
     */
    public JSONObject getCfg(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        {
            boolean isCountryIR = SDKManager.isCountryIR();
            String keyCountryChannelVersion = String.format(Locale.US, "%s:channelID(%s):versionName(%s):countryIR", key, SDKManager.getChannelID(), SDKManager.getVersionName());
            if (isCountryIR && jsonObject.has(keyCountryChannelVersion)) {
                Log.e(TAG, "use key:" + keyCountryChannelVersion);
                // getJSONObject throws JSONException if the matched value is not an object; the
                // exception goes to the caller instead of moving on to a less specific key.
                return jsonObject.getJSONObject(keyCountryChannelVersion);
            }

            String keyChannelVersion = String.format(Locale.US, "%s:channelID(%s):versionName(%s)", key, SDKManager.getChannelID(), SDKManager.getVersionName());
            if (jsonObject.has(keyChannelVersion)) {
                Log.e(TAG, "use key:" + keyChannelVersion);
                return jsonObject.getJSONObject(keyChannelVersion);
            }

            String keyCountryChannel = String.format(Locale.US, "%s:channelID(%s):countryIR", key, SDKManager.getChannelID());
            if (isCountryIR && jsonObject.has(keyCountryChannel)) {
                Log.e(TAG, "use key:" + keyCountryChannel);
                return jsonObject.getJSONObject(keyCountryChannel);
            }

            String keyChannel = String.format(Locale.US, "%s:channelID(%s)", key, SDKManager.getChannelID());
            if (jsonObject.has(keyChannel)) {
                Log.e(TAG, "use key:" + keyChannel);
                return jsonObject.getJSONObject(keyChannel);
            }

            String keyCountryVersion = String.format(Locale.US, "%s:versionName(%s):countryIR", key, SDKManager.getVersionName());
            if (isCountryIR && jsonObject.has(keyCountryVersion)) {
                Log.e(TAG, "use key:" + keyCountryVersion);
                return jsonObject.getJSONObject(keyCountryVersion);
            }

            String keyVersion = String.format(Locale.US, "%s:versionName(%s)", key, SDKManager.getVersionName());
            if (jsonObject.has(keyVersion)) {
                Log.e(TAG, "use key:" + keyVersion);
                return jsonObject.getJSONObject(keyVersion);
            }

            String keyCountry = String.format(Locale.US, "%s:countryIR", key);
            if (isCountryIR && jsonObject.has(keyCountry)) {
                Log.e(TAG, "use key:" + keyCountry);
                return jsonObject.getJSONObject(keyCountry);
            }

            if (jsonObject.has(key)) {
                Log.e(TAG, "use key:" + key);
                return jsonObject.getJSONObject(key);
            }
        }
        return null;
    }

    /**
     * Uses the same key order as getCfg but returns a JSONArray; a matched value of another type
     * throws JSONException.
     */
    public JSONArray getCfgByJSONArray(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        {
            boolean isCountryIR = SDKManager.isCountryIR();
            String keyCountryChannelVersion = String.format(Locale.US, "%s:channelID(%s):versionName(%s):countryIR", key, SDKManager.getChannelID(), SDKManager.getVersionName());
            if (isCountryIR && jsonObject.has(keyCountryChannelVersion)) {
                Log.e(TAG, "use key:" + keyCountryChannelVersion);
                return jsonObject.getJSONArray(keyCountryChannelVersion);
            }

            String keyChannelVersion = String.format(Locale.US, "%s:channelID(%s):versionName(%s)", key, SDKManager.getChannelID(), SDKManager.getVersionName());
            if (jsonObject.has(keyChannelVersion)) {
                Log.e(TAG, "use key:" + keyChannelVersion);
                return jsonObject.getJSONArray(keyChannelVersion);
            }

            String keyCountryChannel = String.format(Locale.US, "%s:channelID(%s):countryIR", key, SDKManager.getChannelID());
            if (isCountryIR && jsonObject.has(keyCountryChannel)) {
                Log.e(TAG, "use key:" + keyCountryChannel);
                return jsonObject.getJSONArray(keyCountryChannel);
            }

            String keyChannel = String.format(Locale.US, "%s:channelID(%s)", key, SDKManager.getChannelID());
            if (jsonObject.has(keyChannel)) {
                Log.e(TAG, "use key:" + keyChannel);
                return jsonObject.getJSONArray(keyChannel);
            }

            String keyCountryVersion = String.format(Locale.US, "%s:versionName(%s):countryIR", key, SDKManager.getVersionName());
            if (isCountryIR && jsonObject.has(keyCountryVersion)) {
                Log.e(TAG, "use key:" + keyCountryVersion);
                return jsonObject.getJSONArray(keyCountryVersion);
            }

            String keyVersion = String.format(Locale.US, "%s:versionName(%s)", key, SDKManager.getVersionName());
            if (jsonObject.has(keyVersion)) {
                Log.e(TAG, "use key:" + keyVersion);
                return jsonObject.getJSONArray(keyVersion);
            }

            String keyCountry = String.format(Locale.US, "%s:countryIR", key);
            if (isCountryIR && jsonObject.has(keyCountry)) {
                Log.e(TAG, "use key:" + keyCountry);
                return jsonObject.getJSONArray(keyCountry);
            }

            if (jsonObject.has(key)) {
                Log.e(TAG, "use key:" + key);
                return jsonObject.getJSONArray(key);
            }
        }

        return null;
    }


    /**
     * Adds the adapter's permissions, then each SDK's, into the caller's set, skipping null
     * arrays. It changes and returns that same set.
     */
    public Set<String> getCheckPermissions(Set<String> permissionsSet) {
        {
            String[] others = mCocosAdapterInterface.getCheckPermissions();
            if (others != null) {
                for (int i = 0; i < others.length; i++) {
                    permissionsSet.add(others[i]);
                }
            }
        }
        for (SDKClass sdkClass : sdkClasses) {
            String[] others = sdkClass.getCheckPermissions();
            if (others == null) {
                continue;
            }
            for (int i = 0; i < others.length; i++) {
                permissionsSet.add(others[i]);
            }
        }
        return permissionsSet;
    }


    /**
     * Looks the key up in the bundled config parsed by initSdkClasses.
     */
    public JSONObject getLocalCfg(String key) throws JSONException {
        return  getCfg(mLocalCfgJsonObject, key);
    }
    public JSONArray getLocalCfgByJSONArray(String key) throws JSONException {
        return  getCfgByJSONArray(mLocalCfgJsonObject, key);
    }

    public Class getMainActivityClass() {
        return mActivityClass;
    }

    /**
     * Returns null until the server callback stores a parsed config, and again after a parse
     * failure.
     */
    public JSONObject getServerCfg(String key) throws JSONException {
        return  getCfg(mServerCfgJsonObject, key);
    }

    public JSONArray getServerCfgByJSONArray(String key) throws JSONException {
        return  getCfgByJSONArray(mServerCfgJsonObject, key);
    }

    /**
     * Reads a string from the private preferences file named namefile. It returns null when the
     * key was never saved, and mApplication must already be stored.
     */
    public String getSettingNote(String namefile, String key) {
        SharedPreferences preferences = mApplication.getSharedPreferences(namefile, Activity.MODE_PRIVATE);
        String obj = preferences.getString(key, null);
        return obj;
    }

    /**
     * Defaults to true without an adapter.
     */
    public boolean getStatusBarIsShow() {
        if (mCocosAdapterInterface == null) return true;
        return mCocosAdapterInterface.getStatusBarIsShow();
    }

    /**
     * Asks ActivityManager for the top activity of the most recent task and returns the tracked
     * instance with that class name. An unknown name or any exception falls back to the main
     * activity, which is null before activityInit.
     */
    public Activity getTopActivity() {
        try {
            ActivityManager manager = (ActivityManager) SDKManager.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> appTask = manager.getRunningTasks(1);
            String topActivityName = appTask.get(0).topActivity.getClassName();
            Log.e(TAG, "getTopActivity topActivityName:" + topActivityName);
            if (mActivityMap.containsKey(topActivityName)) {
                return mActivityMap.get(topActivityName);
            }

            Log.e(TAG, "find activity:" + topActivityName + " not exist");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "获取topActivity失败，返回主activity");

        return getContext();
    }

    /**
     * Starts the stored main activity class in a new task, excluded from recents and brought to
     * front. It needs mActivityClass set by activityInit or setMainActivityClass.
     */
    public void goToMainActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, mActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    public boolean isMainProcess() {
        return mIsMainProcess;
    }

    /**
     * Each forwarder below visits the SDKs in loadSdks order and needs sdkClasses initialised.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onBackPressed();
        }
    }
    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onConfigurationChanged(newConfig);
        }
    }
    /**
     * SDKs are notified before the script-side app state callback.
     */
    public void onDestroy() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onDestroy();
        }
        appStateCallBack("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onNewIntent(intent);
        }
    }

    public void onPause() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onPause();
        }
        appStateCallBack("onPause");
    }

    /**
     * PermissionsUtils always receives the result first; SDKs get it only for request code 102
     * from startRequestPermissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsUtils.getInstance().onRequestPermissionsResult(SDKManager.getInstance().getContext(), requestCode, permissions, grantResults);
        if (requestCode == mCheckPermissionRequestCodeBySdks) {
            for (SDKClass sdkClass : sdkClasses) {
                sdkClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void onRestart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestart();
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * After the SDKs and the app-state callback, a pending sendEmail callback is fired with 2 and
     * cleared, so it runs once, on the first resume after the email chooser.
     */
    public void onResume() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onResume();
        }
        appStateCallBack("onResume");

        if (mSendEmailCallBack != null) {
            // 2: 发送邮件的回调
            String javacall = String.format(Locale.US, "%s(%d);", mSendEmailCallBack, 2);
            SDKManager.getInstance().evalString(javacall);
            mSendEmailCallBack = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStart();
        }
    }

    public void onStop() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStop();
        }
    }

    public void permissionsResult(boolean passOrNot) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.permissionsResult(passOrNot);
        }
    }

    /**
     * Writes every map entry as a string into the named private preferences file. commit writes
     * synchronously, so the note is stored before isCanRequestPermission next reads it.
     */
    public void saveSettingNote(String note, Map<String, String> stringMap) {
        SharedPreferences preferences = mApplication.getSharedPreferences(note, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Iterator<Map.Entry<String, String>> iterator = stringMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            edit.putString(next.getKey(), next.getValue());
        }
        edit.commit();
    }

    public void setCocosAdapterInterface(CocosAdapterInterface cocosAdapterInterface) {
        mCocosAdapterInterface = cocosAdapterInterface;
    }

    public void setMainActivityClass(Class mainActivityClass) {
        mActivityClass = mainActivityClass;
    }
    /**
     * Without an adapter, both cached sizes are reset from window metrics. With one, each
     * dimension is replaced only by a positive adapter value and otherwise keeps its previous
     * number.
     */
    public void syncCocosScreenWidthHeight() {
        if (mCocosAdapterInterface == null) {
            DisplayMetrics metrics = getMetrics();
            m_screenWidth = metrics.widthPixels;
            m_screenHeight = metrics.heightPixels;
        } else {
            int screenWidth = mCocosAdapterInterface.getScreenWidth();
            if (screenWidth > 0) {
                m_screenWidth = screenWidth;
            }
            int screenHeight = mCocosAdapterInterface.getScreenHeight();
            if (screenHeight > 0) {
                m_screenHeight = screenHeight;
            }

            Log.e(TAG, "syncCocosScreenWidthHeight:cocos screenWidth:" + screenWidth + " screenHeight:" + screenHeight);
        }

        Log.e(TAG, "syncCocosScreenWidthHeight:cur mScreenWidth:" + m_screenWidth + " mScreenHeight:" + m_screenHeight);
    }
}
