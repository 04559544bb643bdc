/*
 * Tests the location, SIM and album plugins end to end: each test posts page messages through a
 * fresh WebPage and sets the device's side through Robolectric shadows. These shadows cover
 * granted permissions, location providers, subscriptions, and a fake media provider with file
 * streams. callAnswering plays the system permission dialog. It checks that the call is waiting,
 * takes the dialog intent, answers it and then reads the reply. The tests cover both grant and
 * denial paths, and the calls made after a grant go through without any dialog.
 */
package com.pelvomex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Location, SIM numbers and album, with the device's part set through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    /**
     * Extra key that the permission-request intent uses for the asked names; callAnswering reads
     * it from the started intent and puts it back in the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private WebPage page;
    private Application app;

    @Before
    public void start() {
        // A new page per test, so callbackIds and held replies never carry over from one test to
        // the next.
        page = new WebPage();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Passing the reply as the assertion message puts the whole reply in the output when success
     * is false; a null reply fails with an exception instead.
     */
    private JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * The mirror of data: it asserts failure and returns the error message, so tests can compare
     * the text.
     */
    private String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Posts a call that asks the user, answers the permission dialog as Android does, returns the reply. */
    private JSONObject callAnswering(String plugin, String method, JSONObject options, boolean grant,
                                    String... asked) throws Exception {
        String id = page.post(plugin, method, options);
        // No reply within 1 s of device time shows the plugin is waiting on the user; this wait
        // also runs the looper so the permission request is started.
        assertNull(page.reply(id, 1000));
        // Takes the permission dialog that the request launched, and removes it from the shadow's
        // queue of started activities.
        Intent dialog = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(NAMES);
        // Comparing sets ignores order, so the plugin may ask for the permissions in any order,
        // but it must ask for exactly these.
        assertEquals(new HashSet<>(Arrays.asList(asked)), new HashSet<>(Arrays.asList(names)));
        int[] results = new int[names.length];
        // One result per asked name, all the same value, because the test either grants everything
        // or denies everything.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Later permission checks read the application's granted set, not this result. Granting
        // here keeps them in line with the answer, which is why a second call can skip the dialog.
        if (grant) shadowOf(app).grantPermissions(names);
        // Delivers the dialog's result to the activity as Android would, with RESULT_OK and the
        // names and results in its extras.
        shadowOf(page.activity).receiveResult(dialog, Activity.RESULT_OK,
            new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return page.reply(id, 5000);
    }

    // ----- CustomLocation -----

    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Test
    public void checkLocationBeforeAndAfterTheGrant() throws Exception {
        // Before any grant the plugin reports prompt, and the test expects the system location to
        // count as enabled on the default shadow.
        JSONObject before = data(page.call("CustomLocation", "checkLocation", null));
        assertEquals("prompt", before.getString("location"));
        assertTrue(before.getBoolean("systemEnabled"));
        // Granting directly, with no dialog, is enough for the next check to report granted.
        shadowOf(app).grantPermissions(LOCATION);
        assertEquals("granted", data(page.call("CustomLocation", "checkLocation", null)).getString("location"));
    }

    @Test
    public void requestLocationPermissionGrantedAndDenied() throws Exception {
        // Denial comes first on purpose: once granted, the permission stays in the application,
        // and the second request might then answer without opening a dialog.
        assertEquals("denied", data(callAnswering("CustomLocation", "requestLocationPermission", null, false, LOCATION))
            .getString("location"));
        assertEquals("granted", data(callAnswering("CustomLocation", "requestLocationPermission", null, true, LOCATION))
            .getString("location"));
    }

    @Test
    public void getCurrentPositionFallsBackFromAmapToTheSystemProviders() throws Exception {
        // Without the permission the call fails straight away with this message; no dialog is
        // expected here.
        assertEquals("Permission denied", error(page.call("CustomLocation", "getCurrentPosition", null)));

        shadowOf(app).grantPermissions(LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(25f);
        ShadowLocationManager providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is enabled and holds a last known fix, so the reply's coords must
        // come from it, with provider "network".
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        providers.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        String id = page.post("CustomLocation", "getCurrentPosition", null);
        // This allows 20 s of device time instead of call's 5 s, so a slower path that falls back
        // still finishes in time.
        JSONObject coords = data(page.reply(id, 20000)).getJSONObject("coords");
        // A tolerance of 1e-9 means the values must come through as the same doubles that were set
        // on the fix.
        assertEquals(31.2304, coords.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, coords.getDouble("longitude"), 1e-9);
        assertEquals(25.0, coords.getDouble("accuracy"), 1e-9);
        assertEquals("network", coords.getString("provider"));
    }

    // ----- SimReader -----

    @Test
    public void simNumbersAreNormalisedWithoutRepeatsWhenGrantedAndAfterAsking() throws Exception {
        // Five subscriptions with ids 1 to 5. Traced through normalize, "+86 138-1234-5678" gives
        // 13812345678, and the plain copy is dropped as a repeat. "8615912345678" gives
        // 15912345678 and "12345" is rejected. "177 0000 1111" gives 17700001111. The result keeps
        // first-seen order.
        SubscriptionInfo[] sims = new SubscriptionInfo[5];
        String[] raw = { "+86 138-1234-5678", "13812345678", "8615912345678", "12345", "177 0000 1111" };
        for (int i = 0; i < raw.length; i++) {
            sims[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setNumber(raw[i]).buildSubscriptionInfo();
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
        String expected = "[\"13812345678\",\"15912345678\",\"17700001111\"]";

        assertFalse(data(page.call("SimReader", "checkPermission", null)).getBoolean("granted"));
        // Reading numbers without the permission opens a dialog for READ_PHONE_STATE alone; once
        // granted, the same call answers with the list.
        JSONObject asked = data(callAnswering("SimReader", "getSimNumbers", null, true, Manifest.permission.READ_PHONE_STATE));
        assertEquals(expected, asked.getJSONArray("numbers").toString());
        assertTrue(data(page.call("SimReader", "checkPermission", null)).getBoolean("granted"));
        // Once the permission is held, checkPermission turns true, and a second read gives the
        // same list with no dialog.
        assertEquals(expected, data(page.call("SimReader", "getSimNumbers", null)).getJSONArray("numbers").toString());
    }

    @Test
    public void normalizeKeepsOnlyMainlandMobileNumbers() {
        // Spaces, dashes and a leading +86 are removed, leaving 11 digits that start with 1.
        assertEquals("13000000000", SimReaderPlugin.normalize(" +86 130-0000-0000 "));
        // A leading 86 without the plus is stripped as well.
        assertEquals("19912345678", SimReaderPlugin.normalize("8619912345678"));
        assertNull(SimReaderPlugin.normalize("+861381234567"));   // +86 with 10 digits
        assertNull(SimReaderPlugin.normalize("12812345678"));     // second digit 2
        // A non-digit anywhere rejects the number, and null gives null rather than throwing.
        assertNull(SimReaderPlugin.normalize("1381234567x"));
        assertNull(SimReaderPlugin.normalize(null));
    }

    // ----- XiangjiAlbum -----

    /** The device's media store: one image row and one video row, and their files. */
    private void mediaStore(byte[] image, byte[] video) {
        // Registers a provider under the "media" authority for every query. It returns one row
        // whatever the selection, an image row for the images collection and a video row for
        // anything else.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor takes the plugin's own projection, and MatrixCursor.addRow needs
                // exactly one value per column, so the plugin must ask for five columns in this
                // order.
                MatrixCursor rows = new MatrixCursor(projection);
                boolean images = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                rows.addRow(images ? new Object[] { 7L, "a.png", "image/png", 1700000000000L, 0L }
                                   : new Object[] { 9L, "b.mp4", null, 0L, 1700000000L });
                return rows;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ShadowContentResolver files = shadowOf(app.getContentResolver());
        // The content URIs are the collection URI plus each row's id. Each open gets a new stream,
        // so a file can be read more than once.
        files.registerInputStreamSupplier(Uri.parse("content://media/external/images/media/7"), () -> new ByteArrayInputStream(image));
        files.registerInputStreamSupplier(Uri.parse("content://media/external/video/media/9"), () -> new ByteArrayInputStream(video));
    }

    /**
     * The album asks for all three at once, the newer per-media permissions and the older storage
     * one alike.
     */
    private static final String[] MEDIA = {
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE };

    @Test
    public void scanListsImagesThenVideosAfterTheGrantAndRejectsAfterADenial() throws Exception {
        mediaStore(new byte[0], new byte[0]);
        // With the permission denied, scan fails with the plugin's denial message, and no items
        // come back.
        assertEquals("相册权限未授权", error(callAnswering("XiangjiAlbum", "scan", null, false, MEDIA)));

        JSONArray items = data(callAnswering("XiangjiAlbum", "scan", null, true, MEDIA)).getJSONArray("items");
        // Items come back as images first, then videos, one per row of the fake provider.
        assertEquals(2, items.length());
        JSONObject image = items.getJSONObject(0), video = items.getJSONObject(1);
        assertEquals(7, image.getLong("id"));
        assertEquals("a.png", image.getString("name"));
        assertEquals("image/png", image.getString("mime"));
        assertEquals("image", image.getString("type"));
        assertEquals("content://media/external/images/media/7", image.getString("uri"));
        // The video's mime comes out as video/mp4 even though its column was null, which matches
        // its .mp4 name.
        assertEquals("video/mp4", video.getString("mime"));
        assertEquals("video", video.getString("type"));
        // The expected date uses the same pattern in the JVM's default time zone. The 1700000000
        // in the video row times 1000 equals this value.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L)), video.getString("date"));
        assertEquals("content://media/external/video/media/9", video.getString("uri"));
    }

    @Test
    public void getPermissionWithAndWithoutTheGrant() throws Exception {
        // Denial first, then grant, for the same reason as the location test: a grant stays in the
        // application.
        assertFalse(data(callAnswering("XiangjiAlbum", "getPermission", null, false, MEDIA)).getBoolean("granted"));
        assertTrue(data(callAnswering("XiangjiAlbum", "getPermission", null, true, MEDIA)).getBoolean("granted"));
        // After the grant, getPermission answers true with no dialog, through page.call.
        assertTrue(data(page.call("XiangjiAlbum", "getPermission", null)).getBoolean("granted"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void prepareGivesAJpegAndAVideoUrlThatTheBridgeServes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4000 x 3000 PNG, well over the plugin's size limit, so it has to shrink it.
        Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] video = "not really a video, but its bytes".getBytes("UTF-8");
        mediaStore(png.toByteArray(), video);
        shadowOf(app).grantPermissions(MEDIA);

        String dataUrl = data(page.call("XiangjiAlbum", "prepare", new JSONObject()
            .put("uri", "content://media/external/images/media/7").put("type", "image"))).getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", so only the Base64 body is decoded.
        byte[] jpeg = Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker, so the plugin converted the PNG rather than
        // passing it through.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1000, small.getWidth());   // 4000 px sampled by 4: at most 1.5 x 1200
        // The height is scaled by the same factor: 3000 / 4 = 750.
        assertEquals(750, small.getHeight());

        String url = data(page.call("XiangjiAlbum", "prepare", new JSONObject()
            .put("uri", "content://media/external/video/media/9").put("type", "video"))).getString("url");
        WebView webView = page.activity.getBridge().getWebView();
        // The returned URL is passed to the bridge's WebViewClient as a page request would be. Its
        // response body must be the exact bytes from the video's content stream.
        WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(url));
        assertArrayEquals(video, served.getData().readAllBytes());

        // A prepare call without a uri fails with the same message that the start test checks.
        assertEquals("缺少 uri", error(page.call("XiangjiAlbum", "prepare", new JSONObject().put("type", "video"))));
    }

    /**
     * A minimal GET request for shouldInterceptRequest: not the main frame, not a redirect, no
     * gesture, no headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
