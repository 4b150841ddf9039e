// Stand-in for Firebase Crashlytics (a server that can't be had): prints every exception it receives.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        System.out.println("FirebaseCrashlytics.recordException: " + throwable);
    }
}
