/*
 * Lets MoonVPNService push its state number to the screen.
 */
package org.dorderio.moonvpn.ui;

public interface MainCallback {
  /** initial is true for the state sent at once when the callback is attached. */
  void onStateChange(int state, boolean initial);
}
