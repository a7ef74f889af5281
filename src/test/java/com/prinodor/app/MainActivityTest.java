/*
 * Each test builds a fresh AppDriver and works MainActivity from outside: through bridge calls,
 * key events, WebView client callbacks, intents and real HTTP requests to the loopback servers. It
 * then checks the URLs loaded, the last JavaScript evaluated, started activities and files in the
 * app's directories. The sign-in tests use loopback port 4000 for the callback listener, and one
 * of them holds that port itself.
 */
package com.prinodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebugSwitchWebView.class)
public class MainActivityTest {
  /** Records the remote debugging switch, which Robolectric's WebView ignores. */
  @Implements(WebView.class)
  public static class DebugSwitchWebView extends ShadowWebView {
    /**
     * Stays null until the activity calls the switch, so the first test can tell "off" from "never
     * set".
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }
  }

  @Test
  public void startLoadsTheLocalSiteOnce() throws Exception {
    AppDriver app = new AppDriver();
    // Remote debugging must have been switched off during setup.
    assertEquals(false, DebugSwitchWebView.debugging);
    assertEquals("file:///android_asset/splash.html", app.web().getLastLoadedUrl());
    String url = app.startSite();
    int port = app.sitePort();
    // The site is loaded with tv=1, and history is cleared so Back does not return to the splash.
    assertEquals("http://127.0.0.1:" + port + "/?tv=1", url);
    assertTrue(app.web().wasClearHistoryCalled());
    HttpURLConnection ping = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/koma").openConnection();
    // Only the first line of the answer is compared, so the body may carry more lines.
    assertEquals("{\"koma\":true}", new String(ping.getInputStream().readAllBytes(), "UTF-8").split("\n")[0]);
    assertTrue(new String(app.activity.getAssets().open("splash.html").readAllBytes(), "UTF-8")
        .contains("window.setStatus"));
  }

  @Test
  public void bridgeAnswersVersionStatusAndExit() throws Exception {
    AppDriver app = new AppDriver();
    assertEquals("1.9.0-tv", app.bridge("version"));
    JSONObject status = new JSONObject((String) app.bridge("updateStatus"));
    assertEquals("1.9.0-tv", status.getString("current"));
    // Right after launch the installed build must not be reported as outdated.
    assertFalse(status.getBoolean("outdated"));
    assertTrue(status.has("latest") && status.has("state"));
    app.bridge("exit");
    assertTrue(app.activity.isFinishing());
  }

  private static JSONObject voiceEvent(AppDriver app) throws Exception {
    String js = app.lastScript();
    assertTrue(js, js.contains("'koma:tv-voice'"));
    // Cuts the JSON out of the dispatched event: for a script ending "{detail:{"token":"t1"}}));"
    // the start is just past the 8-character "{detail:" and the end is the last "}));", giving
    // {"token":"t1"}.
    return new JSONObject(js.substring(js.indexOf("{detail:") + 8, js.lastIndexOf("}));")));
  }

  @Test
  public void voiceSearchAnswersWithTheToken() throws Exception {
    AppDriver app = new AppDriver();
    // With no speech recognizer resolvable, voice search is unavailable and says so at once.
    assertEquals(false, app.bridge("canVoiceSearch"));
    app.bridge("startVoiceSearch", "t0");
    assertEquals("unavailable", voiceEvent(app).getString("error"));

    ResolveInfo recognizer = new ResolveInfo();
    recognizer.activityInfo = new ActivityInfo();
    recognizer.activityInfo.packageName = "com.example.speech";
    recognizer.activityInfo.name = "Recognizer";
    // Registering a resolvable recognizer activity makes the next request launch it.
    shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    app.bridge("startVoiceSearch", "t1");
    Intent launched = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, launched.getAction());
    // A request while t1 is still open is answered at once for t2 with "busy", and t1 stays
    // pending.
    app.bridge("startVoiceSearch", "t2");
    assertEquals("t2", voiceEvent(app).getString("token"));
    assertEquals("busy", voiceEvent(app).getString("error"));

    ArrayList<String> matches = new ArrayList<>(List.of("one piece"));
    shadowOf(app.activity).receiveResult(launched, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches));
    // The result is handled on the main looper, so it must be idled before the event is read back.
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject result = voiceEvent(app);
    assertEquals("t1", result.getString("token"));
    assertEquals("one piece", result.getString("text"));
    assertEquals("", result.getString("error"));

    app.bridge("startVoiceSearch", "t3");
    launched = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    shadowOf(app.activity).receiveResult(launched, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("t3", voiceEvent(app).getString("token"));
    assertEquals("cancelled", voiceEvent(app).getString("error"));
  }

  /** Sends one key event and returns the key the page got, or null. */
  private static String key(AppDriver app, int action, int code, int repeat) {
    // Sets the last script to the sentinel "none"; if it is still "none" after the key, the page
    // got nothing.
    app.webView.evaluateJavascript("none", null);
    long now = SystemClock.uptimeMillis();
    app.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat));
    String js = app.lastScript();
    // Takes the word from the key("...") call: a script ending key("left") gives "left".
    return js.equals("none") ? null : js.replaceAll(".*key\\(\"(\\w+)\"\\)", "$1");
  }

  private static void wait(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void remoteKeysReachThePage() throws Exception {
    AppDriver app = new AppDriver();
    assertEquals("left", key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
    wait(40);
    // Held-key repeats are throttled: repeat 1 after 40 ms is dropped, repeat 2 after another 40
    // ms gets through, and the release sends nothing.
    assertNull(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
    wait(40);
    assertEquals("left", key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 2));
    assertNull(key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));

    // Centre sends nothing on press; a short press is sent as "center" on release, and nothing
    // more follows within a second.
    assertNull(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    wait(100);
    assertEquals("center", key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    app.webView.evaluateJavascript("none", null);
    wait(1000);
    assertEquals("none", app.lastScript());
    key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
    wait(600);
    // Holding centre for 600 ms sends "hold" while the key is down, and the release still sends
    // "center".
    assertTrue(app.lastScript().contains("key(\"hold\")"));
    assertEquals("center", key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));

    assertEquals("playpause", key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
    // Play/pause is sent on the first press only; its repeat is dropped.
    assertNull(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
    assertEquals("menu", key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));

    assertNull(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
    key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
    app.bridge("setTextEntry", true);
    // Enter never reaches the page as a key; with text entry on, the release is not sent either.
    assertNull(key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
    assertNull(key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
  }

  @Test
  public void fullscreenVideoShowsOnceAndBackHidesIt() {
    AppDriver app = new AppDriver();
    WebChromeClient chrome = app.web().getWebChromeClient();
    View video = new View(app.activity);
    boolean[] hidden = new boolean[2];
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, app.webView.getVisibility());
    assertNotNull(video.getParent());
    // A second fullscreen view while one is shown is refused at once through its own callback, and
    // the first stays up.
    chrome.onShowCustomView(new View(app.activity), () -> hidden[1] = true);
    assertTrue(hidden[1]);
    assertFalse(hidden[0]);
    // Back first closes the fullscreen view, detaches it and shows the WebView again.
    app.activity.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, app.webView.getVisibility());
  }

  @Test
  public void backAsksThePageThenHistory() {
    AppDriver app = new AppDriver();
    app.web().setCanGoBack(true);
    app.activity.onBackPressed();
    assertTrue(app.lastScript().contains("window.__komaBack"));
    // The page's answer decides: "true" means the page handled Back; "false" makes the activity go
    // back in WebView history, without finishing.
    app.web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, app.web().getGoBackInvocations());
    app.activity.onBackPressed();
    app.web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, app.web().getGoBackInvocations());
    assertFalse(app.activity.isFinishing());
  }

  @Test
  public void housekeepingLogsWritesConfigAndHoldsTheMulticastLock() throws Exception {
    AppDriver app = new AppDriver();
    Field lockField = MainActivity.class.getDeclaredField("roomMulticastLock");
    lockField.setAccessible(true);
    // The lock is a static field, read with get(null); setup must have acquired it.
    WifiManager.MulticastLock lock = (WifiManager.MulticastLock) lockField.get(null);
    assertTrue(lock.isHeld());
    app.startSite();
    File files = app.activity.getFilesDir();
    assertEquals("YOUR_OPENSUBTITLES_API_KEY",
        new JSONObject(Files.readString(new File(files, "opensubtitles.json").toPath())).getString("apiKey"));
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    try {
      // The default handler the app installed must log the exception before it passes it on.
      handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    } catch (Exception ignored) {
      // The chained handler of the platform may rethrow.
    }
    String log = Files.readString(new File(files, "koma-log.txt").toPath());
    assertTrue(log, log.contains("app opening, build 1.9.0-tv"));
    assertTrue(log, log.contains("loading the site in the webview"));
    assertTrue(log, log.contains("uncaught exception on") && log.contains("boom"));
    // The log is also written into the external files dir.
    assertTrue(new File(app.activity.getExternalFilesDir(null), "koma-log.txt").exists());
    app.controller.pause().stop().destroy();
    // Destroying the activity releases the lock and clears the static field.
    assertFalse(lock.isHeld());
    assertNull(lockField.get(null));
  }

  private static HttpURLConnection get(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the test sees the 302 and its Location header.
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  @Test
  public void signInRedirectIsReroutedToTheSite() throws Exception {
    AppDriver app = new AppDriver();
    app.startSite();
    int port = app.sitePort();
    String authorize = "https://anilist.co/api/v2/oauth/authorize?client_id=1&response_type=code";
    // A provider's authorize URL is not loaded in the WebView; it goes to an external browser as
    // ACTION_VIEW.
    assertTrue(app.navigate(authorize));
    Intent browser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(authorize, browser.getDataString());

    HttpURLConnection callback = get("http://127.0.0.1:4000/auth/anilist?code=abc&state=x");
    assertEquals(302, callback.getResponseCode());
    String redirect = callback.getHeaderField("Location");
    // The provider path and query are kept as they were when rewritten to the app's scheme.
    assertEquals("app.koma.stream.tv://auth/anilist?code=abc&state=x", redirect);
    assertEquals(404, get("http://127.0.0.1:4000/other").getResponseCode());

    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    // The callback intent loads the same path on the local site, with tv=1 placed before the
    // provider's query.
    assertEquals("http://127.0.0.1:" + port + "/auth/anilist?tv=1&code=abc&state=x",
        app.web().getLastLoadedUrl());
    OAuthCallbackServer again = OAuthCallbackServer.start(4000);
    // Port 4000 can be bound again after the callback was handled.
    assertNotNull(again);
    again.stop();
    // Local-site links stay inside the WebView.
    assertFalse(app.navigate("http://127.0.0.1:" + port + "/library"));
  }

  @Test
  public void signInWithThePortTakenFiresSyncError() throws Exception {
    AppDriver app = new AppDriver();
    // A plain socket occupies port 4000, so the listener cannot start. The app then reports a sync
    // error to the page and opens no browser.
    try (ServerSocket taken = new ServerSocket(4000, 1, java.net.InetAddress.getLoopbackAddress())) {
      assertNull(OAuthCallbackServer.start(4000));
      assertTrue(app.navigate("https://myanimelist.net/v1/oauth2/authorize?client_id=1"));
    }
    assertTrue(app.lastScript().contains("'koma:sync-error'"));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test
  public void callbackBeforeTheSiteIsHeldAndReplayed() throws Exception {
    // A callback that arrives at launch is held until the local site is up, then loaded there.
    AppDriver app = new AppDriver(new Intent(Intent.ACTION_VIEW,
        Uri.parse("app.koma.stream.tv://auth/myanimelist?code=held")));
    String url = app.startSite();
    assertEquals("http://127.0.0.1:" + app.sitePort() + "/auth/myanimelist?tv=1&code=held", url);
  }
}
