package com.norviro.live;

import static org.junit.Assert.*;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test public void startsWithThePageAndBridge() {
    Main m = Robolectric.buildActivity(Main.class).setup().get();
    ShadowWebView w = Shadows.shadowOf((WebView) ReflectionHelpers.getField(m, "w"));
    assertEquals("file:///android_asset/core/index.html", w.getLastLoadedUrl());
    assertTrue(w.getJavascriptInterface("LLAndroid") instanceof Main.Bridge);
  }
}
