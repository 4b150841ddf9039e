// Stand-in for Firebase Performance's HttpMetric: keeps what it is given and prints it when stopped.
package com.google.firebase.perf.metrics;

public class HttpMetric extends Trace {
    public HttpMetric(String name) {
        super(name);
    }

    public void setHttpResponseCode(int responseCode) {
        values.put("responseCode", responseCode);
    }

    public void setRequestPayloadSize(long bytes) {
        values.put("requestPayloadSize", bytes);
    }

    public void setResponsePayloadSize(long bytes) {
        values.put("responsePayloadSize", bytes);
    }

    public void setResponseContentType(String contentType) {
        values.put("responseContentType", contentType);
    }
}
