/*
 * Posts up to two kinds of timed game-event notifications, kind 0 and kind 1, on one dedicated
 * channel. initialize creates the channel and records once when notices were activated. check is
 * then called repeatedly: it asks GameNoticePolicy whether each kind's current slot is due, and
 * either posts through show or, while the game is in the foreground, marks the slot as handled
 * without posting. The activation time and the last handled slot for each kind live in the
 * preferences returned by UpdateNoticeService.settings, and MainActivity's lifecycle callbacks
 * write the foreground flag.
 */
package ru.jallavex.rpg;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;

final class GameEventNotices {
    /**
     * Volatile so that a write from MainActivity's onPause or onResume is seen by whichever thread
     * runs check.
     */
    static volatile boolean foreground;
    static final String CHANNEL = "jallavex-events";

    /**
     * Can be called on every start, because the activation timestamp is written only when absent.
     * The first value is kept, and GameNoticePolicy uses it so that slots which began before
     * activation never fire.
     */
    static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Охота и поручения", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Начало охоты Стигра и новые поручения Хродгара");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        SharedPreferences settings = UpdateNoticeService.settings(context);
        if (!settings.contains("gameNoticesActivated")) {
            settings.edit().putLong("gameNoticesActivated", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns false at the first gate that would block posting: the runtime permission on API 33+,
     * then the app-wide switch, then on API 26+ a missing channel (initialize not yet run) or a
     * channel the user set to IMPORTANCE_NONE.
     */
    static boolean enabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void check(Context context) {
        if (!enabled(context)) return;
        SharedPreferences settings = UpdateNoticeService.settings(context);
        long now = System.currentTimeMillis();
        // Each kind has its own key, "gameNoticeSlot0" or "gameNoticeSlot1". When show fails and
        // returns false, the key is not updated, so a later check inside the same window tries
        // again.
        for (int kind = 0; kind < 2; kind++) {
            String key = "gameNoticeSlot" + kind;
            // While the game is in the foreground the slot is marked as handled without a notification.
            if (GameNoticePolicy.eligible(now, settings.getLong("gameNoticesActivated", 0),
                    settings.getLong(key, 0), kind)
                    && (foreground || show(context, kind))) {
                // Stores the slot start rather than now, so that GameNoticePolicy.eligible's
                // "lastSlot < slot" test matches exactly and this slot is not posted twice.
                settings.edit().putLong(key, GameNoticePolicy.slot(now, kind)).apply();
            }
        }
    }

    /**
     * Returns false when the app has no launch intent or posting is refused. The id and request
     * code 6520 + kind give one notification per kind, so a newer notice replaces the older one of
     * the same kind and FLAG_UPDATE_CURRENT refreshes its PendingIntent.
     */
    private static boolean show(Context context, int kind) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return false;
        String title = kind == 0 ? "Стигр Ловчий" : "Хродгар";
        String text = kind == 0
                ? "Охота началась. Стигр ждёт на дворе."
                : "Новые поручения уже на доске.";
        PendingIntent pending = PendingIntent.getActivity(context, 6520 + kind, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setSubText("Вальгрейм")
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_EVENT).setColor(0xFF315D52)
                .setOnlyAlertOnce(true).setContentIntent(pending).setAutoCancel(true);
        // The large icon is best-effort: any failure to open or decode the asset is swallowed and
        // the notification is posted without it. inSampleSize 2 decodes at half width and half
        // height, a quarter of the pixels.
        try (InputStream image = context.getAssets().open(
                      "game/art/town-20261107/" + (kind == 0 ? "stigr" : "hrodgar") + "-avatar.webp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(image, null, options);
            if (bitmap != null) builder.setLargeIcon(bitmap);
        } catch (Exception ignored) {
        }
        // A SecurityException here, for example when permission was revoked after enabled ran,
        // turns into false so that check retries later.
        try {
            context.getSystemService(NotificationManager.class).notify(6520 + kind, builder.build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
