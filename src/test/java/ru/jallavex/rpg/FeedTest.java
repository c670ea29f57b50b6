package ru.jallavex.rpg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.UpdateFeed;

/**
 * Serves the update feed from its stand-in on 127.0.0.1 to the app under test.
 */
public abstract class FeedTest {
    static final byte[] APK = "a newer Valgreim".getBytes(StandardCharsets.UTF_8);
    Path feed;
    private HttpServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notices =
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
}
