/*
 * Local ports used by a running tunnel, 0 meaning unused; toBundle writes all four as longs, zeros
 * included, so readers always find every key.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * 隧道运行时信息: 本地端口 (0 表示未使用)
 */
public class VpnRuntimeInfo {
    public long controlPort;
    public long localDnsPort;
    public long socksProxyPort;
    public long httpProxyPort;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("controlPort", controlPort);
        bundle.putLong("localDnsPort", localDnsPort);
        bundle.putLong("socksProxyPort", socksProxyPort);
        bundle.putLong("httpProxyPort", httpProxyPort);
        return bundle;
    }
}
