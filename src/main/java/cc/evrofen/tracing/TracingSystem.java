/*
 * Routes tracing calls to one pluggable backend held in a static field. configure installs the
 * backend, and every static helper forwards to it. While no backend is installed, the logging
 * calls do nothing and the span factories return null, so callers must null-check any span they
 * get.
 */
package cc.evrofen.tracing;

import java.util.Map;

public class TracingSystem {

  public interface Backend {
    Span createSpan(String name);

    HttpSpan createHttpSpan(String name, String method);

    void logEvent(String eventName, Map<String,Object> properties);

    void logException(String msg, Map<String,Object> properties, Exception except);
  }

  public interface Span {
    void start();

    void stop();

    void setValue(String name, String value);

    void setMetric(String name, long value);

    void incrementMetric(String name, long value);
  }

  public interface HttpSpan {
    void start();

    void stop();

    void setValue(String name, String value);

    void setRequestPayloadSize(Long bytes);

    Long requestPayloadSize();

    void setResponsePayloadSize(Long bytes);

    Long responsePayloadSize();

    void setResponseContentType(String contentType);

    String responseContentType();

    void setResponseCode(Integer code);

    Integer getResponseCode();

    void setExecuteResult(String result);

    String executeResult();
  }

  /**
   * Shared by all helpers; it stays null until configure is called, and configure(null) turns
   * tracing off again.
   */
  private static Backend backend;

  public static void configure(Backend backend) {
    TracingSystem.backend = backend;
  }

  public static void logException(String message, Exception exception) {
    // Each helper copies the field to a local first, so the null check and the call use the same
    // backend even if configure runs in between.
    Backend backend = TracingSystem.backend;
    if (backend != null) {
      // This overload sends null properties to the backend.
      backend.logException(message, null, exception);
    }
  }

  public static void logException(String message, Map<String,Object> properties, Exception exception) {
    Backend backend = TracingSystem.backend;
    if (backend != null) {
      backend.logException(message, properties, exception);
    }
  }

  public static HttpSpan createHttpSpan(String name, String method) {
    Backend backend = TracingSystem.backend;
    if (backend != null) {
      return backend.createHttpSpan(name, method);
    } else {
      // A null span here means tracing is off, not that creating the span failed.
      return null;
    }
  }

  public static Span createSpan(String name) {
    Backend backend = TracingSystem.backend;
    if (backend != null) {
      return backend.createSpan(name);
    } else {
      return null;
    }
  }

  public static void logEvent(String eventName, Map<String,Object> properties) {
    Backend backend = TracingSystem.backend;
    if (backend != null) {
      backend.logEvent(eventName, properties);
    }
  }
}
