/*
 * Checks what MoonVPNService.establishTunnel gives the tun builder, read back from
 * ShadowVpnBuilder.last, which only a successful establish updates. setUp records VPN consent and
 * installs three packages, because the shadow builder refuses any package that the package manager
 * does not know. Each test first sets the local address, DNS servers or pushed routes on the
 * service and then establishes, and its expected lists depend on that order.
 */
package org.dorderio.moonvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.AndroidHost;
import stubs.ShadowVpnBuilder;

/** The rules that establishTunnel applies to what the engine hands the service. */
@RunWith(RobolectricTestRunner.class)
public class TunRulesTest {
  private MoonVPNService service;

  @Before
  public void setUp() {
    service = Robolectric.setupService(MoonVPNService.class);
    // Without consent the shadow's establish returns null and leaves last unchanged, so every
    // assertion would read an older builder or null.
    AndroidHost.consent();
    for (String app : Arrays.asList("com.example.mail", "com.utorrent.client", "com.google.android.gms")) {
      PackageInfo info = new PackageInfo();
      info.packageName = app;
      shadowOf(AndroidHost.app().getPackageManager()).installPackage(info);
    }
  }

  private ShadowVpnBuilder establish() {
    service.setLocalAddress("10.8.0.2", "255.255.255.0", 1400, "subnet");
    service.establishTunnel();
    return ShadowVpnBuilder.last;
  }

  @Test
  public void appModeAllowsSelectedAppsButTorrentsAndGlobalModeDisallowsTorrents() {
    ShadowVpnBuilder global = establish();
    assertEquals(Collections.emptyList(), global.allowed);
    assertEquals(Arrays.asList("com.utorrent.client"), global.disallowed);

    // With global_mode off, only the selected apps are used; the torrent app is expected to drop
    // out, and com.google.android.gms to be allowed though it was never selected.
    AndroidHost.app().getSharedPreferences("vpn_settings", 0).edit().putBoolean("global_mode", false)
      .putStringSet("selected_apps", new HashSet<>(Arrays.asList("com.example.mail", "com.utorrent.client"))).commit();
    ShadowVpnBuilder appMode = establish();
    assertEquals(Arrays.asList("com.example.mail", "com.google.android.gms"), appMode.allowed);
    assertEquals(Collections.emptyList(), appMode.disallowed);
  }

  @Test
  public void samsungGetsARouteToItsDnsServer() {
    ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
    service.addDnsServer("10.8.0.1");
    service.addDnsServer("9.9.9.9");
    assertEquals(Arrays.asList("10.8.0.0/24"), establish().routes);
    service.addDnsServer("9.9.9.9");
    assertEquals(Arrays.asList("10.8.0.0/24", "9.9.9.9/32"), establish().routes);
  }

  @Test
  public void localAddressModesAndPushedRoutesSetTheTun() {
    // In p2p mode the second argument is the peer, not a mask, and the tun gets only a /32 address
    // with no route.
    service.setLocalAddress("10.8.0.6", "10.8.0.9", 1500, "p2p");
    service.establishTunnel();
    assertEquals(Arrays.asList("10.8.0.6/32"), ShadowVpnBuilder.last.addresses);
    assertTrue(ShadowVpnBuilder.last.routes.isEmpty());

    service.setLocalAddress("10.8.0.6", "10.8.0.5", 1500, "net30");
    service.addPushedRoute("10.30.0.7", "255.255.0.0", "10.8.0.5", "eth0");
    service.addPushedRoute("172.16.0.0", "255.240.0.0", "192.0.2.1", "eth0");
    assertEquals("OPEN_BEFORE_CLOSE", service.getTunAction());
    service.establishTunnel();
    assertEquals(Arrays.asList("10.8.0.6/30"), ShadowVpnBuilder.last.addresses);
    // the route through the peer is included, with its host bits cleared
    assertEquals(Arrays.asList("10.8.0.4/30", "10.30.0.0/16"), ShadowVpnBuilder.last.routes);

    // Repeating the same settings after establishing is expected to need no tun action, unlike the
    // first time.
    service.setLocalAddress("10.8.0.6", "10.8.0.5", 1500, "net30");
    service.addPushedRoute("10.30.0.7", "255.255.0.0", "10.8.0.5", "eth0");
    service.addPushedRoute("172.16.0.0", "255.240.0.0", "192.0.2.1", "eth0");
    assertEquals("NOACTION", service.getTunAction());
  }
}
