package com.pelvomex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.PluginMethod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Exposes READ_PHONE_STATE under the alias "phone", which getSimNumbers uses to request it.
 */
@CapacitorPlugin(
        name = "SimReader",
        permissions = {
                @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE })
        }
)
public class SimReaderPlugin extends Plugin {

    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Any failure during the check leaves this false, so JS always gets a boolean and never a
        // rejection.
        boolean granted = false;
        try {
            // Below Android M, permissions are granted at install time, so no runtime check is
            // needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                granted = true;
            } else {
                granted = getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable ignored) {
        }
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void getSimNumbers(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 请求权限，授权后到 permissionCallback 再读取
                requestPermissionForAlias("phone", call, "permissionCallback");
                return;
            }
            // Every failure path resolves with an empty list instead of rejecting, so callers must
            // treat [] as "unknown".
            call.resolve(readNumbers());
        } catch (Throwable t) {
            call.resolve(empty());
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        try {
            call.resolve(readNumbers());
        } catch (Throwable t) {
            call.resolve(empty());
        }
    }

    // A throw part-way through keeps the numbers already collected, because the catch is inside
    // and "numbers" is set after it.
    private JSObject readNumbers() {
        JSObject ret = new JSObject();
        JSONArray nums = new JSONArray();
        try {
            Object svc = getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (svc instanceof SubscriptionManager) {
                SubscriptionManager sm = (SubscriptionManager) svc;
                List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
                if (subs != null) {
                    // Dual-SIM devices can report the same number twice. Duplicates are dropped
                    // and first-seen order is kept.
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < subs.size(); i++) {
                        SubscriptionInfo si = subs.get(i);
                        String raw = si == null ? null : si.getNumber();
                        String n = normalize(raw);
                        if (n != null && !seen.contains(n)) {
                            seen.add(n);
                            nums.put(n);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        ret.put("numbers", nums);
        return ret;
    }

    private JSObject empty() {
        JSObject ret = new JSObject();
        ret.put("numbers", new JSONArray());
        return ret;
    }

    /** 归一化为 11 位大陆手机号，非法返回 null */
    static String normalize(String raw) {
        if (raw == null) return null;
        // Example: "+86 130-0000-0000" becomes "+8613000000000" (length 14), and the prefix strip
        // leaves "13000000000".
        String s = raw.trim().replace(" ", "").replace("-", "");
        if (s.startsWith("+86") && s.length() == 14) {
            s = s.substring(3);
        } else if (s.startsWith("86") && s.length() == 13) {
            s = s.substring(2);
        }
        // The result must be 11 characters, start with '1', and have a second digit from 3 to 9.
        // The loop checks only the remaining positions.
        if (s.length() != 11 || s.charAt(0) != '1') return null;
        if ("3456789".indexOf(s.charAt(1)) < 0) return null;
        for (int i = 2; i < 11; i++) {
            if (!Character.isDigit(s.charAt(i))) return null;
        }
        return s;
    }
}
