package com.pelvomex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@CapacitorPlugin(name = "XiangjiAlbum", permissions = {
  @Permission(alias = "media", strings = {
    Manifest.permission.READ_MEDIA_IMAGES,
    Manifest.permission.READ_MEDIA_VIDEO,
    Manifest.permission.READ_EXTERNAL_STORAGE
  })
})
public class XiangjiAlbumPlugin extends Plugin {

  // Column order matters: buildResult reads by index 0 to 4.
  private static final String[] IMG_PROJ = {
    MediaStore.Images.Media._ID,
    MediaStore.Images.Media.DISPLAY_NAME,
    MediaStore.Images.Media.MIME_TYPE,
    MediaStore.Images.Media.DATE_TAKEN,
    MediaStore.Images.Media.DATE_ADDED,
  };
  private static final String[] VID_PROJ = {
    MediaStore.Video.Media._ID,
    MediaStore.Video.Media.DISPLAY_NAME,
    MediaStore.Video.Media.MIME_TYPE,
    MediaStore.Video.Media.DATE_TAKEN,
    MediaStore.Video.Media.DATE_ADDED,
  };

  private boolean hasMediaPermission() {
    // On API 33 and above, only the image permission is checked. Video access is not tested
    // separately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return getContext().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
        == PackageManager.PERMISSION_GRANTED;
    }
    return getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
      == PackageManager.PERMISSION_GRANTED;
  }

  private String fmtDate(long taken, long added) {
    // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds. Example: taken 0 and added 60 give
    // 60000 ms. The output uses the device's default time zone.
    long ms = taken > 0 ? taken : added * 1000L;
    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
  }

  // 枚举相册（全部照片 + 视频）
  @PluginMethod
  public void scan(PluginCall call) {
    if (!hasMediaPermission()) {
      requestPermissionForAlias("media", call, "permissionCallback");
      return;
    }
    call.resolve(buildResult());
  }

  @PermissionCallback
  private void permissionCallback(PluginCall call) {
    // Unlike permissionCallback2, a denial here rejects the call.
    if (!hasMediaPermission()) { call.reject("相册权限未授权"); return; }
    call.resolve(buildResult());
  }

  // Images come first, then videos. Each group is sorted by DATE_ADDED descending on its own, so
  // the combined list is not in date order. A null cursor adds nothing.
  private JSObject buildResult() {
    ContentResolver cr = getContext().getContentResolver();
    JSArray list = new JSArray();

    // 图片
    Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMG_PROJ,
      null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    if (c != null) {
      while (c.moveToNext()) {
        long id = c.getLong(0);
        String name = c.getString(1);
        String mime = c.getString(2);
        long taken = c.getLong(3);
        long added = c.getLong(4);
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("name", name);
        // A null MIME type falls back to a per-kind default.
        o.put("mime", mime == null ? "image/jpeg" : mime);
        o.put("type", "image");
        o.put("date", fmtDate(taken, added));
        o.put("uri", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString());
        list.put(o);
      }
      c.close();
    }
    // 视频
    Cursor v = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VID_PROJ,
      null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
    if (v != null) {
      while (v.moveToNext()) {
        long id = v.getLong(0);
        String name = v.getString(1);
        String mime = v.getString(2);
        long taken = v.getLong(3);
        long added = v.getLong(4);
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("name", name);
        o.put("mime", mime == null ? "video/mp4" : mime);
        o.put("type", "video");
        o.put("date", fmtDate(taken, added));
        o.put("uri", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString());
        list.put(o);
      }
      v.close();
    }
    JSObject res = new JSObject();
    res.put("items", list);
    return res;
  }

  // URI -> 数据：图片返回 {dataUrl}（按 1200px 目标降采样，JPEG82），视频返回 {url} 缓存文件地址
  @PluginMethod
  public void prepare(PluginCall call) {
    String uriStr = call.getString("uri");
    String type = call.getString("type");
    if (uriStr == null) { call.reject("缺少 uri"); return; }
    try {
      Uri uri = Uri.parse(uriStr);
      ContentResolver cr = getContext().getContentResolver();
      if ("video".equals(type)) {
        File dir = new File(getContext().getFilesDir(), "xiangji/videos");
        if (!dir.exists()) dir.mkdirs();
        // The millisecond timestamp gives each copy a new name, so repeated calls do not overwrite
        // one another.
        File out = new File(dir, "v_" + System.currentTimeMillis() + ".mp4");
        try (InputStream is = cr.openInputStream(uri); FileOutputStream fos = new FileOutputStream(out)) {
          byte[] buf = new byte[65536];
          int len;
          while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
        }
        JSObject res = new JSObject();
        // 经 Capacitor WebView 的本地文件代理访问
        res.put("url", "https://localhost/_capacitor_file_" + out.getAbsolutePath());
        call.resolve(res);
      } else {
        Bitmap bmp = decodeSampled(cr, uri, 1200);
        if (bmp == null) { call.reject("无法解码图片"); return; }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, bos);
        byte[] data = bos.toByteArray();
        bmp.recycle();
        // NO_WRAP keeps the base64 on one line so the data URL stays a single valid string.
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        JSObject res = new JSObject();
        res.put("dataUrl", "data:image/jpeg;base64," + b64);
        call.resolve(res);
      }
    } catch (Exception e) {
      call.reject("处理失败: " + e.getMessage());
    }
  }

  private Bitmap decodeSampled(ContentResolver cr, Uri uri, int target) throws IOException {
    InputStream is = cr.openInputStream(uri);
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    // The bounds-only pass consumes the stream, so a second stream is opened for the real decode.
    BitmapFactory.decodeStream(is, null, o);
    is.close();
    int w = o.outWidth, h = o.outHeight, sample = 1;
    while (Math.max(w, h) / sample > target * 1.5f) sample *= 2;
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = sample;
    InputStream is2 = cr.openInputStream(uri);
    Bitmap bmp = BitmapFactory.decodeStream(is2, null, o2);
    is2.close();
    return bmp;
  }

  @PluginMethod
  public void getPermission(PluginCall call) {
    if (hasMediaPermission()) {
      JSObject o = new JSObject(); o.put("granted", true); call.resolve(o); return;
    }
    requestPermissionForAlias("media", call, "permissionCallback2");
  }

  @PermissionCallback
  private void permissionCallback2(PluginCall call) {
    // Resolves granted false on denial instead of rejecting.
    JSObject o = new JSObject(); o.put("granted", hasMediaPermission()); call.resolve(o);
  }
}
