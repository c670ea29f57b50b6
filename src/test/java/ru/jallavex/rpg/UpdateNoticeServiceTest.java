package ru.jallavex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The update job as Android runs it: the update notice and the game notices.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeServiceTest extends FeedTest {
    @Test public void postsTheUpdateNotice() throws Exception {
        MainActivityTest.launch();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(6510);
        assertEquals(UpdateNoticePolicy.CHECK_INTERVAL_MILLIS, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        release(feed);

        UpdateNoticeService service = service();
        assertTrue(runJob(service));
        Notification notice = notices.getNotification(6511);
        String text = notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(text, text.contains("Доступна версия 1.2.0")
                && text.contains("• Новая охота у берега\n• Кузница Хродгара"));
        assertEquals(2, UpdateNoticeService.settings(app).getInt("lastVersionNotified", 0));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        app.getSystemService(NotificationManager.class).cancelAll();
        runJob(service());
        assertNull(notices.getNotification(6511));
    }

    @Test public void aFailedFetchPostsNothing() throws Exception {
        MainActivityTest.launch();
        String padded = release(feed).put("pad", "x".repeat(32 * 1024)).toString();
        for (String body : new String[] {null, "{\"versionCode\": 2,", padded}) {
            if (body == null) Files.delete(feed.resolve("ui-feed"));
            else publish(feed, body);
            UpdateNoticeService service = service();
            assertTrue(runJob(service));
            assertTrue(shadowOf(service).getIsJobFinished());
            assertTrue(notices.getAllNotifications().isEmpty());
        }
    }

    @Test public void withoutNotificationsTheJobEndsAtOnce() throws Exception {
        MainActivityTest.launch();
        release(feed);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(runJob(service()));
        assertTrue(notices.getAllNotifications().isEmpty());
    }

    @Test public void scheduleLeavesAnEqualJobAlone() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        UpdateNoticeService.schedule(app);
        JobInfo first = scheduler.getPendingJob(6510);
        UpdateNoticeService.schedule(app);
        assertSame(first, scheduler.getPendingJob(6510));
        scheduler.schedule(new JobInfo.Builder(6510, first.getService()).setPeriodic(first.getIntervalMillis()).build());
        UpdateNoticeService.schedule(app);
        assertTrue(scheduler.getPendingJob(6510).isPersisted());
    }

    /**
     * Moves the clock to one minute past the next 05:00 UTC, where a slot of both kinds begins.
     */
    private static void nextMorning() {
        long now = ShadowSystem.currentTimeMillis();
        long target = GameNoticePolicy.slot(now, 1) + 24 * GameNoticePolicy.HOUR + 60_000;
        ShadowSystemClock.advanceBy(target - now, TimeUnit.MILLISECONDS);
    }

    @Test public void postsEachGameNoticeOncePerSlot() throws Exception {
        MainActivityTest.launch().pause();
        nextMorning();
        runJob(service());
        assertNotNull(notices.getNotification(6520));
        assertNotNull(notices.getNotification(6521));

        app.getSystemService(NotificationManager.class).cancelAll();
        runJob(service());
        assertTrue(notices.getAllNotifications().isEmpty());
    }

    @Test public void theGameInTheForegroundMarksTheSlotWithoutANotice() throws Exception {
        MainActivityTest.launch();
        nextMorning();
        runJob(service());
        assertTrue(notices.getAllNotifications().isEmpty());
        assertEquals(GameNoticePolicy.slot(ShadowSystem.currentTimeMillis(), 0),
                UpdateNoticeService.settings(app).getLong("gameNoticeSlot0", 0));
    }
}
