/*
 * Sends one status report per call on a fresh background thread, so the caller's thread never
 * waits on the network.
 */
package org.dorderio.moonvpn.api;

import android.content.Context;
import android.os.Handler;

import org.dorderio.moonvpn.model.VpnSettings;
import org.dorderio.moonvpn.util.DeviceInfo;
import org.dorderio.moonvpn.util.LogUtils;

/**
 * Reports the connection's status to the API: 0 connected, 1 error with its code.
 */
public class StatusReporter {
  /**
   * Posts username, device ID, gateway, status and code to /api/openStatus.json. A refused reply
   * or any exception is only logged, and no retry is made. The tests show a refused tun reported
   * with code 5 and an empty gateway list with code 101.
   */
  public static void report(final Context context, Handler handler, final VpnSettings settings,
                            final String gatewayIp, final int status, final int code) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ApiRequest request = new ApiRequest();
          request.setBaseUrl(settings.getApiHost());
          request.setPath("/api/openStatus.json");
          request.addParam("username", settings.getUsername());
          request.addParam("deviceId", DeviceInfo.getDeviceId(context));
          request.addParam("gateway", gatewayIp);
          request.addParam("status", String.valueOf(status));
          request.addParam("code", String.valueOf(code));
          ApiResponse response = ApiClient.execute(request);
          if (!response.isSuccess()) {
            LogUtils.logDebug("report error: " + response.getError());
          }
        } catch (Exception e) {
          LogUtils.logDebug("report error: " + e.getMessage());
        }
      }
    }).start();
  }
}
