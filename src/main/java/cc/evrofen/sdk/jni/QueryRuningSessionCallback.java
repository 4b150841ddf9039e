/*
 * Bridges Sdk.QueryRuningSessionCallback to native code: onResult and finalization forward to
 * private native methods, each receiving the handle captured at construction.
 */
package cc.evrofen.sdk.jni;

import cc.evrofen.mode.Speed;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.sdk.Sdk;

public class QueryRuningSessionCallback implements Sdk.QueryRuningSessionCallback {
    private final long nativeHandle;

    public QueryRuningSessionCallback(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() {
        this.finalize(nativeHandle);
    }

    private native void finalize(long nativeHandle);

    @Override
    public void onResult(VpnSessionInfo session, Speed speed, cc.evrofen.sdk.Error<Sdk.TunnelRequestErrorReason> error) {
        // Session info, speed and the typed error reach native code as the same Java objects, with
        // the handle placed before them.
        this.onResult(nativeHandle, session, speed, error);
    }

    private native void onResult(long nativeHandle, VpnSessionInfo session, Speed speed, cc.evrofen.sdk.Error<Sdk.TunnelRequestErrorReason> error);
}
