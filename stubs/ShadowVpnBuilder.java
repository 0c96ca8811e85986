package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the tun device: a Robolectric shadow of VpnService.Builder, whose address, route and
 * app methods fail under Robolectric. It records what the app gives it; establish() returns a
 * descriptor on a temporary file, or null, as the system does, while the app has no VPN consent.
 * Like the system, it refuses an app that the package manager does not know.
 */
@Implements(className = "android.net.VpnService$Builder")
public class ShadowVpnBuilder {
  /** The builder of the last tun established. */
  public static ShadowVpnBuilder last;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> allowed = new ArrayList<>();
  public final List<String> disallowed = new ArrayList<>();
  public int mtu;
  public String searchDomain;
  public String session;
  @RealObject private VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    // Routes are recorded as given, whereas Android's builder rejects a route whose address has
    // bits set beyond the prefix.
    routes.add(address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return builder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    this.mtu = mtu;
    return builder;
  }

  @Implementation
  protected VpnService.Builder addSearchDomain(String domain) {
    // Keeps only the last domain, whereas Android's builder adds each domain to its list.
    searchDomain = domain;
    return builder;
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    this.session = session;
    return builder;
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
    // Unlike Android's builder, this stub allows both allowed and disallowed applications in one
    // builder, where Android throws.
    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    allowed.add(packageName);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    disallowed.add(packageName);
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    last = this;
    File device = File.createTempFile("tun", null);
    device.deleteOnExit();
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
  }

  @Resetter
  public static void reset() {
    last = null;
  }

  @Override
  public String toString() {
    return "addresses " + addresses + ", routes " + routes + ", dns " + dnsServers + ", mtu " + mtu
      + ", search domain " + searchDomain + ", allowed apps " + allowed + ", disallowed apps " + disallowed
      + ", session " + session;
  }
}
