/*
 * Runs as a started service that shows the same local page as Main in a full-screen overlay window
 * above other apps. Each start enters the foreground with a notification on Android O and later,
 * and adds the window only once. onDestroy removes it again.
 */
package com.norviro.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.webkit.WebView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/* الفقاعة: خدمة foreground + WebView بطبقة overlay فوق الشاشة. */
public class Ov extends Service {
  /**
   * Stays null until the first successful start. The null check in onStartCommand stops repeated
   * starts from adding a second window.
   */
  private WebView w;

  @Override public int onStartCommand(Intent i, int f, int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      // Creating an existing channel again is harmless, so this can run on every start. Minimum
      // importance keeps the notification unobtrusive.
      nm.createNotificationChannel(new NotificationChannel("ov", "الترجمة", NotificationManager.IMPORTANCE_MIN));
      Notification n = new Notification.Builder(this, "ov")
        .setContentTitle("لُغتنا لايف").setContentText("الترجمة شغّالة فوق الشاشة")
        .setSmallIcon(R.mipmap.ic_launcher).build();
      // Notification id 1. On Android 14 and later the special-use service type is passed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(1, n);
    }
    if (w == null) {
      w = Web.make(this, true);
      // NOT_FOCUSABLE and NOT_TOUCHABLE send key and touch input to the app underneath. The window
      // type is TYPE_APPLICATION_OVERLAY on O and later, TYPE_PHONE before.
      WindowManager.LayoutParams p = new WindowManager.LayoutParams(
        MATCH_PARENT, MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                                                                   : WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
          | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
      // If the window cannot be added, the service stops and returns START_NOT_STICKY so the
      // system does not restart it.
      try { ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(w, p); }
      catch (Throwable t) { stopSelf(); return START_NOT_STICKY; } // ما قدرنا نضيف النافذة
      // Loads the same page as Main, marked with the overlay=1 query.
      w.loadUrl("file:///android_asset/core/index.html?overlay=1");
    }
    // START_STICKY lets the system restart the service, and the null check avoids a duplicate
    // window if it is still present.
    return START_STICKY; // لو قتلها أندرويد يعيد تشغيلها
  }
  @Override public void onDestroy() {
    if (w != null) {
      // Errors from removeView are ignored so destroy() and clearing w still happen.
      try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(w); } catch (Throwable t) {}
      w.destroy(); w = null;
    }
    super.onDestroy();
  }
  /**
   * Binding is not supported; the service is only started.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
