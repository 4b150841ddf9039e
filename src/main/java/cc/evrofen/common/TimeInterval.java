/*
 * Signed span between two Instants: between subtracts from from to, so a to earlier than from
 * yields a negative value, and isPositive is false for zero as well.
 */
package cc.evrofen.common;

/**
 * 两个时间点之间的间隔 (毫秒)
 */
public final class TimeInterval {
    private final long millis;

    private TimeInterval(long millis) {
        this.millis = millis;
    }

    public static TimeInterval between(Instant from, Instant to) {
        return new TimeInterval(to.getMillis() - from.getMillis());
    }

    public long getMillis() {
        return millis;
    }

    public boolean isPositive() {
        return millis > 0;
    }
}
