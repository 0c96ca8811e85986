package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, on a loopback port picked at start. /api/openAcquire.json
 * answers from a data file of locations (see data.json): the asked location's gateways and tunnel
 * names, or the first location's when none is asked, with the location's error text and message
 * if it has them. It issues one user per deviceId and remembers
 * it; the gateway stand-in accepts exactly those users. /api/openStatus.json records each report.
 */
public class ApiServerStub {
  private final JSONObject data;
  private final HttpServer server;
  private final GatewayStub gateway;
  /** deviceId → {username, password} */
  private final Map<String, String[]> users = new ConcurrentHashMap<>();
  public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

  public ApiServerStub(File dataFile) throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    gateway = new GatewayStub(data.getJSONObject("gateway"), this);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/openAcquire.json", this::handle);
    server.createContext("/api/openStatus.json", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    gateway.stop();
  }

  boolean accepts(String username, String password) {
    return users.values().stream().anyMatch(u -> u[0].equals(username) && u[1].equals(password));
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = form(exchange);
    try {
      if (exchange.getRequestURI().getPath().equals("/api/openAcquire.json")) {
        answer(exchange, acquire(form));
      } else {
        reports.add(form);
        answer(exchange, new JSONObject().put("success", true).put("error", ""));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private JSONObject acquire(Map<String, String> form) throws JSONException {
    String asked = form.getOrDefault("location", "");
    JSONArray locations = data.getJSONArray("locations");
    for (int i = 0; i < locations.length(); i++) {
      JSONObject location = locations.getJSONObject(i);
      if (asked.isEmpty() || asked.equals(location.getString("name"))) {
        String[] user = users.computeIfAbsent(form.get("deviceId"),
          id -> new String[] {"user" + (users.size() + 1), UUID.randomUUID().toString()});
        JSONObject result = new JSONObject().put("location", location.getString("name"))
          .put("user", new JSONObject().put("username", user[0]).put("password", user[1]))
          .put("gateways", location.getJSONArray("gateways")).put("tunnels", location.getJSONArray("tunnels"));
        return new JSONObject().put("success", true).put("error", location.optString("error"))
          .put("message", location.opt("message")).put("data", result);
      }
    }
    return new JSONObject().put("success", false).put("error", "unknown_location")
      .put("message", "Unknown location: " + asked);
  }

  private static Map<String, String> form(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    return form;
  }

  private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
