/*
 * Derives fixed notice slots aligned to 05:00 UTC and decides whether the current slot is due.
 */
package ru.jallavex.rpg;

public final class GameNoticePolicy {
    static final long HOUR = 3_600_000L;
    // Slots start at 05:00 UTC: every 12 hours for kind 0, every 24 hours otherwise.
    static long slot(long now, int kind) {
        long period = (kind == 0 ? 12L : 24L) * HOUR;
        // Kind 0 at 17:30 gives floorDiv(12.5h, 12h) = 1, so 12h + 5h = 17:00. At 02:00,
        // floorDiv(-3h, 12h) = -1, which gives 17:00 of the previous day.
        return Math.floorDiv(now - 5L * HOUR, period) * period + 5L * HOUR;
    }

    /**
     * Kind 1 with a 05:00 slot is due at 07:59 but not at 08:00. An activated value of 0 means
     * initialize never ran.
     */
    static boolean eligible(long now, long activated, long lastSlot, int kind) {
        long slot = slot(now, kind);
        return activated > 0
                && slot >= activated
                && now >= slot
                && now - slot < (kind == 0 ? HOUR : 3 * HOUR)
                && lastSlot < slot;
    }
}
