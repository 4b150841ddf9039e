/*
 * Asks Google's User Messaging Platform for updated consent information when the activity starts.
 * When a consent form is available, it loads the form and shows it while the consent status is
 * REQUIRED. After each dismissal it loads the form again, so the prompt repeats until the status
 * is no longer REQUIRED. The activity is held in a static field and the consent information in an
 * instance field, and loadForm uses both, so activityInit must run before it.
 */
package com.garviFen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.manager.service.SDKClass;

public class GarviFenManip extends SDKClass {
    private static final String TAG = "GarviFenManip";
    /**
     * Static, so the callbacks and loadForm can reach the activity that was set in activityInit.
     */
    private static Activity m_activity;

    private ConsentInformation consentInformation;

    private ConsentForm consentForm;

    @Override
    public void applicationInit(Application application, boolean isRetain)
    {
    }

    /**
     * Stores the context as the activity, so the context passed in must be an Activity or the cast
     * fails.
     */
    @Override
    public void activityInit(Context context)
    {
        super.activityInit(context);

        m_activity = (Activity)context;

        // Marks the user as not under the age of consent for this request.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Kept in a field so the update callback and loadForm can read the status later.
        consentInformation = UserMessagingPlatform.getConsentInformation(this.m_activity);

        consentInformation.requestConsentInfoUpdate(
                this.m_activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.

                        if (consentInformation.isConsentFormAvailable()) {
                            // No form is loaded when none is available, such as where consent is
                            // not needed.
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // A failed update is ignored: no form is shown and nothing is retried.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });
    }

    /**
     * Public, and re-entered from the dismissal callback, which forms the show-and-reload loop.
     */
    public void loadForm() {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
                this.m_activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // The loaded form arrives as a parameter and is used directly; if the
                        // status is not REQUIRED, it is simply not shown.
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    m_activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Handle dismissal by reloading form.
                                            consentInformation.getConsentStatus();
                                            // The next load shows the form again only while the
                                            // status is still REQUIRED, so the loop stops once the
                                            // user has answered.
                                            loadForm();
                                        }
                                    }
                            );
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    // A failed load is ignored, so the form is not shown again until activityInit
                    // runs.
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                }
        );
    }
}
