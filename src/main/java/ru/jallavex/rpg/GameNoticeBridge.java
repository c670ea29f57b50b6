/*
 * Lets the game page read notification status and ask for notification access. status returns a
 * JSON string with GameEventNotices.enabled, the device's total memory in megabytes and the
 * processor count. request moves to the UI thread and acts only when the WebView shows a page
 * under the game asset path and notices are off. It then either shows the system permission dialog
 * or opens the app's notification settings.
 */
package ru.jallavex.rpg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Exposed to page scripts as "JallavexGameNotices". Its methods are called on a WebView background
 * thread, not the UI thread.
 */
public final class GameNoticeBridge {
    private final Activity activity;
    private final WebView web;

    private GameNoticeBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    @SuppressLint("JavascriptInterface")
    public static void attach(Activity activity, WebView web) {
        web.addJavascriptInterface(new GameNoticeBridge(activity, web), "JallavexGameNotices");
    }

    @JavascriptInterface
    public String status() {
        JSONObject value = new JSONObject();
        try {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activity.getSystemService(ActivityManager.class).getMemoryInfo(memory);
            value.put("enabled", GameEventNotices.enabled(activity))
                    .put("memoryMB", memory.totalMem / (1024 * 1024))
                    .put("processors", Runtime.getRuntime().availableProcessors());
        } catch (Exception ignored) {
        }
        return value.toString();
    }

    @JavascriptInterface
    public void request() {
        // WebView.getUrl, requestPermissions and startActivity are run on the UI thread, since
        // bridge calls arrive on a background thread.
        activity.runOnUiThread(() -> {
            String url = web.getUrl();
            if (url == null || !url.startsWith("https://appassets.androidplatform.net/assets/game/")) {
                return;
            }
            if (GameEventNotices.enabled(activity)) {
                return;
            }
            SharedPreferences settings = UpdateNoticeService.settings(activity);
            // The dialog is shown on API 33+ when permission is missing and either it was never
            // asked here or by the other "permissionAsked" flag, or the system says a rationale
            // applies. After a permanent denial the rationale check is false and asked is true, so
            // control falls through to the settings screen, as it always does below API 33.
            boolean asked = settings.getBoolean("gamePermissionAsked", false)
                    || settings.getBoolean("permissionAsked", false);
            if (Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                    && (!asked || activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS))) {
                // The flag is written before the request, so a later call can tell that the dialog
                // was already used.
                settings.edit().putBoolean("gamePermissionAsked", true).apply();
                activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 652);
                return;
            }
            // API 26+ opens the per-app notification screen, selected by the package extra; older
            // versions open the app details screen, selected by a "package:" URI.
            Intent settingsScreen = new Intent(Build.VERSION.SDK_INT >= 26
                    ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            if (Build.VERSION.SDK_INT >= 26) {
                settingsScreen.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                settingsScreen.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(settingsScreen);
        });
    }
}
