/*
 * Drives MoonVPNService under Robolectric against a stub API server whose answers come from
 * stubs/data.json. The tests check states, stored settings, tun parameters, notifications, toasts
 * and status reports. Each test collects the state numbers sent to the callback into a thread-safe
 * list, since they arrive from the connection's thread. tearDown stops any connection and waits
 * until the state is neither 4 nor 5 before stopping the stub server.
 */
package org.dorderio.moonvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.dorderio.moonvpn.model.CountryIpInfo;
import org.dorderio.moonvpn.util.AppInfo;
import org.dorderio.moonvpn.util.CountryIpManager;
import org.dorderio.moonvpn.util.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.AndroidHost;
import stubs.ApiServerStub;
import stubs.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class MoonVPNServiceTest {
  private ApiServerStub api;
  private MoonVPNService service;
  private final List<Integer> states = new CopyOnWriteArrayList<>();
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    api = new ApiServerStub(new File("stubs/data.json"));
    service = AndroidHost.install(api, "us");
    prefs = AndroidHost.app().getSharedPreferences("vpn_settings", 0);
    AndroidHost.consent();
  }

  @After
  public void tearDown() throws Exception {
    service.stopConnection();
    AndroidHost.idleUntil(() -> service.getState() != 4 && service.getState() != 5);
    api.stop();
  }

  private void send(String action, String location) throws Exception {
    service.onStartCommand(new Intent(action).putExtra("DATA_LOCATION", location), 0, 1);
  }

  /**
   * Attaches the recording callback before connecting, so the first entry is the initial state 1;
   * the helper fails unless state 4 is reached.
   */
  private void connect(String location) throws Exception {
    service.setCallback((state, initial) -> states.add(state));
    send("org.dorderio.moonvpn.CONNECT_VPN", location);
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 4));
  }

  private Notification notification(int id) {
    NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(id);
  }

  @Test
  public void connectsThroughTheResolvingGatewayThenDisconnects() throws Exception {
    // A stored location_time of 5 must be reset to 0 by a successful connect.
    prefs.edit().putLong("location_time", 5).commit();
    connect("de");
    assertEquals(Arrays.asList(1, 3, 3, 4), states);
    assertEquals("de", prefs.getString("location", null));
    assertEquals(0, prefs.getLong("location_time", -1));
    assertEquals("user1", prefs.getString("username", null));
    // Both gateways are stored, but the report names localhost, the one that resolves, as the
    // gateway used.
    assertEquals("gw-de.invalid,localhost", prefs.getString("gateway_ips", null));
    assertEquals("de-1", prefs.getString("tunnel_names", null));
    ShadowVpnBuilder tun = ShadowVpnBuilder.last;
    assertEquals(Arrays.asList("10.8.0.2/24"), tun.addresses);
    assertEquals(Arrays.asList("10.8.0.1"), tun.dnsServers);
    assertEquals(1400, tun.mtu);
    // the multicast route is left out, the route via another gateway is not included
    assertEquals(Arrays.asList("10.8.0.0/24", "10.20.0.0/16", "128.0.0.0/1"), tun.routes);
    // The connected notification cannot be cleared by the user.
    assertTrue((notification(3051).flags & Notification.FLAG_NO_CLEAR) != 0);
    assertTrue(AndroidHost.idleUntil(() -> api.reports.size() == 1));
    assertEquals("localhost", api.reports.get(0).get("gateway"));
    assertEquals("0", api.reports.get(0).get("status"));
    // The engine's output goes to the error log, so its PUSH_REPLY line shows the gateway
    // answered.
    assertTrue(AppInfo.readErrorLog(service).contains("PUSH_REPLY"));

    send("org.dorderio.moonvpn.STOP_VPN", null);
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 1));
    // Stopping adds 5 and then 1, and the disconnect notification uses id 3052.
    assertEquals(Arrays.asList(1, 3, 3, 4, 5, 1), states);
    assertEquals("Disconnected", notification(3052).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void wifiSwitchReconnectsKeepingTheTunAndRevokeStops() throws Exception {
    connect("us");
    ShadowVpnBuilder tun = ShadowVpnBuilder.last;
    ConnectivityManager cm = (ConnectivityManager) AndroidHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Switching to Wi-Fi and broadcasting the change makes the connection report 6 and then 4
    // again.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    AndroidHost.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    assertTrue(AndroidHost.idleUntil(() -> states.contains(6) && service.getState() == 4));
    assertEquals(Arrays.asList(1, 3, 3, 4, 6, 4), states);
    // NOACTION: no new tun
    assertEquals(tun, ShadowVpnBuilder.last);

    // Revoking consent ends the session with 5 and then a final 1.
    service.onRevoke();
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 1));
    assertEquals(5, (int) states.get(states.size() - 2));
  }

  @Test
  public void acquireFailuresEndInErrorStates() throws Exception {
    // without a callback nothing is reported
    send("org.dorderio.moonvpn.CONNECT_VPN", "mars");
    // The first attempt runs with no callback, so only the state and a toast can be checked.
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 100));
    assertTrue(ShadowToast.showedToast("Unknown location: mars"));

    service.setCallback((state, initial) -> states.add(state));
    // an empty gateway list, with an error text
    send("org.dorderio.moonvpn.CONNECT_VPN", "jp");
    // The jp answer has no gateways, so a failure with code 101 is reported, and both the server's
    // text and the try-another hint are shown.
    assertTrue(AndroidHost.idleUntil(() -> api.reports.size() == 1));
    assertEquals("101", api.reports.get(0).get("code"));
    assertTrue(ShadowToast.showedToast("jp is under maintenance"));
    assertTrue(ShadowToast.showedToast(service.getString(free.vpn.master.pro.unlocked.R.string.try_another)));
    // A second unknown location, now with a callback attached, is reported with code 100.
    send("org.dorderio.moonvpn.CONNECT_VPN", "mars");
    assertTrue(AndroidHost.idleUntil(() -> api.reports.size() == 2));
    assertEquals("100", api.reports.get(1).get("code"));

    // the API cannot be reached
    prefs.edit().putString("api_host", "http://api.invalid").commit();
    states.clear();
    // An unreachable host still passes through 3 before ending in 100.
    send("org.dorderio.moonvpn.CONNECT_VPN", "us");
    assertTrue(AndroidHost.idleUntil(() -> states.equals(Arrays.asList(3, 100))));
  }

  @Test
  public void connectionFailuresEndInErrorStates() throws Exception {
    // no VPN consent: the tun is refused
    org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent());
    service.setCallback((state, initial) -> states.add(state));
    send("org.dorderio.moonvpn.CONNECT_VPN", "us");
    // The tun cannot be opened, so the session ends in 100 and reports code 5, the value
    // VpnConnection sets when establishTunnel returns null.
    assertTrue(AndroidHost.idleUntil(() -> states.contains(100)));
    assertTrue(ShadowToast.showedToast(service.getString(free.vpn.master.pro.unlocked.R.string.error_tun)));
    assertTrue(AndroidHost.idleUntil(() -> api.reports.size() == 1));
    assertEquals("5", api.reports.get(0).get("code"));

    // the gateway refuses a user that the API did not issue
    String config = FileUtils.readAsset(service, "client.conf").replace("@host_ip@", "127.0.0.1")
      .replace("@cache_path@", FileUtils.getCachePath(service)).replace("@tcp_port@", "4901");
    List<Integer> refused = new CopyOnWriteArrayList<>();
    VpnConnection connection = new VpnConnection(service, service, "user9", "guess", "127.0.0.1", 11940,
      FileUtils.writeCacheFile(service, "client.conf", config), FileUtils.copyAsset(service, "stunnel.p12", "stunnel.p12"), 4901);
    connection.setStateListener((state, caption) -> refused.add(state));
    // run is called on the test thread and returns only after finish has waited for the engine; a
    // refused login leaves 100 as the last state.
    connection.run();
    assertEquals(100, (int) refused.get(refused.size() - 1));
  }

  @Test
  public void countryRangesRouteAroundTheGateway() throws Exception {
    CountryIpManager manager = CountryIpManager.getInstance(service);
    manager.setEnabled(true);
    manager.updateCountry(new CountryIpInfo("xx", "1.0.0.0/8\n2.0.0.0/16\n127.0.0.0/8\n", 7));
    assertTrue(manager.isReady());
    connect("us");
    List<String> routes = ShadowVpnBuilder.last.routes;
    assertEquals(Arrays.asList("1.0.0.0/8", "2.0.0.0/16", "127.0.0.0/32", "127.0.0.2/31"), routes.subList(0, 4));
    assertEquals("127.128.0.0/9", routes.get(routes.size() - 1));
    assertFalse(routes.contains("127.0.0.1/32"));
    // The ranges' time of 7 is stored under the country's own key.
    assertEquals(7, prefs.getLong("update_time_xx", 0));
  }
}
