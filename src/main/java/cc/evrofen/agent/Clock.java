/*
 * Supplies the current time as an Instant; SessionCache takes one to stamp its saves.
 */
package cc.evrofen.agent;

import cc.evrofen.common.Instant;

/**
 * 服务的时钟
 */
public class Clock {
    public Instant now() {
        return Instant.now();
    }
}
