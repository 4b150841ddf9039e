/*
 * Connects the TracingSystem backend interface to Firebase. HTTP spans become Performance
 * HttpMetric objects, named spans become Performance Trace objects, events go to Analytics and
 * exceptions go to Crashlytics. install builds the backend and registers it through
 * TracingSystem.configure; after that, TracingSystem drives the create, log and span calls. Each
 * span keeps a local attribute map next to its Firebase object, so the getters and debug logs can
 * read back what was set. String attribute values are cut to 100 characters before they reach
 * Firebase, while the local copy keeps the full text.
 */
package com.cocos.game;

import android.content.Context;
import android.os.Bundle;

import cc.evrofen.common.Log;
import cc.evrofen.tracing.TracingSystem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

public class TracingBackend implements TracingSystem.Backend
{
    private static final String TAG = "Tracing";
    /**
     * Gates only the Log.i traces; unsupported event values are still logged as errors.
     */
    private static final Boolean DEBUG = false;

    FirebaseAnalytics _analytics;

    static class TracingHttpSpan implements TracingSystem.HttpSpan
    {
        /**
         * Holds values of mixed types under fixed keys such as "result" and "responseCode". Each
         * getter casts its entry back and returns null until the matching setter has run.
         */
        final HashMap attributes = new HashMap();
        HttpMetric metric;
        final String url;
        final String httpMethod;

        TracingHttpSpan(String url, String httpMethod)
        {
            this.url = url;
            this.httpMethod = httpMethod;
            // The metric is created here but not started; start and stop bracket the timed
            // request.
            this.metric = FirebasePerformance.getInstance().newHttpMetric(url, httpMethod);
        }

        @Override
        public String executeResult() {
            return (String)attributes.get("result");
        }
        @Override
        public Integer getResponseCode() {
            return (Integer)attributes.get("responseCode");
        }
        @Override
        public Long requestPayloadSize() {
            return (Long)attributes.get("requestPayloadSize");
        }
        @Override
        public String responseContentType() {
            return (String)attributes.get("responseContentType");
        }
        @Override
        public Long responsePayloadSize() {
            return (Long)attributes.get("responsePayloadSize");
        }
        @Override
        public void setExecuteResult(String value) {
            attributes.put("result", value);
            metric.putAttribute("result", value);
        }
        @Override
        public void setRequestPayloadSize(Long requestPayloadSize) {
            attributes.put("requestPayloadSize", requestPayloadSize);
            metric.setRequestPayloadSize(requestPayloadSize);
        }
        @Override
        public void setResponseCode(Integer responseCode){
            attributes.put("responseCode", responseCode);
            metric.setHttpResponseCode(responseCode);
        }
        @Override
        public void setResponseContentType(String responseContentType){
            attributes.put("responseContentType", responseContentType);
            metric.setResponseContentType(responseContentType);
        }
        @Override
        public void setResponsePayloadSize(Long responsePayloadSize){
            attributes.put("responsePayloadSize", responsePayloadSize);
            metric.setResponsePayloadSize(responsePayloadSize);
        }
        @Override
        public void setValue(String key, String value){
            attributes.put(key, value);
            // The full value stays in the local map, and only the first 100 characters go to
            // Firebase; a 150-character value is sent as its first 100.
            metric.putAttribute(key, value.length() > 100 ? value.substring(0, 100) : value);
        }
        @Override
        public void start(){
            if (DEBUG) Log.i(TAG, "http: " + httpMethod + " " + url + " start");
            metric.start();
        }
        @Override
        public void stop(){
            if (DEBUG) Log.i(TAG, "http: " + httpMethod + " " + url + " complete: " +attributes);
            metric.stop();
        }
    }
    
    /**
     * A named timed block backed by a Firebase Trace, with counters set through incrementMetric
     * and setMetric.
     */
    static class TracingSpan implements TracingSystem.Span
    {
        /**
         * The map is created on the first setValue; null means no attributes were set, and stop
         * uses that to pick its log format.
         */
        HashMap attributes = null;
        final String name;
        final Trace trace;

        TracingSpan(String name)
        {
            this.name = name;
            this.trace = FirebasePerformance.getInstance().newTrace(name);
        }

        @Override
        public void incrementMetric(String metricName, long incrementBy)
        {
            trace.incrementMetric(metricName, incrementBy);
        }

        @Override
        public void setMetric(String metricName, long value)
        {
            trace.putMetric(metricName, value);
        }

        @Override
        public void setValue(String key, String value){
            if (attributes == null) attributes = new HashMap();
            attributes.put(key, value);
            trace.putAttribute(key, value.length() > 100 ? value.substring(0, 100) : value);
        }

        @Override
        public void start()
        {
            if (DEBUG) Log.i(TAG, "span: " + name + " start");
            trace.start();
        }

        @Override
        public void stop()
        {
            if (DEBUG)
            {
                if (attributes != null) Log.i(TAG, "span: " + name + " complete: " +attributes);
                else Log.i(TAG, "span: " + name + " complete");
            }
            trace.stop();
        }
    }

    /**
     * Package-private; callers use install, which supplies the Analytics instance.
     */
    TracingBackend(FirebaseAnalytics analytics)
    {
        _analytics = analytics;
    }

    public static void install(Context context)
    {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        TracingSystem.configure(new TracingBackend(analytics));
    }

    @Override
    public TracingSystem.HttpSpan createHttpSpan(String url, String httpMethod) {
        return new TracingHttpSpan(url, httpMethod);
    }

    @Override
    public TracingSystem.Span createSpan(String name) {
        return new TracingSpan(name);
    }

    @Override
    public void logEvent(String event, Map<String, Object> attributes)
    {
        // A null attribute map produces an empty Bundle, and the event is still logged.
        Bundle bundle = new Bundle();
        if (attributes != null)
        {
            for (Map.Entry<String, Object> attr : attributes.entrySet())
            {
                String key = attr.getKey();
                Object object = attr.getValue();
                // Values are copied by runtime type. Any type other than String, Integer, Long,
                // Double or Boolean, such as Float, is logged and left out of the Bundle.
                if (object instanceof String)
                {
                    String value = (String)object;
                    // Strings longer than 100 characters are cut to their first 100.
                    if (value.length() > 100) value = value.substring(0, 100);
                    bundle.putString(key, value);
                }
                else if (object instanceof Integer)
                {
                    bundle.putInt(key, (Integer)object);
                }
                else if (object instanceof Long)
                {
                    bundle.putLong(key, (Long)object);
                }
                else if (object instanceof Double)
                {
                    bundle.putDouble(key, (Double)object);
                }
                else if (object instanceof Boolean)
                {
                    bundle.putBoolean(key, (Boolean)object);
                }
                else Log.e(TAG, "unsupported value type: " + object.getClass().getName());
            }
        }
        if (DEBUG) Log.i(TAG, "event: " + event + ": " + bundle);
        _analytics.logEvent(event, bundle);
    }

    @Override
    public void logException(String location, Map<String, Object> ctx, Exception e)
    {
        if (DEBUG) Log.i(TAG, "exception: " + location + ": ", e);
        // Only the exception object is sent to Crashlytics; location is used just in the debug
        // log.
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
