// Stand-in for Facebook Audience Network's AdSettings: keeps the test devices it is given.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    static final List<String> testDevices = new ArrayList<>();

    public static void turnOnSDKDebugger(Context context) {
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
