// Stand-in for libv2ray (the Go v2ray/xray core of an outside project, not here): makes the core's V2RayPoint.
package libv2ray;

public class Libv2ray {
    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet callbacks, boolean isAndroid11OrLater) {
        return new V2RayPoint(callbacks);
    }
}
