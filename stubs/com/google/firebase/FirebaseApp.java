// Stand-in for Firebase (not served): the app instance that initializeApp makes.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    public static FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
            System.out.println("FirebaseApp.initializeApp: " + context.getPackageName());
        }
        return sInstance;
    }
}
