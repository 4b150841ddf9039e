// Stand-in for the User Messaging Platform's ConsentInformation (a consent service, not rebuilt): consent is required
// until the form has been shown and dismissed once, then obtained.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    static final ConsentInformation sInstance = new ConsentInformation();
    int consentStatus = ConsentStatus.UNKNOWN;

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (consentStatus == ConsentStatus.UNKNOWN) {
            consentStatus = params.tagForUnderAgeOfConsent ? ConsentStatus.NOT_REQUIRED : ConsentStatus.REQUIRED;
        }
        System.out.println("UMP.requestConsentInfoUpdate: status " + consentStatus);
        // Never calls onFailure, while the real call reports network and configuration errors
        // there.
        activity.runOnUiThread(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return consentStatus;
    }
}
