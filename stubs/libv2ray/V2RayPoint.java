// Stand-in for libv2ray's V2RayPoint (the Go core, not here): it takes the JSON config, checks that it parses and names its
// outbounds, prints it, and "runs" until stopLoop; with no core to carry traffic, its stats stay at 0.
package libv2ray;

import org.json.JSONObject;

public class V2RayPoint {
    private final V2RayVPNServiceSupportsSet callbacks;
    private String configureFileContent;
    private String domainName;
    private boolean running;

    V2RayPoint(V2RayVPNServiceSupportsSet callbacks) {
        this.callbacks = callbacks;
    }

    public void setConfigureFileContent(String content) {
        configureFileContent = content;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void runLoop(boolean preferIPv6) {
        try {
            new JSONObject(configureFileContent).getJSONArray("outbounds").getJSONObject(0).getString("protocol");
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("v2ray config: " + e.getMessage(), e);
        }
        System.out.println("libv2ray.runLoop: " + domainName + " " + configureFileContent);
        callbacks.prepare();
        running = true;
    }

    public void stopLoop() {
        running = false;
        System.out.println("libv2ray.stopLoop: " + domainName);
    }

    public boolean getIsRunning() {
        return running;
    }

    public long queryStats(String tag, String direct) {
        return 0;
    }
}
