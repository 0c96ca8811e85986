/*
 * Collects a call's target and form params for ApiClient.execute, which reads the package-private
 * fields directly and appends the tunnel names from an acquire reply to tunnelNames.
 */
package org.dorderio.moonvpn.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A call to the API: base URL, path and form params. ApiClient puts the tunnel names of the
 * answer here.
 */
public class ApiRequest {
  String baseUrl;
  String path;
  final Map<String, String> params = new LinkedHashMap<String, String>();
  List tunnelNames = new ArrayList();

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * A repeated name replaces the earlier value but keeps its first position in the form.
   */
  public void addParam(String name, String value) {
    params.put(name, value);
  }

  public List getTunnelNames() {
    return tunnelNames;
  }
}
