/*
 * The update dialog, built in code: a message, an action button (Update now for a ready update,
 * Retry after a failure) and Later. Back on the dialog counts as Later.
 */
package com.prinodor.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * One dialog is built per instance and reused. Each show call rewrites the message and the action
 * button from the given State, and opens the dialog only if it is closed.
 */
final class UpdatePrompt {
  interface Callbacks {
    void onUpdateNow(File apk, String expectedSha256);
    void onLater();
    void onRetry();
  }

  private final Dialog dialog;
  private final TextView message;
  private final Button action;
  /**
   * The last State shown; the action button reads it at click time, so it follows later show
   * calls.
   */
  private UpdateManager.State state;

  UpdatePrompt(Activity activity, Callbacks callbacks) {
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Padding is in raw pixels, not density-independent units.
    layout.setPadding(48, 48, 48, 48);
    message = new TextView(activity);
    action = new Button(activity);
    Button later = new Button(activity);
    later.setText("Later");
    layout.addView(message);
    layout.addView(action);
    layout.addView(later);
    action.setOnClickListener(v -> {
      // The button is visible only for READY and FAILED, and each kind has its own callback; any
      // other kind does nothing.
      if (state != null && state.kind == UpdateManager.Kind.READY) {
        callbacks.onUpdateNow(state.apk, state.sha256);
      } else if (state != null && state.kind == UpdateManager.Kind.FAILED) {
        callbacks.onRetry();
      }
    });
    // Later cancels rather than dismisses, so the cancel listener, which Back also triggers, is
    // the single path to onLater.
    later.setOnClickListener(v -> dialog.cancel());
    dialog.setOnCancelListener(d -> callbacks.onLater());
    dialog.setContentView(layout);
  }

  void show(UpdateManager.State next) {
    state = next;
    switch (next.kind) {
      case CHECKING: message.setText("Checking for updates…"); break;
      case DOWNLOADING: message.setText("Downloading Koma " + next.latest + "…"); break;
      case READY: message.setText("Koma " + next.latest + " is ready to install."); break;
      case UP_TO_DATE: message.setText("Koma is up to date."); break;
      // FAILED shows the manager's own message text.
      default: message.setText(next.message);
    }
    boolean ready = next.kind == UpdateManager.Kind.READY;
    action.setText(ready ? "Update now" : "Retry");
    action.setVisibility(ready || next.kind == UpdateManager.Kind.FAILED ? View.VISIBLE : View.GONE);
    // Calls while the dialog is up only update it in place.
    if (!dialog.isShowing()) dialog.show();
  }

  boolean isShowing() {
    return dialog.isShowing();
  }

  void dismiss() {
    if (dialog.isShowing()) dialog.dismiss();
  }

  /** Closes the prompt after the caller has recorded "later". */
  void dismissAsLater() {
    // Dialog.dismiss does not fire the cancel listener, so onLater is not called a second time.
    dismiss();
  }

  /** Closes the prompt once the system installer has the APK. */
  void dismissAfterInstall() {
    dismiss();
  }

  /**
   * Replaces only the text; the button and the stored state stay as they were.
   */
  void setPermissionMessage(String text) {
    message.setText(text);
  }

  void setInstallError(String text) {
    message.setText(text);
  }
}
