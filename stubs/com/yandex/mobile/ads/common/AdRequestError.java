// Stand-in for Yandex Mobile Ads' AdRequestError.
package com.yandex.mobile.ads.common;

/**
 * No getDescription in this stub, unlike Yandex's class; the description shows only through
 * toString.
 */
public class AdRequestError {
    public static final class Code {
        public static final int INVALID_REQUEST = 1;
    }

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AdRequestError (code: " + code + ", description: " + description + ")";
    }
}
