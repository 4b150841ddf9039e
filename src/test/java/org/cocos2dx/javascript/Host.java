/*
 * Launches GameActivity from the package's launcher intent, runs queued main-looper work on
 * demand, and keeps a copy of every byte written to System.out so that tests can search it as a
 * string.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does (launcher intent from the manifest) and keeps what Java sent to JavaScript. */
public class Host {
    /**
     * Shared by every test in the JVM. launch() clears it, so evals() holds only the output
     * written since the latest launch.
     */
    public static final ByteArrayOutputStream evals = new ByteArrayOutputStream();

    static {
        // Runs once, when Host is first used. It wraps the original stream so output still reaches
        // the console while each byte is also kept, and the true flag flushes on println.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                evals.write(b);
            }
        }, true));
    }

    public static ActivityController<GameActivity> launch() {
        evals.reset();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives create, start, post-create, resume and visible, and the idle pass then
        // runs the startup work those steps posted.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    /** Lets the main looper and background threads run for ms milliseconds. */
    public static void idle(long ms) {
        // With ms 0 the do-while still runs once, advancing the looper 10 ms with no sleep. With
        // ms 1300 it repeats until 1300 ms of wall time have passed, each pass advancing the
        // looper 10 ms. Looper time therefore moves at most as far as wall time, about 130 passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(ms > 0 ? 10 : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public static String evals() {
        return evals.toString();
    }
}
