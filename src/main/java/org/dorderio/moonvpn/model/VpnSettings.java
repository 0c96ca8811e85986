/*
 * Reads and writes the app's "vpn_settings" preferences through one shared instance. Getters fall
 * back to defaults when a key is absent, and setters write asynchronously with apply. The API
 * code, the service and the test all rely on the same keys, such as location, gateway_ips and
 * update_time_ plus a country code.
 */
package org.dorderio.moonvpn.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import free.vpn.master.pro.unlocked.R;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class VpnSettings {
  private static VpnSettings instance;
  private final Context context;
  private final SharedPreferences prefs;

  private VpnSettings(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
  }

  /**
   * The instance is tied to the application context and rebuilt when a different one arrives, so a
   * new application never gets an older one's preferences object.
   */
  public static synchronized VpnSettings getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      instance = new VpnSettings(app);
    }
    return instance;
  }

  /** A stored "api_host" overrides the host that the app ships with. */
  public String getApiHost() {
    return prefs.getString("api_host", context.getString(R.string.api_host));
  }

  public String getUsername() {
    return prefs.getString("username", "");
  }

  public String getLongitude() {
    return prefs.getString("longitude", "");
  }

  public String getLatitude() {
    return prefs.getString("latitude", "");
  }

  /**
   * Both fields go into one edit, so they are applied together.
   */
  public void setUser(UserVo user) {
    prefs.edit().putString("username", user.getUsername()).putString("password", user.getPassword()).apply();
  }

  public String getSavedLocation() {
    return prefs.getString("location", "");
  }

  public void setSavedLocation(String location) {
    prefs.edit().putString("location", location).apply();
  }

  public void setLocationTime(long time) {
    prefs.edit().putLong("location_time", time).apply();
  }

  /**
   * Joined with commas, so [gw-de.invalid, localhost] is stored as "gw-de.invalid,localhost".
   */
  public void setGatewayIps(List ips) {
    prefs.edit().putString("gateway_ips", TextUtils.join(",", ips)).apply();
  }

  public void setTunnelNames(List names) {
    prefs.edit().putString("tunnel_names", TextUtils.join(",", names)).apply();
  }

  /**
   * An absent key means true.
   */
  public boolean isGlobalMode() {
    return prefs.getBoolean("global_mode", true);
  }

  public Set getSelectedApps() {
    return prefs.getStringSet("selected_apps", Collections.<String>emptySet());
  }

  /**
   * An absent key means false.
   */
  public boolean isCountryRoutingEnabled() {
    return prefs.getBoolean("country_routing", false);
  }

  public void setCountryRoutingEnabled(boolean enabled) {
    prefs.edit().putBoolean("country_routing", enabled).apply();
  }

  public String getCountryCode() {
    return prefs.getString("country_code", "");
  }

  public void setCountryCode(String countryCode) {
    prefs.edit().putString("country_code", countryCode).apply();
  }

  /**
   * Each country has its own key, so update_time_xx reads 0 until a time is stored for xx.
   */
  public long getUpdateTime(String countryCode) {
    return prefs.getLong("update_time_" + countryCode, 0);
  }

  public void setUpdateTime(String countryCode, long time) {
    prefs.edit().putLong("update_time_" + countryCode, time).apply();
  }
}
