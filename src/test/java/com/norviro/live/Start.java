/*
 * Runs the real Main with two ports, only the second connected. It prints the loaded page,
 * inputs(), hdmi(0), the tuned input, ip() and version() rather than asserting on them.
 */
package com.norviro.live;

import static com.norviro.live.MainTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import stubs.Hdmi;

/* The start (README): the real Main under Robolectric, with two HDMI ports on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    Hdmi.ports(new String[] {"hdmi1", "hdmi2"}, new boolean[] {false, true});
    Main m = main();
    Main.Bridge b = bridge(m);
    // Concatenation is evaluated left to right, so hdmi(0) tunes before the tuned input is read,
    // which should then be hdmi2.
    System.out.println("loaded " + web(m).getLastLoadedUrl() + "\ninputs()=" + b.inputs() + " hdmi(0)=" + b.hdmi(0)
        + " tuned " + Shadow.<Hdmi.TunedView>extract(ReflectionHelpers.getField(m, "tv")).input + " ip()=" + b.ip() + " version()=" + b.version());
  }
}
