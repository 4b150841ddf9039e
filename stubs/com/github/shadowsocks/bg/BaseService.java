// Stand-in for the shadowsocks core's BaseService (an outside project's VPN engine): the states of its service.
package com.github.shadowsocks.bg;

public class BaseService {
    public enum State {
        Idle,
        Connecting,
        Connected,
        Stopping,
        Stopped
    }
}
