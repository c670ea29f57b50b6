package ru.jallavex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's jobs, each through a MainActivity started from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String GAME = "https://appassets.androidplatform.net/assets/game/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.NativeBridge bridge;

    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView web(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "game");
    }

    @Before public void start() {
        controller = launch();
        activity = controller.get();
        web = web(activity);
        bridge = (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("JallavexNative");
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void opensTheGameFromItsAssets() throws Exception {
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(GAME));
        assertEquals("text/html", page.getMimeType());
        try (InputStream served = page.getData();
             InputStream asset = activity.getAssets().open("game/index.html")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), new String(served.readAllBytes(), "UTF-8"));
        }
        for (String other : new String[] {"https://example.org/assets/game/index.html",
                "https://appassets.androidplatform.net/res/x.png",
                "http://mobile.game-backend.example/shore/api/state"}) {
            WebResourceResponse missing = client.shouldInterceptRequest(web, request(other));
            assertEquals(other, 404, missing.getStatusCode());
            assertEquals(-1, missing.getData().read());
        }
        assertNull(client.shouldInterceptRequest(web,
                request("https://mobile.game-backend.example/shore/api/state")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
    }

    @Test public void keepsProgressWithABackup() {
        SharedPreferences saves = activity.getSharedPreferences("jallavex.progress.v1", Context.MODE_PRIVATE);
        assertEquals("", bridge.load());
        assertTrue(bridge.save("{\"schema\":1,\"gold\":1}"));
        assertTrue(bridge.save("{\"schema\":1,\"gold\":2}"));
        assertEquals("{\"schema\":1,\"gold\":2}", bridge.load());
        assertEquals("{\"schema\":1,\"gold\":1}", saves.getString("backup", null));

        String tooLong = "{\"schema\":1,\"pad\":\"" + "x".repeat(262_144) + "\"}";
        for (String invalid : new String[] {"{\"schema\":2}", "{\"gold\":3}", "not json", tooLong, null}) {
            assertFalse(bridge.save(invalid));
        }
        assertEquals("{\"schema\":1,\"gold\":2}", saves.getString("primary", null));
        assertEquals("{\"schema\":1,\"gold\":1}", saves.getString("backup", null));

        saves.edit().putString("primary", "{broken").commit();
        assertEquals("{\"schema\":1,\"gold\":1}", bridge.load());
    }

    @Test public void backPressAsksThePageOnceItHasFinished() {
        shadowOf(web).getWebViewClient().onPageFinished(web, GAME);
        activity.onBackPressed();
        assertEquals("window.GameApp ? window.GameApp.back() : false",
                shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test public void backPressBeforeThePageFinishedClosesAsUsual() {
        String before = shadowOf(web).getLastEvaluatedJavascript();
        activity.onBackPressed();
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(activity.isFinishing());
    }

    @Test public void pauseAndResumeReachThePage() {
        controller.pause();
        assertEquals("window.GameApp && window.GameApp.pause()", shadowOf(web).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.GameApp && window.GameApp.resume()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void hapticFeedbackHasTwoKinds() {
        bridge.haptic(true);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web).lastHapticFeedbackPerformed());
        bridge.haptic(false);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(web).lastHapticFeedbackPerformed());
    }

    @Test public void opensOnlyAllowedOutsideLinks() {
        for (String allowed : new String[] {"https://t.me/ExampleGameChannel",
                "https://yookassa.ru/checkout/payments/2f1c-77?orderId=9",
                "https://mobile.game-backend.example/shore/api/vk/go?state=" + "aB3_-".repeat(6) + "xy"}) {
            assertTrue(allowed, bridge.openExternal(allowed));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(allowed), started.getData());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        for (String refused : new String[] {"https://t.me/ExampleGameChannel2",
                "https://yoomoney.ru/other/2f1c", "http://yoomoney.ru/checkout/payments/2f1c",
                "https://mobile.game-backend.example/shore/api/vk/go?state=" + "a".repeat(31), null}) {
            assertFalse(refused, bridge.openExternal(refused));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void signsBackendRequests() {
        String signature = bridge.signRequest("POST", "/shore/api/state", "{}", "1700000000");
        assertTrue(signature.matches("[0-9a-f]{64}"));
        assertEquals(signature, bridge.signRequest("POST", "/shore/api/state", "{}", "1700000000"));
        assertNotEquals(signature, bridge.signRequest("GET", "/shore/api/state", "{}", "1700000000"));
        assertNotEquals(signature, bridge.signRequest("POST", "/shore/api/hero", "{}", "1700000000"));
        assertNotEquals(signature, bridge.signRequest("POST", "/shore/api/state", "{\"a\":1}", "1700000000"));
        assertNotEquals(signature, bridge.signRequest("POST", "/shore/api/state", "{}", "1700000001"));
    }

    @Test public void gameNoticesReportStatusAndAskForPermission() throws Exception {
        GameNoticeBridge notices = (GameNoticeBridge) shadowOf(web).getJavascriptInterface("JallavexGameNotices");
        JSONObject status = new JSONObject(notices.status());
        assertFalse(status.getBoolean("enabled"));
        assertTrue(status.getLong("memoryMB") >= 0);
        assertTrue(status.getInt("processors") > 0);

        notices.request();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        notices.request();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        web.loadUrl("https://example.org/");
        notices.request();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
