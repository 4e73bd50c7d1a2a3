/*
 * Runs a full-screen TV activity that puts a local HTML interface on top of a TvView showing an
 * HDMI passthrough input. The page controls everything through the Bridge object, exposed as
 * LLAndroid. Through it the page can store key/value strings, pick and tune an HDMI port, read the
 * device's LAN IPv4 address and versionCode, download and install an update APK, and hand off to
 * the Ov overlay service. Back presses go to the page first and close the activity only when the
 * page does not handle them.
 */
package com.norviro.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/*
 * شاشة التلفزيون: الـ WebView (الواجهة) فوق TvView (تمرير الـ HDMI).
 */
public class Main extends Activity {
  /**
   * tv stays null when building the TvView throws, so every use checks it first. w is the page
   * that all Bridge callbacks and say() talk to.
   */
  private WebView w; private TvView tv;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Creating this screen stops the overlay copy of the page, so only one copy of the interface
    // is showing.
    stopService(new Intent(this, Ov.class)); // نوقف الفقاعة إذا كانت شغّالة
    FrameLayout fr = new FrameLayout(this);
    fr.setBackgroundColor(Color.BLACK);
    // The TvView is added before the WebView, which puts it underneath. On devices without TV
    // support the constructor may throw, and then hdmi() answers "none".
    try { tv = new TvView(this); fr.addView(tv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); } catch (Throwable t) { tv = null; }
    w = Web.make(this, false);
    // The bridge is registered before loadUrl so that LLAndroid already exists when the page's
    // scripts run.
    w.addJavascriptInterface(new Bridge(), "LLAndroid");
    fr.addView(w, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(fr);
    w.loadUrl("file:///android_asset/core/index.html");
    w.requestFocus();
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /* زر Back يمر على الواجهة أولاً؛ إذا ما رجّعت true نسكّر الشاشة. */
  @Override public void onBackPressed() {
    // The result arrives as JSON text: a handler returning true gives "true". A missing handler or
    // any other return value closes the activity.
    w.evaluateJavascript("window.LLBack&&window.LLBack()", new ValueCallback<String>() {
      public void onReceiveValue(String v) { if (!"true".equals(v)) finish(); }
    });
  }

  /**
   * tv.reset() releases the tuned input. Failures are swallowed so the WebView is still destroyed.
   */
  @Override protected void onDestroy() { try { if (tv != null) tv.reset(); } catch (Throwable e) {} if (w != null) w.destroy(); super.onDestroy(); }

  /* منافذ HDMI الحقيقية (passthrough من نوع HDMI). */
  private List<TvInputInfo> hdmis() {
    // Keeps only passthrough inputs of HDMI type. Any exception from the TV input service yields
    // an empty list, so callers see zero ports.
    List<TvInputInfo> r = new ArrayList<TvInputInfo>();
    try {
      TvInputManager m = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
      if (m != null) for (TvInputInfo i : m.getTvInputList())
        if (i.isPassthroughInput() && i.getType() == TvInputInfo.TYPE_HDMI) r.add(i);
    } catch (Throwable t) {}
    return r;
  }

  void say(final String s) { // توست من الجافا
    runOnUiThread(new Runnable() { public void run() {
      // JSONObject.quote turns s into a JS string literal, so quotes or newlines in the message
      // cannot break the script. The toast lasts 6000 ms and appears only if the page defines
      // window.toast. This is posted to the UI thread because the download thread calls it.
      if (w != null) w.evaluateJavascript("window.toast&&toast(" + JSONObject.quote(s) + ",6000)", null);
    }});
  }

  /**
   * The page calls these methods on the WebView's bridge thread, not the UI thread, so view work
   * is posted with runOnUiThread. kget, kset and kdel share the private preferences file "ll"; a
   * missing key reads back as "".
   */
  class Bridge {
    @JavascriptInterface public String kget(String k) {
      return getSharedPreferences("ll", MODE_PRIVATE).getString(k, "");
    }
    @JavascriptInterface public void kset(String k, String v) {
      // A null value is stored as "". commit() writes synchronously, so a kget that follows sees
      // the value.
      getSharedPreferences("ll", MODE_PRIVATE).edit().putString(k, v == null ? "" : v).commit();
    }
    @JavascriptInterface public void kdel(String k) {
      getSharedPreferences("ll", MODE_PRIVATE).edit().remove(k).commit();
    }
    /* يشغّل منفذ HDMI رقم n على الـ TvView. n<=0 ⇒ أول منفذ متصل.
       يرجع ok/none. */
    @JavascriptInterface public String hdmi(int n) {
      final List<TvInputInfo> l = hdmis();
      if (tv == null || l.isEmpty()) return "none";
      final TvInputInfo one;
      // A positive n is 1-based and clamped to the list. With 3 ports, n=1 picks index 0 and n=5
      // picks index 2, the last port.
      if (n <= 0) {
        TvInputInfo pick = null;
        try {
          TvInputManager m = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
          // Connection state is only queried on Android N and later. On older versions nothing
          // matches, so n<=0 returns "none".
          for (TvInputInfo i : l)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && m.getInputState(i.getId()) == TvInputManager.INPUT_STATE_CONNECTED)
              { pick = i; break; }
        } catch (Throwable t) {}
        if (pick == null) return "none";
        one = pick;
      } else one = l.get(Math.max(0, Math.min(l.size() - 1, n - 1)));
      // tune() must run on the UI thread. "ok" means the tune was posted, not that it succeeded,
      // because errors inside are swallowed.
      runOnUiThread(new Runnable() { public void run() {
        try { tv.tune(one.getId(), TvContract.buildChannelUriForPassthroughInput(one.getId())); } catch (Throwable t) {}
      }});
      return "ok";
    }
    /* عدد منافذ HDMI */
    @JavascriptInterface public int inputs() { return hdmis().size(); }
    /* عنوان IPv4 المحلي للجهاز */
    @JavascriptInterface public String ip() {
      try {
        // Returns the first IPv4 site-local address on an up, non-loopback interface, or "" when
        // none is found.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
          if (ni.isUp() && !ni.isLoopback())
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
              if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
      } catch (Throwable t) {}
      return "";
    }
    /* رقم الإصدار الحالي (versionCode) */
    @JavascriptInterface public int version() {
      // Returns 0 when the package lookup fails.
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
      catch (Throwable t) { return 0; }
    }
    /* ينزّل ملف الـ APK ويفتح مثبّت الأندرويد عبر الـ FileProvider.
       يقبل روابط https المنتهية بـ /tv.apk، أو الرابط الافتراضي بشرط بصمة
       sha256 (64 خانة hex). */
    @JavascriptInterface public String update(String url) { return update2(url, ""); }
    @JavascriptInterface public String update2(final String url, final String sha256) {
      // Two URLs are accepted: an https URL ending in /tv.apk, or exactly the built-in default
      // URL. The default one also needs a lowercase 64-hex digest; anything else returns "bad".
      final boolean https = url != null && url.startsWith("https://") && url.endsWith("/tv.apk");
      boolean dflt = "https://updates.example/tv/".equals(url);
      if (!https && !dflt) return "bad";
      if (dflt && (sha256 == null || !sha256.matches("[0-9a-f]{64}"))) return "bad";
      // On Android O and later, without install permission this opens the settings page and
      // returns "perm". The page has to call again after permission is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
        runOnUiThread(new Runnable() { public void run() {
          try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName()))); } catch (Throwable t) {}
        }});
        return "perm";
      }
      // The download runs on a new thread, and "ok" is returned at once. Failures reach the user
      // only through say().
      new Thread(new Runnable() { public void run() {
        try {
          File dst = new File(getCacheDir(), "update.apk");
          HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(8000); c.setReadTimeout(30000);
          c.setInstanceFollowRedirects(true);
          // Any final status other than 200 after redirects aborts with a toast.
          if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { say("ما قدرت أنزّل التحديث — جرّب بعدين"); return; }
          byte[] b = new byte[65536]; int n; long tot = 0; // سقف 100 ميجا
          try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(dst)) {
            // Stops once the total passes 100L<<20 = 104,857,600 bytes. The chunk that crosses the
            // limit is still written, so the file can exceed the limit by less than one
            // 65,536-byte buffer.
            while ((n = in.read(b)) > 0) { out.write(b, 0, n); if ((tot += n) > (100L<<20)) break; }
          } finally { c.disconnect(); }
          /* نتحقق من البصمة قبل ما نفتح المثبّت */
          if (sha256 != null && sha256.length() == 64) {
            // This runs only when sha256 has exactly 64 characters; update() passes "", so it
            // skips the check. The hash is recomputed from the saved file.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream fin = new FileInputStream(dst);
            int k; while ((k = fin.read(b)) > 0) md.update(b, 0, k);
            fin.close();
            StringBuilder hx = new StringBuilder();
            for (byte bb : md.digest()) hx.append(String.format("%02x", bb));
            // The comparison is exact and case-sensitive. %02x gives two lowercase digits per
            // byte, for example -1 becomes "ff".
            if (!hx.toString().equals(sha256)) {
              dst.delete(); // ملف مغشوش ما يفضل بالقاش
              say("ملف التحديث ما طابق البصمة — ما ثبّتّه");
              return;
            }
          }
          // A fixed content URI naming update.apk, which the installer reads through the
          // read-permission grant below.
          Uri apk = Uri.parse("content://com.norviro.live.files/update.apk");
          runOnUiThread(new Runnable() { public void run() {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apk, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task. The read grant lets it open the
            // content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(i); } catch (Throwable t) {}
          }});
        } catch (Throwable t) { say("انقطع تنزيل التحديث — جرّب بعدين"); }
      }}).start();
      return "ok";
    }
    /* الفقاعة = الواجهة نفسها فوق التطبيقات الثانية: WebView ثاني بطبقة
       overlay (يطلب الإذن أول مرة). */
    @JavascriptInterface public String overlay() {
      // Tries the app-specific permission page first and falls back to the general overlay
      // settings page. Returns "perm" either way.
      if (!Settings.canDrawOverlays(Main.this)) {
        runOnUiThread(new Runnable() { public void run() {
          try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName()))); }
          catch (Throwable t) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); } catch (Throwable q) {}
          }
        }});
        return "perm";
      }
      runOnUiThread(new Runnable() { public void run() {
        Intent i = new Intent(Main.this, Ov.class);
        // On O and later, startForegroundService requires Ov to call startForeground, which its
        // onStartCommand does. moveTaskToBack leaves this activity running behind the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        moveTaskToBack(true); // نطلّع للخلفية — الفقاعة تظل
      }});
      return "ok";
    }
  }
}
