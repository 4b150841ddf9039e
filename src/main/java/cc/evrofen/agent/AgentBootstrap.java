/*
 * Starts the agent once: the first setup call logs the package and starts the shared network
 * listener; later calls return at once.
 */
package cc.evrofen.agent;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

/**
 * agent 启动: 开始监听底层网络
 */
public class AgentBootstrap {
    private static boolean sStarted;

    public static void setup() {
        if (sStarted) {
            return;
        }
        sStarted = true;
        Log.i("Sfox.Agent", "bootstrap: package " + AppContext.getPackageName());
        VpnService.networkListener.start(AppContext.getContext());
    }
}
