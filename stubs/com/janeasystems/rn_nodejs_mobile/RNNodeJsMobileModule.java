/*
 * Stand-in for the nodejs-mobile module, whose real form is a React Native plugin with an embedded
 * Node runtime built as Android native code. This one copies the assets folder nodejs-project into
 * the app's files dir and runs the machine's own node on the main file there.
 */
package com.janeasystems.rn_nodejs_mobile;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RNNodeJsMobileModule {
  private final Context context;

  public RNNodeJsMobileModule(Context context) {
    this.context = context;
  }

  /** Starts node on nodejs-project/mainFileName and returns at once; node ends with this process. */
  public void startNodeProject(String mainFileName) {
    File project = new File(context.getFilesDir(), "nodejs-project");
    try {
      copyAssets(context.getAssets(), "nodejs-project", project);
      Process node = new ProcessBuilder("node", mainFileName)
          .directory(project)
          .inheritIO()
          .start();
      Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
    } catch (IOException e) {
      throw new RuntimeException("could not start node", e);
    }
  }

  private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
    String[] children = assets.list(path);
    if (children != null && children.length > 0) {
      target.mkdirs();
      for (String child : children) copyAssets(assets, path + "/" + child, new File(target, child));
      return;
    }
    try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
      in.transferTo(out);
    }
  }
}
