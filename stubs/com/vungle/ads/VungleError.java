// Stand-in for Vungle's VungleError.
package com.vungle.ads;

/**
 * A plain class in this stub, whereas Vungle's VungleError is an Exception.
 */
public class VungleError {
    private final int code;
    private final String errorMessage;

    public VungleError(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
