/*
 * Bridges Sdk.PingCallback to native code by forwarding onResult and finalization, handle first,
 * to private native methods.
 */
package cc.evrofen.sdk.jni;

import cc.evrofen.sdk.Sdk;

public class PingCallback implements Sdk.PingCallback {
    private final long nativeHandle;

    public PingCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        // Runs only when the garbage collector finalizes this object, so the moment the native
        // side receives the handle here cannot be predicted.
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(double duration, cc.evrofen.sdk.Error<Sdk.PingErrorReason> error) {
        this.onResult(nativeHandle, duration, error);
    }

    private native void onResult(long nativeHandle, double duration, cc.evrofen.sdk.Error<Sdk.PingErrorReason> error);
}
