/*
 * Lets a script layer drive a list of web view fragments used as tabs, and reports their state and
 * events back by formatting JavaScript call strings and passing them to SDKManager.evalString. Tab
 * commands post their work to the UI thread through ccActivity and share the static fragmentList
 * and fragmentPosition, where a tab's position is its index in that list. Page, download and
 * resource-detection events go to the one function named by mWebviewStatusCallback, with the event
 * name as the first argument, and are skipped while that name is null. activityInit must succeed
 * before any tab method runs, because it stores the activity, reads the home URL and bar sizes
 * from local config, and creates the list and the fragment manager. Cache clearing, video frame
 * capture, remote file size lookup and storage and memory reports are helpers that use the same
 * activity.
 */
package com.talterio;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talterio.common.Config;
import com.talterio.common.Utils;
import com.talterio.database.MyRealmMigration;
import com.talterio.fragment.BaseWebFragment;
import com.talterio.resourcedetector.detect.AbsDetectHandler;
import com.talterio.resourcedetector.detect.DetectHandler;
import com.talterio.resourcedetector.detect.interfaces.IDetectEventListener;
import com.talterio.resourcedetector.jsdetector.JSResourceDetector;
import com.just.agentweb.e_2;
import com.manager.SDKManager;
import com.manager.service.SDKClass;
import com.uuzuche.lib_zxing.activity.b;

import io.realm.b0;
import io.realm.g0;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxWebViewHelper;
import org.json.JSONObject;

public class BrowseManip extends SDKClass {
    /**
     * Host activity, cast from the context given to activityInit; every runOnUiThread post and
     * system service lookup in this class goes through it, so calling those methods before
     * activityInit throws a NullPointerException.
     */
    static AppCompatActivity ccActivity;
    /**
     * Holds the fragment most recently passed to showView; the local variables named fragment in
     * webViewCreate and webViewClearView shadow this field rather than set it.
     */
    private static BaseWebFragment fragment;

    /**
     * Taken from the activity in initWebView; every add, show, hide and remove transaction for the
     * tabs is started from it.
     */
    private static FragmentManager mFragmentManager;
    /**
     * Tabs in display order; the index in this list is the position argument of the public
     * methods, and removeView renumbers each fragment's own position to match its index.
     */
    private static List<BaseWebFragment> fragmentList;
    /**
     * Index of the tab that showView last displayed; removeView shifts it so that it keeps
     * pointing at the same tab when an earlier tab is removed.
     */
    private static int fragmentPosition;
    private static Toast mToast;
    /**
     * Root URL of the detection started by detectUrl; listener events for any other root are
     * dropped, and onDetectProgressComplete resets it to null so that later events for the same
     * root are dropped too.
     */
    private static String mDetectUrl;
    private static AbsDetectHandler mDetectHandler;
    /**
     * Name of the script function that receives status events; each event method checks it for
     * null and returns early, so nothing is forwarded until setWebviewStatusCallback is called.
     */
    static String mWebviewStatusCallback;
    static String mHomeUrl;
    /**
     * Bar sizes in pixels, filled by activityInit through parseSizePx; they stay as zero points if
     * config reading fails first, and become null if parseSizePx fails.
     */
    public static Point mTopAppBarLayoutSizePx = new Point();
    public static Point mBottomNavigationViewBehaviorSizePx = new Point();

    /**
     * Besides the log tag, this simple class name is the key activityInit uses to look up its
     * local config.
     */
    private static final String TAG = BrowseManip.class.getSimpleName();

