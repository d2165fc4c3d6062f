/*
 * Shared helpers for the Robolectric tests: one empties a static FileProvider cache, the other
 * polls a condition while running the main looper.
 */
package com.alnoVo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public class TestSupport {
    /** FileProvider keeps its roots across tests, from the first test's application: drop them. */
    public static void clearFileProviderCache() throws Exception {
        // Reads the private static sCache map by reflection and empties it, so FileProvider
        // rebuilds its roots from the current application.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds and returns false, so the caller's assertTrue fails; each
        // round idles the looper, tests the condition, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
