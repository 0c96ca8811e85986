/*
 * One gateway's IP and port, read from the acquire reply's gateways array.
 */
package org.dorderio.moonvpn.model;

public class GatewayVo {
  private final String ip;
  private final int port;

  public GatewayVo(String ip, int port) {
    this.ip = ip;
    this.port = port;
  }

  public String getIp() {
    return ip;
  }

  public int getPort() {
    return port;
  }
}
