package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the app's server (see README), for the one endpoint the background service
 * polls: {@code GET /api/notifications/peek?after=N} with header {@code x-df-token}. It holds the
 * notifications it is given (id, title, body, go) and accepts one token; it listens on 127.0.0.1
 * on a free port.
 */
public final class PeekServer implements AutoCloseable {

  private final String token;
  private final JSONArray notifications;
  private final HttpServer http;

  /** notificationsJson: a JSON array of {id, title, body, go}. */
  public PeekServer(String token, String notificationsJson) throws IOException, JSONException {
    this.token = token;
    this.notifications = new JSONArray(notificationsJson);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/api/notifications/peek", this::peek);
    http.start();
  }

  /** The base address to give as {@code api}. */
  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  private void peek(HttpExchange ex) throws IOException {
    try {
      if (!token.equals(ex.getRequestHeaders().getFirst("x-df-token"))) {
        answer(ex, 401, "{}");
        return;
      }
      long after = after(ex.getRequestURI());
      JSONArray items = new JSONArray();
      long last = -1;
      for (int i = 0; i < notifications.length(); i++) {
        JSONObject n = notifications.getJSONObject(i);
        long id = n.getLong("id");
        if (id > after) items.put(n);
        last = Math.max(last, id);
      }
      answer(ex, 200, new JSONObject().put("items", items).put("last", last < 0 ? after : last)
          .toString());
    } catch (JSONException | NumberFormatException e) {
      answer(ex, 400, "{}");
    }
  }

  private static long after(URI uri) {
    String query = uri.getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith("after=")) return Long.parseLong(pair.substring(6));
      }
    }
    return 0;
  }

  private static void answer(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() { http.stop(0); }
}
