/*
 * Stand-in for the TV's HDMI input hardware, which these machines lack (Robolectric has no
 * "tv_input" system service). ports(...) publishes a fake ITvInputManager binder listing the
 * given HDMI passthrough ports for the real TvInputManager; TunedView, a shadow of TvView
 * registered in robolectric.properties, records what the app tuned instead of playing it.
 */
package stubs;

import android.content.Context;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class Hdmi {
  private static String[] ids = {};
  private static boolean[] connected;

  /** One HDMI port per entry, with its id; true = something is connected to it. */
  public static void ports(String[] portIds, boolean[] portConnected) {
    ids = portIds; connected = portConnected;
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, SERVICE);
  }

  private static final ITvInputManager SERVICE = (ITvInputManager) Proxy.newProxyInstance(Hdmi.class.getClassLoader(),
      new Class<?>[] {ITvInputManager.class}, (p, m, a) -> {
        switch (m.getName()) {
          case "getTvInputList": return list();
          case "getTvInputState":
            int k = Arrays.asList(ids).indexOf(a[0]);
            return k >= 0 && connected[k] ? TvInputManager.INPUT_STATE_CONNECTED : TvInputManager.INPUT_STATE_DISCONNECTED;
          default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        }
      });

  private static List<TvInputInfo> list() {
    List<TvInputInfo> list = new ArrayList<>();
    for (String id : ids) {
      TvInputInfo i = Shadow.newInstanceOf(TvInputInfo.class);
      ReflectionHelpers.setField(i, "mId", id);
      ReflectionHelpers.setField(i, "mType", TvInputInfo.TYPE_HDMI);
      list.add(i);
    }
    return list;
  }

  @Implements(TvView.class)
  public static class TunedView extends org.robolectric.shadows.ShadowViewGroup {
    public String input; public Uri channel;
    @Implementation protected void tune(String inputId, Uri channelUri) { input = inputId; channel = channelUri; }
    @Resetter public static void noPorts() { ids = new String[0]; }
  }
}
