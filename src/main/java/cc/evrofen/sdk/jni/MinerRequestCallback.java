/*
 * Bridges Sdk.MinerRequestCallback to native code; onResult and finalization forward to private
 * native methods, with the stored handle first.
 */
package cc.evrofen.sdk.jni;

import cc.evrofen.sdk.Sdk;

public class MinerRequestCallback implements Sdk.MinerRequestCallback {
    private final long nativeHandle;

    public MinerRequestCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(double passTime, String error, cc.evrofen.sdk.Error<Sdk.MinerRequestErrorReason> error1) {
        // passTime, the String error and the typed error1 are passed on unchanged and in the same
        // order, so the native signature must match this order.
        this.onResult(nativeHandle, passTime, error, error1);
    }

    private native void onResult(long nativeHandle, double passTime, String error, cc.evrofen.sdk.Error<Sdk.MinerRequestErrorReason> error1);
}
