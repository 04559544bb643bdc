/*
 * Stands in for the web page in JVM tests. The constructor starts MainActivity with a WebView
 * package present. post hands JSON messages to the bridge's androidBridge interface. reply runs
 * the main looper one task at a time, catches each fromNative script the bridge evaluates and
 * parses its JSON. Replies meant for other callbackIds wait in a map until someone asks for them,
 * so calls may be answered in any order.
 */
package com.pelvomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part under Robolectric, for the start command and the tests: starts
 * MainActivity as Android does, posts the page's JSON messages through the bridge's
 * "androidBridge" interface and reads the replies that the bridge evaluates in the WebView.
 */
public class WebPage {
    /**
     * Every reply script is this prefix, then a JSON object, then a closing parenthesis; reply
     * cuts the object out by that shape.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    private final ShadowWebView webView;
    private final MessageHandler androidBridge;
    /**
     * Replies that came in while reply was waiting for another callbackId; each one is removed
     * when it is returned.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    private String lastScript;
    /**
     * Counter for generated callbackIds, so one instance's messages are named page1, page2 and so
     * on.
     */
    private int nextId;

    public WebPage() {
        // A device has a WebView package; the bridge checks its major version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // This must come before setup(), which creates the bridge that reads this package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Posts one message {callbackId, pluginId, methodName, options}; returns its callbackId. */
    public String post(JSONObject message) throws Exception {
        // A callbackId already in the message is kept, so callers may choose their own.
        if (!message.has("callbackId")) message.put("callbackId", "page" + (++nextId));
        androidBridge.postMessage(message.toString());
        return message.getString("callbackId");
    }

    /** Posts a call of a plugin method, as the page does; returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        return post(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options));
    }

    /** Calls a plugin method and waits up to 5 s of the device's clock for its reply. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options), 5000);
    }

    /**
     * Lets the device run, its clock advancing 100 ms for each 10 ms of real time, until the
     * bridge has answered callbackId or waitMs have passed on the device; null without a reply.
     */
    public JSONObject reply(String callbackId, long waitMs) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is on the device clock, not wall time: a 5000 ms wait takes about 50 loops,
        // which is roughly half a second of real sleep.
        long end = SystemClock.uptimeMillis() + waitMs;
        while (true) {
            // Each reply is a task of its own on the main looper: read the WebView after each one.
            while (!main.isIdle()) {
                main.runOneTask();
                String script = webView.getLastEvaluatedJavascript();
                // The comparison is by identity, so the script still held from an earlier task is
                // not parsed a second time.
                if (script != null && script != lastScript && script.startsWith(REPLY)) {
                    // For "window.Capacitor.fromNative({...})" this keeps "{...}", dropping the
                    // prefix and the final parenthesis.
                    JSONObject data = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                    replies.put(data.getString("callbackId"), data);
                }
                lastScript = script;
            }
            // This is checked before the deadline, so a reply that lands in the last drain is
            // still returned.
            if (replies.containsKey(callbackId)) return replies.remove(callbackId);
            if (SystemClock.uptimeMillis() >= end) return null;
            // The real sleep gives threads outside the looper time to post their results; then the
            // device clock moves on, so delayed tasks come due.
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }
}
