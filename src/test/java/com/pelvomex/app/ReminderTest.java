/*
 * Tests the XjAlarm plugin through WebPage. sync sends a JSON list of entries, and the test then
 * checks the shadow AlarmManager's scheduled alarms, the notifications posted and what AlarmStore
 * keeps. Entry times are set relative to the wall clock at the start of each test, so some fall in
 * the future and some in the past. Firing alarms or sending a boot broadcast then shows how
 * entries are notified, rescheduled or dropped.
 */
package com.pelvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Hour and day in milliseconds, the unit of each entry's "at" and of the alarm trigger times.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private WebPage page;
    private Context ctx;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void start() {
        page = new WebPage();
        ctx = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Taken once per test, so every entry time and expected trigger time is an exact offset
        // from it.
        now = System.currentTimeMillis();
    }

    /**
     * One stored reminder: body is "b" plus the id, so notification text can be traced to its
     * entry, and windowMin is always 5.
     */
    private static JSONObject entry(int id, long at, String title, int repeatDays) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("title", title).put("body", "b" + id)
            .put("repeatDays", repeatDays).put("windowMin", 5);
    }

    private JSONObject sync(Object list) throws Exception {
        // The list is sent as a string in "json", so any value can be sent, and a non-list can
        // reach the plugin.
        JSONObject reply = page.call("XjAlarm", "sync", new JSONObject().put("json", list.toString()));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private List<Long> alarmTimes() {
        List<Long> out = new ArrayList<>();
        // Trigger times in the order the shadow holds them, which the tests compare against entry
        // order.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) out.add(a.getTriggerAtMs());
        return out;
    }

    private List<Notification> notifications() {
        // Idling the main looper first runs work that the alarm or boot receivers posted, so their
        // notifications are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void syncSchedulesAndStoresTheValidEntriesAndStatusCountsThem() throws Exception {
        // The third object has no id, so the plugin skips it, leaving two scheduled alarms and two
        // stored entries.
        JSONArray list = new JSONArray().put(entry(1, now + HOUR, "one", 0)).put(entry(2, now + 2 * HOUR, "daily", 1))
            .put(new JSONObject().put("at", now + HOUR).put("title", "no id"));
        JSONObject data = sync(list);
        assertEquals(2, data.getInt("scheduled"));
        // With no exact-alarm access granted, the test expects inexact scheduling.
        assertFalse(data.getBoolean("exact"));
        assertEquals(List.of(now + HOUR, now + 2 * HOUR), alarmTimes());
        JSONObject status = page.call("XjAlarm", "status", null).getJSONObject("data");
        assertEquals(2, status.getInt("count"));
        // POST_NOTIFICATIONS was never granted, so status reports that notifications are not
        // allowed.
        assertFalse(status.getBoolean("notifyGranted"));
    }

    @Test
    public void syncReplacesTheListAndAnEntryOfTheSameId() throws Exception {
        sync(new JSONArray().put(entry(1, now + HOUR, "one", 0)).put(entry(2, now + 2 * HOUR, "two", 0)));
        // The second sync replaces the whole list: ids 1 and 2 go. The later entry with id 3 wins
        // over the earlier one, and the string element is skipped. One alarm at now + 4 h is what
        // remains.
        sync(new JSONArray().put(entry(3, now + 3 * HOUR, "three", 0)).put(entry(3, now + 4 * HOUR, "three again", 0))
            .put("not an entry"));
        assertEquals(List.of(now + 4 * HOUR), alarmTimes());
        JSONArray stored = AlarmStore.list(ctx);
        assertEquals(1, stored.length());
        assertEquals("three again", stored.getJSONObject(0).getString("title"));

        // A value that is not a list clears everything: nothing is scheduled and the store is left
        // empty.
        assertEquals(0, sync("not a list").getInt("scheduled"));
        assertTrue(alarmTimes().isEmpty());
        assertEquals(0, AlarmStore.list(ctx).length());
    }

    @Test
    public void cancelAllCancelsEveryAlarmAndEmptiesTheStore() throws Exception {
        sync(new JSONArray().put(entry(1, now + HOUR, "one", 0)).put(entry(2, now + HOUR, "two", 7)));
        JSONObject reply = page.call("XjAlarm", "cancelAll", null);
        assertTrue(reply.getJSONObject("data").getBoolean("cleared"));
        assertTrue(alarmTimes().isEmpty());
        assertEquals(0, page.call("XjAlarm", "status", null).getJSONObject("data").getInt("count"));
    }

    @Test
    public void ensureNotifyPermissionAsksForPostNotifications() throws Exception {
        // The reply comes back at once with granted false, while the activity has asked for
        // POST_NOTIFICATIONS alone.
        JSONObject reply = page.call("XjAlarm", "ensureNotifyPermission", null);
        assertFalse(reply.getJSONObject("data").getBoolean("granted"));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
            List.of(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void firingAnAlarmNotifiesAndSchedulesARepeatingOneAgain() throws Exception {
        // Entry 1 has an empty title and is a one-off. Entry 2 is five minutes past and repeats
        // every 2 days.
        sync(new JSONArray().put(entry(1, now + HOUR, "", 0)).put(entry(2, now - 300000L, "daily", 2)));
        // The daily one fires five minutes late, as an inexact alarm may.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(alarm);
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) assertEquals("xj_reminder", n.getChannelId());
        // An empty title is replaced by a fixed default title, and notifications arrive in firing
        // order.
        assertEquals("回家么", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("daily", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b2", posted.get(1).extras.getString(Notification.EXTRA_TEXT));

        List<Long> times = alarmTimes();
        assertEquals(1, times.size());
        // The next time counts from the entry's set time, not the late firing: now - 300000 + 2
        // days. The fired one-off is gone from both the alarms and the store.
        assertEquals(List.of(now - 300000L + 2 * DAY), times);
        JSONArray stored = AlarmStore.list(ctx);
        assertEquals(1, stored.length());
        assertEquals(2, stored.getJSONObject(0).getInt("id"));
        assertEquals((long) times.get(0), stored.getJSONObject(0).getLong("at"));
    }

    @Test
    public void bootCompletedRearmsTheStoredAlarms() throws Exception {
        // Trace after boot: now + 1 h is still ahead, so it is rearmed. The daily entry at now -
        // 30 h plus one day is still past, so two days gives now + 18 h. The one missed 2 h ago is
        // notified. The one missed 13 h ago is dropped without a notification.
        sync(new JSONArray().put(entry(1, now + HOUR, "future", 0)).put(entry(2, now - 30 * HOUR, "daily", 1))
            .put(entry(3, now - 2 * HOUR, "missed", 0)).put(entry(4, now - 13 * HOUR, "old", 0)));
        // A reboot clears AlarmManager; the store stays.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // A boot broadcast to the app; its receivers run on the main looper, which notifications()
        // then idles.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<Notification> posted = notifications();

        assertEquals(List.of(now + HOUR, now - 30 * HOUR + 2 * DAY), alarmTimes());
        assertEquals(1, posted.size());
        assertEquals("missed", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        JSONArray stored = AlarmStore.list(ctx);
        assertEquals(2, stored.length());
        // The stored entries are the future one and the rescheduled daily one, in that order, and
        // the daily one's new time is saved in the store.
        assertEquals(now - 30 * HOUR + 2 * DAY, stored.getJSONObject(1).getLong("at"));
    }
}
