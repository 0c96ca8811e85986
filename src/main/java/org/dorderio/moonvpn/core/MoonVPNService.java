/*
 * Runs the VPN as an Android VpnService. A connect intent asks the API for gateways, picks the one
 * with the best reachability score, and starts a VpnConnection thread that later calls back into
 * this service to build the tunnel. The connection pushes its settings through setLocalAddress,
 * addPushedRoute, addRoute and addDnsServer, then calls getTunAction and establishTunnel, which
 * turns the collected addresses, routes, DNS servers and per-app rules into a tun descriptor and
 * clears them for the next push. State changes from the connection come in through stateListener
 * and are posted to the main-thread handler, which refreshes the notification, informs the bound
 * UI callback and reports connected or error states. A connectivity receiver asks the live
 * connection to reconnect when the device moves onto Wi-Fi.
 */
package org.dorderio.moonvpn.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import free.vpn.master.pro.unlocked.R;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.dorderio.moonvpn.api.ApiClient;
import org.dorderio.moonvpn.api.ApiRequest;
import org.dorderio.moonvpn.api.ApiResponse;
import org.dorderio.moonvpn.api.StatusReporter;
import org.dorderio.moonvpn.model.AcquireResult;
import org.dorderio.moonvpn.model.GatewayVo;
import org.dorderio.moonvpn.model.UserVo;
import org.dorderio.moonvpn.model.VpnSettings;
import org.dorderio.moonvpn.ui.MainActivity;
import org.dorderio.moonvpn.ui.MainCallback;
import org.dorderio.moonvpn.util.AppInfo;
import org.dorderio.moonvpn.util.CountryIpManager;
import org.dorderio.moonvpn.util.DeviceInfo;
import org.dorderio.moonvpn.util.FileUtils;
import org.dorderio.moonvpn.util.LogUtils;
import org.dorderio.moonvpn.util.TorrentAppList;

public class MoonVPNService extends VpnService {
  /**
   * Local TCP port that is put into the client config and handed to VpnConnection; getTcpPort
   * returns it unchanged.
   */
  private static int defaultPort = 4901;
  private MainCallback callback;
  private BroadcastReceiver connectivityReceiver;
  /**
   * Only one connection is kept; stopConnection stops it and drops it before each new connect.
   */
  private VpnConnection connection;
  /**
   * Tunnel address and prefix set by setLocalAddress; establishTunnel refuses to run while it is
   * null and resets it to null once it has been used.
   */
  private CidrAddress tunAddress = null;
  private String localIp;
  private String searchDomain = null;
  /**
   * Pushed routes collect here until establishTunnel reads and clears them; buildTunConfigKey
   * lists their included and excluded strings separately.
   */
  private final RouteTable routes = new RouteTable();
  /**
   * Raw Vector of DNS server address strings, filled by addDnsServer and cleared by
   * establishTunnel after use.
   */
  private final Vector dnsServers = new Vector();

  private int mtu;
  // 1: disconnected, 3: connecting, 4: connected, 5: disconnecting, 6: reconnecting, 100: error
  private int state = 1;
  private final IBinder binder = new LocalBinder();
  /**
   * Created on the thread that constructs the service, so posted runnables run there; worker
   * threads use it for toasts and state updates.
   */
  private Handler handler = new Handler();
  /**
   * Candidates left after selectGateways; pollGateway takes them from the front.
   */
  private List gateways = new ArrayList();
  private GatewayVo currentGateway = null;
  private String location;
  /**
   * Last known network type, used by ConnectivityReceiver to detect a switch; it is not cleared
   * while the device has no active network.
   */
  private Integer networkType = null;
  private VpnSettings settings;
  /**
   * Config key of the tunnel last established, compared by getTunAction against the pending push.
   */
  private String lastConfig;
  /**
   * When this manager reports ready, its country ranges replace the pushed routes in
   * establishTunnel.
   */
  private CountryIpManager routeManager;
  private Context context;
  // 状态更新监视器
  private StateListener stateListener = new StateListener() {
    @Override
    public synchronized void onStateChange(int state, int captionRes) {
      // Delegates to the service's own synchronized onStateChange, so updates from the connection
      // thread go through the same path as the service's own.
      MoonVPNService.this.onStateChange(state, captionRes);
    }
  };

