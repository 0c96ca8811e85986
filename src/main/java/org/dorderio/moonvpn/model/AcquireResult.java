/*
 * Holds the parsed /api/openAcquire.json data built by ApiClient.parseAcquire. gateways is a list
 * of GatewayVo in reply order; the tunnel names are carried on the ApiRequest instead.
 */
package org.dorderio.moonvpn.model;

import java.util.List;

/**
 * The data of /api/openAcquire.json: the location served, the user and its gateways.
 */
public class AcquireResult {
  private final String location;
  private final UserVo user;
  private final List gateways;

  public AcquireResult(String location, UserVo user, List gateways) {
    this.location = location;
    this.user = user;
    this.gateways = gateways;
  }

  public String getLocation() {
    return location;
  }

  public UserVo getUser() {
    return user;
  }

  public List getGateways() {
    return gateways;
  }
}
