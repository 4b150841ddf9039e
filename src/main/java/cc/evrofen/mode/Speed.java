/*
 * Transfer rate in bytes per second; setupBundle writes tx and rx under the keys txSpeed and
 * rxSpeed, and ZERO is a shared immutable zero value.
 */
package cc.evrofen.mode;

import android.os.Bundle;

/**
 * 速度 (字节/秒): tx 上行, rx 下行
 */
public class Speed {
    public static final Speed ZERO = new Speed(0L, 0L);
    public final long tx;
    public final long rx;

    public Speed(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public void setupBundle(Bundle bundle) {
        bundle.putLong("txSpeed", tx);
        bundle.putLong("rxSpeed", rx);
    }

    @Override
    public String toString() {
        return "Speed{tx=" + tx + ", rx=" + rx + "}";
    }
}
