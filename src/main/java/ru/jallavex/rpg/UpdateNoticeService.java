/*
 * Shows a notification when a newer release of the app is published, using a periodic background
 * job. schedule creates the notification channel and registers a persisted job that runs every
 * fifteen minutes on any network. Each run checks notification permission, reads the bundled build
 * info to pick a feed, downloads release JSON on a worker thread, and hands the result back to the
 * main thread. There, showNewRelease asks UpdateNoticePolicy whether to notify and records the
 * notified version in shared preferences.
 */
package ru.jallavex.rpg;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateNoticeService extends JobService {
    /**
     * Package-visible so other classes in the package can open the same preferences file through
     * settings.
     */
    static final String SETTINGS = "jallavex-update-notices";
    private static final String API = "https://updates.example/shore/api/";
    /**
     * Replaces API when set, so the feed can be served from this machine; on a phone it is unset.
     */
    static final String FEED_SETTING = "jallavex.updates.api";
    private static final String CHANNEL = "jallavex-updates";
    private static final int JOB_ID = 6510;
    private static final int NOTICE_ID = 6511;
    /**
     * Byte cap for anything read, applied to both the bundled asset and the network response.
     */
    private static final int LIMIT = 32 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The job currently in flight, compared by identity so a result that arrives after onStopJob
     * is dropped. It is touched only on the main thread, because both job callbacks and the posted
     * result run there.
     */
    private JobParameters running;

    static String api() {
        return System.getProperty(FEED_SETTING, API);
    }

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS, MODE_PRIVATE);
    }

    /**
     * Safe to call on every app start. Channel creation is repeated each time, and the job is
     * rescheduled only when its settings differ.
     */
    static void schedule(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Обновления игры", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Новые версии Вальгрейма и переход к установке обновления");
            notifications.createNotificationChannel(channel);
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returns early only if the pending job already has the exact interval and persistence.
        // Otherwise schedule replaces any job with the same JOB_ID.
        JobInfo current = scheduler.getPendingJob(JOB_ID);
        if (current != null
                && current.getIntervalMillis() == UpdateNoticePolicy.CHECK_INTERVAL_MILLIS
                && current.isPersisted()) return;
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, UpdateNoticeService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UpdateNoticePolicy.CHECK_INTERVAL_MILLIS)
                .setPersisted(true)
                .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            Log.w("JallavexUpdates", "Could not schedule the update check");
        }
    }

    /**
     * Returns false if notifications are blocked for the app, or on Android 13 and later if
     * POST_NOTIFICATIONS is not granted. On Android 8 and later it also returns false if the
     * channel is missing or set to no importance.
     */
    private boolean noticesEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (!notifications.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        return channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returning false ends this run at once, and the periodic job still fires next interval.
     * Returning true keeps the job alive until jobFinished is called from the posted callback.
     */
    @Override
    public boolean onStartJob(JobParameters parameters) {
        GameEventNotices.check(this);
        if (!noticesEnabled()) return false;
        running = parameters;
        new Thread(() -> {
            JSONObject release = fetchRelease(this, parameters);
            main.post(() -> {
                // If onStopJob cleared running or a newer run replaced it, the result is discarded
                // and jobFinished is not called for a job the system already stopped.
                if (running != parameters) return;
                running = null;
                try {
                    // Permission is checked again because the user may have revoked it while the
                    // network request ran.
                    if (release != null && noticesEnabled()) showNewRelease(release);
                } finally {
                    // In finally, so the job ends even if building the notice throws. Passing
                    // false asks for no retry, and the next periodic run handles the next attempt.
                    jobFinished(parameters, false);
                }
            });
        }, "jallavex-update-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (running == parameters) running = null;
        return false;
    }

    /**
     * Returns null for every failure: a missing or oversized asset, no braces in it, malformed
     * JSON, a non-200 status, or an I/O error. parameters is null outside a job run.
     */
    static JSONObject fetchRelease(Context context, JobParameters parameters) {
        HttpURLConnection connection = null;
        try {
            String info;
            try (InputStream in = context.getAssets().open("game/build-info.js")) {
                info = read(in);
            }
            // build-info.js wraps a JSON object; take the part between the outer braces.
            int start = info.indexOf('{');
            int end = info.lastIndexOf('}');
            // For example, with the text "x = {…};" start points at the first brace and end at the
            // last brace.
            if (start < 0 || end <= start) return null;
            JSONObject build = new JSONObject(info.substring(start, end + 1));
            // A missing or different updateChannel yields an empty or other string, so every value
            // except "legacy" selects the "ui-feed" endpoint.
            String channel = "legacy".equals(build.optString("updateChannel"))
                    ? "ui-old1" : "ui-feed";
            URL url = new URL(api() + channel);
            // From Android 9 the job's own network is used. It can still be null, and then the
            // default route is taken.
            Network network = parameters != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? parameters.getNetwork() : null;
            connection = (HttpURLConnection) (network == null ? url.openConnection()
                    : network.openConnection(url));
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            // With redirects off, a 3xx response fails the HTTP_OK check and produces null.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(read(in));
            }
        } catch (IOException | JSONException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so exactly 32768 bytes are accepted, but one more byte after
            // sixteen full 2048-byte chunks throws.
            if (output.size() + read > LIMIT) {
                throw new IOException("Update metadata is too large");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The release's Android download when UpdateNoticePolicy allows it for this package and its
     * installed versionCode, else null.
     */
    static JSONObject eligibleDownload(Context context, JSONObject release, int ignoredCode)
            throws PackageManager.NameNotFoundException {
        PackageInfo current = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        int installed = current.versionCode;
        // optInt and optString give 0 and an empty string when a key is absent, and these are
        // passed to the policy as-is.
        JSONObject downloads = release.optJSONObject("downloads");
        JSONObject androidDownload = downloads == null ? null : downloads.optJSONObject("android");
        if (androidDownload == null || !UpdateNoticePolicy.eligible(installed,
                release.optInt("versionCode"), ignoredCode, context.getPackageName(),
                release.optString("package"), release.optString("version"),
                androidDownload.optString("file"), androidDownload.optString("sha256"))) return null;
        return androidDownload;
    }

    private void showNewRelease(JSONObject release) {
        try {
            int remote = release.optInt("versionCode");
            String version = release.optString("version");
            SharedPreferences settings = settings(this);
            if (eligibleDownload(this, release, settings.getInt("lastVersionNotified", 0)) == null) return;

            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notice opens the app's launcher activity, so nothing is shown when the
            // package has none.
            if (launch == null) return;
            // NOTICE_ID doubles as the request code. FLAG_UPDATE_CURRENT refreshes the existing
            // PendingIntent, and an explicit mutability flag is required on Android 12 and later.
            PendingIntent intent = PendingIntent.getActivity(this, NOTICE_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            String summary = "Доступна версия " + version + ". Герой и вещи сохранятся.";
            StringBuilder details = new StringBuilder(summary);
            JSONArray notes = release.optJSONArray("notes");
            if (notes != null) {
                int shown = 0;
                // At most two notes are shown. Entries that UpdateNoticePolicy.note turns into
                // empty strings are skipped without counting, so ["", "a", "b", "c"] shows a and
                // b.
                for (int i = 0; i < notes.length() && shown < 2; i++) {
                    String note = UpdateNoticePolicy.note(notes.optString(i));
                    if (!note.isEmpty()) {
                        details.append("\n• ").append(note);
                        shown++;
                    }
                }
            }
            details.append("\nНажмите, чтобы открыть обновление в игре.");
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Вальгрейм · доступно обновление")
                    .setContentText(summary)
                    .setStyle(new Notification.BigTextStyle().bigText(details.toString()))
                    .setColor(0xFF315D52)
                    .setSubText("Версия " + version)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(intent)
                    .setAutoCancel(true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes the logo at a quarter of its width and height. A missing asset or a failed
            // decode just leaves the large icon unset.
            options.inSampleSize = 4;
            try (InputStream art = getAssets().open("game/art/logo-valgreim-512.png")) {
                Bitmap logo = BitmapFactory.decodeStream(art, null, options);
                if (logo != null) builder.setLargeIcon(logo);
            } catch (IOException ignored) {
            }
            NotificationManager notifications = getSystemService(NotificationManager.class);
            // A fixed id means a new notice replaces the previous one instead of stacking.
            notifications.notify(NOTICE_ID, builder.build());
            // Written only after notify succeeds, so the next check passes this version to the
            // policy as the last one notified.
            settings.edit().putInt("lastVersionNotified", remote).apply();
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            // notify can throw SecurityException when notification permission is revoked between
            // the check and the call.
            Log.w("JallavexUpdates", "Could not display the update notice");
        }
    }
}
