/*
 * Hosts the game in a single full-screen WebView that serves bundled assets under a fixed https
 * origin, and exposes a native bridge for request signing, updates, saving, haptics and a short
 * list of external links. onCreate builds the view, restricts WebView access and intercepts every
 * request so that only asset paths and one backend API prefix load. It then loads the game page
 * and starts update and event-notice scheduling. Lifecycle callbacks forward pause and resume to
 * the page, set GameEventNotices.foreground and retry pending referral delivery. Saves are kept in
 * private preferences as a primary copy plus one backup.
 */
package ru.jallavex.rpg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * This is the host WebViewAssetLoader serves from; GameNoticeBridge and ReferralActivity
     * compare page URLs against the same origin.
     */
    private static final String ORIGIN = "appassets.androidplatform.net";
    private static final int CREAM = Color.rgb(247, 235, 217);
    private WebView game;
    private AppUpdate updates;
    private SharedPreferences saves;
    /**
     * Set when any page finishes loading; until then back presses use the default behavior.
     */
    private boolean ready;

    @Override @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface"})
    public void onCreate(Bundle state) {
        super.onCreate(state);
        saves = getSharedPreferences("jallavex.progress.v1", MODE_PRIVATE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(CREAM);
        // On API 30+ the window draws edge to edge, so the insets listener pads the root by the
        // system bars and cutout to keep the WebView clear of them. Older versions pad by the
        // system window insets.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        game = new WebView(this);
        game.setBackgroundColor(CREAM);
        game.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With file and content access off, the page sees only what the request interceptor below
        // lets through.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        updates = new AppUpdate(this, game);
        game.addJavascriptInterface(new NativeBridge(), "JallavexNative");
        GameNoticeBridge.attach(this, game);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        // Each request has one of three outcomes. Null for the backend API prefix lets the WebView
        // fetch it from the network. Asset paths are served from the app's assets. Everything
        // else, including asset paths the loader cannot find, gets an empty 404.
        game.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme()) && "mobile.game-backend.example".equals(url.getHost())
                        && url.getPath() != null && url.getPath().startsWith("/shore/api/")) {
                    return null;
                }
                if ("https".equals(url.getScheme()) && ORIGIN.equals(url.getHost())
                        && url.getPath() != null && url.getPath().startsWith("/assets/")) {
                    WebResourceResponse response = loader.shouldInterceptRequest(url);
                    if (response != null) return response;
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404,
                        "Not found", null, new ByteArrayInputStream(new byte[0]));
            }

            @Override public void onPageFinished(WebView view, String url) {
                ready = true;
            }

            // Returning true blocks every top-level navigation, so pages outside the game open
            // only through openExternal.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return true;
            }
        });
        game.setWebChromeClient(new WebChromeClient());
        root.addView(game, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        root.requestApplyInsets();
        game.loadUrl("https://" + ORIGIN + "/assets/game/index.html");
        UpdateNoticeService.schedule(this);
        GameEventNotices.initialize(this);
    }

    /**
     * Methods here run on a WebView background thread, so anything touching views is posted to the
     * UI thread.
     */
    public final class NativeBridge {
        @JavascriptInterface
        public String signRequest(String method, String path, String body, String timestamp) {
            return AppTrust.sign(method, path, body, timestamp);
        }

        @JavascriptInterface
        public void installUpdate() {
            updates.start();
        }

        @JavascriptInterface
        public String load() {
            String primary = saves.getString("primary", "");
            if (valid(primary)) return primary;
            String backup = saves.getString("backup", "");
            return valid(backup) ? backup : "";
        }

        @JavascriptInterface
        public boolean save(String state) {
            if (!valid(state)) return false;
            SharedPreferences.Editor editor = saves.edit();
            String current = saves.getString("primary", "");
            if (valid(current)) editor.putString("backup", current);
            return editor.putString("primary", state).commit();
        }

        @JavascriptInterface public void haptic(boolean success) {
            // The null check covers calls that arrive after onDestroy has cleared game.
            runOnUiThread(() -> {
                if (game != null) {
                    game.performHapticFeedback(success
                            ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY);
                }
            });
        }

        @JavascriptInterface
        public boolean openExternal(String url) {
            if (url == null || !(
                    "https://t.me/ExampleGameChannel".equals(url)
                    || url.matches("https://(yoomoney[.]ru|yookassa[.]ru)/(checkout/payments/|api-pages/v2/payment-confirm/)[A-Za-z0-9_./?=&%:-]+")
                    || url.matches("https://mobile[.]game-backend[.]example/shore/api/vk/go[?]state=[A-Za-z0-9_-]{32}"))) return false;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return true;
            } catch (RuntimeException err) {
                return false;
            }
        }
    }

    /**
     * Rejects null and strings longer than 262,144 characters. The rest must parse as a JSON
     * object whose "schema" is 1; a parse error, a non-object or a missing schema all give false.
     */
    private static boolean valid(String state) {
        if (state == null || state.length() > 262_144) return false;
        try { return new JSONObject(state).optInt("schema", 0) == 1; }
        catch (Exception err) { return false; }
    }

    /**
     * Asks the page whether it handled back. The callback receives the JSON-encoded result, so
     * only "true" keeps the activity; "false", "null" or anything else, including a missing
     * GameApp, finishes it.
     */
    @Override public void onBackPressed() {
        if (ready && game != null) {
            game.evaluateJavascript("window.GameApp ? window.GameApp.back() : false",
                    value -> { if (!"true".equals(value)) finish(); });
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onPause() {
        // Cleared first so that check posts notices once the game is hidden. The page is told to
        // pause before WebView.onPause so that its script still runs.
        GameEventNotices.foreground = false;
        if (game != null) {
            game.evaluateJavascript("window.GameApp && window.GameApp.pause()", null);
            game.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        // The reverse order of onPause: the WebView resumes before the page script is told. Each
        // resume restarts referral delivery at attempt 0.
        super.onResume();
        if (updates != null) updates.resume();
        if (game != null) {
            game.onResume();
            game.evaluateJavascript("window.GameApp && window.GameApp.resume()", null);
        }
        GameEventNotices.foreground = true;
        ReferralActivity.deliver(this, 0);
    }

    @Override protected void onDestroy() {
        if (game != null) {
            // game is set to null so that late haptic calls and back presses skip the destroyed
            // view.
            game.removeJavascriptInterface("JallavexNative");
            game.destroy();
            game = null;
        }
        super.onDestroy();
    }
}
