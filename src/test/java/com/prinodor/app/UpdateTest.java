/*
 * Robolectric tests run the app against a local update feed on loopback port 8787 and check the
 * update flow: the prompt dialog, the JSON returned by the "updateStatus" bridge call, and what
 * reaches the package installer. Each test writes apkBytes to a temp file, serves it under a given
 * version, and sets whether the app may request package installs. RecordingSession captures the
 * installer's bytes, and the helpers find the dialog and read its views.
 */
package com.prinodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

import updatefeed.UpdateFeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest {
  /** Keeps the bytes written to an installer session, which Robolectric's session drops. */
  @Implements(PackageInstaller.Session.class)
  public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Static, so every session and every test shares it; reset it before the step whose bytes are
     * checked.
     */
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
      // Only write(int) is overridden, and FilterOutputStream sends its array writes through
      // write(int), so every byte lands in written and none reaches the wrapped stream.
      return new FilterOutputStream(super.openWrite(name, offset, length)) {
        @Override public void write(int b) {
          written.write(b);
        }
      };
    }
  }

  /**
   * Held so stopFeed can shut it down, because every test binds the same port and a server left
   * running would make the next bind fail.
   */
  private UpdateFeedServer feed;
  private final byte[] apkBytes = "an APK of Koma 1.9.1-tv".getBytes();

  private AppDriver startWithFeed(String version, boolean mayInstall) throws Exception {
    File apk = File.createTempFile("koma", ".apk");
    apk.deleteOnExit();
    Files.write(apk.toPath(), apkBytes);
    feed = new UpdateFeedServer(apk.toPath(), version, 8787);
    AppDriver app = new AppDriver();
    // With false, clicking Update now opens the unknown-sources settings instead of installing.
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
    return app;
  }

  @After
  public void stopFeed() {
    if (feed != null) feed.stop();
  }

  private static Dialog waitForPrompt(AppDriver app) {
    // Waits until the latest dialog exists and is showing, so a dialog that was shown and
    // dismissed earlier does not count.
    app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
    return ShadowDialog.getLatestDialog();
  }

  private static String state(AppDriver app) {
    try {
      // Parse failures become AssertionError so this can be used inside the wait conditions.
      return new JSONObject((String) app.bridge("updateStatus")).getString("state");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static ViewGroup layout(Dialog dialog) {
    // The dialog's own layout is the first child of the content view, and message and button read
    // only its direct children.
    return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static Button button(Dialog dialog, String text) {
    ViewGroup layout = layout(dialog);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View child = layout.getChildAt(i);
      // Matches the exact label among direct children only.
      if (child instanceof Button && text.equals(((Button) child).getText().toString())) return (Button) child;
    }
    throw new AssertionError("no button " + text);
  }

  private static String message(Dialog dialog) {
    return ((TextView) layout(dialog).getChildAt(0)).getText().toString();
  }

  @Test
  public void newerVersionIsOfferedAndInstalled() throws Exception {
    AppDriver app = startWithFeed("1.9.1-tv", true);
    Dialog prompt = waitForPrompt(app);
    assertEquals("Koma 1.9.1-tv is ready to install.", message(prompt));
    JSONObject status = new JSONObject((String) app.bridge("updateStatus"));
    assertTrue(status.getBoolean("outdated"));
    assertEquals("1.9.1-tv", status.getString("latest"));
    assertEquals("ready", status.getString("state"));
    // Cleared here so that only the bytes written by the click below are compared.
    RecordingSession.written.reset();
    button(prompt, "Update now").performClick();
    assertArrayEquals(apkBytes, RecordingSession.written.toByteArray());
    assertFalse(prompt.isShowing());
  }

  @Test
  public void sameVersionIsUpToDate() throws Exception {
    AppDriver app = startWithFeed("1.9.0-tv", true);
    app.idleUntil(() -> state(app).equals("up_to_date"), 10000);
    assertFalse(new JSONObject((String) app.bridge("updateStatus")).getBoolean("outdated"));
    assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void installerRefusesAWrongChecksumAndAsksForPermission() throws Exception {
    AppDriver app = startWithFeed("1.9.1-tv", false);
    Dialog prompt = waitForPrompt(app);
    File apk = new File(app.activity.getFilesDir(), "updates/koma-1.9.1-tv.apk");
    // "00" can never equal a 64-digit SHA-256 hex string, and the test expects that error rather
    // than a request for install permission, even though installs are refused here.
    UpdateInstaller.Result wrong = UpdateInstaller.install(app.activity, apk, "00");
    assertFalse(wrong.needsInstallPermission);
    assertFalse(wrong.error.isEmpty());
    assertFalse(UpdateInstaller.install(app.activity, new File("missing.apk"), "00").error.isEmpty());

    button(prompt, "Update now").performClick();
    // Because installs are refused, the click opens the settings screen for this package and the
    // prompt stays up with a permission message.
    Intent settings = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.prinodor.app", settings.getDataString());
    assertTrue(prompt.isShowing());
    assertTrue(message(prompt).startsWith("Allow Koma to install apps"));
  }

  @Test
  public void laterHoldsTheVersionBackUntilThePageAsks() throws Exception {
    AppDriver app = startWithFeed("1.9.1-tv", true);
    Dialog prompt = waitForPrompt(app);
    // Back dismisses the prompt, and after a pause and resume the state returns to ready while the
    // dialog stays hidden until updateShow is called.
    app.activity.onBackPressed();
    assertFalse(prompt.isShowing());
    app.controller.pause().resume();
    app.idleUntil(() -> state(app).equals("ready"), 10000);
    assertFalse(prompt.isShowing());
    app.bridge("updateShow");
    app.idleUntil(prompt::isShowing, 10000);
    app.bridge("updateCancel");
    assertFalse(prompt.isShowing());
  }
}
