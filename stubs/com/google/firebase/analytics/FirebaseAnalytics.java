// Stand-in for Firebase Analytics (a server that can't be had): prints every event and user property it receives.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("FirebaseAnalytics.logEvent: " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        System.out.println("FirebaseAnalytics.setUserProperty: " + name + "=" + value);
    }
}
