/*
 * Checks the update feed named by the manifest's com.prinodor.app.UPDATE_FEED meta-data, a JSON
 * object {"version","apk","sha256"}. A newer version is downloaded to the app's files dir and
 * verified against the feed's SHA-256; every step is handed to the listener as a State.
 */
package com.prinodor.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs at most one check thread at a time. That thread reads the feed, compares versions, reuses
 * or downloads the APK and publishes each step. Callers on other threads read the latest State
 * through the volatile fields, while running and userAsked are changed only under the object lock.
 */
final class UpdateManager {
  enum Kind { CHECKING, DOWNLOADING, READY, UP_TO_DATE, FAILED }

  interface Listener {
    void onState(State state);
  }

  static final class State {
    final Kind kind;
    /** The feed's version, null until the feed was read. */
    final String latest;
    final File apk;
    final String sha256;
    final String message;
    /** True when the check was asked for by the user, so a failure is worth a prompt. */
    final boolean userAsked;

    State(Kind kind, String latest, File apk, String sha256, String message, boolean userAsked) {
      this.kind = kind;
      this.latest = latest;
      this.apk = apk;
      this.sha256 = sha256;
      this.message = message;
      this.userAsked = userAsked;
    }

    /**
     * A READY state can always be acted on; a failure only when the user asked for the check, so
     * background failures stay silent.
     */
    boolean actionable() {
      return kind == Kind.READY || (kind == Kind.FAILED && userAsked);
    }
  }

  private final Activity activity;
  private volatile Listener listener;
  private volatile State state;
  /**
   * The feed version the user chose Later for; shouldShowPrompt compares it against the current
   * state's version.
   */
  private volatile String deferredVersion;
  private volatile boolean shutDown;
  /**
   * running and userAsked are read and written only inside synchronized (this).
   */
  private boolean running;
  private boolean userAsked;

  UpdateManager(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  void setListener(Listener listener) {
    this.listener = listener;
  }

  /** Starts a check on a background thread unless one is running already. */
  void check(boolean asked) {
    synchronized (this) {
      if (shutDown) return;
      // A request made while a check is running is folded into the flag, but runCheck has already
      // taken its copy, and the flag is cleared when that check ends.
      userAsked |= asked;
      if (running) return;
      running = true;
    }
    // The thread is not a daemon, and nothing joins it; its result reaches callers only through
    // publish.
    new Thread(this::runCheck, "koma-update-check").start();
  }

  void retry() {
    check(true);
  }

  /** "Later": the prompt does not come up by itself again for the latest version. */
  void defer() {
    State current = state;
    deferredVersion = current == null ? null : current.latest;
  }

  boolean shouldShowPrompt() {
    State current = state;
    // With "1.9.1-tv" deferred and a background state for "1.9.1-tv", this is false. A state for
    // "1.9.2-tv", a user-asked state or a state with no version yet makes it true.
    return current != null
        && (current.userAsked || current.latest == null || !current.latest.equals(deferredVersion));
  }

  /** The page asked for the prompt. */
  void requestPrompt() {
    deferredVersion = null;
    State current = state;
    // Clears Later first. With no result yet or a failure it starts a user-asked check; otherwise
    // it hands the existing state straight to the listener on the calling thread.
    if (current == null || current.kind == Kind.FAILED) check(true);
    else deliver(current);
  }

  JSONObject statusJson() throws Exception {
    State current = state;
    String latest = current == null || current.latest == null ? "" : current.latest;
    String installed = currentVersion();
    return new JSONObject()
        .put("current", installed)
        .put("latest", latest)
        .put("outdated", !latest.isEmpty() && isNewer(latest, installed))
        .put("state", current == null ? "idle" : current.kind.name().toLowerCase(Locale.US));
  }

  void shutdown() {
    // From here on check returns at once, and publish and deliver drop every state, including a
    // result still coming from a running thread.
    shutDown = true;
    listener = null;
  }

  private void runCheck() {
    boolean asked;
    synchronized (this) {
      // Snapshot taken once, so every State this run publishes carries the same userAsked value.
      asked = userAsked;
    }
    publish(new State(Kind.CHECKING, null, null, null, "", asked));
    State result;
    try {
      String feedUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
          PackageManager.GET_META_DATA).metaData.getString("com.prinodor.app.UPDATE_FEED");
      JSONObject feed = new JSONObject(fetchText(new URL(feedUrl)));
      String latest = feed.getString("version");
      String sha256 = feed.getString("sha256");
      if (!isNewer(latest, currentVersion())) {
        result = new State(Kind.UP_TO_DATE, latest, null, null, "", asked);
      } else {
        // One file per version, so a later check for the same version can find and reuse it.
        File apk = new File(new File(activity.getFilesDir(), "updates"), "koma-" + latest + ".apk");
        // A file that already matches the feed's hash skips the download and goes straight to
        // READY.
        boolean verified = apk.isFile() && UpdateInstaller.sha256(apk).equalsIgnoreCase(sha256);
        if (!verified) {
          publish(new State(Kind.DOWNLOADING, latest, null, sha256, "", asked));
          // The apk value is resolved against the feed URL: with the feed at ".../tv/feed.json",
          // "koma.apk" becomes ".../tv/koma.apk", while an absolute URL is used as given.
          download(new URL(new URL(feedUrl), feed.getString("apk")), apk);
          verified = UpdateInstaller.sha256(apk).equalsIgnoreCase(sha256);
        }
        if (verified) {
          result = new State(Kind.READY, latest, apk, sha256, "", asked);
        } else {
          // The mismatching file is removed so the next check downloads it again instead of
          // testing it again.
          apk.delete();
          result = new State(Kind.FAILED, latest, null, sha256,
              "The downloaded update is damaged. Try again.", asked);
        }
      }
    } catch (Exception e) {
      MainActivity.trace(activity, "update check failed: " + e);
      result = new State(Kind.FAILED, null, null, null,
          "Koma couldn't check for updates. Check the connection and try again.", asked);
    }
    synchronized (this) {
      // Cleared before the result is published, so a listener that calls check from onState starts
      // a fresh run.
      running = false;
      userAsked = false;
    }
    publish(result);
  }

