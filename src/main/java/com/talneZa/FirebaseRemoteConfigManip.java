/*
 * Sets up Firebase Remote Config from a local JSON configuration and an XML defaults asset. It
 * then offers static helpers that read or refresh values and report to a script layer through
 * SDKManager.evalString. applicationInit alone assigns the shared instance, so every other method
 * needs it to have got that far. getMetaArray follows a dotted path into a JSON-valued parameter
 * and reports each array element in a separate call. readXML turns the defaults asset into a
 * key-to-string map.
 */
package com.talneZa;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FirebaseRemoteConfigManip extends SDKClass
{
    private static final String TAG = FirebaseRemoteConfigManip.class.getSimpleName();

    private static final String XML_TAG_ENTRY = "entry";
    private static final String XML_TAG_KEY = "key";
    private static final String XML_TAG_VALUE = "value";

    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void applicationInit(Application application, boolean isDebug)
    {
        try
        {
            // The local configuration is looked up under the class's simple name; without it the
            // method returns before the instance is assigned.
            JSONObject cfg = SDKManager.getInstance().getLocalCfg(TAG);
            if (null == cfg)
            {
                Log.e(TAG, "read" + TAG + " not exist");

                return;
            }

            // getJSONObject throws when the android entry is missing, which lands in the catch
            // below before the instance is assigned.
            JSONObject android = cfg.getJSONObject("android");
            if (null == android)
            {
                Log.e(TAG, "read sdk-umeng.android not exist");

                return;
            }

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            // minimumFetchIntervalSec must be an integer in the android section. If it is absent,
            // the exception skips the settings and defaults, but the instance has already been
            // assigned.
            configSettings.setMinimumFetchIntervalInSeconds(android.getInt("minimumFetchIntervalSec"));
            FirebaseRemoteConfigSettings config = configSettings.build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(config);

            // Defaults come from a bundled asset. readXML logs parse errors and returns the
            // entries read so far, so a malformed file still yields a partial map.
            InputStream defaultsXml = application.getAssets().open("remote_config_defaults.xml");
            Map<String, Object> defaults = readXML(defaultsXml);
            defaultsXml.close();
            mFirebaseRemoteConfig.setDefaultsAsync(defaults);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
    }

    /**
     * 按"."分隔的路径读取远程配置中的JSON数组，逐项回调给脚本层。<br>
     * 路径第一段为配置键名，其余各段为JSON对象中的字段，最后一段须为数组。
     */
    private static void getMetaArray(String metaPath, boolean base64Encode, final String callback)
    {
        Log.e(TAG, "path: " + metaPath);

        try
        {
            // The dot is escaped because split takes a regular expression. For example,
            // levels.world1.stages gives the parameter name levels, the object field world1 and
            // the array field stages.
            String[] subKeys = metaPath.split("\\.");
            String metaName = subKeys[0];

            String value = getString(metaName);

            // Remote Config returns an empty string for a key with no value, and that case is
            // reported as (0, 0).
            if (value == null || TextUtils.isEmpty(value))
            {
                Log.e(TAG, "metaName: " + metaName + " == null");

                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, 0));

                return;
            }

            JSONArray jsonArray = null;

            // A single-segment path means the parameter itself holds the array.
            if (subKeys.length == 1)
                jsonArray = new JSONArray(value);
            else
            {
                JSONObject rootConfig = new JSONObject(value);

                int index = 1;
                // index is advanced before use, so subKeys[index - 1] walks the segments from 1
                // onward. With three segments, the first pass opens object subKeys[1] and the
                // second reads array subKeys[2].
                while (index < subKeys.length)
                {
                    if (++index == subKeys.length)
                        jsonArray = rootConfig.getJSONArray(subKeys[index - 1]);
                    else
                        rootConfig = rootConfig.getJSONObject(subKeys[index - 1]);
                }
            }

            final int length = jsonArray.length();
            if (length == 0)
            {
                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, length));
                return;
            }

            for (int i = 0; i < length; ++i)
            {
                String result = jsonArray.getString(i);
                if (base64Encode)
                    result = Base64.encodeToString(result.getBytes("utf-8"), Base64.NO_WRAP);

                // Positions are 1-based: a two-element array gives the calls (1, 2, ...) and (2,
                // 2, ...).
                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d, \"%s\");", callback, i + 1, length, result));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);

            // Any failure, including a missing path segment or a parameter that is not valid JSON,
            // ends with (0, 0), after any element calls already made.
            SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d, %d);", callback, 0, 0));
        }
    }

    /**
     * 返回指定键的String类型值。
     */
    public static String getString(String key)
    {
        return mFirebaseRemoteConfig.getString(key);
    }

    public static void fetchAndActivateByOnCompleteListener(final OnCompleteListener callback)
    {
        // The listener uses the Activity form of addOnCompleteListener with the SDKManager
        // context, so it is dropped if that activity stops before the fetch completes.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(SDKManager.getInstance().getContext(), new OnCompleteListener<Boolean>()
            {
                @Override
                public void onComplete(@NonNull Task<Boolean> task)
                {
                    if (task.isSuccessful())
                    {
                        Log.e(TAG, "Fetch and activate succeeded Config params updated: " + (task.getResult() ? true : false));
                    }
                    else
                    {
                        Log.e(TAG, "Fetch failed: ");
                    }

                    // The caller receives the task whether or not it succeeded and must check
                    // isSuccessful itself.
                    callback.onComplete(task);
                }
            });
    }

    public static void fetchAndActivate(final String callback)
    {
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(SDKManager.getInstance().getContext(), new OnCompleteListener<Boolean>()
            {
                @Override
                public void onComplete(@NonNull Task<Boolean> task)
                {
                    // The -1 default stands for a failed fetch. On success it becomes 1 when
                    // fetched values were activated and 0 otherwise, for example onFetch(1);.
                    String evalString = String.format(Locale.US, "%s(%d);", callback, -1);

                    if (task.isSuccessful())
                    {
                        int updated = task.getResult() ? 1 : 0;
                        evalString = String.format(Locale.US, "%s(%d);", callback, updated);

                        Log.e(TAG, "Fetch and activate succeeded Config params updated: " + (task.getResult() ? true : false));
                    }
                    else
                    {
                        Log.e(TAG, "Fetch failed: ");
                    }

                    SDKManager.getInstance().evalString(evalString);
                }
            });
    }

    /**
     * Values are stored as strings, and a later entry with the same key replaces an earlier one.
     */
    public static Map<String, Object> readXML(InputStream inStream)
    {
        Map<String, Object> defaultsMap = new HashMap<String, Object>();

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput((inStream), "UTF-8");
            String curTag = null;
            String curKey = null;
            String curVal = null;
            int eventType = xmlParser.getEventType();
            // curTag records the open element and is cleared at every closing tag, so whitespace
            // after a closing tag is skipped. Text under any element other than key or value,
            // including whitespace directly inside entry, hits the warning branch.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        curTag = xmlParser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        // An entry is committed only when both its key and its value were seen;
                        // the pair is then cleared so it cannot carry into the next entry.
                        if (xmlParser.getName().equals(XML_TAG_ENTRY))
                        {
                            if (null != curKey && null != curVal)
                                defaultsMap.put(curKey, curVal);
                            else
                                Log.w(TAG, "An entry in the defaults XML has an invalid key and/or value tag.");

                            curKey = null;
                            curVal = null;
                        }
                        curTag = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (null == curTag)
                            break;
                        switch (curTag)
                        {
                            case XML_TAG_KEY:
                                curKey = xmlParser.getText();
                                break;
                            case XML_TAG_VALUE:
                                curVal = xmlParser.getText();
                                break;
                            default:
                                Log.w(TAG, "Encountered an unexpected tag while parsing the defaults XML.");
                                break;
                        }
                }
                eventType = xmlParser.next();
            }
        }
        catch (XmlPullParserException xmlError)
        {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", xmlError);
        }
        catch (IOException ioError)
        {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", ioError);
        }

        return defaultsMap;
    }
}
