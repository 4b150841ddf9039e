// Stand-in for the shadowsocks core's service binder interface: handed to the connection callback.
package com.github.shadowsocks.aidl;

public interface IShadowsocksService {
}
