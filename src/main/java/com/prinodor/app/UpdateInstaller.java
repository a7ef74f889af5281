/*
 * Checks a downloaded APK against its expected SHA-256 and hands it to the system installer
 * through a PackageInstaller session.
 */
package com.prinodor.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * install runs on the caller's thread: it checks the hash, then the install permission, and only
 * then writes the file into a session. Each failure becomes a Result rather than an exception, so
 * callers only read the Result.
 */
final class UpdateInstaller {
  private static final String STATUS_ACTION = "com.prinodor.app.UPDATE_INSTALL_STATUS";
  /**
   * Guarded by the synchronized listenForStatus. The receiver is registered once per process on
   * the application context, and nothing here unregisters it.
   */
  private static boolean statusReceiverRegistered;

  static final class Result {
    /** True when the system screen that allows installing apps was opened instead. */
    final boolean needsInstallPermission;
    /** "" on success, else what went wrong. */
    final String error;

    Result(boolean needsInstallPermission, String error) {
      this.needsInstallPermission = needsInstallPermission;
      this.error = error;
    }
  }

  static Result install(Context context, File apk, String expectedSha256) {
    if (apk == null || !apk.isFile()) return new Result(false, "The update file is missing.");
    try {
      // String.valueOf turns a null expected hash into "null", which never equals a 64-digit hex
      // digest, so a missing hash is reported as a damaged file.
      if (!sha256(apk).equalsIgnoreCase(String.valueOf(expectedSha256))) {
        return new Result(false, "The update file is damaged. Try the update again.");
      }
      // From API 26 the user must grant this app the right to install apps. Without it the
      // settings screen for this package is opened and the user has to start the update again.
      if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return new Result(true, "Allow Koma to install apps, then choose Update now again.");
      }
      // Registered before commit so the status broadcast for this session has a receiver when it
      // arrives.
      listenForStatus(context.getApplicationContext());
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      int sessionId = installer.createSession(
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("koma.apk", 0, apk.length())) {
          in.transferTo(out);
          // fsync makes the written bytes durable before the session is committed.
          session.fsync(out);
        }
        Intent status = new Intent(STATUS_ACTION).setPackage(context.getPackageName());
        // Using sessionId as the request code gives each session its own PendingIntent.
        // FLAG_MUTABLE lets the installer add the status extras that onReceive reads, and
        // setPackage above keeps the broadcast inside this app.
        PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, status,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(pending.getIntentSender());
      }
      // Success here only means the installer took the session; the outcome arrives later through
      // the status receiver.
      return new Result(false, "");
    } catch (Exception e) {
      MainActivity.traceThrowable(context, "update install failed", e);
      return new Result(false, "The update could not be installed: " + e.getMessage());
    }
  }

  /** The system installer asks the user to confirm through the intent it sends back. */
  private static synchronized void listenForStatus(Context app) {
    if (statusReceiverRegistered) return;
    statusReceiverRegistered = true;
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // A broadcast without a status is treated as STATUS_FAILURE and only traced.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // When the installer needs the user to confirm, it sends its confirmation screen as
        // EXTRA_INTENT. Starting it from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
          context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
          MainActivity.trace(context, "update install status " + status + " "
              + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
      }
    };
    IntentFilter filter = new IntentFilter(STATUS_ACTION);
    // From API 33 a receiver must state whether other apps may reach it; RECEIVER_NOT_EXPORTED
    // keeps it to this app.
    if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else app.registerReceiver(receiver, filter);
  }

  static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      // Hashes the file in 8 KiB chunks, so a large APK is never held in memory at once; read
      // returns -1 at the end, which stops the loop.
      for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
    }
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256. Callers
    // compare with equalsIgnoreCase, so an uppercase feed hash still matches.
    for (byte b : digest.digest()) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
