// Stand-in for Firebase Performance Monitoring (a server that can't be had): makes traces and HTTP metrics that print when stopped.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance sInstance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return sInstance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(httpMethod + " " + url);
    }
}
