/*
 * Stores the application context from the one passed to init in a static field.
 */
package cc.evrofen.common;

import android.content.Context;

/**
 * agent 后台工作的上下文
 */
public class Worker {
    private static Context sContext;

    public static void init(Context ctx) {
        sContext = ctx.getApplicationContext();
    }
}