  private void publish(State next) {
    if (shutDown) return;
    state = next;
    deliver(next);
  }

  private void deliver(State current) {
    Listener target = listener;
    // publish calls this on the check thread, so the listener must move any UI work to the main
    // thread itself.
    if (target != null && !shutDown) target.onState(current);
  }

  private String currentVersion() {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception e) {
      // An unreadable installed version becomes "", which isNewer treats as all zeros, so any
      // numbered feed version counts as newer.
      return "";
    }
  }

  /** Compares the dotted numbers of two version names: "1.9.1-tv" is newer than "1.9.0-tv". */
  static boolean isNewer(String latest, String current) {
    // Leading non-digits are stripped and the rest is split on non-digit runs. "1.9.1-tv" gives
    // [1,9,1] and "1.9.0-tv" gives [1,9,0], so the third part decides, 1 > 0. Missing parts count
    // as 0, so "1.9" equals "1.9.0" and the result is false.
    String[] a = latest.replaceAll("^\\D+", "").split("\\D+");
    String[] b = current.replaceAll("^\\D+", "").split("\\D+");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
      long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
      if (x != y) return x > y;
    }
    return false;
  }

  private static HttpURLConnection open(URL url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    // getResponseCode sends the request; any answer other than 200 becomes an IOException, which
    // runCheck turns into FAILED.
    if (connection.getResponseCode() != 200) {
      throw new java.io.IOException(url + " answered " + connection.getResponseCode());
    }
    return connection;
  }

  private static String fetchText(URL url) throws Exception {
    HttpURLConnection connection = open(url);
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
      StringBuilder text = new StringBuilder();
      // readLine drops line endings, so each line gets a '\n' back; the JSON parser ignores the
      // difference.
      for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
      return text.toString();
    } finally {
      connection.disconnect();
    }
  }

  private static void download(URL url, File target) throws Exception {
    // Creates the "updates" directory on the first download.
    target.getParentFile().mkdirs();
    HttpURLConnection connection = open(url);
    try (InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(target, false)) {
      in.transferTo(out);
    } finally {
      connection.disconnect();
    }
  }
}
