// Stand-in for the User Messaging Platform's ConsentForm: showing it stands for the user's answer, and consent is obtained.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        System.out.println("UMP.ConsentForm.show");
        ConsentInformation.sInstance.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        activity.runOnUiThread(() -> onDismissed.onConsentFormDismissed(null));
    }
}
