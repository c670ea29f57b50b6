package ru.jallavex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

/**
 * The rules behind the game notices and the update notice.
 */
public class NoticePolicyTest {
    private static final long HOUR = GameNoticePolicy.HOUR;
    private static final String SHA = "ab".repeat(32);

    private static long at(String utc) {
        return Instant.parse(utc).toEpochMilli();
    }

    @Test public void gameNoticeSlotsAndWindows() {
        long morning = at("2026-12-16T05:00:00Z");
        assertEquals(at("2026-12-15T17:00:00Z"), GameNoticePolicy.slot(at("2026-12-16T04:59:00Z"), 0));
        assertEquals(at("2026-12-15T05:00:00Z"), GameNoticePolicy.slot(at("2026-12-16T04:59:00Z"), 1));
        assertEquals(at("2026-12-16T17:00:00Z"), GameNoticePolicy.slot(at("2026-12-16T18:00:00Z"), 0));

        long activated = morning - HOUR;
        assertTrue(GameNoticePolicy.eligible(morning + HOUR - 1, activated, 0, 0));
        assertFalse(GameNoticePolicy.eligible(morning + HOUR, activated, 0, 0));
        assertTrue(GameNoticePolicy.eligible(morning + 3 * HOUR - 1, activated, 0, 1));
        assertFalse(GameNoticePolicy.eligible(morning + 3 * HOUR, activated, 0, 1));
        assertFalse(GameNoticePolicy.eligible(morning, morning + 1, 0, 1));
        assertFalse(GameNoticePolicy.eligible(morning, 0, 0, 1));
        assertFalse(GameNoticePolicy.eligible(morning, activated, morning, 1));
    }

    @Test public void updateEligibility() {
        String pkg = "ru.jallavex.rpg";
        assertTrue(UpdateNoticePolicy.eligible(1, 2, 0, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.0.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(2, 2, 0, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.0.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 2, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.0.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 0, pkg, "ru.other", "1.2.0", "Jallavex-RPG-v1.2.0.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 0, pkg, pkg, "1.2", "Jallavex-RPG-v1.2.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 0, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.1.apk", SHA));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 0, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.0.apk", "ab".repeat(31)));
        assertFalse(UpdateNoticePolicy.eligible(1, 2, 0, pkg, pkg, "1.2.0", "Jallavex-RPG-v1.2.0.apk", "xy".repeat(32)));
    }

    @Test public void updateNotes() {
        assertEquals("Новая охота у берега", UpdateNoticePolicy.note(" Новая\u0007охота \n\t у  берега "));
        assertEquals("", UpdateNoticePolicy.note("Telegram: @valgreim"));
        assertEquals("", UpdateNoticePolicy.note(" https://example.org"));
        assertEquals("", UpdateNoticePolicy.note(null));
        assertEquals("я".repeat(140), UpdateNoticePolicy.note("я".repeat(140)));
        assertEquals("я".repeat(139) + "…", UpdateNoticePolicy.note("я".repeat(141)));
    }
}
