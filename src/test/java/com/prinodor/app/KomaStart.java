package com.prinodor.app;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): launches the app, waits for the local site and prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class KomaStart {
  @Test
  public void start() throws Exception {
    AppDriver app = new AppDriver();
    System.out.println("loaded " + app.startSite());
    System.out.print(Files.readString(new File(app.activity.getFilesDir(), "koma-log.txt").toPath()));
  }
}
