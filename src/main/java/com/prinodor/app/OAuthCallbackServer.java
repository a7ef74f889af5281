/*
 * Loopback listener for account sign-in. The provider sends the browser to
 * http://localhost:<port>/auth/<provider>?<query>; the answer redirects it to
 * app.koma.stream.tv://auth/<provider>?<query>, which the browser hands to MainActivity.
 */
package com.prinodor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one connection at a time on a single daemon thread. start binds the socket and launches
 * that thread. stop closes the socket, which makes the blocked accept throw; isClosed is then
 * true, so the serve loop ends.
 */
final class OAuthCallbackServer {
  private final ServerSocket socket;

  private OAuthCallbackServer(ServerSocket socket) {
    this.socket = socket;
  }

  /** Listens on the loopback address at port; null when the port can't be had. */
  static OAuthCallbackServer start(int port) {
    ServerSocket socket = null;
    try {
      socket = new ServerSocket();
      // Set before bind so the port can be bound again soon after an earlier listener on it was
      // closed, even while its old connections linger.
      socket.setReuseAddress(true);
      // Binding to the loopback address lets only programs on the same device connect.
      socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    } catch (IOException e) {
      try {
        // Closes the socket left by the failed bind so a failed start holds nothing.
        if (socket != null) socket.close();
      } catch (IOException ignored) {
      }
      return null;
    }
    OAuthCallbackServer server = new OAuthCallbackServer(socket);
    Thread thread = new Thread(server::serve, "koma-oauth-callback");
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  void stop() {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  private void serve() {
    while (!socket.isClosed()) {
      try (Socket client = socket.accept()) {
        // If a client connects but sends no line within 5 seconds, readLine throws
        // SocketTimeoutException, an IOException. The catch below drops that client, so the one
        // thread is freed.
        client.setSoTimeout(5000);
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        // Only the request line is read. For "GET /auth/p?code=abc HTTP/1.1" the target is
        // "/auth/p?code=abc". A connection closed before any line gives "null", which splits into
        // one element, so the target is "" and the answer is 404.
        String[] request = String.valueOf(reader.readLine()).split(" ");
        String target = request.length > 1 ? request[1] : "";
        String response;
        if (target.startsWith("/auth/")) {
          String location = "app.koma.stream.tv:/" + target;
          // Escapes the link for the double-quoted href. The & is replaced first so the entities
          // added after it are not escaped twice.
          String link = location.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
          String body = "<!doctype html><p>Signed in. <a href=\"" + link + "\">Return to Koma</a></p>";
          response = "HTTP/1.1 302 Found\r\nLocation: " + location
              + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
              + body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body;
        } else {
          response = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        }
        OutputStream out = client.getOutputStream();
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException ignored) {
        // A closed listener ends the loop; a failed client is dropped.
      }
    }
  }
}
