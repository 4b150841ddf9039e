/*
 * Bridges Sdk.TunnelRequestCallback to native code; onResult and finalization forward to private
 * native methods with the stored handle.
 */
package cc.evrofen.sdk.jni;

import android.os.Bundle;

import cc.evrofen.sdk.Sdk;

public class TunnelRequestCallback implements Sdk.TunnelRequestCallback {
    private final long nativeHandle;

    public TunnelRequestCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(Bundle data, cc.evrofen.sdk.Error<Sdk.TunnelRequestErrorReason> error) {
        // The Android Bundle and the typed error are passed through as they are, after the handle.
        this.onResult(nativeHandle, data, error);
    }

    private native void onResult(long nativeHandle, Bundle data, cc.evrofen.sdk.Error<Sdk.TunnelRequestErrorReason> error);
}
