package ru.jallavex.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's installUpdate, with the update feed's stand-in serving a newer release and its APK.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends FeedTest {
    private ActivityController<MainActivity> controller;
    private final File download = new File(app.getCacheDir(), "updates/Jallavex-RPG-v1.2.0.apk");

    @Before public void publishAndLaunch() throws Exception {
        // FileProvider keeps each authority's roots in a static map, and every test has another
        // cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        release(feed);
        controller = MainActivityTest.launch();
    }

    private Intent installUpdate() throws Exception {
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) shadowOf(
                MainActivityTest.web(controller.get())).getJavascriptInterface("JallavexNative");
        bridge.installUpdate();
        awaitThread("jallavex-update-install");
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static void assertInstaller(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ru.jallavex.rpg.updates/updates/Jallavex-RPG-v1.2.0.apk",
                install.getData().toString());
    }

    @Test public void handsTheVerifiedFileToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertInstaller(installUpdate());
        assertArrayEquals(APK, Files.readAllBytes(download.toPath()));
    }

    @Test public void aFileWithAnotherDigestInstallsNothing() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.writeString(feed.resolve("Jallavex-RPG-v1.2.0.apk"), "tampered");
        assertNull(installUpdate());
        assertFalse(download.exists());
    }

    @Test public void waitsUntilInstallsAreAllowed() throws Exception {
        Intent settings = installUpdate();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:ru.jallavex.rpg"), settings.getData());
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstaller(shadowOf(controller.get()).getNextStartedActivity());
    }
}