  /**
   * Pairs a gateway with the score from measureLatency, where a higher score means faster.
   */
  private class GatewayLatency implements Comparable {
    GatewayVo gateway;
    long latency;

    @Override
    public int compareTo(Object o) {
      return compareLatency((GatewayLatency) o);
    }

    /**
     * Orders descending, so a higher score sorts first and after Collections.sort the fastest
     * gateway sits at index 0. Example: scores 128 and 512 sort as 512, 128.
     */
    public int compareLatency(GatewayLatency another) {
      if (latency > another.latency) {
        return -1;
      } else {
        if (latency < another.latency) {
          return 1;
        }
        return 0;
      }
    }
  }

  /**
   * Returned from onBind only for the in-app start action, which lets bound activities call the
   * service directly.
   */
  public class LocalBinder extends Binder {
    public MoonVPNService getService() {
      return MoonVPNService.this;
    }
  }

  private synchronized int getTcpPort() {
    return defaultPort;
  }

  @Override
  public IBinder onBind(Intent intent) {
    String action = intent.getAction();
    // Any other action falls through to the VpnService default binding.
    if (action != null && action.equals("org.dorderio.moonvpn.START_SERVICE")) {
      return binder;
    }
    return super.onBind(intent);
  }

  public void setCallback(MainCallback callback) {
    // Pushes the current state at once with the flag true, so a newly attached UI shows where the
    // service stands; regular state transitions pass false.
    this.callback = callback;
    updateNotification();
    if (this.callback != null) {
      this.callback.onStateChange(state, true);
    }
  }

  public int getState() {
    return state;
  }

  private synchronized void onStateChange(final int state, final int captionRes) {
    // The state is stored at once, but the notification and callback are updated later on the
    // handler's thread, so callers on worker threads never touch the UI.
    this.state = state;
    LogUtils.logDebug("onStateChange:" + state);
    handler.post(new Runnable() {
      @Override
      public void run() {
        updateNotification();
        if (callback != null) {
          callback.onStateChange(state, false);
          // Reports go out only while a UI callback is attached; 0 marks success, and 1 marks an
          // error carrying captionRes.
          if (state == 4) {
            // connected
            StatusReporter.report(context, handler, settings, getGatewayIp(), 0, 0);
          } else if (state == 100) {
            // error
            StatusReporter.report(context, handler, settings, getGatewayIp(), 1, captionRes);
          }
        }
      }
    });
  }

  private String getGatewayIp() {
    // Returns an empty string before any gateway is chosen, so reports never receive null.
    if (currentGateway != null) {
      return currentGateway.getIp();
    } else {
      return "";
    }
  }

  private synchronized void registerConnectivityReceiver() {
    // Registered in onCreate and removed in onDestroy; onReceive checks for the same action.
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    connectivityReceiver = new ConnectivityReceiver();
    registerReceiver(connectivityReceiver, filter);
  }

