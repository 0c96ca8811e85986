package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VPN gateway, on the loopback port that its data names. A client sends
 * "AUTH user password"; a user that the API stand-in issued gets one line of pushed settings
 * (OpenVPN's PUSH_REPLY: an address from the pool, kept per user, mask, MTU, routes and DNS),
 * any other gets AUTH_FAILED.
 */
public class GatewayStub {
  private final JSONObject config;
  private final ApiServerStub api;
  private final ServerSocket serverSocket;
  private final Map<String, Integer> hosts = new ConcurrentHashMap<>();

  GatewayStub(JSONObject config, ApiServerStub api) throws Exception {
    this.config = config;
    this.api = api;
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getInt("port")));
    Thread thread = new Thread(this::serve, "gateway-stub");
    thread.setDaemon(true);
    thread.start();
  }

  void stop() {
    try {
      serverSocket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  private void serve() {
    while (!serverSocket.isClosed()) {
      try (Socket socket = serverSocket.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String[] auth = String.valueOf(in.readLine()).split(" ");
        if (auth.length == 3 && auth[0].equals("AUTH") && api.accepts(auth[1], auth[2])) {
          out.println(push(auth[1]));
        } else {
          out.println("AUTH_FAILED");
        }
      } catch (Exception e) {
        // closed, or the client went away
      }
    }
  }

  private String push(String username) throws JSONException {
    int host = hosts.computeIfAbsent(username, u -> hosts.size() + 2);
    String pool = config.getString("pool");
    StringBuilder push = new StringBuilder("PUSH_REPLY,ifconfig " + pool + host + " " + config.getString("mask"))
      .append(",tun-mtu ").append(config.getInt("mtu")).append(",route-gateway ").append(pool).append(1);
    JSONArray routes = config.getJSONArray("routes");
    for (int i = 0; i < routes.length(); i++) {
      push.append(",route ").append(routes.getString(i));
    }
    JSONArray dns = config.getJSONArray("dns");
    for (int i = 0; i < dns.length(); i++) {
      push.append(",dhcp-option DNS ").append(dns.getString(i));
    }
    return push.toString();
  }
}
