/*
 * Starts the app under Robolectric and replays page messages from a JSON-lines file, one per line,
 * printing each message and the bridge's reply.
 */
package com.pelvomex.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app under Robolectric, then posts each line of the file
 * that -Dcalls names (one page message a line) through the bridge and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebPage page = new WebPage();
        System.out.println("started " + page.activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example-calls.jsonl")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            // Each line waits up to 20 s of device time; a line without its own callbackId gets
            // page1, page2 and so on, and a call stuck on a dialog prints as no reply.
            JSONObject reply = page.reply(page.post(new JSONObject(line)), 20000);
            System.out.println("< " + (reply == null ? "(no reply: it waits for the user)" : reply));
        }
    }
}
