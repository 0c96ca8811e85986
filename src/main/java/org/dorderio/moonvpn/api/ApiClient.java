/*
 * Sends one API call as a URL-encoded form POST and turns the JSON reply into an ApiResponse.
 * execute builds the body from the request's params, posts it to baseUrl plus path, and reads
 * success, error and message. The data object stays a JSONObject, except for paths ending in
 * /openAcquire.json, which parseAcquire turns into an AcquireResult. parseAcquire also appends the
 * reply's tunnel names to the request itself, so callers read them from the request after execute
 * returns.
 */
package org.dorderio.moonvpn.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.dorderio.moonvpn.model.AcquireResult;
import org.dorderio.moonvpn.model.GatewayVo;
import org.dorderio.moonvpn.model.UserVo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request's params as a form and reads the JSON answer: success, error, message, data.
 */
public class ApiClient {
  public static ApiResponse execute(ApiRequest request) throws IOException, JSONException {
    StringBuilder form = new StringBuilder();
    // Params go out in insertion order, and a null value is sent as an empty one, so {username=a
    // b, code=null} becomes "username=a+b&code=".
    for (Map.Entry<String, String> param : request.params.entrySet()) {
      if (form.length() > 0) {
        form.append('&');
      }
      String value = param.getValue() == null ? "" : param.getValue();
      form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(request.baseUrl + request.path).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = conn.getOutputStream();
    out.write(form.toString().getBytes("UTF-8"));
    out.close();
    // Replies of 400 and up are read from the error stream, so their JSON error text still reaches
    // the caller.
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    // The \A delimiter makes the whole body one token; an empty body makes next() throw
    // NoSuchElementException.
    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    in.close();
    // A missing or JSON-null error becomes "", a missing or null message stays null, and a missing
    // success reads as false.
    ApiResponse response = new ApiResponse(json.optBoolean("success"), json.isNull("error") ? "" : json.getString("error"),
      json.isNull("message") ? null : json.getString("message"));
    // Data that is absent or is not a JSON object leaves response.data null.
    JSONObject data = json.optJSONObject("data");
    if (data != null && request.path.endsWith("/openAcquire.json")) {
      response.data = parseAcquire(data, request);
    } else {
      response.data = data;
    }
    return response;
  }

  /**
   * user, gateways and location are required and throw JSONException when absent, while tunnels
   * may be missing or null.
   */
  private static AcquireResult parseAcquire(JSONObject data, ApiRequest request) throws JSONException {
    JSONObject user = data.getJSONObject("user");
    List gateways = new ArrayList();
    JSONArray array = data.getJSONArray("gateways");
    for (int i = 0; i < array.length(); i++) {
      JSONObject gateway = array.getJSONObject(i);
      gateways.add(new GatewayVo(gateway.getString("ip"), gateway.getInt("port")));
    }
    JSONArray tunnels = data.optJSONArray("tunnels");
    for (int i = 0; tunnels != null && i < tunnels.length(); i++) {
      request.tunnelNames.add(tunnels.getString(i));
    }
    return new AcquireResult(data.getString("location"),
      new UserVo(user.getString("username"), user.getString("password")), gateways);
  }
}