  private synchronized void unregisterConnectivityReceiver() {
    if (connectivityReceiver != null) {
      // Unregistering a receiver the system does not know throws IllegalArgumentException; it is
      // logged, and the field is cleared anyway.
      try {
        unregisterReceiver(connectivityReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    connectivityReceiver = null;
  }

  public Integer getNetworkType() {
    // Reads context, which onCreate assigns, so this must not be called before onCreate. Returns
    // null when there is no active network.
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni != null) {
      return ni.getType();
    }
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    registerConnectivityReceiver();
    // Starts as disconnected; the network type taken below is the baseline for the first Wi-Fi
    // switch check.
    state = 1;
    settings = VpnSettings.getInstance(this);
    // 获取路由ip表
    routeManager = CountryIpManager.getInstance(this);
    networkType = getNetworkType();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterConnectivityReceiver();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Each connect first tears down any running connection, then acquires gateways for the
      // requested location, using an empty location when none is given.
      if ("org.dorderio.moonvpn.CONNECT_VPN".equals(action)) {
        stopConnection();
        String location = intent.getStringExtra("DATA_LOCATION");
        if (location == null) {
          location = "";
        }
        fetchGateways(location);
      } else if ("org.dorderio.moonvpn.STOP_VPN".equals(action)) {
        stopConnection();
      }
    }
    // After killing the service the system does not restart it, so a new connect intent is needed.
    return START_NOT_STICKY;
  }

  public void stopConnection() {
    if (connection != null) {
      // Stopping and dropping the reference makes a second call do nothing.
      connection.stop();
      connection = null;
    }
  }

  /**
   * 开始VPN连接
   *
   * @param username 用户名
   * @param password 密码
   * @param server   连接的服务器
   * @param port     服务器连接的端口
   */
  private void startConnection(String username, String password, String server, int port) {
    // 获取本地配置文件地址
    int portLocal = getTcpPort();
    // The client config template ships as an asset; its server, cache path and local port
    // placeholders are filled in before it is written to the cache directory.
    String config = FileUtils.readAsset(context, "client.conf");
    config = config.replace("@host_ip@", server);
    config = config.replace("@cache_path@", FileUtils.getCachePath(context));
    config = config.replace("@tcp_port@", "" + portLocal);
    // 写入缓存配置文件
    File clientConf;
    try {
      clientConf = FileUtils.writeCacheFile(context, "client.conf", config);
    } catch (Exception e) {
      LogUtils.logDebug("write config error");
      // Either write failure ends the attempt in the error state without starting a connection.
      onStateChange(100, 98);
      return;
    }
    // 写入证书到缓存
    File p12Cert;
    try {
      p12Cert = FileUtils.copyAsset(context, "stunnel.p12", "stunnel.p12");
    } catch (Exception e) {
      LogUtils.logDebug("write stunnel.p12 error");
      onStateChange(100, 98);
      return;
    }
    // 开启连接
    VpnConnection connection = new VpnConnection(getApplicationContext(), this, username, password, server, port,
      clientConf, p12Cert, portLocal);
    // The listener routes the connection's state changes back into onStateChange; it is set before
    // the thread starts, so no early change is missed.
    connection.setStateListener(stateListener);
    this.connection = connection;
    // The connection runs on its own thread, so this returns at once and progress arrives through
    // stateListener.
    new Thread(connection).start();
  }

  @Override
  public void onRevoke() {
    // connection is kept here, unlike in stopConnection.
    if (connection != null) {
      connection.stop();
    }
  }

  /**
   * 向服务器获取网关地址
   * @param location 地址
   */
  private void fetchGateways(final String location) {
    // The location and an empty candidate list are set before the request thread starts, so
    // candidates from an earlier connect cannot be polled.
    this.location = location;
    this.gateways = new ArrayList();
    handler.post(new Runnable() {
      @Override
      public void run() {
        onStateChange(3, 0);
      }
    });
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ApiRequest request = new ApiRequest();
          request.setBaseUrl(settings.getApiHost());
          request.setPath("/api/openAcquire.json");
          request.addParam("username", settings.getUsername());
          request.addParam("platform", "android");
          request.addParam("deviceId", DeviceInfo.getDeviceId(context));
          request.addParam("imsi", DeviceInfo.getImsi(context));
          request.addParam("deviceName", DeviceInfo.getDeviceName());
          request.addParam("secret", "YOUR_API_SECRET");
          request.addParam("longitude", settings.getLongitude());
          request.addParam("latitude", settings.getLatitude());
          request.addParam("channel", getString(R.string.channel));
          request.addParam("version", String.valueOf(AppInfo.getVersionCode(context)));
          request.addParam("location", location);
          // Runs on the worker thread; everything below, up to connectToGateway, also runs here,
          // and UI work is posted to the handler.
          final ApiResponse response = ApiClient.execute(request);
          if (response.isSuccess()) {
            saveLocation(((AcquireResult) response.getData()).getLocation());
            final UserVo vo = ((AcquireResult) response.getData()).getUser();
            settings.setUser(vo);
            // A non-empty error on a successful response is shown as a toast but does not stop the
            // connect.
            if (response.getError().length() > 0) {
              // show message
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                }
              });
            }
            List list = ((AcquireResult) response.getData()).getGateways();
            // An empty gateway list ends in the error state after a toast asking the user to try
            // another location.
            if (list.size() == 0) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                  onStateChange(100, 101);
                }
              });
            } else {
              // selectGateways returns at most one gateway, so after pollGateway the candidate
              // list is empty.
              gateways = selectGateways(list);
              currentGateway = pollGateway();
              connectToGateway(vo, currentGateway);
              // All acquired gateway IPs are saved, not only the chosen one.
              saveGateways(list, request.getTunnelNames());
            }
          } else {
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (response.getMessage() != null) {
                  Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                }
                LogUtils.logDebug("acquire error: " + response.getError());
                onStateChange(100, 100);
              }
            });
          }
        } catch (final Exception e) {
          e.printStackTrace();
          handler.post(new Runnable() {
            @Override
            public void run() {
              LogUtils.logDebug("acquire error: " + e.getMessage());
              onStateChange(100, 100);
            }
          });
        }
      }
    }).start();
  }

  private void connectToGateway(UserVo vo, GatewayVo gateway) {
    // A null gateway means no candidate was left.
    if (gateway == null) {
      onStateChange(100, 101);
    } else {
      startConnection(vo.getUsername(), vo.getPassword(), gateway.getIp(), gateway.getPort());
    }
  }

  private void saveLocation(final String locationValue) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // When the server-reported location differs from the saved one, the location time is reset
        // to 0 before the new value is stored.
        String selectedLocation = settings.getSavedLocation();
        // 位置变化，则重置位置时间
        if (!selectedLocation.equals(locationValue)) {
          settings.setLocationTime(0);
          settings.setSavedLocation(locationValue);
        }
      }
    });
  }

  /**
   * 选择一个最快的服务器
   */
  private List selectGateways(List list) {
    // Gateways are probed one after another, and each probe can wait through two 2000 ms
    // reachability checks, so selection may take several seconds per unreachable host.
    List latencies = new ArrayList();
    for (GatewayVo gateway : (List<GatewayVo>) list) {
      long gateLatency = measureLatency(gateway.getIp());
      GatewayLatency latency = new GatewayLatency();
      latency.gateway = gateway;
      latency.latency = gateLatency;
      latencies.add(latency);
      if (gateLatency > 500 * 1024) {
        break;
      }
    }
    Collections.sort(latencies);
    List selected = new ArrayList();
    Iterator iterator = latencies.iterator();
    while (iterator.hasNext()) {
      GatewayLatency latency = (GatewayLatency) iterator.next();
      // Only the first entry, the highest score after sorting, is kept; the loop walks the rest
      // without adding them.
      if (selected.size() < 1) {
        selected.add(latency.gateway);
      }
    }
    return selected;
  }

  private synchronized GatewayVo pollGateway() {
    // Returns null when no candidates remain, which connectToGateway turns into the error state.
    if (gateways.size() > 0) {
      return (GatewayVo) gateways.remove(0);
    }
    return null;
  }

  // Speed score of a host: higher means faster, 0 if unreachable
  private long measureLatency(String address) {
    try {
      InetAddress addr = InetAddress.getByName(address);
      // Both reachability checks are timed together, so the elapsed time covers two probes.
      Calendar calendar = Calendar.getInstance();
      long time1 = calendar.getTimeInMillis();
      boolean reachable1 = addr.isReachable(2000);
      boolean reachable2 = addr.isReachable(2000);
      calendar = Calendar.getInstance();
      long time2 = calendar.getTimeInMillis();
      if (reachable1 && reachable2) {
        if (time2 - time1 > 0) {
          // The score is 51200 divided by the elapsed milliseconds: 400 ms gives 128, and 100 ms
          // gives 512. An elapsed time of 0 gives a fixed 100.
          return 50 * 1024 / (time2 - time1);
        }
        return 100;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Unreachable hosts and lookup failures score 0, which sorts last.
    return 0;
  }

  private void saveGateways(final List gatewayList, final List names) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Runs on the handler's thread; tunnel names are stored only when the request returned
        // some, so an empty list keeps the previous ones.
        List ips = new ArrayList();
        for (GatewayVo vo : (List<GatewayVo>) gatewayList) {
          ips.add(vo.getIp());
        }
        settings.setGatewayIps(ips);
        if (names.size() > 0) {
          settings.setTunnelNames(names);
        }
      }
    });
  }

  public ParcelFileDescriptor establishTunnel() {
    Builder builder = new Builder();
    // Without a local address from setLocalAddress there is nothing to configure, so null is
    // returned and the pushed state is left in place.
    if (tunAddress == null) {
      return null;
    }
    // getTunAction compares the next push against this configuration
    lastConfig = buildTunConfigKey();
    if (tunAddress != null) {
      try {
        builder.addAddress(tunAddress.address, tunAddress.prefixLength);
      } catch (IllegalArgumentException e) {
        LogUtils.logDebug(e.getMessage());
        return null;
      }
    }
    // Addresses the builder rejects are logged and skipped; the rest are still added.
    Iterator iterator = dnsServers.iterator();
    while (iterator.hasNext()) {
      String server = (String) iterator.next();
      try {
        builder.addDnsServer(server);
      } catch (IllegalArgumentException e) {
        LogUtils.logDebug(e.getMessage());
      }
    }
    String release = Build.VERSION.RELEASE;
    // On API 19 releases other than 4.4.3 to 4.4.6, an MTU below 1280 is raised to 1280;
    // everywhere else the pushed MTU is used as given.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") &&
      !release.startsWith("4.4.4") && !release.startsWith("4.4.5") &&
      !release.startsWith("4.4.6") && mtu < 1280) {
      LogUtils.logDebug(String.format(Locale.US,
        "Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mtu));
      builder.setMtu(1280);
    } else {
      builder.setMtu(mtu);
    }
    Collection collection = routes.getRoutes();
    // On Samsung devices from Lollipop on, the first DNS server has to be reachable through the
    // tunnel, so it is covered by a /32 entry when no existing range or route contains it.
    if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
      dnsServers.size() >= 1) {
      // With country ranges ready, the /32 goes to the range manager, because pushed routes are
      // ignored further down in that case.
      if (routeManager != null && routeManager.isReady()) {
        String dnsServer = (String) dnsServers.get(0);
        long dnsIp = CountryIpManager.IpRange.ipToLong(dnsServer);
        List ranges = routeManager.getRanges();
        boolean isFound = false;
        for (CountryIpManager.IpRange range : (List<CountryIpManager.IpRange>) ranges) {
          if (range.contains(dnsIp)) {
            isFound = true;
          }
        }
        if (!isFound) {
          CountryIpManager.IpRange newRange = new CountryIpManager.IpRange(dnsServer, 32);
          routeManager.addRange(newRange);
        }
      } else {
        try {
          RouteTable.Route dnsRoute = new RouteTable.Route(new CidrAddress((String) dnsServers.get(0), 32), true);
          boolean isFound = false;
          for (RouteTable.Route route : (Collection<RouteTable.Route>) collection) {
            if (route.contains(dnsRoute)) {
              isFound = true;
            }
          }
          if (!isFound) {
            // warning, dns server not found in route table
            LogUtils.logDebug(String.format("Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.", dnsServers.get(0)));
            // Added to the same collection that the pushed-route loop below iterates.
            collection.add(dnsRoute);
          }
        } catch (Exception e) {
          LogUtils.logDebug("Error parsing DNS Server IP: " + dnsServers.get(0));
        }
      }
    }
    RouteTable.Route multicastRoute = new RouteTable.Route(new CidrAddress("224.0.0.0", 3), true);
    if (routeManager != null && routeManager.isReady()) {
      long gatewayIp = CountryIpManager.IpRange.ipToLong(currentGateway.getIp());
      List ranges = routeManager.getRanges();
      for (CountryIpManager.IpRange range : (List<CountryIpManager.IpRange>) ranges) {
        try {
          if (range.contains(gatewayIp)) {
            // route the range around the gateway itself
            List sub1 = CountryIpManager.IpRange.splitRange(range.start, gatewayIp - 1);
            List sub2 = CountryIpManager.IpRange.splitRange(gatewayIp + 1, range.end);
            Iterator iterator2 = sub1.iterator();
            while (iterator2.hasNext()) {
              CountryIpManager.IpRange ipRange = (CountryIpManager.IpRange) iterator2.next();
              builder.addRoute(ipRange.ip, ipRange.prefixLength);
            }
            Iterator iterator3 = sub2.iterator();
            while (iterator3.hasNext()) {
              CountryIpManager.IpRange ipRange = (CountryIpManager.IpRange) iterator3.next();
              builder.addRoute(ipRange.ip, ipRange.prefixLength);
            }
          } else {
            builder.addRoute(range.ip, range.prefixLength);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      for (RouteTable.Route route : (Collection<RouteTable.Route>) collection) {
        try {
          if (multicastRoute.contains(route)) {
            // ignore multicast route
            LogUtils.logDebug("ignore_multicast_route:" + route.toString());
          } else {
            builder.addRoute(route.getAddress(), route.prefixLength);
          }
        } catch (IllegalArgumentException e) {
          LogUtils.logDebug("route_rejected " + route + " " + e.getLocalizedMessage());
        }
      }
    }
    if (searchDomain != null) {
      builder.addSearchDomain(searchDomain);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // In split mode only the selected apps, minus known torrent clients, plus the system and
      // Google service packages go through the tunnel. Otherwise every app does except the torrent
      // clients. Android does not allow allowed and disallowed apps on one builder, so only one of
      // the two lists is used.
      if (!settings.isGlobalMode() && !settings.getSelectedApps().isEmpty()) {
        Set torrentApps = TorrentAppList.getTorrentPackages();
        Iterator iterator3 = settings.getSelectedApps().iterator();
        while (iterator3.hasNext()) {
          String selectedApp = (String) iterator3.next();
          // Packages that are not installed throw NameNotFoundException and are skipped.
          if (!torrentApps.contains(selectedApp)) {
            try {
              builder.addAllowedApplication(selectedApp);
            } catch (PackageManager.NameNotFoundException e) {
            }
          }
        }
        try {
          builder.addAllowedApplication("android");
        } catch (Exception e) {
        }
        try {
          builder.addAllowedApplication("com.google.android.gsf.login");
        } catch (Exception e) {
        }
        try {
          builder.addAllowedApplication("com.google.android.gsf");
        } catch (Exception e) {
        }
        try {
          builder.addAllowedApplication("com.google.android.gms");
        } catch (Exception e) {
        }
      } else {
        Set torrentApps = TorrentAppList.getTorrentPackages();
        Iterator iterator3 = torrentApps.iterator();
        while (iterator3.hasNext()) {
          String torrentApp = (String) iterator3.next();
          try {
            builder.addDisallowedApplication(torrentApp);
          } catch (PackageManager.NameNotFoundException e) {
          }
        }
      }
    }
    builder.setSession("MoonVPN");
    if (dnsServers.size() == 0) {
      LogUtils.logDebug("warn_no_dns");
    }
    // The pushed state is cleared before establish, so the next push starts empty; a failed
    // establish still discards it.
    dnsServers.clear();
    routes.clear();
    tunAddress = null;
    searchDomain = null;
    Context ctx = getApplicationContext();
    Intent intent = new Intent(ctx, MainActivity.class);
    // Tapping the configure entry of the system VPN dialog opens MainActivity.
    builder.setConfigureIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    try {
      ParcelFileDescriptor pfd = builder.establish();
      if (pfd == null) {
        // A null descriptor is turned into an exception so it takes the same failure path, which
        // sets the error state and shows a toast.
        throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
      }
      return pfd;
    } catch (Exception e) {
      LogUtils.logDebug("tun_open_error " + e.getMessage());
      onStateChange(100, 5);
      handler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(MoonVPNService.this, R.string.error_tun, Toast.LENGTH_LONG).show();
        }
      });
      return null;
    }
  }

  public void addRoute(CidrAddress route) {
    // Routes added here are always marked as included, unlike pushed routes, whose flag is worked
    // out in addPushedRoute.
    routes.add(route, true);
  }

  public void addDnsServer(String address) {
    dnsServers.add(address);
  }

  /**
   * 添加ip路由
   *
   * @param address     地址
   * @param mask        子网
   * @param gateway     网关
   * @param deviceName  设备名
   */
  public void addPushedRoute(String address, String mask, String gateway, String deviceName) {
    // The route enters the table only when a tunnel address is already set; otherwise it is only
    // logged, so setLocalAddress has to come first.
    CidrAddress route = new CidrAddress(address, mask);
    boolean differentNets = false;
    if (isTunInterface(deviceName)) {
      differentNets = true;
    }
    RouteTable.Route gatewayRoute = new RouteTable.Route(new CidrAddress(gateway, 32), false);
    if (tunAddress == null) {
      LogUtils.logDebug("Local IP address unset and received. Neither pushed server config nor local config specifies an IP addresses. Opening tun device is most likely going to fail.");
    } else {
      RouteTable.Route localRoute = new RouteTable.Route(tunAddress, true);
      if (localRoute.contains(gatewayRoute)) {
        differentNets = true;
      }
      if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(localIp))) {
        differentNets = true;
      }
      if (route.prefixLength == 32 && !mask.equals("255.255.255.255")) {
        LogUtils.logDebug("route_not_cidr " + address + " " + mask);
      }
      // clearHostBits reports true when the address had host bits set; this is logged, and the
      // route is still added.
      if (route.clearHostBits()) {
        LogUtils.logDebug("route_not_netip");
      }
      routes.add(route, differentNets);
    }
  }

  /**
   * 设置本地ip地址
   *
   * @param address 地址
   * @param netmask 子网掩码
   * @param mtu     MTU
   * @param mode    模式
   */
  public void setLocalAddress(String address, String netmask, int mtu, String mode) {
    tunAddress = new CidrAddress(address, netmask);
    this.mtu = mtu;
    localIp = null;
    long netMaskAddr = CidrAddress.netmaskToLong(netmask);
    if (tunAddress.prefixLength == 32 && !netmask.equals("255.255.255.255")) {
      int prefix = 0;
      long nmask = 0;
      if ("net30".equals(mode)) {
        nmask = 0xfffffffc;
        prefix = 30;
      } else {
        nmask = 0xfffffffe;
        prefix = 31;
      }
      if ((netMaskAddr & nmask) == (tunAddress.toLong() & nmask)) {
        tunAddress.prefixLength = prefix;
      } else {
        tunAddress.prefixLength = 32;
        if (!"p2p".equals(mode)) {
          LogUtils.logDebug("ip_not_cidr");
        }
      }
    }
    // Only a warning; the prefix is not changed.
    if (("p2p".equals(mode) && tunAddress.prefixLength < 32) ||
      ("net30".equals(mode) && tunAddress.prefixLength < 30)) {
      LogUtils.logDebug("ip_looks_like_subnet");
    }
    // From Lollipop on, a tunnel subnet of /31 or wider gets its own included route, built from
    // the network part of the address.
    if (tunAddress.prefixLength <= 31 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CidrAddress route = new CidrAddress(tunAddress.address, tunAddress.prefixLength);
      route.clearHostBits();
      addRoute(route);
    }
    localIp = netmask;
  }

  private boolean isTunInterface(String deviceName) {
    // A null device name counts as not being a tun interface.
    if (deviceName != null && (deviceName.startsWith("tun") || "(null)".equals(deviceName) || "vpnservice-tun".equals(deviceName))) {
      return true;
    }
    return false;
  }

  public String getTunAction() {
    // An unchanged push gives NOACTION. Otherwise, on API 19 releases other than 4.4.3 to 4.4.6
    // the old tun is closed before the new one opens, and elsewhere the new one opens first.
    String config = buildTunConfigKey();
    String action = "NOACTION";
    if (config.equals(lastConfig)) {
      action = "NOACTION";
    } else {
      String release = Build.VERSION.RELEASE;
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") &&
        !release.startsWith("4.4.4") && !release.startsWith("4.4.5") &&
        !release.startsWith("4.4.6")) {
        action = "OPEN_AFTER_CLOSE";
      } else {
        action = "OPEN_BEFORE_CLOSE";
      }
    }
    return action;
  }

  private String buildTunConfigKey() {
    // The key covers the address, included and excluded route strings, DNS servers, search domain
    // and MTU; a null address is left out, and a null search domain appears as the text null.
    String result = "TUNCFG UNQIUE STRING ips:";
    if (tunAddress != null) {
      result += tunAddress.toString();
    }

    result += "routes: " + TextUtils.join("|", routes.getRouteStrings(true));

    result += "excl. routes:" + TextUtils.join("|", routes.getRouteStrings(false));

    result += "dns: " + TextUtils.join("|", dnsServers);
    result += "domain: " + searchDomain;
    result += "mtu: " + mtu;
    return result;
  }

  public void updateNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
      .setLargeIcon(getNotifyIcon())
      .setColor(getResources().getColor(R.color.color_small_icon))
      .setSmallIcon(getSmallIcon())
      .setContentTitle(getAppName())
      .setContentText(getNotifyText());
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 2 keeps this PendingIntent separate from the configure intent that
    // establishTunnel builds with 0.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Two notification ids are used: the connected one cannot be swiped away, and showing either
    // one cancels the other, so only one is visible at a time.
    if (state == 4) {
      nm.cancel(3052);
      notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
      nm.notify(3051, notification);
    } else {
      nm.cancel(3051);
      nm.notify(3052, notification);
    }
  }

  private String getAppName() {
    return getResources().getString(R.string.app_name);
  }

  public String getNotifyText() {
    Resources resources = getResources();
    String text = "";
    // State 1 and any unlisted value show the disconnected text.
    if (state == 100) {
      text = resources.getString(R.string.vpn_error);
    } else if (state == 4) {
      text = resources.getString(R.string.notify_connected);
    } else if (state == 3) {
      text = resources.getString(R.string.vpn_connecting);
    } else if (state == 5) {
      text = resources.getString(R.string.vpn_disconnecting);
    } else if (state == 6) {
      text = resources.getString(R.string.vpn_reconnecting);
    } else {
      text = resources.getString(R.string.notify_disconnected);
    }
    return text;
  }

  private Bitmap getNotifyIcon() {
    Bitmap icon;
    if (state == 4) {
      icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
    } else if (state == 3 || state == 5 || state == 6) {
      icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connecting);
    } else {
      icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_disconnected);
    }
    return icon;
  }

  private int getSmallIcon() {
    int icon;
    // From Lollipop on, small icons use the silhouette drawables; earlier versions reuse the
    // full-colour icons.
    boolean silhouette = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    if (silhouette) {
      if (state == 4) {
        icon = R.drawable.silhouette_connected;
      } else if (state == 3 || state == 5 || state == 6) {
        icon = R.drawable.silhouette_connecting;
      } else {
        icon = R.drawable.silhouette_disconnected;
      }
    } else {
      if (state == 4) {
        icon = R.drawable.icon_app;
      } else if (state == 3 || state == 5 || state == 6) {
        icon = R.drawable.icon_connecting;
      } else {
        icon = R.drawable.icon_disconnected;
      }
    }
    return icon;
  }

  private class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A reconnect happens only when the type changes to Wi-Fi from a different known type while
      // connected to a gateway. Losing the network leaves networkType unchanged, so mobile, then
      // no network, then Wi-Fi still counts as a switch.
      if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
        LogUtils.logDebug("CONNECTION_TYPE " + getNetworkType());
        boolean needReconnect = false;
        Integer type = getNetworkType();
        if (networkType != null && type != null) {
          // reconnect when switching from another network type to Wi-Fi
          if (networkType.intValue() != type.intValue() && type.intValue() == ConnectivityManager.TYPE_WIFI) {
            needReconnect = true;
          }
        }
        if (type != null) {
          networkType = type;
        }
        if (needReconnect && connection != null) {
          if (state == 4 && currentGateway != null) {
            connection.reconnect();
          }
        }
      }
    }
  }

}
