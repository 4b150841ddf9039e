// Stand-in for the Play Store's install referrer service (package com.android.vending), which the host has no Play Store
// for: install(TEXT) puts the package on the device, makes this service resolve for the referrer client's bind intent and
// binds it; the binder answers with TEXT as the install referrer, the app's version name as the install version and the
// time of install(), the run's start, as the click and install-begin times.
package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private final String referrer;
    private final long startSeconds = System.currentTimeMillis() / 1000;

    private GetInstallReferrerService(String referrer) {
        this.referrer = referrer;
    }

    public static void install(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName component = new ComponentName(PACKAGE, GetInstallReferrerService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(component), component,
                new GetInstallReferrerService(referrer));
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        try {
            details.putString("install_version", RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(request.getString("package_name"), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // not this device's package: no version
        }
        for (String key : new String[] {"referrer_click_timestamp", "install_begin_timestamp"}) {
            details.putLong(key + "_seconds", startSeconds);
            details.putLong(key + "_server_seconds", startSeconds);
        }
        return details;
    }
}
