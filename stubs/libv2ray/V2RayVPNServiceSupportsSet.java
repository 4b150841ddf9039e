// Stand-in for libv2ray (the Go v2ray/xray core of an outside project, not here): the callbacks the core makes into the app.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long status, String message);

    long prepare();

    boolean protect(long fd);

    long setup(String conf);

    long shutdown();
}
