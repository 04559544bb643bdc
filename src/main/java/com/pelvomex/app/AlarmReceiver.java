/*
 * Receives the broadcasts for due alarms, and also boot and package-replaced broadcasts, which it
 * passes to AlarmPlugin.rearmAll. For an alarm broadcast it reads id, title, body and repeatDays
 * from the extras and calls postNotification while holding a short wake lock. rearmAll also calls
 * postNotification for missed one-shots. After posting, postNotification moves a repeating alarm
 * forward (reschedule plus store update) or removes a one-shot from AlarmStore, so the store
 * tracks what is still pending. pendingFlags is shared so that PendingIntents built here and in
 * AlarmPlugin match.
 */
package com.pelvomex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * 闹钟接收器：AlarmManager 到点广播触发后弹通知，持 WakeLock 保证交付；
 * 开机/升级广播时重排全部闹钟。
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Alarm intents built in AlarmPlugin carry this action, and cancelOne must use the same value
     * to match them.
     */
    public static final String ACTION_ALARM = "com.pelvomex.app.ALARM";
    /**
     * After a channel is created, the system keeps its importance; creating it again with this id
     * does not raise or lower it.
     */
    private static final String CHANNEL_ID = "xj_reminder";

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than boot or package-replaced is treated as an alarm firing.
        if (context == null || intent == null) return;
        String act = intent.getAction();
        // 开机/升级重排：根据 SharedPreferences 中的索引重建 AlarmManager
        if (Intent.ACTION_BOOT_COMPLETED.equals(act)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
            try { AlarmPlugin.rearmAll(context); } catch (Throwable ignore) {}
            return;
        }
        // An intent without an id uses 0 as both the notification id and the store key.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        int repeatDays = intent.getIntExtra("repeatDays", 0);
        // 持锁保交付：防灭屏/Doze 下通知被吞；最多持有 10s
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "huijiamo:reminder");
                // The timed acquire releases itself after 10 s if the release below is never
                // reached.
                if (wl != null) wl.acquire(10000L);
            }
        } catch (Throwable ignore) {}
        try {
            postNotification(context, id, title, body, repeatDays);
        } catch (Throwable ignore) {
        } finally {
            // Released in finally so the lock is dropped even if posting throws.
            if (wl != null) { try { wl.release(); } catch (Throwable ignore) {} }
        }
    }

    /** 弹通知，并按 repeatDays 顺延下一次（repeatDays>0 时）/ 一次性从索引移除。 */
    @SuppressWarnings("deprecation")
    public static void postNotification(Context ctx, int id, String title, String body, int repeatDays) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning here also skips the store update, so a repeating alarm is not moved forward.
        if (nm == null) return;
        PendingIntent open = null;
        try {
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch != null) {
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using id as the request code gives each reminder its own tap intent, so one does
                // not overwrite another.
                open = PendingIntent.getActivity(ctx, id, launch, pendingFlags());
            }
        } catch (Throwable ignore) {}
        Notification.Builder b = newBuilder(ctx, nm);
        try {
            // 使用应用图标作为小图标
            b.setSmallIcon(ctx.getApplicationInfo().icon);
        } catch (Throwable ignore) {}
        b.setContentTitle(title != null && title.length() > 0 ? title : "回家么");
        b.setContentText(body == null ? "" : body);
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setShowWhen(true);
        b.setWhen(System.currentTimeMillis());
        if (open != null) b.setContentIntent(open);
        try {
            // A later notification with the same id replaces the earlier one in the shade.
            nm.notify(id, b.build());
        } catch (Throwable ignore) {}
        // 持久化推进、保证重启可重排：重复型顺延 +repeatDays；一次性从索引移除
        try {
            long now = System.currentTimeMillis();
            if (repeatDays > 0) {
                // The next time counts from the stored time, not from when the alarm fired, so a
                // late firing keeps the time of day. Example: repeatDays 2 gives at + 172,800,000 ms.
                long next = now;
                // If the store has no entry for this id, next stays at now and the next firing is
                // one period from now. Example: repeatDays 1 gives now + 86,400,000 ms.
                org.json.JSONArray stored = AlarmStore.list(ctx);
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject s = stored.optJSONObject(i);
                    if (s != null && s.optInt("id", -1) == id) next = s.optLong("at", now);
                }
                // The do-while always adds at least one period, then keeps adding until the time
                // is after now, so a missed run of several periods is skipped.
                do { next += repeatDays * AlarmManager.INTERVAL_DAY; } while (next <= now);
                AlarmPlugin.scheduleOne(ctx, id, next, title, body, repeatDays);
                AlarmStore.put(ctx, id, next, title, body, repeatDays, 0);
            } else {
                // One-shots, and any intent whose repeatDays is 0 or negative, leave the store
                // here.
                AlarmStore.remove(ctx, id);
            }
        } catch (Throwable ignore) {}
    }

    public static int pendingFlags() {
        // FLAG_IMMUTABLE is required for apps targeting API 31 and above. Both classes use these
        // same flags when building and cancelling.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder newBuilder(Context ctx, NotificationManager nm) {
        // Notification channels exist only on API 26 and above, so older devices use the
        // channel-less builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "回家提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("每日电话、回家计划、生日等重要提醒");
                ch.enableVibration(true);
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            } catch (Throwable ignore) {}
            return new Notification.Builder(ctx, CHANNEL_ID);
        }
        return new Notification.Builder(ctx);
    }
}
