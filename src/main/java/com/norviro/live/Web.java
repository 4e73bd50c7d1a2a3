package com.norviro.live;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/* الـ WebView الشفاف اللي يعرض الواجهة: بالشاشة فوق الـ HDMI، وبالفقاعة فوق التطبيقات. */
final class Web {
  static WebView make(Context c, boolean overlay) {
    WebView w = new WebView(c);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    w.setBackgroundColor(Color.TRANSPARENT);
    w.setFocusable(!overlay);
    return w;
  }
}
