package org.dorderio.moonvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import free.vpn.master.pro.unlocked.R;
import java.io.File;
import org.dorderio.moonvpn.core.MoonVPNService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import stubs.AndroidHost;
import stubs.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ApiServerStub api;

  @Before
  public void setUp() throws Exception {
    api = new ApiServerStub(new File("stubs/data.json"));
  }

  @After
  public void tearDown() {
    api.stop();
  }

  @Test
  public void screenShowsTheStateAndItsButtonConnectsAndDisconnects() throws Exception {
    MoonVPNService service = AndroidHost.install(api, "us");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Clears the starts made while the activity was set up, so that the first intent peeked after
    // consent is the connect request.
    shadowOf(AndroidHost.app()).clearStartedServices();
    TextView state = activity.findViewById(R.id.state_text);
    Button button = activity.findViewById(R.id.connect_button);
    assertEquals("Disconnected", state.getText().toString());
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Disconnected", shadowOf(nm).getNotification(3052).extras.getString(Notification.EXTRA_TEXT));

    // The first press finds no consent and starts the system's consent activity for a result;
    // consent is recorded before that result is delivered, so the later establish succeeds.
    button.performClick();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    AndroidHost.consent();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    Intent connect = shadowOf(AndroidHost.app()).peekNextStartedService();
    assertEquals("org.dorderio.moonvpn.CONNECT_VPN", connect.getAction());
    assertEquals("us", connect.getStringExtra("DATA_LOCATION"));
    AndroidHost.deliverStarts(service);
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 4));
    assertTrue(AndroidHost.idleUntil(() -> "Connected".equals(state.getText().toString())));
    assertEquals("Disconnect", button.getText().toString());

    // Disconnect needs no consent, and its stop intent goes through deliverStarts like the
    // connect.
    button.performClick();
    AndroidHost.deliverStarts(service);
    assertTrue(AndroidHost.idleUntil(() -> service.getState() == 1));
  }
}
