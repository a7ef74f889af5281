/*
 * Hosts a full-screen WebView that shows a bundled splash page, starts an embedded Node.js
 * project, and polls a port file and a local HTTP endpoint until the site answers; it then loads
 * the site from the loopback address. The page calls native code through a bridge object for
 * update status, immersive mode, voice search, text entry and exit. Native code pushes results and
 * keys back into the page with evaluateJavascript. Remote-control keys become named keys sent to a
 * page hook, with d-pad repeats throttled and a long center press adding "hold". Account sign-in
 * opens an external browser with a loopback listener, and redirects arriving by intent or
 * navigation are rerouted to the local site, held back while its port is unknown.
 */
package com.prinodor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.janeasystems.rn_nodejs_mobile.RNNodeJsMobileModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request code for the speech recognizer; onActivityResult ignores results that carry any other
   * code.
   */
  private static final int VOICE_SEARCH_REQUEST = 7001;

  private WebView webView;
  private FrameLayout rootLayout;
  /**
   * Non-null exactly while a fullscreen video view is attached to rootLayout; onBackPressed checks
   * it to close the video before anything else.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  private VideoChromeClient videoChromeClient;
  /**
   * Guards the splash's onPageFinished so the Node project is started only once, even if the
   * splash page loads again.
   */
  private boolean serversStarted;
  /**
   * True until the first non-splash page finishes loading, at which point the history is cleared
   * once.
   */
  private boolean startupSplash = true;
  /**
   * Sign-in callback URL waiting for the site's port; set from the launch intent or by
   * handleAuthCallback when no port is known, and consumed by waitForSite once the site answers.
   */
  private String pendingAuthCallback;
  /**
   * Static, so it is shared across activity instances; acquired in onCreate and released in
   * onDestroy.
   */
  private static WifiManager.MulticastLock roomMulticastLock;

  /**
   * Appends one timestamped line to a log file in internal storage and, when available, in the
   * app's external files directory, then to logcat. Each file is opened and closed per call, and
   * write failures are swallowed so logging never throws into the caller.
   */
  static void trace(Context context, String message) {
    String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
        .format(new Date()) + " " + message + "\n";
    try {
      OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "koma-log.txt"), true);
      out.write(line.getBytes());
      out.close();
    } catch (Exception ignored) {
    }
    try {
      File external = context.getExternalFilesDir(null);
      if (external != null) {
        OutputStream out = new FileOutputStream(new File(external, "koma-log.txt"), true);
        out.write(line.getBytes());
        out.close();
      }
    } catch (Exception ignored) {
    }
    Log.d("KomaApp", message);
  }

  /**
   * The full stack trace is rendered to text and appended after the message as one log entry.
   */
  static void traceThrowable(Context context, String message, Throwable e) {
    StringWriter text = new StringWriter();
    e.printStackTrace(new PrintWriter(text));
    trace(context, message + ": " + text);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the app is launched by the sign-in redirect, the site is not running yet, so the URL is
    // kept for waitForSite to replay.
    Uri startupUri = getIntent() == null ? null : getIntent().getData();
    if (startupUri != null && "app.koma.stream.tv".equals(startupUri.getScheme())) {
      pendingAuthCallback = startupUri.toString();
    }
    // The previous handler is chained so the platform's normal crash handling still runs after the
    // failure is logged.
    Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
      traceThrowable(MainActivity.this, "uncaught exception on " + thread.getName(), failure);
      if (previousHandler != null) previousHandler.uncaughtException(thread, failure);
    });
    trace(this, "app opening, build 1.9.0-tv");
    // API 30+ uses setDecorFitsSystemWindows; older releases use layout flags to draw behind the
    // system bars.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // Short-edges mode lets content extend into the display cutout on API 28 and later.
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(params);
    }
    // Must run before setContentView below, or the window feature request is rejected.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(Color.BLACK);
    webView = new WebView(this);
    rootLayout.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(rootLayout);
    // The listener is set only after the prompt exists, since onUpdateState uses it; runOnUiThread
    // runs the state at once on the UI thread or posts it otherwise.
    updateManager = new UpdateManager(this, null);
    updatePrompt = new UpdatePrompt(this, new UpdatePrompt.Callbacks() {
      @Override public void onUpdateNow(File apk, String expectedSha256) {
        installUpdate(apk, expectedSha256);
      }
      @Override public void onLater() { updateManager.defer(); }
      @Override public void onRetry() { updateManager.retry(); }
    });
    updateManager.setListener(state -> runOnUiThread(() -> onUpdateState(state)));
    updateManager.check(false);
    applyImmersive(true);

    // Remote debugging only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
        (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Lets the site start video playback without a touch gesture, which a remote cannot supply.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);

    videoChromeClient = new VideoChromeClient();
    webView.setWebViewClient(new AccountWebViewClient());
    webView.setWebChromeClient(videoChromeClient);
    // Exposed to pages as window.KomaAndroid; bridge methods run on a WebView background thread,
    // which is why the ones that touch views post to the UI thread.
    webView.addJavascriptInterface(new KomaBridge(), "KomaAndroid");
    // The splash must load first: its onPageFinished is what triggers startServers.
    webView.loadUrl("file:///android_asset/splash.html");
    trace(this, "webview ready");
    acquireRoomMulticastLock();
  }

  /**
   * Overwrites the config file with a single apiKey field on every server start, before Node runs;
   * a failure is only logged and startup continues.
   */
  private void prepareOpenSubtitlesConfig() {
    File config = new File(getFilesDir(), "opensubtitles.json");
    try {
      String json = new JSONObject()
          .put("apiKey", "YOUR_OPENSUBTITLES_API_KEY").toString();
      FileOutputStream out = new FileOutputStream(config, false);
      out.write(json.getBytes("UTF-8"));
      out.close();
    } catch (Exception e) {
      traceThrowable(this, "could not prepare OpenSubtitles", e);
    }
  }

  /**
   * Runs on the UI thread from postDelayed. A start failure is logged and rethrown, so it reaches
   * the uncaught-exception handler set in onCreate.
   */
  private void startServers() {
    prepareOpenSubtitlesConfig();
    splashStatus("Starting Koma…");
    try {
      trace(this, "starting node runtime");
      // A stale port file must not be mistaken for a live server.
      try {
        // Deleting it makes sitePort return 0 until main.js writes a fresh port.
        new File(getFilesDir(), "koma-site.port").delete();
      } catch (Exception ignored) {
      }
      new RNNodeJsMobileModule(getApplicationContext()).startNodeProject("main.js");
      trace(this, "node start requested, waiting for the site");
    } catch (Throwable e) {
      traceThrowable(this, "node start threw", e);
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw new RuntimeException(e);
    }
    // Polling happens on its own thread, so this returns at once.
    waitForSite();
  }

  /**
   * Holds a Wi-Fi multicast lock so multicast packets are received; it is not reference counted,
   * so one release frees it. Any failure leaves it unheld without notice.
   */
  private void acquireRoomMulticastLock() {
    try {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi == null) return;
      roomMulticastLock = wifi.createMulticastLock("koma-room");
      roomMulticastLock.setReferenceCounted(false);
      roomMulticastLock.acquire();
    } catch (Exception ignored) {
    }
  }

  // Status shown on the local splash page while the server boots.
  private void splashStatus(final String text) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // webView is nulled in onDestroy, and posted runnables can still run afterwards.
        if (webView == null) return;
        // JSONObject.quote turns the text into an escaped JS string literal, and the typeof test
        // keeps pages without setStatus from throwing.
        String js = "if (typeof window.setStatus === 'function') window.setStatus("
            + JSONObject.quote(text) + ");";
        webView.evaluateJavascript(js, null);
      }
    });
  }

  // Poll for main.js to publish its port and start answering, up to about a
  // minute, then load the real site into the webview or leave an error.
  private void waitForSite() {
    new Thread(new Runnable() {
      @Override public void run() {
        // 120 attempts with a 500 ms sleep between failures gives about a minute, plus up to 3 s
        // of ping timeouts per attempt.
        for (int attempt = 0; attempt < 120; attempt += 1) {
          int port = sitePort();
          // Both steps are needed: the port file shows main.js wrote a port, and the ping shows a
          // server there answers.
          if (port > 0 && pingSite(port)) {
            runOnUiThread(new Runnable() {
              @Override public void run() {
                if (webView == null) return;
                trace(MainActivity.this, "loading the site in the webview");
                splashStatus("Almost ready…");
                // Read and cleared on the UI thread, so the callback is replayed once and replaces
                // the plain site load.
                String pendingCallback = pendingAuthCallback;
                pendingAuthCallback = null;
                if (pendingCallback != null) handleAuthCallback(pendingCallback);
                else webView.loadUrl("http://127.0.0.1:" + port + "/?tv=1");
              }
            });
            return;
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
          }
        }
        trace(MainActivity.this, "the site never answered after a minute");
        splashStatus("Koma didn't start. Check the app's diagnostic log.");
      }
    }).start();
  }

  /**
   * Reads the first line of the port file as a positive integer: "8123" gives 8123, while a
   * missing file, empty file, non-number or value of 0 or less all give 0.
   */
  private int sitePort() {
    File file = new File(getFilesDir(), "koma-site.port");
    if (!file.exists()) return 0;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      try {
        int port = Integer.parseInt(reader.readLine().trim());
        return port > 0 ? port : 0;
      } finally {
        reader.close();
      }
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * GETs /api/koma with 1.5 s connect and read timeouts. Refused connections, timeouts and error
   * status codes throw from getInputStream and yield false.
   */
  private boolean pingSite(int port) {
    try {
      HttpURLConnection connection =
          (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/koma").openConnection();
      connection.setConnectTimeout(1500);
      connection.setReadTimeout(1500);
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String body = reader.readLine();
        reader.close();
        // Only the first line is checked, for a quoted "koma" token such as {"koma":true}.
        boolean ok = body != null && body.contains("\"koma\"");
        if (ok) trace(this, "site answered on " + port + ": " + body);
        return ok;
      } finally {
        connection.disconnect();
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  // --- In-app updates ----------------------------------------------------
  private UpdateManager updateManager;
  private UpdatePrompt updatePrompt;

  private void onUpdateState(UpdateManager.State state) {
    // Update states can arrive after the activity is finishing or destroyed, or after onDestroy
    // has cleared the prompt.
    if (activityGone() || updatePrompt == null) return;
    if (state.kind == UpdateManager.Kind.UP_TO_DATE) {
      if (updatePrompt.isShowing()) updatePrompt.dismiss();
      return;
    }
    // A prompt already on screen follows every state; otherwise only an
    // actionable state that the update manager allows is shown.
    if (updatePrompt.isShowing()) {
      updatePrompt.show(state);
    } else if (state.actionable() && updateManager.shouldShowPrompt()) {
      updatePrompt.show(state);
    }
  }

  private boolean activityGone() {
    return isFinishing() || isDestroyed();
  }

  // Hand the staged APK to the installer.
  private void installUpdate(File apk, String expectedSha256) {
    if (activityGone()) return;
    UpdateInstaller.Result result = UpdateInstaller.install(this, apk, expectedSha256);
    if (result.needsInstallPermission) {
      updatePrompt.setPermissionMessage(result.error);
    } else if (!result.error.isEmpty()) {
      updatePrompt.setInstallError(result.error);
    } else {
      updatePrompt.dismissAfterInstall();
    }
  }

  /**
   * Token of the single in-flight recognition; non-null from launch until finishVoiceSearch clears
   * it.
   */
  private String voiceSearchToken;

  /**
   * Asks for free-form speech and at most one result.
   */
  private android.content.Intent voiceSearchIntent() {
    return new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
  }

  private boolean voiceSearchAvailable() {
    try {
      // True only when some installed activity resolves the recognizer intent.
      return voiceSearchIntent().resolveActivity(getPackageManager()) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void launchVoiceSearch(String token) {
    if (activityGone()) return;
    if (voiceSearchToken != null) {
      // A second request is answered "busy" under its own token, and the in-flight token is left
      // untouched.
      dispatchVoiceSearch(token, "", "busy");
      return;
    }
    // Stored before the availability check so finishVoiceSearch reports "unavailable" or
    // "launch_failed" under this token and frees the slot.
    voiceSearchToken = token;
    if (!voiceSearchAvailable()) {
      finishVoiceSearch("", "unavailable");
      return;
    }
    try {
      startActivityForResult(voiceSearchIntent(), VOICE_SEARCH_REQUEST);
    } catch (Exception ignored) {
      finishVoiceSearch("", "launch_failed");
    }
  }

  private void dispatchVoiceSearch(String token, String text, String error) {
    // Without a token the page could not match the event to its request, so nothing is sent.
    if (token == null || token.isEmpty()) return;
    try {
      // Fires a koma:tv-voice event whose detail is {token, text, error}; an empty error string
      // marks success.
      String js = "window.dispatchEvent(new CustomEvent('koma:tv-voice',{detail:"
          + new JSONObject().put("token", token).put("text", text).put("error", error).toString()
          + "}));";
      runOnUiThread(new Runnable() {
        @Override public void run() {
          if (webView != null) webView.evaluateJavascript(js, null);
        }
      });
    } catch (Exception ignored) {
    }
  }

  private void finishVoiceSearch(String text, String error) {
    String token = voiceSearchToken;
    if (token == null) return;
    // Cleared before dispatching so the page can start a new search as soon as it receives the
    // event.
    voiceSearchToken = null;
    dispatchVoiceSearch(token, text, error);
  }

  // Hide the system bars so the webview takes the whole screen, or show them again.
  private void applyImmersive(boolean immersive) {
    View decor = getWindow().getDecorView();
    if (immersive) {
      // API 30+ hides both bars and lets a swipe show them briefly; older releases use sticky
      // immersive flags to the same end.
      if (Build.VERSION.SDK_INT >= 30) {
        android.view.WindowInsetsController controller =
            getWindow().getInsetsController();
        if (controller != null) {
          controller.hide(android.view.WindowInsets.Type.statusBars()
              | android.view.WindowInsets.Type.navigationBars());
          controller.setSystemBarsBehavior(
              android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else {
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } else {
      if (Build.VERSION.SDK_INT >= 30) {
        android.view.WindowInsetsController controller =
            getWindow().getInsetsController();
        if (controller != null) controller.show(
            android.view.WindowInsets.Type.statusBars()
                | android.view.WindowInsets.Type.navigationBars());
      } else {
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }
  }

  // Minimum gap between delivered repeats of a held d-pad key.
  private static final long REPEAT_MS = 70;

  /**
   * Only the four directions are throttled; the other mapped keys fire once per press.
   */
  private boolean isPad(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        || keyCode == KeyEvent.KEYCODE_DPAD_UP
        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
  }

  // Android key -> remote key name understood by the page's bridge.
  private String remoteKey(int keyCode, KeyEvent event) {
    // Enter, numpad Enter and gamepad A all map to "center"; null leaves a key to the default
    // dispatch.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP: return "up";
      case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
      case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
      case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A: return "center";
      case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
      case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "playpause";
      case KeyEvent.KEYCODE_MEDIA_NEXT: return "next";
      case KeyEvent.KEYCODE_BACK: return "back";
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_HELP: return "menu";
      default: return null;
    }
  }

  private void sendKey(String key) {
    // A key pressed before the page installs window.__komaTv is dropped.
    final String js = "window.__komaTv && window.__komaTv.key(" + JSONObject.quote(key) + ")";
    // JSONObject.quote makes the key a JS string literal, and evaluateJavascript has to run on the
    // UI thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (webView != null) webView.evaluateJavascript(js, null);
      }
    });
  }

  /**
   * Pending long-press task; non-null only between a center press and either its 600 ms timeout or
   * the release.
   */
  private Runnable holdKey = null;
  /**
   * Uptime of the last d-pad key delivered to the page, used to space out repeats.
   */
  private long lastPadKey = 0;

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();
    // While the page has asked for text entry, Enter reaches the focused field and keyboard
    // normally instead of becoming "center".
    if (textEntryRequested && (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
      return super.dispatchKeyEvent(event);
    }
    String key = remoteKey(code, event);
    if (key == null) return super.dispatchKeyEvent(event);
    int action = event.getAction();
    if (action == KeyEvent.ACTION_DOWN) {
      if (isPad(code)) {
        // Deliver the first press at once, then throttle repeats so holding a
        // direction moves on a steady beat.
        long now = SystemClock.uptimeMillis();
        // Worked example: a press at 0 ms sends and sets last to 0; repeats at 40, 80, 120 and 160
        // ms send only at 80 (80 ≥ 70) and 160 (80 after the last send).
        if (event.getRepeatCount() == 0) {
          sendKey(key);
          lastPadKey = now;
        } else if (now - lastPadKey >= REPEAT_MS) {
          sendKey(key);
          lastPadKey = now;
        }
        return true;
      }
      if ("center".equals(key)) {
        // A center long-press also sends "hold"; the release below always sends "center".
        if (event.getRepeatCount() == 0) {
          // On timeout it clears itself first, so the later release finds nothing to cancel and
          // just sends "center".
          holdKey = new Runnable() {
            @Override public void run() {
              holdKey = null;
              sendKey("hold");
            }
          };
          // ui is bound to the main looper, so the hold runs on the UI thread.
          ui.postDelayed(holdKey, 600);
        }
        return true;
      }
      // Back, media and menu keys reach the page once per press; their repeats are consumed.
      if (event.getRepeatCount() == 0) sendKey(key);
      return true;
    }
    // A release before 600 ms cancels the pending hold, so a short press yields only "center".
    if (action == KeyEvent.ACTION_UP && "center".equals(key)) {
      if (holdKey != null) {
        ui.removeCallbacks(holdKey);
        holdKey = null;
      }
      sendKey("center");
      return true;
    }
    // Every other event of a mapped key, such as d-pad releases, is consumed without reaching the
    // default dispatch.
    return true;
  }

  /**
   * At most one loopback listener is alive at a time; it is replaced on each sign-in and stopped
   * when a callback arrives or the activity is destroyed.
   */
  private OAuthCallbackServer oauthCallbackServer;

  // Anime-sync accounts authorize in the browser. Start the loopback listener
  // on port 4000 before launching that browser.
  private void openAccountAuth(String url) {
    try {
      // Stopping the previous listener first frees port 4000 for the new one.
      stopOAuthCallbackServer();
      oauthCallbackServer = OAuthCallbackServer.start(4000);
      // A null start is reported to the page as a koma:sync-error event, and the browser is not
      // opened.
      if (oauthCallbackServer == null) {
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('koma:sync-error',"
            + "{detail:'The sign-in callback could not start. Close any app using port 4000 "
            + "and try again.'}))", null);
        return;
      }
      android.content.Intent intent =
          new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
      // BROWSABLE limits the choice to activities that accept links opened from a browser.
      intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    } catch (Exception e) {
      stopOAuthCallbackServer();
      traceThrowable(this, "could not open account sign-in", e);
    }
  }

  private void stopOAuthCallbackServer() {
    if (oauthCallbackServer == null) return;
    oauthCallbackServer.stop();
    oauthCallbackServer = null;
  }

  private void handleAuthCallback(String url) {
    if (activityGone()) return;
    // Stopped before validation, so the listener closes even when the URL is then rejected.
    stopOAuthCallbackServer();
    Uri uri;
    try { uri = Uri.parse(url); } catch (Exception e) {
      traceThrowable(this, "bad account callback", e);
      return;
    }
    if (!"app.koma.stream.tv".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return;
    String provider = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
    if (!"anilist".equals(provider) && !"myanimelist".equals(provider)) return;
    int port = sitePort();
    // Without a port the site is not up yet; waitForSite replays the saved URL once it answers.
    if (port <= 0) { pendingAuthCallback = url; return; }
    StringBuilder query = new StringBuilder("tv=1");
    String encoded = uri.getEncodedQuery();
    if (encoded != null && !encoded.isEmpty()) {
      if (query.length() > 0) query.append('&');
      query.append(encoded);
    }
    StringBuilder target = new StringBuilder()
        .append("http://127.0.0.1:").append(port).append("/auth/").append(provider);
    if (query.length() > 0) target.append('?').append(query);
    String fragment = uri.getEncodedFragment();
    if (fragment != null && !fragment.isEmpty()) target.append('#').append(fragment);
    webView.loadUrl(target.toString());
  }

  @Override
  protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the redirect intent from now on.
    setIntent(intent);
    Uri uri = intent == null ? null : intent.getData();
    if (uri != null && "app.koma.stream.tv".equals(uri.getScheme())) {
      handleAuthCallback(uri.toString());
    }
  }

  /**
   * Back is tried in order: update prompt, fullscreen video, the page's own hook, WebView history,
   * then the default action.
   */
  @Override
  public void onBackPressed() {
    // An open update prompt takes Back first and counts as "later".
    if (updatePrompt != null && updatePrompt.isShowing()) {
      updateManager.defer();
      updatePrompt.dismissAsLater();
      return;
    }
    if (customView != null) {
      videoChromeClient.onHideCustomView();
      return;
    }
    // The script yields true only when window.__komaBack exists and returns truthy; a thrown error
    // counts as false, and the callback receives the result as JSON text.
    webView.evaluateJavascript("(function(){try{return !!(window.__komaBack && window.__komaBack());}catch(e){return false;}})()",
        result -> {
          if ("true".equals(result)) return;
          if (webView.canGoBack()) webView.goBack();
          else super.onBackPressed();
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignored when the code differs or no search is pending, such as after onDestroy cleared the
    // token.
    if (requestCode != VOICE_SEARCH_REQUEST || voiceSearchToken == null) return;
    String text = "";
    String error = "no_result";
    if (resultCode == Activity.RESULT_OK) {
      try {
        java.util.ArrayList<String> matches =
            data == null ? null : data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
        // Success needs a first match that is not blank; otherwise the result stays "no_result"
        // with empty text.
        if (matches != null && !matches.isEmpty() && matches.get(0) != null && !matches.get(0).trim().isEmpty()) {
          text = matches.get(0);
          error = "";
        }
      } catch (Exception ignored) {
      }
    } else {
      // Cancellation is told apart from other non-OK results so the page can react differently.
      error = resultCode == Activity.RESULT_CANCELED ? "cancelled" : "recognition_failed";
    }
    finishVoiceSearch(text, error);
  }

  @Override
  protected void onPause() {
    super.onPause();
    webView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    webView.onResume();
    // The update check is repeated on every resume, not just at creation.
    if (updateManager != null) updateManager.check(false);
  }

  @Override
  protected void onDestroy() {
    // Cleared without dispatching, since the page is about to be torn down.
    voiceSearchToken = null;
    stopOAuthCallbackServer();
    if (updatePrompt != null) {
      updatePrompt.dismissAsLater();
      updatePrompt = null;
    }
    if (updateManager != null) updateManager.shutdown();
    // Released only when held; the static field is then cleared for the next instance.
    if (roomMulticastLock != null && roomMulticastLock.isHeld()) {
      try {
        roomMulticastLock.release();
      } catch (Exception ignored) {
      }
      roomMulticastLock = null;
    }
    if (webView != null) {
      // Loading a blank page before destroy stops media, and the null lets posted runnables skip
      // their work.
      webView.loadUrl("about:blank");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  private class AccountWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The splash finishing is the trigger for startServers; later pages do not reach this
      // branch.
      if ("file:///android_asset/splash.html".equals(url)) {
        // Start the node side once, after the splash can show its status.
        if (!serversStarted) {
          serversStarted = true;
          // The 50 ms delay lets the splash render before startServers runs on the UI thread.
          view.postDelayed(() -> startServers(), 50);
        }
        return;
      }
      // Drop the splash from history so Back does not return to it.
      if (startupSplash) {
        startupSplash = false;
        // Runs once, after the first real page, so goBack can never land on the splash.
        view.clearHistory();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
      String url = request.getUrl() == null ? "" : request.getUrl().toString();
      // A redirect loaded inside the WebView is handled natively instead of being navigated to.
      if (url.startsWith("app.koma.stream.tv://auth/")) {
        handleAuthCallback(url);
        return true;
      }
      // Only the two providers' authorize URLs open in the external browser; everything else loads
      // in the WebView.
      if (!url.startsWith("https://anilist.co/api/v2/oauth/authorize")
          && !url.startsWith("https://myanimelist.net/v1/oauth2/authorize")) return false;
      openAccountAuth(url);
      return true;
    }
  }

  /**
   * Shows fullscreen video over the hidden WebView; a second request while one is shown is refused
   * at once through its callback.
   */
  private class VideoChromeClient extends WebChromeClient {
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      customView = view;
      customViewCallback = callback;
      webView.setVisibility(View.GONE);
      rootLayout.addView(view, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
      if (customView == null) return;
      rootLayout.removeView(customView);
      customView = null;
      webView.setVisibility(View.VISIBLE);
      // The callback is told once, then dropped, so the page knows the video left fullscreen.
      if (customViewCallback != null) {
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
      }
    }
  }

  // ---- Text entry: show/hide the television keyboard ---------------------
  private volatile boolean textEntryRequested;
  /**
   * Main-looper handler used to post the center long-press task and to cancel it.
   */
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

  /**
   * Methods run on a WebView background thread; any that touch views or the activity post to the
   * UI thread.
   */
  private class KomaBridge {
    @android.webkit.JavascriptInterface
    public boolean isTv() { return true; }

    // The installed version name.
    @android.webkit.JavascriptInterface
    public String version() {
      try {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (Exception e) {
        return "";
      }
    }

    // ---- updates ---------------------------------------------------------
    @android.webkit.JavascriptInterface
    public String updateStatus() {
      // Fallback JSON when statusJson throws, including when updateManager is null.
      try { return updateManager.statusJson().toString(); } catch (Exception e) {
        return "{\"current\":\"\",\"latest\":\"\",\"outdated\":false,\"state\":\"idle\"}";
      }
    }

    @android.webkit.JavascriptInterface
    public boolean updateCheck() {
      if (updateManager == null) return false;
      updateManager.check(true);
      return true;
    }

    // Asks the update manager to bring up the update prompt.
    @android.webkit.JavascriptInterface
    public boolean updateShow() {
      if (updateManager == null) return false;
      updateManager.requestPrompt();
      return true;
    }

    @android.webkit.JavascriptInterface
    public boolean updateCancel() {
      // Posted so the prompt is dismissed on the UI thread; it returns true before that happens.
      runOnUiThread(() -> {
        if (activityGone()) return;
        if (updateManager != null) updateManager.defer();
        if (updatePrompt != null) updatePrompt.dismissAsLater();
      });
      return true;
    }

    @android.webkit.JavascriptInterface
    public void immersive(final boolean enabled) {
      runOnUiThread(new Runnable() {
        @Override public void run() { applyImmersive(enabled); }
      });
    }

    @android.webkit.JavascriptInterface
    public boolean canVoiceSearch() {
      return voiceSearchAvailable();
    }

    @android.webkit.JavascriptInterface
    public boolean startVoiceSearch(String requestToken) {
      // A null or empty token is refused; true means the launch was queued, and the outcome
      // arrives later as a koma:tv-voice event.
      String token = requestToken == null ? "" : requestToken;
      if (token.isEmpty()) return false;
      try {
        runOnUiThread(() -> launchVoiceSearch(token));
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }

    @android.webkit.JavascriptInterface
    public void exit() {
      runOnUiThread(new Runnable() {
        @Override public void run() { finish(); }
      });
    }

    @android.webkit.JavascriptInterface
    public void setTextEntry(final boolean enabled) {
      // Set before posting so Enter handling in dispatchKeyEvent changes at once.
      textEntryRequested = enabled;
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            if (enabled) {
              // The WebView needs focus and a restarted input connection so the keyboard attaches
              // to its current field; SHOW_FORCED asks for the keyboard even without a touch.
              if (!webView.hasFocus()) webView.requestFocus();
              imm.restartInput(webView);
              if (!imm.showSoftInput(webView, android.view.inputmethod.InputMethodManager.SHOW_FORCED)) {
                Log.w("Koma", "the television keyboard could not be shown");
              }
            } else {
              imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            }
          } catch (Exception e) {
            Log.w("Koma", "text entry: " + e);
          }
        }
      });
    }
  }
}
