/*
 * Wraps a native callback behind Sdk.ConnectCallback: onResult and garbage-collector finalization
 * each forward to a private native method, passing first the handle captured at construction.
 */
package cc.evrofen.sdk.jni;

import cc.evrofen.sdk.Sdk;

public class ConnectCallback implements Sdk.ConnectCallback {
    private final long nativeHandle;

    public ConnectCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(cc.evrofen.sdk.Error<Sdk.ConnectErrorReason> error) {
        this.onResult(nativeHandle, error);
    }

    private native void onResult(long nativeHandle, cc.evrofen.sdk.Error<Sdk.ConnectErrorReason> error);
}
