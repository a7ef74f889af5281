/*
 * Stand-in for the server that publishes new Koma APKs, which can't be had here. It serves
 * /update.json ({"version","apk","sha256"}, the SHA-256 computed from the file) and /koma.apk for
 * one APK file and version on a loopback port. Run: java updatefeed.UpdateFeedServer APK VERSION [PORT]
 */
package updatefeed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateFeedServer {
  private final HttpServer server;

  public UpdateFeedServer(Path apk, String version, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/update.json", exchange -> {
      byte[] feed = ("{\"version\":\"" + version + "\",\"apk\":\"/koma.apk\",\"sha256\":\""
          + sha256(Files.readAllBytes(apk)) + "\"}\n").getBytes(StandardCharsets.UTF_8);
      send(exchange, "application/json", feed);
    });
    server.createContext("/koma.apk", exchange ->
        send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String sha256(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) throws IOException {
    new UpdateFeedServer(Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8787);
    System.out.println("update feed on http://127.0.0.1:" + (args.length > 2 ? args[2] : "8787") + "/update.json");
  }
}
