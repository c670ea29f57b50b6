package ru.jallavex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.UpdateFeed;

/**
 * The update job as Android runs it, with the update feed served by its stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeServiceTest {
    static final byte[] APK = "a newer Valgreim".getBytes(StandardCharsets.UTF_8);
    private Path feed;
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notices =
            shadowOf(app.getSystemService(NotificationManager.class));

    @Before public void serveFeed() throws Exception {
        feed = Files.createTempDirectory("feed");
        server = UpdateFeed.start(feed, 0);
        System.setProperty(UpdateNoticeService.FEED_SETTING,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/shore/api/");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopFeed() {
        System.clearProperty(UpdateNoticeService.FEED_SETTING);
        server.stop(0);
    }

    /**
     * Publishes version 1.2.0 (versionCode 2) of this package, with APK's file and sha256.
     */
    static JSONObject release(Path feed) throws Exception {
        Files.write(feed.resolve("Jallavex-RPG-v1.2.0.apk"), APK);
        String sha256 = String.format("%064x",
                new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
        JSONObject release = new JSONObject().put("package", "ru.jallavex.rpg")
                .put("versionCode", 2).put("version", "1.2.0")
                .put("notes", new JSONArray().put("Новая охота\n  у\tберега").put("https://t.me/x")
                        .put("Кузница Хродгара"))
                .put("downloads", new JSONObject().put("android", new JSONObject()
                        .put("file", "Jallavex-RPG-v1.2.0.apk").put("sha256", sha256)));
        publish(feed, release.toString());
        return release;
    }

    static void publish(Path feed, String body) throws Exception {
        Files.writeString(feed.resolve("ui-feed"), body);
    }

    /**
     * Runs the job once as the system does and waits for it to finish; answers onStartJob's result.
     */
    static boolean runJob(UpdateNoticeService service) throws Exception {
        JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 6510),
                ClassParameter.from(android.os.PersistableBundle.class, null),
                ClassParameter.from(android.os.Bundle.class, null),
                ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        boolean started = service.onStartJob(parameters);
        awaitThread("jallavex-update-check");
        return started;
    }

    static UpdateNoticeService service() {
        return Robolectric.buildService(UpdateNoticeService.class).create().get();
    }

    /**
     * Waits for the named background thread to end, then runs what it posted to the main thread.
     */
    static void awaitThread(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void postsTheUpdateNotice() throws Exception {
        MainActivityTest.launch();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(6510);
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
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
