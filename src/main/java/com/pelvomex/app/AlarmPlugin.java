/*
 * Lets the web layer hand over a list of future reminders, which become AlarmManager broadcasts to
 * AlarmReceiver and are mirrored in AlarmStore. sync replaces everything. It cancels every id
 * recorded in the store, clears the store, then schedules and records each valid entry from the
 * new list. Every alarm is a broadcast PendingIntent whose request code is the reminder id and
 * whose action is ACTION_ALARM, so cancelOne can rebuild the same PendingIntent from the id alone.
 * rearmAll is the static entry point that AlarmReceiver calls after boot or a package update to
 * rebuild alarms from the store. exactAllowed chooses between exact and inexact scheduling.
 */
package com.pelvomex.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.PluginMethod;

/**
 * 原生闹钟插件：前端把所有未来提醒同步过来，本插件用 AlarmManager 到点广播给 AlarmReceiver 弹通知，
 * 并写入 AlarmStore（SharedPreferences），供开机/升级后重排。
 */
@CapacitorPlugin(name = "XjAlarm")
public class AlarmPlugin extends Plugin {

    /** 同步：按列表全量重排（先取消全部旧闹钟再排）。 */
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            Context ctx = getContext();
            // A missing "json" key falls back to "[]", so sync with no list cancels every alarm
            // and schedules none.
            String json = call.getString("json", "[]");
            int scheduled = applyList(ctx, json);
            JSObject out = new JSObject();
            out.put("scheduled", scheduled);
            // When "exact" is false, alarms went out through the inexact path and may fire late.
            out.put("exact", exactAllowed(ctx));
            call.resolve(out);
        } catch (Throwable e) {
            call.reject("sync failed: " + e.getMessage());
        }
    }

    /** 清空所有闹钟。 */
    @PluginMethod
    public void cancelAll(PluginCall call) {
        try {
            Context ctx = getContext();
            // 取消当前登记过的所有 id
            org.json.JSONArray arr = AlarmStore.list(ctx);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                // Entries are matched by id as the PendingIntent request code, the same key that
                // scheduleOne used.
                if (o != null) cancelOne(ctx, o.optInt("id", 0));
            }
            // The ids are read before clearing because once the store is cleared there is no
            // record left of what to cancel.
            AlarmStore.clear(ctx);
            JSObject out = new JSObject();
            out.put("cleared", true);
            call.resolve(out);
        } catch (Throwable e) {
            call.reject("cancelAll failed: " + e.getMessage());
        }
    }

    /** 状态：当前登记数 + 是否允许精确闹钟。 */
    @PluginMethod
    public void status(PluginCall call) {
        try {
            Context ctx = getContext();
            JSObject out = new JSObject();
            // This counts stored entries, not what AlarmManager actually holds.
            out.put("count", AlarmStore.list(ctx).length());
            out.put("exact", exactAllowed(ctx));
            out.put("notifyGranted", notificationsGranted(ctx));
            call.resolve(out);
        } catch (Throwable e) {
            call.reject("status failed: " + e.getMessage());
        }
    }

    /** 请求通知权限（Android 13+）。 */
    @PluginMethod
    public void ensureNotifyPermission(PluginCall call) {
        try {
            Context ctx = getContext();
            // Below Android 13, or when permission is already granted, nothing is requested and
            // only the current state is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted(ctx)) {
                android.app.Activity act = getActivity();
                if (act != null) {
                    // requestPermissions returns at once and the user's answer comes later, so
                    // "granted" below usually stays false on a first call. Call status again to
                    // read the outcome.
                    act.requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 91001);
                }
            }
            JSObject out = new JSObject();
            out.put("granted", notificationsGranted(ctx));
            call.resolve(out);
        } catch (Throwable e) {
            call.reject("ensureNotifyPermission failed: " + e.getMessage());
        }
    }

    // ===== 内部排程 =====

    /** 应用一份列表：全量覆盖原生闹钟 + 持久化快照。返回成功排程数量。 */
    private static int applyList(Context ctx, String json) {
        // 先取消旧的
        try {
            // Cancelling has its own try block so that a damaged store cannot stop the new list
            // from being applied.
            org.json.JSONArray old = AlarmStore.list(ctx);
            for (int i = 0; i < old.length(); i++) {
                org.json.JSONObject o = old.optJSONObject(i);
                if (o != null) cancelOne(ctx, o.optInt("id", 0));
            }
        } catch (Throwable ignore) {}
        // The store is cleared even if cancelling failed, so afterwards it holds only entries from
        // the new list.
        AlarmStore.clear(ctx);

        if (json == null) json = "[]";
        int ok = 0;
        try {
            // Unparsable JSON throws here, so ok stays 0, and since the old alarms are already
            // cancelled, no alarms remain.
            org.json.JSONArray arr = new org.json.JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = o.optInt("id", 0);
                long at = o.optLong("at", 0);
                String title = o.optString("title", "回家么");
                String body = o.optString("body", "");
                int repeatDays = o.optInt("repeatDays", 0);
                // windowMin is only stored; scheduling does not use it.
                int windowMin = o.optInt("windowMin", 0);
                // Entries with a non-positive id or time are skipped and not counted, e.g.
                // {"id":5} with no "at". A positive "at" already in the past is still scheduled.
                if (id <= 0 || at <= 0) continue;
                // If an id appears twice, the second call replaces the first alarm (same
                // PendingIntent) and the store entry, but ok counts both.
                scheduleOne(ctx, id, at, title, body, repeatDays);
                AlarmStore.put(ctx, id, at, title, body, repeatDays, windowMin);
                ok++;
            }
        } catch (Throwable e) {
            // json 无效时返回已排数量
        }
        return ok;
    }

    /**
     * 排一条闹钟：到点广播给 AlarmReceiver。
     * API31+ 精确权限未授予时退化 setAndAllowWhileIdle（可能晚几分钟）。绝不抛出。
     */
    public static void scheduleOne(Context ctx, int id, long at, String title,
                                   String body, int repeatDays) {
        try {
            // If there is no AlarmManager, the method returns without scheduling anything and
            // without reporting it.
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent it = new Intent(ctx, AlarmReceiver.class);
            it.setAction(AlarmReceiver.ACTION_ALARM);
            it.putExtra("id", id);
            it.putExtra("title", title == null ? "" : title);
            it.putExtra("body", body == null ? "" : body);
            it.putExtra("repeatDays", repeatDays);
            // PendingIntent identity compares the request code and the intent's action and
            // component but not its extras. FLAG_UPDATE_CURRENT refreshes the extras on an
            // existing one.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id, it,
                AlarmReceiver.pendingFlags());
            if (pi == null) return;
            // Below API 31 exactAllowed is always true, so older devices always take the exact
            // path.
            if (exactAllowed(ctx)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // setAndAllowWhileIdle lets the system defer delivery, so the reminder may arrive
                // late.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable e) {
            // The last resort rebuilds the same intent and uses plain set, which is not allowed
            // while idle and may be deferred in Doze.
            try {
                // 兜底：上面失败时用最普通的 set
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent it = new Intent(ctx, AlarmReceiver.class);
                it.setAction(AlarmReceiver.ACTION_ALARM);
                it.putExtra("id", id);
                it.putExtra("title", title == null ? "" : title);
                it.putExtra("body", body == null ? "" : body);
                it.putExtra("repeatDays", repeatDays);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, id, it,
                    AlarmReceiver.pendingFlags());
                if (am != null && pi != null) am.set(AlarmManager.RTC_WAKEUP, at, pi);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Rebuilds the PendingIntent from the id and action only. am.cancel drops the alarm, and
     * pi.cancel invalidates the PendingIntent itself.
     */
    private static void cancelOne(Context ctx, int id) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(ctx, AlarmReceiver.class);
            it.setAction(AlarmReceiver.ACTION_ALARM);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id, it,
                AlarmReceiver.pendingFlags());
            if (am != null && pi != null) am.cancel(pi);
            if (pi != null) pi.cancel();
        } catch (Throwable ignore) {}
    }

    /**
     * 重启/升级后复排：读 SharedPreferences 快照逐条重排，过期的一次性提醒 12h 内补发、更老的丢弃。
     * 重复型前推到首个未到点的时间。由 AlarmReceiver 在开机/升级广播时调用。
     */
    public static void rearmAll(Context ctx) {
        try {
            org.json.JSONArray arr = AlarmStore.list(ctx);
            // now is read once, so every entry in this pass is judged against the same instant.
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = o.optInt("id", 0);
                long at = o.optLong("at", 0);
                String title = o.optString("title", "回家么");
                String body = o.optString("body", "");
                int repeatDays = o.optInt("repeatDays", 0);
                if (id <= 0) continue;
                if (at <= now) {
                    if (repeatDays > 0) {
                        long next = at;
                        while (next <= now) next += repeatDays * AlarmManager.INTERVAL_DAY;
                        at = next;
                    } else {
                        // 一次性已过期：补发 12h 内的，更老的丢弃
                        if (now - at <= 12 * 60 * 60 * 1000L) {
                            // For a one-shot, postNotification removes the entry from the store,
                            // so it is not posted again on the next boot.
                            AlarmReceiver.postNotification(ctx, id, title, body, repeatDays);
                        } else {
                            AlarmStore.remove(ctx, id);
                        }
                        // Expired one-shots are never rescheduled, whether they were posted or
                        // dropped.
                        continue;
                    }
                }
                scheduleOne(ctx, id, at, title, body, repeatDays);
                // The time, possibly moved forward, is written back and the stored windowMin is
                // kept.
                AlarmStore.put(ctx, id, at, title, body, repeatDays,
                    o.optInt("windowMin", 0));
            }
        } catch (Throwable ignore) {}
    }

    private static boolean exactAllowed(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable e) {
            // If the check fails, callers take the inexact path.
            return false;
        }
    }

    private static boolean notificationsGranted(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Android 13 以下没有运行时通知权限
                return true;
            }
            return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            // Errors count as not granted.
            return false;
        }
    }
}
