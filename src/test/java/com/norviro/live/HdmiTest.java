/*
 * Checks how the bridge's inputs() and hdmi(n) choose and tune an HDMI port, reading the result
 * from the TvView shadow held in Main's tv field.
 */
package com.norviro.live;

import static com.norviro.live.MainTest.*;
import static org.junit.Assert.*;

import android.media.tv.TvContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import stubs.Hdmi;

@RunWith(RobolectricTestRunner.class)
public class HdmiTest {
  @Test public void tunesTheChosenPortClampedOrTheConnectedOne() {
    Hdmi.ports(new String[] {"h1", "h2", "h3"}, new boolean[] {false, true, false});
    Main m = main();
    Main.Bridge b = bridge(m);
    Hdmi.TunedView tv = Shadow.extract(ReflectionHelpers.getField(m, "tv"));
    assertEquals(3, b.inputs());
    // With three ports, 3 picks the third port, h3, even though h3 is not connected.
    assertEquals("ok", b.hdmi(3));
    assertEquals("h3", tv.input);
    assertEquals(TvContract.buildChannelUriForPassthroughInput("h3"), tv.channel);
    // 9 is clamped to the last port, so after hdmi(1) and then hdmi(9) the final tune is h3 again.
    b.hdmi(1); b.hdmi(9);
    assertEquals("h3", tv.input);
    // 0 asks for the connected port, and only h2 is connected.
    assertEquals("ok", b.hdmi(0));
    assertEquals("h2", tv.input);
  }

  @Test public void noneWithoutAConnectedPortOrWithoutPorts() {
    Hdmi.ports(new String[] {"h1", "h2"}, new boolean[] {false, false});
    assertEquals("none", bridge(main()).hdmi(0));
    Hdmi.ports(new String[0], new boolean[0]);
    Main.Bridge b = bridge(main());
    assertEquals(0, b.inputs());
    assertEquals("none", b.hdmi(1));
  }
}
