/*
 * Immutable byte counters for upload (tx) and download (rx); add and protectSub return new values,
 * and equality and hashing compare both counters.
 */
package cc.evrofen.mode;

/**
 * 流量 (字节): tx 上行, rx 下行
 */
public class Traffic {
    public static final Traffic ZERO = new Traffic();
    public final long tx;
    public final long rx;

    public Traffic() {
        this(0L, 0L);
    }

    public Traffic(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public Traffic add(Traffic other) {
        return new Traffic(tx + other.tx, rx + other.rx);
    }

    // 减去更早的读数; 计数被重置 (变小) 时当作从 0 开始
    public Traffic protectSub(Traffic earlier) {
        // E.g. earlier tx 500 and now 300 gives 300, since the counter restarted; earlier rx 200
        // and now 800 gives 600.
        return new Traffic(tx >= earlier.tx ? tx - earlier.tx : tx, rx >= earlier.rx ? rx - earlier.rx : rx);
    }

    public long sum() {
        return tx + rx;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Traffic && ((Traffic) o).tx == tx && ((Traffic) o).rx == rx;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(tx) * 31 + Long.hashCode(rx);
    }

    @Override
    public String toString() {
        return "Traffic{tx=" + tx + ", rx=" + rx + "}";
    }
}
