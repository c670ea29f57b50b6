/*
 * Receives invite deep links, checks the code, stores it with a receipt time in the "referral"
 * preferences, brings MainActivity forward and always finishes itself. deliver, called from
 * MainActivity.onResume, finds the game WebView in the activity's view tree and passes the code to
 * the page's invite function. It retries every 250 ms until the page reports acceptance, and
 * discards a stored code older than seven days.
 */
package ru.jallavex.rpg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class ReferralActivity extends Activity {
    private static final String GAME = "https://appassets.androidplatform.net/assets/game/index.html";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Uri uri = getIntent().getData();
        // Only VIEW intents with the custom scheme, authority "invite" and exactly one path
        // segment are accepted.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())
                && uri != null && "valgreim".equals(uri.getScheme())
                && "invite".equals(uri.getAuthority())
                && uri.getPathSegments().size() == 1) {
            String code = uri.getLastPathSegment();
            if (code != null && code.matches(
                    "(?i)(VG-[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}|[0-9a-f]{20})")) {
                getSharedPreferences("referral", MODE_PRIVATE).edit()
                        .putString("code", code)
                        .putLong("received", System.currentTimeMillis()).apply();
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, whose onResume then
                // calls deliver.
                Intent open = new Intent()
                        .setClassName(this, "ru.jallavex.rpg.MainActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(open);
            }
        }
        finish();
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = webView(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void deliver(Activity activity, int attempt) {
        SharedPreferences preferences = activity.getSharedPreferences("referral", MODE_PRIVATE);
        String code = preferences.getString("code", null);
        // Seven days is 604,800,000 ms. A missing receipt time reads as 0, so such a code counts
        // as expired and is cleared.
        if (code == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (System.currentTimeMillis() - preferences.getLong("received", 0) > 7L * 24 * 60 * 60 * 1000) {
            preferences.edit().clear().apply();
            return;
        }
        View decor = activity.getWindow().getDecorView();
        WebView web = webView(decor);
        // Attempts 0 to 60 give at most 60 delayed retries, about 15 seconds in total. Retries
        // also stop once the activity is finishing or destroyed.
        Runnable retry = () -> {
            if (attempt < 60) {
                decor.postDelayed(() -> deliver(activity, attempt + 1), 250);
            }
        };
        if (web == null || !GAME.equals(web.getUrl())) {
            retry.run();
            return;
        }
        web.evaluateJavascript("location.origin==='https://appassets.androidplatform.net'"
                + " && typeof window.JallavexAcceptInvite==='function' && window.JallavexAcceptInvite('"
                + code + "')", value -> {
            // If a newer invite replaced the code while the script ran, this stale result is
            // ignored so the newer code is not cleared.
            if (!code.equals(preferences.getString("code", null))) return;
            if ("true".equals(value)) {
                preferences.edit().clear().apply();
            } else {
                retry.run();
            }
        });
    }
}
