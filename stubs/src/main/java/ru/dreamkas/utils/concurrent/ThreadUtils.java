/*
 * Stand-in for an outside helper library, which can't be had here: sleeps without a checked
 * exception and keeps the interrupt flag.
 */
package ru.dreamkas.utils.concurrent;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
