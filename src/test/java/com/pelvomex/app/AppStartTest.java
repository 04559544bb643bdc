/*
 * Smoke test that a freshly started app answers one call to each plugin through WebPage, as the
 * page would right after start.
 */
package com.pelvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndEachPluginAnswersThePage() throws Exception {
        WebPage page = new WebPage();
        // With nothing stored, status counts zero. Nothing has been granted, so location reads
        // prompt and SIM access is not granted. prepare without a uri fails with its error
        // message. A missing reply makes call return null, and the test then fails on the null.
        JSONObject status = page.call("XjAlarm", "status", null);
        assertTrue(status.getBoolean("success"));
        assertEquals(0, status.getJSONObject("data").getInt("count"));
        assertEquals("prompt", page.call("CustomLocation", "checkLocation", null).getJSONObject("data").getString("location"));
        assertFalse(page.call("SimReader", "checkPermission", null).getJSONObject("data").getBoolean("granted"));
        JSONObject prepare = page.call("XiangjiAlbum", "prepare", null);
        assertEquals("缺少 uri", prepare.getJSONObject("error").getString("message"));
    }
}