    /**
     * Reuses a single Toast, so a call while one is already on screen replaces its text instead of
     * queuing a second toast; the first one is built from the application context rather than the
     * activity.
     */
    public static void showToast(String str) {
        if (mToast != null) {
            mToast.setText(str);
        } else {
            mToast = Toast.makeText(SDKManager.getInstance().getApplication().getApplicationContext(), str, Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    // Escapes a value so it can be placed inside a double-quoted JS string literal.
    private static String escapeJs(String value) {
        // A null value stays null, and String.format then writes the four letters null between the
        // quotes of the JavaScript call.
        if (value == null) {
            return null;
        }
        // Each character is copied or replaced by its backslash escape, so a title such as Say
        // "hi" becomes Say \"hi\" and cannot close the quoted argument early; U+2028 and U+2029
        // are escaped too because older JavaScript engines treat them as line breaks inside a
        // string literal.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null gives an empty string, so the quoted argument becomes "" instead of the text null;
     * otherwise the bitmap is compressed as JPEG at quality 100 and Base64 encoded with NO_WRAP,
     * which keeps the result on one line, and since the Base64 alphabet has no quote or backslash
     * the result goes into script calls without escapeJs.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray on the
            // next line still returns the compressed bytes.
            baos.flush();
            baos.close();

            byte[] bitmapByte = baos.toByteArray();
            result = Base64.encodeToString(bitmapByte, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The URL passes through Utils.getUrl before loading; the position must be a valid index into
     * fragmentList, or get throws IndexOutOfBoundsException on the UI thread.
     */
    public static void openWebViewURL(final int position, final String url) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "openWebViewURL:"+ Utils.getUrl(url));
                fragmentList.get(position).loadUrl(Utils.getUrl(url));
            }
        });
    }

