package com.brimeza.maziviewer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: `mvn -q test -Dtest=Launch`. Starts the stand-ins and the app as a user starts it,
 * prints each screen's class with a PNG of it under target/screens/, and stops at the first screen
 * that waits for the user (no new screen for a while). It never clicks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Counted in real time: ten seconds with no new top screen ends the run, and a screen that
     * comes later is never reported.
     */
    static final long QUIET_MS = 10000;

    @Test
    public void launch() {
        AppHost host = AppHost.launch();
        Activity last = null;
        int count = 0;
        long quietSince = System.currentTimeMillis();
        // The limit resets on every new top screen, so a chain of screens can run longer than
        // QUIET_MS in all.
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            host.run(500);
            Activity top = host.top();
            if (top != null && top != last) {
                // A screen that is replaced within 1.5 s is not captured, but it still becomes
                // last and resets the quiet time.
                host.run(1500);
                if (host.top() == top) {
                    File png = host.screenshot(++count + "_" + top.getClass().getSimpleName());
                    System.out.println("SCREEN " + top.getClass().getName() + " -> " + png);
                }
                last = top;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("WAITING FOR THE USER ON " + (last == null ? "nothing" : last.getClass().getName()));
    }
}
