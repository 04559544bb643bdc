/*
 * Reports whether location services and permissions are available and returns one position fix.
 * getCurrentPosition first tries the AMap client with a 10 s limit. On timeout, an error code,
 * zero coordinates or an exception, it falls through to trySystemLocation. That method resolves at
 * once with any last-known fix; otherwise it asks the GPS and network providers for a single
 * update with an 8 s limit, then tries last-known again or rejects. Each stage has a one-element
 * boolean array, done, so that only the first of its listener and timeout acts. All these
 * callbacks run on the main looper.
 */
package com.pelvomex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The alias "location" groups both permissions so they can be requested together.
 */
@CapacitorPlugin(name = "CustomLocation",
    permissions = {
        @Permission(strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, alias = "location")
    }
)
public class CustomLocationPlugin extends Plugin {

    private static final long AMAP_TIMEOUT_MS = 10000;
    private static final long SYS_TIMEOUT_MS  = 8000;

    // Either permission is enough, so coarse location alone counts as granted.
    private boolean hasLocationPermission() {
        String[] perms = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        };
        for (String p : perms) {
            if (getContext().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    // A null LocationManager throws inside the try and is reported as disabled.
    private boolean isSystemLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsEnabled || networkEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    // For the same state this reports "denied", while checkLocation reports "prompt".
    private JSObject permissionResult() {
        JSObject result = new JSObject();
        result.put("systemEnabled", isSystemLocationEnabled());
        result.put("location", hasLocationPermission() ? "granted" : "denied");
        return result;
    }

    @PluginMethod
    public void checkLocation(PluginCall call) {
        JSObject result = new JSObject();
        result.put("systemEnabled", isSystemLocationEnabled());
        result.put("location", hasLocationPermission() ? "granted" : "prompt");
        call.resolve(result);
    }

    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        if (hasLocationPermission()) {
            call.resolve(permissionResult());
        } else {
            // Capacitor shows the prompt for both permissions and, after the user answers, calls
            // permissionCallback by its name.
            requestPermissionForAlias("location", call, "permissionCallback");
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Resolves with the state whatever the user chose; it never rejects.
        call.resolve(permissionResult());
    }

    private JSObject locToJson(android.location.Location loc) {
        JSObject coords = new JSObject();
        coords.put("latitude", loc.getLatitude());
        coords.put("longitude", loc.getLongitude());
        // Fixes without accuracy report 0.0.
        coords.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
        coords.put("provider", loc.getProvider() == null ? "" : loc.getProvider());
        JSObject res = new JSObject();
        res.put("coords", coords);
        return res;
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (!hasLocationPermission()) {
            call.reject("Permission denied");
            return;
        }
        // The call is resolved once, later, from a callback. That needs no keep-alive, which would
        // have the bridge save the call until something releases it.
        call.setKeepAlive(false);
        // The flag is shared by the AMap listener and its timeout.
        final boolean[] done = new boolean[]{ false };
        tryAmapLocation(call, done);
    }

    private void tryAmapLocation(final PluginCall call, final boolean[] done) {
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            final Context ctx = getContext();
            // Privacy consent is recorded before the client is constructed, because the SDK checks
            // it at construction.
            AMapLocationClient.updatePrivacyShow(ctx, true, true);
            AMapLocationClient.updatePrivacyAgree(ctx, true);
            final AMapLocationClient client = new AMapLocationClient(ctx);
            AMapLocationClientOption opt = new AMapLocationClientOption();
            opt.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            opt.setOnceLocation(true);
            opt.setNeedAddress(true);
            // The 8 s HTTP limit is below the 10 s overall limit, so a stalled request can fail
            // through the listener before the timer fires.
            opt.setHttpTimeOut(8000);
            client.setLocationOption(opt);

            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    if (done[0]) return;
                    done[0] = true;
                    try { client.onDestroy(); } catch (Exception ignored) {}
                    trySystemLocation(call);
                }
            };
            // If neither a fix nor an error arrives within 10 s, the client is destroyed and the
            // system path takes over.
            handler.postDelayed(timeout, AMAP_TIMEOUT_MS);

            client.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation loc) {
                    if (done[0]) return;
                    done[0] = true;
                    // This handler belongs to this attempt alone, so clearing all of its messages
                    // only drops the pending timeout.
                    handler.removeCallbacksAndMessages(null);
                    try { client.onDestroy(); } catch (Exception ignored) {}
                    // A coordinate of exactly 0 counts as failure, e.g. a fix with latitude 0 goes
                    // to the system path.
                    if (loc != null && loc.getErrorCode() == 0
                            && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                        JSObject coords = new JSObject();
                        coords.put("latitude", loc.getLatitude());
                        coords.put("longitude", loc.getLongitude());
                        coords.put("accuracy", loc.getAccuracy());
                        // AMap fixes are labelled "amap"; system fixes carry the provider name
                        // instead.
                        coords.put("provider", "amap");
                        JSObject res = new JSObject();
                        res.put("coords", coords);
                        call.resolve(res);
                    } else {
                        trySystemLocation(call);
                    }
                }
            });
            client.startLocation();
        } catch (Exception e) {
            // An exception from construction or startLocation goes straight to the system path,
            // unless a result already arrived.
            if (!done[0]) {
                done[0] = true;
                handler.removeCallbacksAndMessages(null);
                trySystemLocation(call);
            }
        }
    }

    private void trySystemLocation(final PluginCall call) {
        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean hasFine = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // GPS is used only with fine permission; the network provider is checked whatever
        // permission is held.
        boolean gpsEnabled = hasFine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        android.location.Location last = null;
        // The order is network, then GPS, then passive. Any cached fix is returned at once, with
        // no check on its age.
        if (networkEnabled) last = safeLastKnown(lm, LocationManager.NETWORK_PROVIDER);
        if (last == null && gpsEnabled) last = safeLastKnown(lm, LocationManager.GPS_PROVIDER);
        if (last == null) last = safeLastKnown(lm, LocationManager.PASSIVE_PROVIDER);

        if (last != null) {
            call.resolve(locToJson(last));
            return;
        }

        call.setKeepAlive(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The system stage gets a new flag, separate from the AMap one.
        final boolean[] done = new boolean[]{ false };
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                if (done[0]) return;
                done[0] = true;
                // The same listener is registered with both providers, so removing it stops the
                // other request too.
                try { lm.removeUpdates(this); } catch (Exception ignored) {}
                handler.removeCallbacksAndMessages(null);
                call.resolve(locToJson(location));
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onProviderDisabled(String provider) {}
        };

        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                try { lm.removeUpdates(listener); } catch (Exception ignored) {}
                android.location.Location fallback = null;
                // Last-known fixes are checked again because a provider may have cached one while
                // we waited.
                if (networkEnabled) fallback = safeLastKnown(lm, LocationManager.NETWORK_PROVIDER);
                if (fallback == null && gpsEnabled) fallback = safeLastKnown(lm, LocationManager.GPS_PROVIDER);
                if (fallback == null) fallback = safeLastKnown(lm, LocationManager.PASSIVE_PROVIDER);
                if (fallback != null) {
                    call.resolve(locToJson(fallback));
                } else {
                    call.reject("Position unavailable: timeout");
                }
            }
        };
        handler.postDelayed(timeout, SYS_TIMEOUT_MS);

        // If neither provider is enabled, no request is made and only the 8 s timeout settles the
        // call, with a passive fix or a rejection.
        if (gpsEnabled) {
            try { lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper()); } catch (Exception ignored) {}
        }
        if (networkEnabled) {
            try { lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper()); } catch (Exception e) {
                // A network failure rejects only when no GPS request is pending; otherwise GPS or
                // the timeout settles the call.
                if (!done[0] && !gpsEnabled) {
                    done[0] = true;
                    handler.removeCallbacksAndMessages(null);
                    call.reject("Position unavailable: network provider");
                }
            }
        }
    }

    private android.location.Location safeLastKnown(LocationManager lm, String provider) {
        // An unknown provider or a missing permission throws, and that is reported as no fix.
        try { return lm.getLastKnownLocation(provider); } catch (Exception e) { return null; }
    }
}
