/*
 * The username and password from the acquire reply, which VpnSettings.setUser stores in
 * preferences.
 */
package org.dorderio.moonvpn.model;

public class UserVo {
  private final String username;
  private final String password;

  public UserVo(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
