/*
 * Writes the given tunnel session as JSON to a file named session_cache in the agent's data
 * directory. The JSON is stamped with the save time from the Clock and with the configured cache
 * duration, and each save overwrites the file.
 */
package cc.evrofen.agent;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 会话信息缓存: 保存到数据目录的 session_cache, 带保存时间与有效时长 (秒, null 表示不过期)
 */
public class SessionCache {
    private final Clock clock;
    private Long cacheDurationSec;

    public SessionCache(Clock clock) {
        this.clock = clock;
    }

    public Long getCacheDurationSec() {
        return cacheDurationSec;
    }

    public void setCacheDurationSec(Long duration) {
        cacheDurationSec = duration;
    }

    public void save(TunnelSession session) {
        try {
            // org.json's put removes the key for a null value, so a null cache duration,
            // connectedAt or userData leaves that key out of the file.
            JSONObject json = new JSONObject()
                    .put("savedAt", clock.now().getMillis())
                    .put("cacheDurationSec", cacheDurationSec)
                    .put("sessionId", session.getSessionId())
                    .put("appSessionId", session.getAppSessionId())
                    .put("deviceId", session.getDeviceId())
                    .put("startSource", session.getStartSource())
                    .put("startTime", session.getStartTime().getMillis())
                    .put("connectedAt", session.getConnectedAt() == null ? null : session.getConnectedAt().getMillis())
                    .put("tx", session.getTraffic().tx)
                    .put("rx", session.getTraffic().rx)
                    .put("userData", session.getUserData());
            try (FileOutputStream out = new FileOutputStream(new File(AppContext.getDataDir(), "session_cache"))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e("Sfox.SessionCache", "save: exception " + e);
        }
    }
}
