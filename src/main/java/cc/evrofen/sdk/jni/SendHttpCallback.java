/*
 * Bridges Sdk.SendHttpCallback to native code by forwarding onResult and finalization, handle
 * first, to private native methods.
 */
package cc.evrofen.sdk.jni;

import cc.evrofen.sdk.Sdk;

import okhttp3.Response;

public class SendHttpCallback implements Sdk.SendHttpCallback {
    private final long nativeHandle;

    public SendHttpCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(double passTime, Response response, cc.evrofen.sdk.Error<Sdk.HttpErrorReason> error) {
        // The OkHttp Response object itself is handed to native code, alongside the elapsed
        // passTime and the typed error.
        this.onResult(nativeHandle, passTime, response, error);
    }

    private native void onResult(long nativeHandle, double passTime, Response response, cc.evrofen.sdk.Error<Sdk.HttpErrorReason> error);
}
