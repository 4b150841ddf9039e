/*
 * Tunnel settings exchanged through Bundles. fromBundle overwrites only the keys present in the
 * bundle, so a partial bundle updates just those fields. toBundle writes every field except a null
 * adjMtu, and clone yields an independent copy.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * 隧道配置; fromBundle 只覆盖 bundle 中有的项, 以便用部分配置更新
 */
public class VpnConfig implements Cloneable {
    public String serverUri;          // vless://..., ss://..., wg://...
    public String appSessionId;
    public String userData;
    public String[] bypassCountries;  // 直连的国家, 如 "cn"
    public String aclPath;
    public String remoteDns;          // host[:port], 默认 8.8.8.8
    public Integer adjMtu;            // MTU 的减少量

    public void fromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // containsKey is true even for a key mapped to null, so sending a key with a null value
        // clears that field.
        if (bundle.containsKey("serverUri")) serverUri = bundle.getString("serverUri");
        if (bundle.containsKey("appSessionId")) appSessionId = bundle.getString("appSessionId");
        if (bundle.containsKey("userData")) userData = bundle.getString("userData");
        if (bundle.containsKey("bypassCountries")) bypassCountries = bundle.getStringArray("bypassCountries");
        if (bundle.containsKey("aclPath")) aclPath = bundle.getString("aclPath");
        if (bundle.containsKey("remoteDns")) remoteDns = bundle.getString("remoteDns");
        if (bundle.containsKey("adjMtu")) adjMtu = bundle.getInt("adjMtu");
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("serverUri", serverUri);
        bundle.putString("appSessionId", appSessionId);
        bundle.putString("userData", userData);
        bundle.putStringArray("bypassCountries", bypassCountries);
        bundle.putString("aclPath", aclPath);
        bundle.putString("remoteDns", remoteDns);
        // Because a null adjMtu is omitted, a round trip through toBundle and fromBundle leaves
        // the target's adjMtu unchanged, while null strings are written and clear the target's
        // fields.
        if (adjMtu != null) bundle.putInt("adjMtu", adjMtu);
        return bundle;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        VpnConfig copy = (VpnConfig) super.clone();
        // The array is cloned too, so changing the copy's countries does not alter the original;
        // the strings need no copy because they are immutable.
        copy.bypassCountries = bypassCountries == null ? null : bypassCountries.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "VpnConfig" + toBundle();
    }
}
