/*
 * Drives the real Main activity and the Ov bubble service under Robolectric. The shared helpers
 * reach Main's private WebView and the bridge it exposes to the page as LLAndroid. The tests cover
 * page loading, back handling, the persisted key store, the local IP, the overlay permission flow
 * and the update file served by the provider. HdmiTest, Start and UpdateTest reuse these helpers
 * through a static import.
 */
package com.norviro.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import java.io.*;
import java.net.*;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Runs Main through the full create, start and resume setup. Each call gives a new activity, so
   * state seen across calls must be stored outside it.
   */
  static Main main() { return Robolectric.buildActivity(Main.class).setup().get(); }
  static ShadowWebView web(Main m) { return shadowOf((WebView) ReflectionHelpers.getField(m, "w")); }
  /**
   * LLAndroid is the name Main registers the bridge under, so this is null if Main has not added
   * it.
   */
  static Main.Bridge bridge(Main m) { return (Main.Bridge) web(m).getJavascriptInterface("LLAndroid"); }

  @Test public void startsWithThePageAndBridgeAndStopsTheBubble() {
    Main m = main();
    assertEquals("file:///android_asset/core/index.html", web(m).getLastLoadedUrl());
    assertNotNull(bridge(m));
    // Starting Main stops the Ov bubble service.
    assertEquals(Ov.class.getName(), shadowOf(m.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void manifestGivesThemeIconBannerAndVersion() {
    Main m = main();
    ApplicationInfo ai = m.getApplicationInfo();
    assertEquals(R.style.T, ai.theme);
    assertEquals(R.mipmap.ic_launcher, ai.icon);
    assertEquals(R.drawable.banner, ai.banner);
    assertNotNull(m.getPackageManager().getApplicationBanner(ai));
    assertEquals(1, bridge(m).version());
  }

  @Test public void providerServesTheCachedUpdate() throws Exception {
    Main m = main();
    try (OutputStream o = new FileOutputStream(new File(m.getCacheDir(), "update.apk"))) { o.write(7); }
    Uri u = Uri.parse("content://com.norviro.live.files/update.apk");
    // The provider must return exactly the one byte written into the cache file.
    assertArrayEquals(new byte[] {7}, m.getContentResolver().openInputStream(u).readAllBytes());
  }

  @Test public void backClosesUnlessThePageHandledIt() {
    Main m = main();
    m.onBackPressed();
    // Back does not finish the activity at once. It evaluates the page's optional LLBack hook, and
    // the callback result decides: "true" means the page handled it, and "false" finishes.
    assertEquals("window.LLBack&&window.LLBack()", web(m).getLastEvaluatedJavascript());
    web(m).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(m.isFinishing());
    web(m).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(m.isFinishing());
  }

  @Test public void keyStoreKeepsValuesAcrossStarts() {
    Main.Bridge b = bridge(main());
    b.kset("a", "1");
    // A null value reads back as an empty string, as a deleted key does.
    b.kset("b", null);
    assertEquals("", b.kget("b"));
    // A second, separate Main still sees "a", so values outlive the activity instance.
    assertEquals("1", bridge(main()).kget("a"));
    b.kdel("a");
    assertEquals("", b.kget("a"));
  }

  @Test public void ipIsASiteLocalAddressOfThisMachineOrEmpty() throws Exception {
    String ip = bridge(main()).ip();
    boolean any = false, found = false;
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      if (ni.isUp() && !ni.isLoopback())
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
          if (a instanceof Inet4Address && a.isSiteLocalAddress()) { any = true; found |= a.getHostAddress().equals(ip); }
    // If no up, non-loopback interface has a site-local IPv4 address, ip() must be empty;
    // otherwise it must equal one of those addresses.
    assertTrue(any ? found : ip.isEmpty());
  }

  @Test public void overlayAsksPermissionThenStartsTheBubble() {
    Main m = main();
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals("perm", bridge(m).overlay());
    // Without the overlay permission, overlay() returns perm and opens the system permission
    // screen. Once allowed, it starts Ov and moves the task to the back.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(m).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    assertEquals("ok", bridge(m).overlay());
    assertEquals(Ov.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
    assertTrue(shadowOf(m).isTaskMovedToBack());
  }

  @Test public void bubbleShowsTheOverlayPageUntilDestroyed() {
    ServiceController<Ov> c = Robolectric.buildService(Ov.class).create().startCommand(0, 1);
    // Ov must run in the foreground, with a notification on channel "ov".
    assertEquals("ov", shadowOf(c.get()).getLastForegroundNotification().getChannelId());
    ShadowWindowManagerImpl wm = Shadow.extract(c.get().getSystemService(WindowManager.class));
    // The first window view is a WebView loading the page with overlay=1, and destroying the
    // service removes it.
    assertEquals("file:///android_asset/core/index.html?overlay=1", shadowOf((WebView) wm.getViews().get(0)).getLastLoadedUrl());
    c.destroy();
    assertTrue(wm.getViews().isEmpty());
  }
}
