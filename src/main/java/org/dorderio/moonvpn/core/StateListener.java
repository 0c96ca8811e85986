/*
 * Receives VpnConnection's state numbers, with 0 or an error code as the second value.
 */
package org.dorderio.moonvpn.core;

public interface StateListener {
  void onStateChange(int state, int captionRes);
}
