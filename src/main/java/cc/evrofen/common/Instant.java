/*
 * Immutable millisecond timestamp counted from 1970; the plus methods return new instances, and
 * toString prints ISO-8601 through java.time, e.g. 0 gives 1970-01-01T00:00:00Z.
 */
package cc.evrofen.common;

/**
 * 时间点 (毫秒, 自 1970 起)
 */
public final class Instant {
    private final long millis;

    public Instant(long millis) {
        this.millis = millis;
    }

    public static Instant now() {
        return new Instant(System.currentTimeMillis());
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Strict comparison: for equal instants, both isBefore and isAfter return false.
     */
    public boolean isBefore(Instant other) {
        return millis < other.millis;
    }

    public boolean isAfter(Instant other) {
        return millis > other.millis;
    }

    public Instant plusMillis(long ms) {
        return new Instant(millis + ms);
    }

    /**
     * Converts to milliseconds first, e.g. 90 seconds adds 90000 ms.
     */
    public Instant plusSeconds(long seconds) {
        return plusMillis(seconds * 1000L);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Instant && ((Instant) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return java.time.Instant.ofEpochMilli(millis).toString();
    }
}
