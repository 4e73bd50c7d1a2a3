/*
 * Tests the bridge's update2 flow against a local HTTPS server. It covers rejected sources, the
 * install-permission request, a hash match that opens the installer on the cached file, a hash
 * mismatch that deletes the file, and a failed download. Downloads finish after update2 returns,
 * so the tests poll the main looper until the activity start or the page message appears.
 */
package com.norviro.live;

import static com.norviro.live.MainTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import javax.net.ssl.HttpsURLConnection;
import mockwebserver3.*;
import okhttp3.tls.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  static final String SHA = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04"; // of "apk"
  MockWebServer server = new MockWebServer();
  Main m;
  File apk;

  @Before public void serveOverLoopbackHttps() throws Exception {
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate()).build();
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory());
    server.useHttps(tls.sslSocketFactory());
    // Port 0 lets the system pick a free loopback port, and server.url then carries that port.
    server.start(InetAddress.getLoopbackAddress(), 0);
    m = main();
    apk = new File(m.getCacheDir(), "update.apk");
    // Install permission is granted up front, so update2 gets past that check unless a test takes
    // it back.
    shadowOf(m.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After public void stop() { server.close(); }

  void waitFor(java.util.function.BooleanSupplier done) throws Exception {
    // Polls up to 200 times, 25 ms apart (about 5 s). Each pass idles the main looper so posted
    // callbacks run, and the test fails if done is still false.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(done.getAsBoolean());
  }

  String download(String sha, MockResponse r) throws Exception {
    server.enqueue(r);
    return bridge(m).update2(server.url("/tv.apk").toString(), sha);
  }

  @Test public void refusesBadSourcesAndAsksForInstallPermission() {
    // A plain http URL is refused even on loopback. An empty hash alone is not refused, as
    // failedDownloadSaysSo shows.
    assertEquals("bad", bridge(m).update2("http://127.0.0.1/tv.apk", ""));
    // A hash that is not 64 hex characters, here "abc", is refused.
    assertEquals("bad", bridge(m).update2("https://updates.example/tv/", "abc"));
    shadowOf(m.getPackageManager()).setCanRequestPackageInstalls(false);
    // A well-formed hash passes, so only the missing install permission stops it, and the
    // unknown-sources screen opens for this package.
    assertEquals("perm", bridge(m).update2("https://updates.example/tv/", SHA));
    Intent i = shadowOf(m).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals("package:com.norviro.live", i.getDataString());
  }

  @Test public void rightShaDownloadsAndOpensTheInstaller() throws Exception {
    assertEquals("ok", download(SHA, new MockResponse.Builder().body("apk").build()));
    // update2 has already returned ok, and the installer intent shows up later, so the test waits
    // for it.
    waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
    Intent i = shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("content://com.norviro.live.files/update.apk", i.getDataString());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertEquals("apk", Files.readString(apk.toPath()));
  }

  @Test public void wrongShaDeletesTheFileAndSaysSo() throws Exception {
    // Sixty-four zeros cannot match the served body, so the file must be gone and the mismatch
    // message shown in the page.
    download("0".repeat(64), new MockResponse.Builder().body("apk").build());
    waitFor(() -> String.valueOf(web(m).getLastEvaluatedJavascript()).contains("ما طابق البصمة"));
    assertFalse(apk.exists());
  }

  @Test public void failedDownloadSaysSo() throws Exception {
    // A 404 ends in the download-failure message, and the empty hash is not rejected up front.
    download("", new MockResponse.Builder().code(404).build());
    waitFor(() -> String.valueOf(web(m).getLastEvaluatedJavascript()).contains("ما قدرت أنزّل"));
  }
}
