/*
 * Tests create one driver per case; it drives MainActivity through Robolectric's ShadowWebView by
 * calling the WebViewClient callbacks itself. startSite fakes the splash load and waits for the
 * move to the local site. idleUntil pumps the main looper while giving real time to background
 * threads. bridge calls the page-facing object by reflection, and navigate hands a URL to
 * shouldOverrideUrlLoading.
 */
package com.prinodor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Runs MainActivity under Robolectric and plays the WebView's part that Robolectric lacks. */
class AppDriver {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;

  AppDriver(Intent intent) {
    // setup carries the activity through create, start and resume before any test step.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Relies on the layout putting the WebView first inside the first child of the content view;
    // another layout breaks this cast.
    webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  AppDriver() {
    this(null);
  }

  ShadowWebView web() {
    return shadowOf(webView);
  }

  /** Reports the splash as loaded and waits until the WebView is sent to the local site. */
  String startSite() {
    // Reporting the splash as finished is what the activity waits for before it moves to the local
    // site.
    web().getWebViewClient().onPageFinished(webView, "file:///android_asset/splash.html");
    // String.valueOf keeps the check from failing on a null URL before anything has loaded.
    idleUntil(() -> String.valueOf(web().getLastLoadedUrl()).startsWith("http://127.0.0.1:"), 30000);
    String url = web().getLastLoadedUrl();
    // The site load is reported as finished too, as a real WebView would do.
    web().getWebViewClient().onPageFinished(webView, url);
    return url;
  }

  int sitePort() throws Exception {
    // The port is read from the file the app writes into its files dir; trim removes a trailing
    // newline.
    return Integer.parseInt(Files.readString(new File(activity.getFilesDir(), "koma-site.port").toPath()).trim());
  }

  /** Runs the main looper until the condition holds, letting background threads work. */
  void idleUntil(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      // Checked before each step, so a condition that never holds fails the test with "timed out".
      assertTrue("timed out", System.currentTimeMillis() < end);
      // idleFor moves the fake clock 20 ms and runs the main-looper tasks due by then; the real
      // sleep lets background threads such as servers make progress.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Calls a method of window.KomaAndroid as the page would. */
  Object bridge(String name, Object... args) throws Exception {
    Object bridge = web().getJavascriptInterface("KomaAndroid");
    for (Method method : bridge.getClass().getMethods()) {
      // Matches on name and argument count only and takes the first match, so overloads with equal
      // counts are not told apart.
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        // Needed when the bridge's class is not public, even though the method is.
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  String lastScript() {
    return web().getLastEvaluatedJavascript();
  }

  /** Lets the client decide on a navigation inside the WebView. */
  boolean navigate(String url) {
    // The request is made to look like a user clicking a main-frame GET link.
    return web().getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }
}
