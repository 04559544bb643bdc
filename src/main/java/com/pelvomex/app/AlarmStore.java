/*
 * Keeps alarm entries as one JSON array string under a single key in private SharedPreferences, so
 * alarms can be rebuilt after a reboot or update. Each entry holds id, at, title, body, repeatDays
 * and windowMin, and put keeps at most one entry per id. put and remove read, change and rewrite
 * the whole array. All methods synchronize on the class, so these steps don't interleave within
 * the process. Errors are swallowed, and list returns an empty array when data is missing or
 * corrupt.
 */
package com.pelvomex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** 原生 SharedPreferences 闹钟索引，供重启/升级后复排。 */
public final class AlarmStore {
    private AlarmStore() {}
    private static final String PREFS = "xj_alarm_store";
    private static final String KEY = "items";

    public static synchronized JSONArray list(Context ctx) {
        JSONArray out = new JSONArray();
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = sp.getString(KEY, "");
            // Nothing stored yet, or an empty value, gives an empty array rather than a parse
            // error.
            if (raw == null || raw.length() == 0) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Elements that are not objects are dropped, so callers always get objects.
                if (o != null) out.put(o);
            }
        } catch (Throwable ignore) {}
        return out;
    }

    private static synchronized void write(Context ctx, JSONArray arr) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next list call already sees the change.
            sp.edit().putString(KEY, arr.toString()).apply();
        } catch (Throwable ignore) {}
    }

    public static synchronized void put(Context ctx, int id, long at, String title, String body,
                                        int repeatDays, int windowMin) {
        JSONArray arr = list(ctx);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // The old entry is left out and the new one appended, so an updated id moves to the
            // end.
            if (o.optInt("id", -1) == id) continue; // 覆盖旧的
            out.put(o);
        }
        try {
            JSONObject n = new JSONObject();
            n.put("id", id);
            n.put("at", at);
            n.put("title", title == null ? "" : title);
            n.put("body", body == null ? "" : body);
            n.put("repeatDays", repeatDays);
            n.put("windowMin", windowMin);
            out.put(n);
        } catch (Throwable ignore) {}
        write(ctx, out);
    }

    public static synchronized void remove(Context ctx, int id) {
        JSONArray arr = list(ctx);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            if (o.optInt("id", -1) == id) continue;
            out.put(o);
        }
        write(ctx, out);
    }

    public static synchronized void clear(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Removing the key makes later list calls return an empty array.
            sp.edit().remove(KEY).apply();
        } catch (Throwable ignore) {}
    }
}