    public static void webViewReload(final int position) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentList.get(position).reload();
            }
        });
    }

    /**
     * When the tab has no history left, the script side is told instead: with a callback named
     * onStatus and position 2 the evaluated string is onStatus("exit", 2);.
     */
    public static void webViewGoBack(final int position) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragmentList.get(position).canGoBack()) {
                    fragmentList.get(position).onKeyBack();
                } else {
                    SDKManager.getInstance().evalString(String.format(Locale.US, "%s(\"%s\", %d);", mWebviewStatusCallback, "exit", position));
                }
            }
        });
    }

    public static void webViewGoForward(final int position) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentList.get(position).goForward();
            }
        });
    }

    /**
     * Leaving the screen is handled entirely by Utils.backAndFinish with the host activity.
     */
    public static void exit() {
        Utils.backAndFinish(ccActivity);
    }

    public static String getHomeUrl() { return mHomeUrl; }

    public static void setWebviewStatusCallback(String callback) {
        Log.e(TAG, "mWebviewStatusCallback:" + callback);
        mWebviewStatusCallback = callback;
    }

    /**
     * Reads the list size on the calling thread, without posting to the UI thread as the tab
     * commands do.
     */
    public static int webViewCount() {
        return fragmentList.size();
    }

    public static int webViewCurPosition() {
        return fragmentPosition;
    }

    /**
     * Inflates activity_main full size into Cocos2dxWebViewHelper.sBottomLayout with a top margin
     * equal to the status bar height, so the content starts below the status bar; showView later
     * adds fragments to fl_content_fragment, so this must run before the first webViewCreate.
     */
    private static void initWebView() {
        LayoutInflater mInflater = (LayoutInflater) ccActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = SDKManager.getInstance().getStatusBarHeight();
        View v2 = mInflater.inflate(R.layout.activity_main,null);

        Cocos2dxWebViewHelper.sBottomLayout.addView(v2, lp);

        // Resets the tab list and current position, so each activityInit that reaches this point
        // starts with no tabs.
        fragmentList = new ArrayList<>();
        fragmentPosition = 0;
        mFragmentManager = ccActivity.getSupportFragmentManager();
    }

    /**
     * Adjusts fragmentPosition before removing: with four tabs and current tab 2, removing 2
     * resets it to 0, removing 1 moves it to 1 so it still names the same tab, and removing 3
     * leaves it at 2; no other tab is shown here.
     */
    private static void removeView(int position) {
        if (fragmentPosition == position) {
            fragmentPosition = 0;
        } else if (position < fragmentPosition) {
            --fragmentPosition;
            if (fragmentPosition < 0) {
                fragmentPosition = 0;
            }
        }
        // The fragment transaction is committed and runs later, while the list entry is removed at
        // once, so the list already has its new order when the fragment leaves the screen.
        mFragmentManager.beginTransaction().remove(fragmentList.get(position)).commit();
        fragmentList.remove(position);
        // Renumbers every remaining fragment to its new index; removing index 1 from four tabs
        // turns the old positions 2 and 3 into 1 and 2.
        for (int i=0; i < fragmentList.size(); ++i) {
            fragmentList.get(i).setPosition(i);
        }
    }

    /**
     * A fragment already added is shown while all other tabs are hidden in one transaction; a new
     * fragment is added to fl_content_fragment in its own transaction with no hide calls.
     * Afterwards its top and bottom offset is reset to 0 and dispatchNumMsg sends the tab count to
     * all fragments.
     */
    private static void showView(int position) {
        fragmentPosition = position;
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        fragment = fragmentList.get(position);
        if (fragment.isAdded()) {
            for (int i=0; i < fragmentList.size(); ++i) {
                if (position == i) {
                    fragmentTransaction.show(fragment);
                } else {
                    fragmentTransaction.hide(fragmentList.get(i));
                }
            }
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.add(R.id.fl_content_fragment, fragment).commit();
        }
        fragment.setTopAndBottomOffset(0);

        BrowseManip.dispatchNumMsg();
    }

    /**
     * The new fragment's position equals the list size before it is appended, which is its index
     * once added; with two tabs it gets position 2, is shown, and then the named callback is
     * called with no arguments.
     */
    public static void webViewCreate(final String callback) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseWebFragment fragment = new BaseWebFragment();
                fragment.setPosition(fragmentList.size());
                fragmentList.add(fragment);
                showView(fragmentList.size() - 1);

                SDKManager.getInstance().evalString(String.format(Locale.US, "%s();", callback));
            }
        });
    }

    /**
     * Replaces the tab at position with a fresh fragment without changing other indexes: with [A,
     * B, C] and position 1, adding N gives [A, B, C, N], the swap gives [A, N, C, B], N is shown
     * at index 1, and B, now last, is removed, leaving [A, N, C].
     */
    public static void webViewClearView(final int position) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseWebFragment fragment = new BaseWebFragment();
                fragment.setPosition(position);
                fragmentList.add(fragment);
                Collections.swap(fragmentList, position, fragmentList.size()-1);
                showView(position);

                mFragmentManager.beginTransaction().remove(fragmentList.get(fragmentList.size()-1)).commit();
                fragmentList.remove(fragmentList.size()-1);
            }
        });
    }

    /**
     * Removes the tab through removeView and then calls the named callback with no arguments; the
     * callback is evaluated after the removal is committed, not after the fragment has left the
     * screen.
     */
    public static void webViewRemove(final int position, final String callback) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeView(position);

                SDKManager.getInstance().evalString(String.format(Locale.US, "%s();", callback));
            }
        });
    }

    /**
     * Shows the tab at position through showView, which also updates fragmentPosition, then calls
     * the named callback with no arguments.
     */
    public static void webViewShow(final int position, final String callback) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showView(position);

                SDKManager.getInstance().evalString(String.format(Locale.US, "%s();", callback));
            }
        });
    }

    /**
     * The delay is converted to microseconds for getFrameAtTime, so 3 becomes 3,000,000, and
     * OPTION_CLOSEST asks for the frame nearest that time rather than the nearest sync frame. Any
     * failure is logged and null is returned, and release runs in finally with its own
     * RuntimeException ignored.
     */
    public static Bitmap getCurrentVideoBitmap(final String url, int delaySeconds) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            Uri uri = Uri.parse(url);
            retriever.setDataSource(ccActivity, uri);
            Log.e(TAG, "\u93b4\ue044\u6d58\u9428\u52ec\u6902\u95c2\u7fe0\u8d1f" + delaySeconds);
            bitmap = retriever.getFrameAtTime(delaySeconds * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException ex"+ ex);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException ex"+ ex);
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException exx) {}
        }

        if (bitmap == null) {
            Log.e(TAG, "bitmap == null");
            return null;
        }
        return bitmap;
    }

    /**
     * The frame is decoded inside the UI thread post, and the result is sent with status 0 through
     * Cocos2dxWebViewHelper's evalString and bitmapToBase64 rather than this class's SDKManager
     * path and bitmapToBase64.
     */
    public static void videoViewScreenShot(final String path, final String callback) {
        Log.e(TAG, "videoViewScreenShot java enter:");
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "videoViewScreenShot java run");
                Bitmap bitmap = getCurrentVideoBitmap(path, 0);
                Cocos2dxWebViewHelper.evalString(String.format(Locale.US, "%s(%d, \"%s\");", callback, 0, Cocos2dxWebViewHelper.bitmapToBase64(bitmap)));
            }
        });
    }

    /**
     * This group of getters reads the fragment directly on the calling thread and throws
     * IndexOutOfBoundsException for a position outside the list; getWebViewData calls them from
     * inside a UI thread post.
     */
    public static String getWebViewUrl(int position) {
        return fragmentList.get(position).url();
    }

    public static String getWebViewTitle(int position) {
        return fragmentList.get(position).title();
    }

    public static String getWebViewTitleUrl(int position) {
        return fragmentList.get(position).titleUrl();
    }

    /**
     * A tab without a favicon gives an empty string, because bitmapToBase64 returns "" for null.
     */
    public static String getWebViewBase64Favicon(int position) {
        Bitmap bitmap = fragmentList.get(position).getFavicon();
        return bitmapToBase64(bitmap);
    }

    public static String getWebViewBase64Pic(int position) {
        Bitmap bitmap = fragmentList.get(position).getBitmap();
        return bitmapToBase64(bitmap);
    }

    public static boolean getWebViewCanGoBack(int position) {
        return fragmentList.get(position).canGoBack();
    }

    public static boolean getWebViewCanGoForward(int position) {
        return fragmentList.get(position).canGoForward();
    }

    /**
     * A position past the end gives callback(-1); otherwise callback(0, url, title, titleUrl,
     * favicon, picture, canGoBack, canGoForward), with the three text values escaped, the Base64
     * images left as they are, and the booleans written by %b as the literals true or false.
     */
    public static void getWebViewData(final int position, final String callback) {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String result = String.format(Locale.US, "%s(%d);", callback, -1);
                if (position < webViewCount())
                {
                    result = String.format(Locale.US,
                            "%s(%d, \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b, %b);", callback, 0,
                            escapeJs(getWebViewUrl(position)),
                            escapeJs(getWebViewTitle(position)),
                            escapeJs(getWebViewTitleUrl(position)),
                            getWebViewBase64Favicon(position),
                            getWebViewBase64Pic(position),
                            getWebViewCanGoBack(position),
                            getWebViewCanGoForward(position));
                }
                SDKManager.getInstance().evalString(result);
            }
        });
    }

    /**
     * The event methods below share one pattern: return when no status callback is set, else
     * format the event name, the position and the values as one JavaScript call, for example
     * onStatus("doUpdateVisitedHistory", 1, "<escaped url>", false);.
     */
    public static void doUpdateVisitedHistory(WebView view, int position, String url, boolean isReload) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, \"%s\", %b);", mWebviewStatusCallback, "doUpdateVisitedHistory",
                position, escapeJs(url), isReload);
        SDKManager.getInstance().evalString(result);
    }

    /**
     * The icon is sent as Base64 JPEG, or as "" when it is null.
     */
    public static void onReceivedIcon(WebView view, int position, Bitmap icon) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, \"%s\");", mWebviewStatusCallback, "onReceivedIcon",
                position, bitmapToBase64(icon));
        SDKManager.getInstance().evalString(result);
    }

    public static void onReceivedTitle(WebView view, int position, String title) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, \"%s\");", mWebviewStatusCallback, "onReceivedTitle",
                position, escapeJs(title));
        SDKManager.getInstance().evalString(result);
    }

    /**
     * The progress value is written by %d as an unquoted number, so the script side receives a
     * number rather than a string.
     */
    public static void onProgressChanged(WebView view, int position, int new_progress) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, %d);", mWebviewStatusCallback, "onProgressChanged",
                position, new_progress);
        SDKManager.getInstance().evalString(result);
    }

    /**
     * The favicon sent here is the bitmap passed in, while onPageFinished reads the favicon from
     * the fragment at position instead.
     */
    public static void onPageStarted(WebView view, int position, String url, Bitmap favicon) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, \"%s\", \"%s\");", mWebviewStatusCallback, "onPageStarted",
                position, escapeJs(url), bitmapToBase64(favicon));
        SDKManager.getInstance().evalString(result);
    }

    /**
     * Because the favicon comes from fragmentList.get(position), this event needs a valid index
     * even though the URL is taken from the arguments.
     */
    public static void onPageFinished(WebView view, int position, String url) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", %d, \"%s\", \"%s\");", mWebviewStatusCallback, "onPageFinished",
                position, escapeJs(url), getWebViewBase64Favicon(position));
        SDKManager.getInstance().evalString(result);
    }

    /**
     * Download events carry no tab position; the four strings are escaped and the content length
     * is written by %d as a long.
     */
    public static void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        if (mWebviewStatusCallback == null) {
            return;
        }
        String result = String.format(Locale.US, "%s(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %d);", mWebviewStatusCallback, "onDownloadStart",
                escapeJs(url), escapeJs(userAgent), escapeJs(contentDisposition), escapeJs(mimetype), contentLength);
        SDKManager.getInstance().evalString(result);
    }

    /**
     * An instance listener, added to the detection handler in activityInit and removed in
     * onDestroy; each method logs the raw event first and forwards it only when its rootUrl equals
     * mDetectUrl.
     */
    private IDetectEventListener mDetectEventListener = new IDetectEventListener() {
        @Override
        public void onDetectProgressBegin(String rootUrl) {
            Log.e(TAG, "onDetectProgressBegin rootUrl:"+rootUrl );
            if (mDetectUrl == null || !mDetectUrl.equals(rootUrl)) {
                return;
            }
            if (mWebviewStatusCallback == null) {
                return;
            }

            String result = String.format(Locale.US, "%s(\"%s\", \"%s\");", mWebviewStatusCallback, "onDetectProgressBegin",
                    escapeJs(rootUrl));
            SDKManager.getInstance().evalString(result);
        }

        @Override
        public void onDetectUrlBegin(String rootUrl, String url){
            Log.e(TAG, "onDetectUrlBegin rootUrl:" + rootUrl + " url:" + url);
            if (mDetectUrl == null || !mDetectUrl.equals(rootUrl)) {
                return;
            }
            if (mWebviewStatusCallback == null) {
                return;
            }

            String result = String.format(Locale.US, "%s(\"%s\", \"%s\", \"%s\");", mWebviewStatusCallback, "onDetectUrlBegin",
                    escapeJs(rootUrl), escapeJs(url));
            SDKManager.getInstance().evalString(result);
        }

        @Override
        public void onDetectUrlComplete(String rootUrl, String url){
            Log.e(TAG, "onDetectUrlComplete rootUrl:" + rootUrl + " url:" + url);
            if (mDetectUrl == null || !mDetectUrl.equals(rootUrl)) {
                return;
            }
            if (mWebviewStatusCallback == null) {
                return;
            }

            String result = String.format(Locale.US, "%s(\"%s\", \"%s\", \"%s\");", mWebviewStatusCallback, "onDetectUrlComplete",
                    escapeJs(rootUrl), escapeJs(url));
            SDKManager.getInstance().evalString(result);
        }

        @Override
        public void onDetectProgressComplete(String rootUrl) {
            Log.e(TAG, "onDetectProgressComplete rootUrl:" + rootUrl);
            if (mDetectUrl == null || !mDetectUrl.equals(rootUrl)) {
                return;
            }
            // mDetectUrl is cleared before the callback check, so the detection counts as finished
            // even when no status callback is set, and later events for that root are dropped.
            mDetectUrl = null;
            if (mWebviewStatusCallback == null) {
                return;
            }

            String result = String.format(Locale.US, "%s(\"%s\", \"%s\");", mWebviewStatusCallback, "onDetectProgressComplete",
                    escapeJs(rootUrl));
            SDKManager.getInstance().evalString(result);
        }

        @Override
        public void onDetected(String rootUrl, String type, String url) {
            Log.e(TAG, "onDetected rootUrl:" + rootUrl + " type:" + type + " url:" + url);
            if (mDetectUrl == null || !mDetectUrl.equals(rootUrl)) {
                return;
            }
            if (mWebviewStatusCallback == null) {
                return;
            }

            String result = String.format(Locale.US, "%s(\"%s\", \"%s\", \"%s\", \"%s\");", mWebviewStatusCallback, "onDetected",
                    escapeJs(rootUrl), escapeJs(type), escapeJs(url));
            SDKManager.getInstance().evalString(result);
        }
    };

    /**
     * Each tab's cacheClear runs first; the rest runs only when the list is empty, deleting the
     * two named web view databases and the files under the directory whose path e_2.d returns,
     * with exceptions printed only when e_2.c is true.
     */
    private static void clearAllCache() {
        Log.e(TAG, "clearAllCache");
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < fragmentList.size(); ++i)
                    fragmentList.get(i).cacheClear();

                if (fragmentList.size() > 0)
                    return;

                try {
                    e_2.i(null);
                    ccActivity.deleteDatabase("webviewCache.db");
                    ccActivity.deleteDatabase("webview.db");

                    File webviewDir = new File(e_2.d(ccActivity));
                    // With numDays 0 the cutoff is the current time, so every file and folder
                    // modified before now is deleted.
                    clearCacheFolder(webviewDir, 0);
                } catch (Exception ex) {
                    if (e_2.c) ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the e_2.h call to the UI thread; it runs whenever the main looper reaches it.
     */
    private static void removeAllCookies() {
        Log.e(TAG, "removeAllCookies");
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                e_2.h();
            }
        });
    }

    /**
     * Folders are cleared depth first, so a child folder is already emptied when its own delete is
     * attempted, since File.delete fails on a folder that is not empty. The cutoff is now minus
     * numDays days, so numDays 7 deletes entries last modified more than seven days ago; the int
     * times long product is a long and does not overflow.
     */
    static int clearCacheFolder(final File dir, final int numDays) {
        if (dir != null) {
            Log.i("Info", "dir:" + dir.getAbsolutePath());
        }
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                // If listFiles returns null, the NullPointerException is caught below and the
                // count reached so far is returned.
                for (File child:dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        Log.i(TAG, "file name:" + child.getName());
                        if (child.delete())
                            deletedFiles++;
                    }
                }
            } catch (Exception ex) {
                Log.e("Info", String.format("Failed to clean the cache, result %s", ex.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Empty, null or malformed URLs report callback(0) at once on the calling thread; valid ones
     * are looked up on a new thread, which reports the Content-Length header, or -1 when the
     * server does not send it.
     */
    private static void getNetworkFileSize(final String urlStr, final String callback) {
        final Integer defaultSize = 0;
        if (urlStr == null || urlStr.length() == 0) {
            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, defaultSize));
            return;
        }
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, defaultSize));
            return;
        }
        // The anonymous Runnable can capture only effectively final locals, and url is assigned
        // twice, so it is copied into this final variable.
        final URL finalUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int contentLength = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) finalUrl.openConnection();
                    contentLength = conn.getContentLength();
                    conn.disconnect();
                    SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, contentLength));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Receives the Application from applicationInit; the configuration built from the builder
     * calls below is handed to b0.z once all of them have run.
     */
    private void initRealm(Application app) {
        //realm 注册Context
        b0.w(app);
        //获取realm配置
        g0.a builder = new g0.a();
        builder.a(true);
        builder.e("H5_data");
        builder.f(Config.dbVersion);
        builder.d(MyRealmMigration.getIntance());
        g0 config = builder.b();
        b0.z(config);
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    public static void addItem(int pic, Bitmap topIcon) {}

    public static void pageShow(Bitmap topIcon) {}

    private void initWeb() {}

    @Override
    public void permissionsResult(boolean ok) {

    }

    /**
     * Reads the config stored under TAG, whose android object must contain homeUrl,
     * topAppBarLayout and bottomNavigationViewBehavior; a missing key makes getString or
     * getJSONObject throw, and the catch then returns before initWebView and the detection
     * observer are set up.
     */
    @Override
    public void activityInit(Context context) {
        ccActivity = (AppCompatActivity) context;
        try {
            JSONObject umeng = SDKManager.getInstance().getLocalCfg(TAG);
            if (umeng == null) {
                Log.e(TAG, "read" + TAG + " not exist");
                return;
            }
            JSONObject android = umeng.getJSONObject("android");
            if (android == null) {
                Log.e(TAG, "read sdk-umeng.android not exist");
                return;
            }

            mHomeUrl = android.getString("homeUrl");
            mTopAppBarLayoutSizePx = parseSizePx(android.getJSONObject("topAppBarLayout"));
            mBottomNavigationViewBehaviorSizePx = parseSizePx(android.getJSONObject("bottomNavigationViewBehavior"));
            Log.e(TAG, "init homeUrl:" + mHomeUrl);
            Log.e(TAG, "mTopAppBarLayoutSizePx x:" + mTopAppBarLayoutSizePx.x + " y:"+mTopAppBarLayoutSizePx.y);
            Log.e(TAG, "mBottomNavigationViewBehaviorSizePx x:" + mBottomNavigationViewBehaviorSizePx.x + " y:"+mBottomNavigationViewBehaviorSizePx.y);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
            return;
        }

        // Reached only when all config values were read, so a config error leaves fragmentList and
        // mFragmentManager null.
        initWebView();

        // Registers this instance's listener, so detection events are forwarded for as long as
        // this object stays registered.
        mDetectHandler = DetectHandler.getWebHandler();
        mDetectHandler.addObserver(mDetectEventListener);
    }

    /**
     * The null check covers an activityInit that returned early, in which case no observer was
     * added and mDetectHandler may still be null.
     */
    @Override
    public void onDestroy() {
        Utils.closeAllDB();
        if (mDetectHandler != null) {
            mDetectHandler.removeObserver(mDetectEventListener);
        }
    }

    /**
     * Sends the current tab count to every fragment; a null or empty list sends nothing.
     */
    public static void dispatchNumMsg() {
        if (fragmentList == null) return;
        if (fragmentList.size() <= 0) return;
        int size = fragmentList.size();
        for (BaseWebFragment fragment : fragmentList) {
            fragment.setPageNum(size);
        }
    }

    /**
     * The three setup steps run in order: b.a, then initRealm, then the resource detector's init.
     */
    @Override
    public void applicationInit(Application app, boolean isAppDeBug) {
        b.a(app);
        initRealm(app);

        JSResourceDetector.getInstance().init();
    }

    /**
     * mDetectUrl is set before the handler starts, so any event it reports for this root, even one
     * raised during the call itself, already passes the listener's filter.
     */
    private static void detectUrl(String url) {
        mDetectUrl = url;
        mDetectHandler.detectUrl(url, null);
    }

    /**
     * Forwards the offset as an unquoted number to the status callback, and does nothing while no
     * callback is set.
     */
    public static void topAndBottomOffset(int offset) {
        if (mWebviewStatusCallback == null) {
            return;
        }

        String result = String.format(Locale.US, "%s(\"%s\", %d);", mWebviewStatusCallback, "topAndBottomOffset",
                offset);
        SDKManager.getInstance().evalString(result);
    }

    /**
     * Missing width or height defaults to -2, and only positive values are scaled by the screen
     * scale and truncated: width 50 at scale 2.75 gives 137.5, stored as 137, while 0 and -2 pass
     * through unchanged. Any exception, including a null config object, returns null.
     */
    public static Point parseSizePx(JSONObject sizeCfg) {
        Point size = null;
        try {
            float scale = SDKManager.getInstance().getScreenScale();
            int width = -2;
            if (sizeCfg.has("width")) {
                width = sizeCfg.getInt("width");
            }
            Log.e(TAG, "width"+ width);
            int height = -2;
            if (sizeCfg.has("height")) {
                height = sizeCfg.getInt("height");
            }
            Log.e(TAG, "height"+ height);

            if (width > 0) {
                width = (int)(width * scale);
            }
            if (height > 0) {
                height = (int)(height * scale);
            }
            size = new Point(width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception:" + ex);
            size = null;
        }
        return size;
    }

    /**
     * Returns the application held by SDKManager, cast to Context, rather than the stored
     * activity.
     */
    public static Context getApplication() {
        return (Context) SDKManager.getInstance().getApplication();
    }

    /**
     * Only a mounted primary volume is queried; a null UUID string maps to
     * StorageManager.UUID_DEFAULT, and the free and total bytes of the volume plus this package's
     * app, cache and data bytes are put into the JSON. These APIs need API level 26 or higher, and
     * any exception is logged and leaves whatever keys were already set, so with no mounted
     * primary volume the result is {}.
     */
    static String getAppDiskInfoByJsonStr(){
        HashMap<String, Object> result = new HashMap<String, Object>();
        JSONObject obj = new JSONObject();
        try {
            PackageManager packageManager =  ccActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ccActivity.getPackageName(), 0);
            String myPackageName = packageInfo.packageName;

            StorageStats storageSts = null;
            StorageManager storageManager = (StorageManager)ccActivity.getSystemService(Context.STORAGE_SERVICE);
            StorageStatsManager storageStatsManager = (StorageStatsManager)ccActivity.getSystemService(Context.STORAGE_STATS_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            UserHandle myUserHandle = android.os.Process.myUserHandle();
            for (StorageVolume storageVolume : storageVolumes) {
                if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                    if (storageVolume.isPrimary()) {
                        UUID uuid;
                        String sUuid = storageVolume.getUuid();
                        if (sUuid == null) {
                            uuid = StorageManager.UUID_DEFAULT;
                        } else {
                            uuid = UUID.fromString(sUuid);
                        }
                        storageSts = storageStatsManager.queryStatsForPackage(uuid, myPackageName, myUserHandle);

                        obj.put("freeBytes", storageStatsManager.getFreeBytes(uuid));
                        obj.put("totalBytes", storageStatsManager.getTotalBytes(uuid));
                        obj.put("appBytes", storageSts.getAppBytes());
                        obj.put("cacheBytes", storageSts.getCacheBytes());
                        obj.put("dataBytes", storageSts.getDataBytes());
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG, "\u9351\u6d2a\u654a\u6d5c\ufffd" + e);
        }
        return obj.toString();
    }

    /**
     * Sizes are block counts times the block size, so 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes before Formatter turns them into readable text for the activity's
     * locale.
     */
    private String getMemoryInfo(String path) {
        StatFs stat = new StatFs(path);
        long blockSize =  stat.getBlockSizeLong();//文件系统里面每个存储区块的大小（单位是byte）
        long blockCount = stat.getBlockCountLong();//整个分区的总大小是多少块
        long availableBlocks =  stat.getAvailableBlocksLong();//整个分区一共有多少个可用的块

        Context context = ccActivity;
        String head = String.format("path: %s", path);
        String disk = String.format("\u93ac\u8364\u2516\u95c2\ufffd: %s",
                Formatter.formatFileSize(context, blockCount * blockSize));
        String internal = String.format("\u9359\ue21c\u6564\u7ecc\u6d2a\u68ff: %s",
                Formatter.formatFileSize(context, availableBlocks * blockSize));
        return head + disk + " " + internal;
    }

    /**
     * Reports the device's total and available RAM from ActivityManager.MemoryInfo, each formatted
     * by Formatter.formatFileSize and joined with one space.
     */
    public static String getAvailableMemory() {
        ActivityManager am = (ActivityManager) ccActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        Context context = ccActivity;
        String str_total = String.format("\u93ac\u8364\u2516\u95c2\ufffd: %s",
                Formatter.formatFileSize(context, mi.totalMem));
        String str_mi = String.format("\u9359\ue21c\u6564\u7ecc\u6d2a\u68ff: %s",
                Formatter.formatFileSize(context, mi.availMem));

        return str_total + " " + str_mi;
    }
}
