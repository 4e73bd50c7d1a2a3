package com.norviro.live;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import stubs.Hdmi;

/* The start (README): the real Main under Robolectric, with two HDMI ports on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    Hdmi.ports(new String[] {"hdmi1", "hdmi2"}, new boolean[] {false, true});
    Main m = Robolectric.buildActivity(Main.class).setup().get();
    WebView w = ReflectionHelpers.getField(m, "w");
    Main.Bridge b = (Main.Bridge) shadowOf(w).getJavascriptInterface("LLAndroid");
    System.out.println("loaded " + shadowOf(w).getLastLoadedUrl() + "\ninputs()=" + b.inputs() + " hdmi(0)=" + b.hdmi(0)
        + " tuned " + Shadow.<Hdmi.TunedView>extract(ReflectionHelpers.getField(m, "tv")).input + " ip()=" + b.ip() + " version()=" + b.version());
  }
}
