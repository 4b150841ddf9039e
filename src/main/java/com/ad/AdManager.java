/*
 * Coordinates ad loading and showing across registered providers, each holding per-ad entries
 * keyed by ad code id and bound to action strings. A call by action picks a provider by weighted
 * random choice among those with an entry for that action, then dispatches to the provider's type
 * objects whose adType matches the entry. Each entry carries load and show timing, a load-success
 * flag and a show-after-load flag, shared between loadAD, showAD, nativeNotifyAdLoadResult and
 * adStateCallBack. Outcomes go back to the script layer as formatted call strings passed to
 * SDKManager.evalString, and as statistics events. Registering the first provider reads the global
 * switches, and a preload chain then runs, each finished load starting the next.
 */
package com.ad;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.manager.SDKManager;
import com.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    /**
     * Also serves as the config name passed to getServerCfg and getLocalCfg in initAd and
     * initAdLayout, so renaming the class changes which config those methods read.
     */
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Kept in registration order: loadNextAd() and FindAdDataByFirstAction walk it front to back,
     * and randomKey draws its candidates from it.
     */
    private static List<AdInterface> mAdObjs = new ArrayList<>();   // 所有广告obj
    /**
     * Filled by initAd from the openAdTypes config array and consulted by isOpenAdType only while
     * mIsOpen is false.
     */
    private static List<Integer> mOpenAdTypes = new ArrayList<>();  // 开启的广告类型

    /**
     * State codes passed as the state argument of adStateCallBack and forwarded unchanged to the
     * script callback; only SHOW and CLOSE also change entry bookkeeping there.
     */
    public static int AD_STATE_SHOW = 1;            // 展示ad
    public static int AD_STATE_CLOSE = 2;           // 关闭ad
    public static int AD_STATE_CLICK = 3;           // 点击ad
    public static int AD_STATE_VIDEOCOMPLETE = 4;   // 播放完成ad
    public static int AD_STATE_SKIPPEDVIDEO = 5;    // 中途退出ad
    public static int AD_STATE_NOTSUPPORT = 6;      // 不支持广告
    public static int AD_STATE_LOADFAIL = 7;        // 广告加载失败
    public static int AD_STATE_REWARD = 8;          // 广告奖励
    public static int AD_STATE_SHOWING = 9;         // 广告正在播放

    /**
     * Set true by initAd and turned off only by a matching closed version or channel:version;
     * while true, isOpenAdType treats every ad type as open.
     */
    public static boolean mIsOpen = false;
    /**
     * Script function names; while null, adLoadStart and adLoadEnd only log and make no evalString
     * call.
     */
    private static String m_adLoadStartCallback = null;
    private static String m_adLoadEndCallback = null;

    /**
     * The main and splash layers are created lazily by initAdLayout; the other-activity layer
     * comes only from setOtherActivityAdLayout and is preferred for entries with
     * isShowTopActivity.
     */
    private static RelativeLayout mMainActivityAdLayout = null;       // 主activiy广告层
    private static RelativeLayout mOtherActivityAdLayout = null;     // 其他activiy广告层
    private static RelativeLayout mMainActivitySplashAdLayout = null;     // 启动广告层

    /**
     * Named layers built from the config's layouts array, looked up by an entry's bindLayout value
     * in getAdLayout.
     */
    private static Map<String, RelativeLayout> mLayoutMap = new HashMap<>();
    /**
     * Set only once the main activity exists, so calls made before then retry creation on the next
     * request.
     */
    private static boolean mIsInitAdLayout = false;

    public static void setOtherActivityAdLayout(RelativeLayout layout) {
        mOtherActivityAdLayout = layout;
    }

    public static void setAdLoadStartCallback(String callback) {
        m_adLoadStartCallback = callback;
    }

    public static void setAdLoadEndCallback(String callback) {
        m_adLoadEndCallback = callback;
    }

    public static boolean isOpen() {
        Log.e(TAG, "mIsOpen =" + mIsOpen);
        return mIsOpen;
    }

    /**
     * Example with mIsOpen false and mOpenAdTypes [1, 3]: type 3 returns true, type 2 falls
     * through the loop and returns false.
     */
    public static boolean isOpenAdType(int type) {
        if (mIsOpen) {
            return true;
        } else {
            for (int openType : mOpenAdTypes) {
                if (type == openType) {
                    Log.e(TAG, "adType:" + type + " open:");
                    return true;
                }
            }

            Log.e(TAG, "adType:" + type + " close:");
            return false;
        }
    }

    /**
     * Because the provider comes from randomKey, several providers bound to the same action with
     * different types can give different answers on repeated calls; -1 means no provider or entry
     * has the action.
     */
    public static int getAdTypeByAction(String action) {
        AdInterface ai = randomKey(mAdObjs, action);
        if (ai == null) {
            Log.e(TAG, "action =" + action + "not exist");
            return -1;
        }

        AdData ad = FindAdDataByAction(ai, action);
        if (ad == null) {
            Log.e(TAG, "播放失败 find action = " + action + " ad data not exist");
            return -1;
        }

        return ad.ad_type;
    }

    /**
     * Starts at most one load per call, since doLoadAd returns 0 unconditionally and each pass
     * breaks on it. Entries are visited in the iteration order of the provider's map.
     */
    public static void loadNextAd(AdInterface ai) {
        Activity mainActivity = SDKManager.getInstance().getContext();

        // Returns without touching any entry, so a later call can still start the same load once
        // the activity exists.
        if (mainActivity == null) {
            Log.e(TAG, "主activity还没有创建，不预加载广告");
            return;
        }

        // 先预加载类型为6的广告
        {
            boolean isNext = false;

            for (Map.Entry<String, AdData> entry : ai.getAdDatas().entrySet()) {
                AdData ad = entry.getValue();

                // Eligible means the type is open, the entry has never been sent to doLoadAd, and
                // it is marked for preloading.
                if (isOpenAdType(ad.ad_type)
                        && ad.alreadyLoadCount <= 0 && ad.isPreload
                        && ad.ad_type == 6) {

                    if (doLoadAd(ai, ad) == 0) {
                        isNext = true;
                        break;
                    }
                }
            }

            if (isNext) {
                return;
            }
        }

        // General pass over all eligible entries of any type, reached only when no type-6 entry
        // was started.
        for (Map.Entry<String, AdData> entry : ai.getAdDatas().entrySet()) {
            AdData ad = entry.getValue();

            if (isOpenAdType(ad.ad_type)
                    && ad.alreadyLoadCount <= 0 && ad.isPreload) {
                if (doLoadAd(ai, ad) == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Bumping alreadyLoadCount before loading marks the entry as attempted even if the load fails,
     * so the preload chain never picks it again; retries come only from loadAD or showAD. Clearing
     * isLoadSuccess and stamping startLoadTimeSec makes showAD and loadAD see a load in flight
     * until a result or the timeout. If no type object matches ad_type, nothing loads, but the
     * entry still counts as loading until the timeout.
     */
    public static int doLoadAd(AdInterface ai, AdData ad) {
        ad.alreadyLoadCount++;
        ad.isLoadSuccess = false;
        ad.startLoadTimeSec = SDKManager.getInstance().curTimeSec();

        adLoadStart(ad.ad_type, ad.ad_code_id, ad.ad_name, ai.getClassName());

        // Every matching type object gets loadAD, unlike showAD, which uses only the first match.
        for (AdTypeInterface ti : ai.getAdTypeObjs()) {
            if (ad.ad_type != ti.adType()) {
                continue;
            }

            ti.loadAD(ad);
        }

        return 0;
    }

    /**
     * The first registration runs initAd before any entry can be checked against the open
     * switches.
     */
    public static void AddAdObj(AdInterface ai) {
        mAdObjs.add(ai);

        if (mAdObjs.size() == 1) {
            initAd();
        }

        // The chain starts only if no entry of any registered provider has been loaded yet; once a
        // load has begun, later registrations are picked up when adLoadEnd calls loadNextAd().
        if (SDKManager.getInstance().isCanRequestPermission()) {
            int alreadyLoadCount = 0;

            for (AdInterface i : mAdObjs) {
                for (Map.Entry<String, AdData> entry : i.getAdDatas().entrySet()) {
                    AdData ad = entry.getValue();

                    alreadyLoadCount += ad.alreadyLoadCount;
                }
            }

            if (alreadyLoadCount == 0) {
                loadNextAd();
            }
        }
    }

    /**
     * Picks the first provider, in registration order, that still has an unattempted preload
     * entry. Since adLoadEnd calls this again after every result, loads run one at a time until
     * adIsLoaded holds for all providers.
     */
    public static void loadNextAd() {
        for (AdInterface ai : mAdObjs) {
            if (!adIsLoaded(ai)) {
                loadNextAd(ai);
                break;
            }
        }
    }

    /**
     * -1 marks a provider with no entry for the action; randomKey drops any provider with a
     * negative result, so a negative configured weight also excludes it.
     */
    public static int getWeight(AdInterface ai, String action) {
        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "find action = " + action + " not exist");
            return -1;
        }

        return ad.weight;
    }

    /**
     * Weighted draw. Example: A weight 1, B weight 3, so the sum is 4 and n is 0 to 3. After
     * sorting A comes first: n=0 gives -1 and picks A; n=1..3 gives 0..2, not negative, and
     * subtracting B's 3 picks B. A wins 1 time in 4, B 3 times in 4. Sorting only changes which n
     * maps to whom, not the odds.
     */
    private static AdInterface randomKey(List<AdInterface> list, String action) {
        List<WeightData> sortList = new ArrayList<>();

        for (AdInterface ai : list) {
            int weight = getWeight(ai, action);

            if (weight < 0) {
                continue;
            }

            sortList.add(new WeightData(ai, weight));

            Log.e(TAG, "add action:" + action
                    + " calssName:" + ai.getClassName()
                    + " weight:" + weight);
        }

        if (sortList.size() == 0) {
            return null;
        }

        // Orders by ascending weight; equal weights keep their registration order because
        // Collections.sort is stable.
        class WeightComparator implements Comparator<WeightData> {

            @Override
            public int compare(WeightData o1, WeightData o2) {
                if (o1.weight < o2.weight) {
                    return -1;
                } else if (o1.weight > o2.weight) {
                    return 1;
                }

                return 0;
            }
        }

        Collections.sort(sortList, new WeightComparator());

        // 总和
        int weightSum = 0;

        for (WeightData o : sortList) {
            weightSum += o.weight;
        }

        // The sum is zero only when every candidate weighs zero; those candidates are then picked
        // uniformly instead of calling nextInt(0), which would throw.
        if (weightSum != 0) {
            // 计算一个随机数
            int n = new Random().nextInt(weightSum);

            // 遍历
            for (WeightData o : sortList) {
                // 先减一下
                n -= o.weight;

                if (n < 0) {
                    return o.obj;
                }
            }
        } else {
            return sortList.get(new Random().nextInt(sortList.size())).obj;
        }

        // Reached only if the loop falls through, which n < weightSum rules out because all
        // remaining weights are non-negative.
        return null;
    }

    /**
     * Returns -1 only when no provider or entry matches the action. The real outcome of the show,
     * including a missing activity, is reported through adStateCallBack, so 0 here means only that
     * the request was accepted or reported.
     */
    public static int showAD(String action, String callback) {
        Log.e(TAG, "showAD action =" + action);

        AdInterface ai = randomKey(mAdObjs, action);

        if (ai == null) {
            Log.e(TAG, "播放失败 showAD action =" + action);
            return -1;
        }

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "播放失败 find action = " + action + " not exist");
            return -1;
        }

        {
            Activity activity = getShowAdActivity(ad);

            if (activity == null) {
                Log.e(TAG, "播放失败 action = " + action + " activity==null");
                adStateCallBack(ai, ad.ad_code_id, AD_STATE_NOTSUPPORT);
                return 0;
            }

            // The per-provider showAD runs on the UI thread of the chosen activity, so this method
            // returns before the show is attempted.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int rv = showAD(ai, action, callback);

                    if (rv != 0) {
                        int state = AD_STATE_NOTSUPPORT;

                        // -2 means the entry is already playing or awaiting its show, reported as
                        // SHOWING; any other non-zero result becomes NOTSUPPORT, and 0, which
                        // includes a show deferred until loading ends, reports nothing here.
                        if (rv == -2) {
                            state = AD_STATE_SHOWING;
                        }

                        adStateCallBack(ai, ad.ad_code_id, state);
                    }

                    Log.e(TAG, "播放结果 showAD action:" + action
                            + " calssName:" + ai.getClassName()
                            + " rv:" + rv);
                }
            });

            return 0;
        }
    }

    /**
     * Sent to every registered provider, not a weighted pick; each provider with an entry for the
     * action handles it, and the result is always 0.
     */
    public static int clickAD(String action) {
        Log.e(TAG, "clickAD action =" + action);

        for (AdInterface ai : mAdObjs) {
            clickAD(ai, action);
        }

        return 0;
    }

    /**
     * Like clickAD, sent to every provider and always returns 0, so a close reaches whichever
     * provider was chosen to show.
     */
    public static int closeAD(String action) {
        Log.e(TAG, "closeAD action =" + action);

        for (AdInterface ai : mAdObjs) {
            closeAD(ai, action);
        }

        return 0;
    }

    /**
     * Passed to every provider; those without an entry for the action only log.
     */
    public static void setAdPos(String action, String pos) {
        Log.e(TAG, "setAdPos action =" + action);

        for (AdInterface ai : mAdObjs) {
            setAdPos(ai, action, pos);
        }
    }

    /**
     * Runs the checks in a fixed order: show state first, then loaded, then a load in flight, then
     * a fresh load. startShowTimeSec is -1 while an ad plays, positive while a show awaits its
     * SHOW report, and 0 when idle. A positive load or show timestamp expires after the timeout;
     * for example a load started at 100 with timeout 10 is reset at 110 and reloaded.
     */
    public static int loadAD(String action, String callback) {
        Log.e(TAG, "loadAD action =" + action);

        AdInterface ai = randomKey(mAdObjs, action);

        if (ai == null) {
            Log.e(TAG, "加载失败 action =" + action);
            return -1;
        }

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "加载失败 find action = " + action + " not exist");
            return -1;
        }

        int currentSec = SDKManager.getInstance().curTimeSec();
        int timeOut = getLoadTimeoutSec(ad);   // 超时时间, 配置 loadTimeoutSec, 默认10秒

        if (ad.startShowTimeSec < 0) {
            // 正在显示中什么都不做
            Log.e(TAG, "加载失败 action = " + action + " 正在播放中，不可以加载");
            // Runs before the new callback is stored below, so this -2 is delivered only to a
            // callback left by an earlier call, if any.
            adLoadCallBack(ai, ad, -2);
            return 0;
        }

        if (ad.startShowTimeSec > 0) {
            if (currentSec - ad.startShowTimeSec >= timeOut) {
                ad.startShowTimeSec = 0;
                Log.e(TAG, "action = " + action + " 等待播放超时");
            }
        }

        if (ad.startShowTimeSec > 0) {
            // 加载中准备显示
            Log.e(TAG, "加载失败 action = " + action + " 等待播放中，不可以加载");
            adLoadCallBack(ai, ad, -2);
            return 0;
        }

        // Stored only after the busy checks, so it is answered either just below when already
        // loaded, or later by nativeNotifyAdLoadResult.
        ad.adLoadCallBack = callback;

        if (ad.isLoadSuccess) {
            // 已经加载成功
            adLoadCallBack(ai, ad, 0);
            return 0;
        }

        if (ad.startLoadTimeSec > 0) {
            if (currentSec - ad.startLoadTimeSec >= timeOut) {
                ad.startLoadTimeSec = 0;
                Log.e(TAG, "action = " + action + " 加载超时");
            }
        }

        // No second load is started; the stored callback is answered when the result of the
        // running load arrives.
        if (ad.startLoadTimeSec > 0) {
            Log.e(TAG, "加载失败 action = " + action + " 正在加载中");
            return 0;
        }

        Log.e(TAG, "action = " + action + "isPreload为true之前加载失败了，开始加载");

        {
            // Reached when the entry is idle, not loaded and not loading, for example after a
            // failed, expired or consumed load.
            doLoadAd(ai, ad);
        }

        return 0;
    }

    /**
     * Absent config keys leave both intervals at 0, which disables the limit. Before the first
     * show the gap is measured from install time, converted from milliseconds to seconds;
     * afterwards from the play_time note written by adStateCallBack on SHOW. Example: intervalTime
     * 60, play_time 1000, now 1030 gives 30 < 60 and -1.
     */
    public static int CheckCanShowAdByTime(AdData ad) {
        if (ad == null) {
            Log.e(TAG, "播放失败 not exist");
            return -1;
        }

        int intervalTime = 0;
        int firstIntervalTime = 0;

        // If reading firstIntervalTime throws, intervalTime is never read and stays 0.
        try {
            if (ad.cfg.has("firstIntervalTime")) {
                firstIntervalTime = ad.cfg.getInt("firstIntervalTime");
            }

            if (ad.cfg.has("intervalTime")) {
                intervalTime = ad.cfg.getInt("intervalTime");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }

        int currentTime = SDKManager.getInstance().curTimeSec();
        int installTime = (int) (SDKManager.getInstance().getFirstInstallTime() / 1000);
        // The note key is the ad code id with every slash removed, matching the key used by
        // saveSettingNote in adStateCallBack.
        String play_time = SDKManager.getInstance().getSettingNote(ad.ad_code_id.replace("/", ""), "play_time");

        if (play_time == null) {
            // 首次播放，和安装时间进行判断
            int deltaTime = currentTime - installTime;

            if (deltaTime < firstIntervalTime) {
                Log.e(TAG, "播放失败 首次播放时间限制" + " curTimeSec:" + currentTime
                        + "  - installTime:" + installTime + " = " + deltaTime
                        + " firstIntervalTime:" + firstIntervalTime);
                return -1;
            }
        } else {
            // parseInt runs outside the try, so a stored note that is not an integer throws to the
            // caller.
            int deltaTime = currentTime - Integer.parseInt(play_time);

            if (deltaTime < intervalTime) {
                Log.e(TAG, "播放失败 播放间隔时间限制" + " curTimeSec:" + currentTime
                        + "  - play_time:" + play_time + " = " + deltaTime
                        + " intervalTime:" + intervalTime);
                return -1;
            }
        }

        return 0;
    }

    /**
     * Falls back to the main layer when the named layer is unknown or reading the name fails; the
     * result can still be null while initAdLayout is waiting for the main activity.
     */
    public static RelativeLayout getAdLayout(AdData ad) {
        if (ad.isShowTopActivity && mOtherActivityAdLayout != null) {
            return mOtherActivityAdLayout;
        }

        initAdLayout();

        try {
            if (ad.cfg.has("bindLayout")) {
                String name = ad.cfg.getString("bindLayout");

                if (!mLayoutMap.containsKey(name)) {
                    Log.e(TAG, "find bindLayout:" + name + " not exist");
                    return mMainActivityAdLayout;
                }

                Log.e(TAG, "use bindLayout:" + name);
                return mLayoutMap.get(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }

        return mMainActivityAdLayout;
    }

    /**
     * Ignores bindLayout and returns the splash layer, or null before the main activity exists.
     */
    public static RelativeLayout getSplashAdLayout(AdData ad) {
        if (ad.isShowTopActivity && mOtherActivityAdLayout != null) {
            return mOtherActivityAdLayout;
        }

        initAdLayout();

        return mMainActivitySplashAdLayout;
    }

    /**
     * May return null, which the public showAD reports as NOTSUPPORT.
     */
    public static Activity getShowAdActivity(AdData ad) {
        if (ad.isShowTopActivity) {
            return SDKManager.getInstance().getTopActivity();
        }

        return SDKManager.getInstance().getContext();
    }

    /**
     * Missing sizes stay -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT, and non-positive
     * values pass through unchanged. Positive values are design pixels: scaled by the screen
     * scale, then turned into dp, which parsePosLayoutParams converts back with dp2px. Example:
     * width 300 at scale 1.5 gives 450 px before px2dp. Returns null if a value is not an int.
     */
    public static Point parseSize(JSONObject posObj) {
        try {
            float designScale = SDKManager.getInstance().getScreenScale();

            Point size = new Point();
            int width = -2;
            int height = -2;

            if (posObj.has("width")) {
                width = posObj.getInt("width");
            }

            if (posObj.has("height")) {
                height = posObj.getInt("height");
            }

            if (width > 0) {
                width = (int) (width * designScale);
                width = SDKManager.getInstance().px2dp(width);
            }

            if (height > 0) {
                height = (int) (height * designScale);
                height = SDKManager.getInstance().px2dp(height);
            }

            size.set(width, height);

            return size;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }

        return null;
    }

    // 解析位置信息
    public static RelativeLayout.LayoutParams parsePosLayoutParams(JSONObject posObj) {
        try {
            boolean isCalcUnnecessaryHeight = true;

            if (posObj.has("isCalcUnnecessaryHeight")) {
                isCalcUnnecessaryHeight = posObj.getBoolean("isCalcUnnecessaryHeight");
            }

            float designScale = SDKManager.getInstance().getScreenScale();
            // Extra screen height beyond the scaled design height; half of it is added to top and
            // bottom margins so offsets stay relative to a vertically centred design area.
            // Example: screen 2000, design 1280, scale 1.5 gives 80, adding 40 to each vertical
            // margin.
            float height = SDKManager.getInstance().getScreenHeight() -
                    SDKManager.getInstance().getDesignHeight() * designScale;

            if (!isCalcUnnecessaryHeight) {
                height = 0;
            }

            // A null from parseSize fails inside the try and also ends in a null result.
            Point size = parseSize(posObj);
            int width = SDKManager.getInstance().dp2px(size.x);
            int sizeHeight = SDKManager.getInstance().dp2px(size.y);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, sizeHeight);

            // 根据bottom进行定位
            if (posObj.has("bottom")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.bottomMargin = (int) (posObj.getInt("bottom") * designScale + (height / 2));
                Log.e(TAG, "bottom:" + lp.bottomMargin);
            }

            // 根据top进行定位
            if (posObj.has("top")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int statusBarHeight = 0;
                // The status bar height is added only while the bar is shown, unless
                // isCalcStatusBarHeight is false; the log below subtracts it again to show the
                // config-derived part.
                if (SDKManager.getInstance().getStatusBarIsShow()
                        && (!posObj.has("isCalcStatusBarHeight") || posObj.getBoolean("isCalcStatusBarHeight"))) {
                    statusBarHeight = SDKManager.getInstance().getStatusBarHeight();
                }
                Log.e(TAG, "statusBarHeight:" + statusBarHeight);
                lp.topMargin = statusBarHeight + (int) (posObj.getInt("top") * designScale + (height / 2));
                Log.e(TAG, "top:" + (lp.topMargin - statusBarHeight));
            }

            // 根据left进行定位
            if (posObj.has("left")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Horizontal margins are only scaled; the extra-height adjustment applies to the
                // vertical axis alone.
                lp.leftMargin = (int) (posObj.getInt("left") * designScale);
                Log.e(TAG, "left:" + lp.leftMargin);
            }

            // 根据right进行定位
            if (posObj.has("right")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = (int) (posObj.getInt("right") * designScale);
                Log.e(TAG, "right:" + lp.rightMargin);
            }

            // 根据centerHorizontal进行定位
            if (!posObj.has("left") && !posObj.has("right")) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            // 根据centerVertical进行定位
            if (!posObj.has("bottom") && !posObj.has("top")) {
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            return lp;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }

        return null;
    }

    /**
     * Does nothing until the main activity exists, then runs once. The flag is set before parsing,
     * so a config error is not retried; the main and splash layers are still created after the
     * catch.
     */
    public static void initAdLayout() {
        if (mIsInitAdLayout) {
            return;
        }

        Activity mainActivity = SDKManager.getInstance().getContext();

        if (mainActivity == null) {
            return;
        }

        mIsInitAdLayout = true;

        // 解析配置中的广告层
        try {
            // Server config takes precedence; if neither source exists, the null dereference below
            // is caught and no named layers are made.
            JSONObject cfgObj = SDKManager.getInstance().getServerCfg(TAG);

            if (cfgObj == null) {
                cfgObj = SDKManager.getInstance().getLocalCfg(TAG);
            }

            JSONObject layoutsObj = cfgObj.getJSONObject("android");

            if (layoutsObj.has("layouts")) {
                JSONArray layoutArray = layoutsObj.getJSONArray("layouts");

                for (int i = 0; i < layoutArray.length(); ++i) {
                    JSONObject layoutObj = layoutArray.getJSONObject(i);

                    String name = layoutObj.getString("name");
                    RelativeLayout layout = new RelativeLayout(mainActivity);

                    // Each named layer is added to the main activity's content over the existing
                    // views, before the main and splash layers.
                    mainActivity.addContentView(layout, parsePosLayoutParams(layoutObj));

                    Log.e(TAG, "initAdLayout create:" + name);
                    mLayoutMap.put(name, layout);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }

        // 添加主activity广告层
        mMainActivityAdLayout = new RelativeLayout(mainActivity);
        // The main and splash layers fill the screen and are added last, so the splash layer ends
        // up above the main layer and both sit above the named layers.
        mainActivity.addContentView(mMainActivityAdLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 添加主activity splash广告层
        mMainActivitySplashAdLayout = new RelativeLayout(mainActivity);
        mainActivity.addContentView(mMainActivitySplashAdLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts open; a version in closeAdVersionNames or a channel:version string in the second list
     * turns ads off, and openAdTypes then lists the types still allowed. Example: channel c1 and
     * version 2.0 are matched against the entry "c1:2.0". Any parse failure reopens ads, though
     * types added before the failure stay in the list.
     */
    public static void initAd() {
        mIsOpen = true;

        try {
            JSONObject cfgObj = SDKManager.getInstance().getServerCfg(TAG);

            if (cfgObj == null) {
                cfgObj = SDKManager.getInstance().getLocalCfg(TAG);
            }

            JSONObject androidObj = cfgObj.getJSONObject("android");
            String versionName = SDKManager.getInstance().getVersionName();

            if (androidObj.has("closeAdVersionNames")) {
                JSONArray closeAdVersionNames = androidObj.getJSONArray("closeAdVersionNames");

                for (int i = 0; i < closeAdVersionNames.length(); ++i) {
                    String vname = closeAdVersionNames.getString(i);

                    if (vname.equals(versionName)) {
                        mIsOpen = false;
                        break;
                    }
                }
            }

            if (androidObj.has("closeAd[ChannelID:VersionName]s")) {
                String channelVersionName = SDKManager.getInstance().getChannelID() + ":" + versionName;
                JSONArray closeAds = androidObj.getJSONArray("closeAd[ChannelID:VersionName]s");

                for (int i = 0; i < closeAds.length(); ++i) {
                    String vname = closeAds.getString(i);

                    if (vname.equals(channelVersionName)) {
                        mIsOpen = false;
                        break;
                    }
                }
            }

            if (androidObj.has("openAdTypes")) {
                JSONArray openAdTypes = androidObj.getJSONArray("openAdTypes");

                for (int i = 0; i < openAdTypes.length(); ++i) {
                    int adType = openAdTypes.getInt(i);

                    mOpenAdTypes.add(adType);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
            mIsOpen = true;
        }
    }

    /**
     * errno 0 means success. After statistics, adLoadEnd runs first and continues the preload
     * chain, then any stored load callback is answered once, and only then are the load timer
     * cleared and the success flag set.
     */
    public static void nativeNotifyAdLoadResult(AdInterface ai, int type, String ad_code_id, int errno) {
        Log.e(TAG, "nativeNotifyAdLoadResult type = " + type + " ad_code_id=" + ad_code_id
                + " error=" + errno);

        AdData ad = FindAdDataByAdCodeID(ai, ad_code_id);

        if (ad == null) {
            Log.e(TAG, "find ad_code_id = " + ad_code_id + " not exist");
            return;
        }

        String eventName = ai.getAdLoadResultEventName();

        if (eventName != null && eventName.length() != 0) {
            Map<String, String> map = new HashMap<>();

            map.put("type", "" + type);
            map.put("ad_name", ad.ad_name);
            map.put("result", "" + errno);

            StatisticsManager.sendArgsEventByMap(eventName, map);
        }

        adLoadEnd(type, ad_code_id, ad.ad_name, ai.getClassName(), errno);
        adLoadCallBack(ai, ad, errno);

        ad.startLoadTimeSec = 0;
        ad.isLoadSuccess = (errno == 0);

        // A show requested while loading now proceeds. Here showAD runs on the calling thread
        // rather than being posted to the UI thread as the public showAD does, and a failed load
        // reports LOADFAIL and drops the pending show.
        if (ad.isShowEndLoad) {
            if (errno == 0) {
                showAD(ai, ad.action, ad.adStateCallBack);
            } else {
                ad.isShowEndLoad = false;
                adStateCallBack(ai, ad_code_id, AD_STATE_LOADFAIL);
            }
        }
    }

    /**
     * With the callback set to onStart, the string built is onStart(3, "id", "name", "Cls"); using
     * Locale.US keeps the integer formatting independent of the device locale.
     */
    public static void adLoadStart(int adType, String ad_code_id, String ad_name, String class_name) {
        Log.e(TAG, "adLoadStart adType:" + adType + " ad_code_id:" + ad_code_id +
                " ad_name:" + ad_name + " sdkName:" + class_name);

        if (m_adLoadStartCallback != null) {
            String js = String.format(Locale.US, "%s(%d, \"%s\", \"%s\", \"%s\");",
                    m_adLoadStartCallback, adType, ad_code_id, ad_name, class_name);

            SDKManager.getInstance().evalString(js);
        }
    }

    /**
     * Called for every load result, preload or on-demand, success or failure, so the preload chain
     * also advances after loads started by loadAD or showAD.
     */
    public static void adLoadEnd(int adType, String ad_code_id, String ad_name, String class_name, int errno) {
        Log.e(TAG, "adLoadEnd adType:" + adType + " ad_code_id:" + ad_code_id
                + " ad_name:" + ad_name + " sdkName:"
                + class_name + " error:" + errno);

        if (m_adLoadEndCallback != null) {
            String js = String.format(Locale.US, "%s(%d, \"%s\", \"%s\", \"%s\", %d);",
                    m_adLoadEndCallback, adType, ad_code_id, ad_name, class_name, errno);

            SDKManager.getInstance().evalString(js);
        }

        // 加载下一个广告
        loadNextAd();
    }

    /**
     * One-shot: the stored name is cleared after use, so each loadAD callback fires at most once.
     * Arguments are errno, ad type, code id, name and provider class, in that order.
     */
    public static void adLoadCallBack(AdInterface ai, AdData ad, int errno) {
        Log.e(TAG, "adLoadCallBack, ad_code_id = " + ad.ad_code_id + "error = " + errno);

        if (ad.adLoadCallBack != null) {
            String js = String.format(Locale.US, "%s(%d, %d, \"%s\", \"%s\", \"%s\");",
                    ad.adLoadCallBack, errno, ad.ad_type, ad.ad_code_id,
                    ad.ad_name, ai.getClassName());

            SDKManager.getInstance().evalString(js);
            ad.adLoadCallBack = null;
        }
    }

    /**
     * Unlike the load callback, the state callback stays stored, so every later state for the
     * entry reaches the same function until showAD replaces it.
     */
    public static void adStateCallBack(AdInterface ai, String ad_code_id, int state) {
        Log.e(TAG, "adStateCallBack, ad_code_id = " + ad_code_id + "state = " + state);

        AdData ad = FindAdDataByAdCodeID(ai, ad_code_id);

        if (ad == null) {
            Log.e(TAG, "find ad_code_id = " + ad_code_id + " not exist");
            return;
        }

        String eventName = ai.getAdStateTypeEventName();

        if (eventName != null && eventName.length() != 0) {
            Map<String, String> map = new HashMap<>();

            map.put("ad_name", ad.ad_name);
            map.put("action", ad.action);
            map.put("state", state + "");

            // The ad type is appended to the event name, so an event name evt with type 3 is sent
            // as evt3.
            StatisticsManager.sendArgsEventByMap(eventName + ad.ad_type, map);
        }

        if (ad.adStateCallBack != null) {
            String js = String.format(Locale.US, "%s(%d, %d, \"%s\", \"%s\", \"%s\");",
                    ad.adStateCallBack, state, ad.ad_type, ad_code_id, ad.ad_name,
                    ai.getClassName());

            SDKManager.getInstance().evalString(js);
        }

        // Close clears the show marker and any pending show; preload entries are reloaded at once
        // through doLoadAd, bypassing loadNextAd.
        if (state == AD_STATE_CLOSE) {
            ad.startShowTimeSec = 0;  // 正在播放结束
            ad.isShowEndLoad = false;

            if (ad.isPreload) {
                doLoadAd(ai, ad);
            }
        }

        // -1 marks the ad as playing, which blocks loadAD and showAD until CLOSE or closeAD resets
        // it; the saved play_time feeds the interval check in CheckCanShowAdByTime.
        if (state == AD_STATE_SHOW) {
            ad.startShowTimeSec = -1;

            Map<String, String> map = new HashMap<>();
            int currentTime = SDKManager.getInstance().curTimeSec();

            map.put("play_time", String.valueOf(currentTime));
            SDKManager.getInstance().saveSettingNote(ad.ad_code_id.replace("/", ""), map);
            Log.e(TAG, "ad_code_id:" + ad.ad_code_id + " play_time:" + currentTime);
        }
    }

    /**
     * Returns the first entry whose bind_actions contains the action; if several entries in one
     * provider share an action, the map's iteration order decides which one wins.
     */
    public static AdData FindAdDataByAction(AdInterface ai, String action) {
        for (Map.Entry<String, AdData> entry : ai.getAdDatas().entrySet()) {
            AdData data = entry.getValue();

            if (data.bind_actions.contains(action)) {
                return data;
            }
        }

        return null;
    }

    /**
     * Takes the first provider in registration order that has the action, with no weighting.
     */
    public static AdData FindAdDataByFirstAction(String action) {
        for (AdInterface ai : mAdObjs) {
            AdData ad = FindAdDataByAction(ai, action);

            if (ad == null) {
                continue;
            }

            return ad;
        }

        return null;
    }

    /**
     * Scans the provider's map for an exact code id match; null when the provider has no such
     * entry.
     */
    public static AdData FindAdDataByAdCodeID(AdInterface ai, String ad_code_id) {
        for (Map.Entry<String, AdData> entry : ai.getAdDatas().entrySet()) {
            AdData data = entry.getValue();

            if (data.ad_code_id.equals(ad_code_id)) {
                return data;
            }
        }

        return null;
    }

    /**
     * True means every preload entry has been sent to doLoadAd at least once, not that it loaded;
     * a provider with no preload entries counts as loaded.
     */
    public static boolean adIsLoaded(AdInterface ai) {
        for (Map.Entry<String, AdData> entry : ai.getAdDatas().entrySet()) {
            AdData ad = entry.getValue();

            if (ad.alreadyLoadCount <= 0 && ad.isPreload) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 0 when shown or deferred until loading ends, -1 when refused or failed, and -2 when
     * the entry is already playing or awaiting its show. The callback and action are stored before
     * any check, so later state reports use them even if this attempt is refused.
     */
    public static int showAD(AdInterface ai, String action, String callback) {
        if (callback != null) {
            Log.e(TAG, "showAD, adStateCallBack = " + callback);
        }

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "播放失败 not exist");
            return -1;
        }

        ad.adStateCallBack = callback;
        ad.action = action;

        {
            int result = CheckCanShowAdByTime(ad);

            if (result != 0) {
                Log.e(TAG, "播放失败 action = " + action + " 播放时间限制");
                return -1;
            }
        }

        if (!isOpenAdType(ad.ad_type)) {
            Log.e(TAG, "播放失败 action = " + action + " 该广告类型未开启");
            return -1;
        }

        int currentSec = SDKManager.getInstance().curTimeSec();
        int timeOut = getLoadTimeoutSec(ad);   // 超时时间, 配置 loadTimeoutSec, 默认10秒

        // Same show-state encoding and timeout as in loadAD; a positive start older than the
        // timeout is treated as idle.
        if (ad.startShowTimeSec < 0) {
            // 正在显示中什么都不做
            Log.e(TAG, "播放失败 action = " + action + " 正在播放中，不可以重复播放");
            return -2;
        }

        if (ad.startShowTimeSec > 0) {
            if (currentSec - ad.startShowTimeSec >= timeOut) {
                ad.startShowTimeSec = 0;
                Log.e(TAG, "action = " + action + " 等待播放超时");
            }
        }

        if (ad.startShowTimeSec > 0) {
            // 等待播放中，不可以重复播放
            Log.e(TAG, "播放失败 action = " + action + " 等待播放中，不可以重复播放");
            return -2;
        }

        // startShowTimeSec is set before calling the type object, so a second show during the call
        // sees the entry as busy. Only the first matching type object is used, and with none rv
        // stays -1. The load is consumed either way, so a failed show needs a new load.
        if (ad.isLoadSuccess) {
            // 已经加载成功直接播放
            int rv = -1;
            ad.startShowTimeSec = currentSec;

            for (AdTypeInterface ti : ai.getAdTypeObjs()) {
                if (ad.ad_type != ti.adType()) {
                    continue;
                }

                rv = ti.showAD(ad, "");
                break;
            }

            if (rv == 0) {
                ai.startShowAd();
            } else {
                ad.startShowTimeSec = 0;
            }

            ad.isLoadSuccess = false;
            ad.isShowEndLoad = false;

            return rv;
        }

        if (ad.startLoadTimeSec > 0) {
            if (currentSec - ad.startLoadTimeSec >= timeOut) {
                ad.startLoadTimeSec = 0;
                Log.e(TAG, "action = " + action + " 加载超时");
            }
        }

        // A load is already running; nativeNotifyAdLoadResult will show the ad when the result
        // arrives.
        if (ad.startLoadTimeSec > 0) {
            // 加载完成后播放
            ad.isShowEndLoad = true;
            Log.e(TAG, "action = " + action + " 加载完成后播放 正在加载中");
            return 0;
        }

        // Entries not marked for preloading are loaded only on demand, with the show deferred
        // until the result.
        if (!ad.isPreload) {
            // 不是预加载需要加载后播放
            ad.isShowEndLoad = true;
            Log.e(TAG, "action = " + action + " 加载完成后播放 开始加载");
            doLoadAd(ai, ad);
            return 0;
        }

        // A preload entry that is neither loaded nor loading, such as one whose load failed,
        // expired or was used by an earlier show, is reloaded and shown once ready.
        ad.isShowEndLoad = true;
        Log.e(TAG, "action = " + action + " 加载完成后播放 isPreload为true之前加载失败了，开始加载");

        {
            doLoadAd(ai, ad);
        }

        return 0;
    }

    /**
     * Clears the show marker before closing, so the entry becomes idle right away. The close is
     * posted to the top activity's UI thread when one exists, otherwise run on the calling thread,
     * and no reload is started here.
     */
    public static int closeAD(AdInterface ai, String action) {
        Log.e(TAG, "closeAD, action = " + action);

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "find action = " + action + " not exist");
            return -1;
        }

        if (!isOpenAdType(ad.ad_type)) {
            return -1;
        }

        ad.isShowEndLoad = false;
        ad.startShowTimeSec = 0;  // 正在播放结束

        Activity activity = SDKManager.getInstance().getTopActivity();

        for (AdTypeInterface ti : ai.getAdTypeObjs()) {
            if (ad.ad_type != ti.adType()) {
                continue;
            }

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ti.closeAD(ad, "");
                    }
                });
            } else {
                ti.closeAD(ad, "");
            }

            return 0;
        }

        Log.e(TAG, "not support ad_type = " + ad.ad_type + " close");
        return -1;
    }

    /**
     * Runs the first matching type object's click on the calling thread and returns its result as
     * is; no UI-thread posting, unlike closeAD and setAdPos.
     */
    public static int clickAD(AdInterface ai, String action) {
        Log.e(TAG, "clickAD, action = " + action);

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "find action = " + action + " not exist");
            return -1;
        }

        if (!isOpenAdType(ad.ad_type)) {
            return -1;
        }

        for (AdTypeInterface ti : ai.getAdTypeObjs()) {
            if (ad.ad_type != ti.adType()) {
                continue;
            }

            return ti.clickAD(ad, "");
        }

        Log.e(TAG, "not support ad_type = " + ad.ad_type + " close");
        return -1;
    }

    /**
     * The position string is passed through unparsed to the first matching type object, on the top
     * activity's UI thread when available.
     */
    public static void setAdPos(AdInterface ai, String action, String pos) {
        Log.e(TAG, "setAdPos, action = " + action);

        AdData ad = FindAdDataByAction(ai, action);

        if (ad == null) {
            Log.e(TAG, "find action = " + action + " not exist");
            return;
        }

        Activity activity = SDKManager.getInstance().getTopActivity();

        for (AdTypeInterface ti : ai.getAdTypeObjs()) {
            if (ad.ad_type != ti.adType()) {
                continue;
            }

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ti.setAdPos(ad, pos);
                    }
                });
            } else {
                ti.setAdPos(ad, pos);
            }

            return;
        }

        Log.e(TAG, "not support ad_type = " + ad.ad_type + " close");
    }

    /**
     * Pairs a provider with its weight for one action so randomKey can sort and draw.
     */
    static class WeightData {
        final AdInterface obj;
        final int weight;

        WeightData(AdInterface obj, int weight) {
            this.obj = obj;
            this.weight = weight;
        }
    }

    // 加载超时时间(秒), 配置 loadTimeoutSec, 默认10秒
    public static int getLoadTimeoutSec(AdData ad) {
        // The same timeout bounds both a load in flight and the wait for a show's SHOW report; a
        // missing or non-numeric value yields 10.
        return ad.cfg.optInt("loadTimeoutSec", 10);
    }

    // 从平台配置(先服务器后本地) android.ads 读取广告数据, 已有的广告保留加载状态
    public static void loadCfg(AdInterface ai) {
        // Existing entries are updated in place, so load and show state survive a reload, while
        // bind_actions are rebuilt. With no config at all the list is empty and every entry is
        // removed, and the same happens when there is no ads array. An exception part way through
        // skips the retainAll, so earlier updates stay and stale entries remain.
        try {
            JSONObject cfgObj = SDKManager.getInstance().getServerCfg(ai.getClassName());

            if (cfgObj == null) {
                cfgObj = SDKManager.getInstance().getLocalCfg(ai.getClassName());
            }

            Map<String, AdData> adDatas = ai.getAdDatas();
            Set<String> adCodeIds = new HashSet<>();
            // A config without an android object throws here, leaving the map unchanged.
            JSONArray ads = cfgObj == null ? new JSONArray() : cfgObj.getJSONObject("android").optJSONArray("ads");

            for (int i = 0; ads != null && i < ads.length(); ++i) {
                JSONObject adObj = ads.getJSONObject(i);
                String ad_code_id = adObj.getString("ad_code_id");
                AdData ad = adDatas.get(ad_code_id);

                if (ad == null) {
                    ad = new AdData(ad_code_id, adObj.getString("ad_name"), adObj.getInt("ad_type"),
                            adObj.optInt("weight", 0), adObj.optBoolean("isPreload", false), adObj);
                    adDatas.put(ad_code_id, ad);
                } else {
                    ad.ad_name = adObj.getString("ad_name");
                    ad.ad_type = adObj.getInt("ad_type");
                    ad.weight = adObj.optInt("weight", 0);
                    ad.isPreload = adObj.optBoolean("isPreload", false);
                    ad.isShowTopActivity = adObj.optBoolean("isShowTopActivity", false);
                    ad.cfg = adObj;
                    ad.bind_actions.clear();
                }

                JSONArray actions = adObj.getJSONArray("bind_actions");

                for (int j = 0; j < actions.length(); ++j) {
                    ad.bind_actions.add(actions.getString(j));
                }

                adCodeIds.add(ad_code_id);
            }

            // Entries whose code id no longer appears in the config are removed from the
            // provider's own map.
            adDatas.keySet().retainAll(adCodeIds);
            Log.e(TAG, "loadCfg " + ai.getClassName() + " ads:" + adDatas.keySet());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
        }
    }

    /**
     * Mutable per-ad state; the maps returned by getAdDatas hold these entries, and this class
     * updates them in place.
     */
    public static class AdData {
        public String ad_code_id;
        public String ad_name;
        /**
         * Preload entries are loaded by the chain and reloaded after each CLOSE; others load only
         * when shown or requested.
         */
        public boolean isPreload; // 是否预加载
        public int ad_type;
        public int weight;    // 权重
        /**
         * Selects the top activity for showing and the other-activity layer for layouts.
         */
        public boolean isShowTopActivity;   // 是否显示到当前activity
        /**
         * Zero when no load is in flight; otherwise the curTimeSec value when doLoadAd began,
         * cleared by a result or an expired timeout.
         */
        public int startLoadTimeSec;    // 开始加载时间 秒
        /**
         * -1 while the ad plays, the start time while a show awaits its SHOW report, and 0 when
         * idle.
         */
        public int startShowTimeSec;    // 开始显示时间 秒
        public boolean isShowEndLoad;   // 加载完成后播放
        public boolean isLoadSuccess;   // 已经加载成功
        public Set<String> bind_actions;
        /**
         * Raw config object, read for intervals, bindLayout and loadTimeoutSec.
         */
        public JSONObject cfg;
        /**
         * Script function name set by each showAD and kept across state reports.
         */
        public String adStateCallBack;
        /**
         * Script function name cleared after its single call in adLoadCallBack.
         */
        public String adLoadCallBack;
        public String action;    // 真正被调用的action
        /**
         * Counts doLoadAd calls and is never reset here; the preload logic checks only whether it
         * is still zero.
         */
        public int alreadyLoadCount;

        /**
         * isShowTopActivity defaults to false, and a non-boolean config value is logged and left
         * false.
         */
        public AdData(String _ad_code_id, String _ad_name, int _ad_type, int _weight, boolean _isPreload, JSONObject _cfg) {
            ad_code_id = _ad_code_id;
            ad_name = _ad_name;
            ad_type = _ad_type;
            weight = _weight;
            isPreload = _isPreload;
            cfg = _cfg;
            isShowTopActivity = false;

            try {
                if (cfg.has("isShowTopActivity")) {
                    isShowTopActivity = cfg.getBoolean("isShowTopActivity");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "Exception:" + ex);
            }

            startLoadTimeSec = 0;
            startShowTimeSec = 0;
            isShowEndLoad = false;
            isLoadSuccess = false;
            bind_actions = new HashSet<>();
            adStateCallBack = null;
            adLoadCallBack = null;
            action = null;
            alreadyLoadCount = 0;
        }
    }
}
