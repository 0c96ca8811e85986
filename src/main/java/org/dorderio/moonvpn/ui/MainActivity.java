/*
 * Shows the service's state text and a single connect or disconnect button. The activity binds to
 * MoonVPNService while started and registers itself as its callback. A click either gets VPN
 * consent and sends CONNECT_VPN with the saved location, or sends STOP_VPN. What the button does
 * follows the last state number the service reported.
 */
package org.dorderio.moonvpn.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import free.vpn.master.pro.unlocked.R;

import org.dorderio.moonvpn.core.MoonVPNService;
import org.dorderio.moonvpn.model.VpnSettings;

public class MainActivity extends Activity implements MainCallback {
  private MoonVPNService service;
  private TextView stateText;
  private Button connectButton;
  /**
   * Starts at 1, so the button connects before the service reports anything.
   */
  private int state = 1;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = ((MoonVPNService.LocalBinder) binder).getService();
      service.setCallback(MainActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    stateText = findViewById(R.id.state_text);
    connectButton = findViewById(R.id.connect_button);
    connectButton.setText(R.string.connect);
    connectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // States 1 and 100 are the ones where a click connects; any other state sends STOP_VPN.
        if (state == 1 || state == 100) {
          // prepare returns null once consent has been given, and the result path is then run
          // directly with request code 1.
          Intent consent = VpnService.prepare(MainActivity.this);
          if (consent != null) {
            startActivityForResult(consent, 1);
          } else {
            onActivityResult(1, RESULT_OK, null);
          }
        } else {
          startService(new Intent(MainActivity.this, MoonVPNService.class).setAction("org.dorderio.moonvpn.STOP_VPN"));
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = new Intent(this, MoonVPNService.class).setAction("org.dorderio.moonvpn.START_SERVICE");
    bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    // The callback is cleared before unbinding, so the service does not call into a stopped
    // activity.
    if (service != null) {
      service.setCallback(null);
      service = null;
    }
    unbindService(connection);
    super.onStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an accepted consent for request 1 starts the connection; a refusal does nothing.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      Intent intent = new Intent(this, MoonVPNService.class).setAction("org.dorderio.moonvpn.CONNECT_VPN");
      intent.putExtra("DATA_LOCATION", VpnSettings.getInstance(this).getSavedLocation());
      startService(intent);
    }
  }

  @Override
  public void onStateChange(final int state, boolean initial) {
    // The service may call from any thread, so views are only touched on the UI thread. Without a
    // bound service the state text stays as it was.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.state = state;
        if (service != null) {
          stateText.setText(service.getNotifyText());
        }
        connectButton.setText(state == 1 || state == 100 ? R.string.connect : R.string.disconnect);
      }
    });
  }
}
