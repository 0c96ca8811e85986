package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import org.dorderio.moonvpn.core.MoonVPNService;
import org.dorderio.moonvpn.ui.MainActivity;
import org.dorderio.moonvpn.util.AppInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import free.vpn.master.pro.unlocked.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app in Robolectric, its host here, the way a user runs it, against the API and
 * gateway stand-ins: opens the screen, presses Connect, consents, and later presses Disconnect,
 * printing what the screen, the notification, the tun and the API stand-in show. Input:
 * -Dstart.data (the stand-ins' data file, default stubs/data.json), -Dstart.location (default: the
 * server's first location). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private String shown = "";

  @Test
  public void run() throws Exception {
    ApiServerStub api = new ApiServerStub(new File(System.getProperty("start.data", "stubs/data.json")));
    MoonVPNService service = AndroidHost.install(api, System.getProperty("start.location", ""));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    show(activity, service, 1);
    press(activity, service, 4);
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    System.out.println("notification 3051: " + nm.getActiveNotifications()[0].getNotification().extras.get("android.text"));
    System.out.println("tun: " + ShadowVpnBuilder.last);
    press(activity, service, 1);
    System.out.println("notification 3052: " + nm.getActiveNotifications()[0].getNotification().extras.get("android.text"));
    Thread.sleep(500);
    System.out.println("reports received by the API stand-in: " + api.reports);
    System.out.println("engine log:\n" + AppInfo.readErrorLog(activity));
    api.stop();
  }

  private void press(Activity activity, MoonVPNService service, int until) throws Exception {
    Button button = activity.findViewById(R.id.connect_button);
    System.out.println("press " + button.getText());
    button.performClick();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    if (consent != null) {
      System.out.println("the system asks for VPN consent: given");
      AndroidHost.consent();
      shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }
    AndroidHost.deliverStarts(service);
    AndroidHost.idleUntil(() -> show(activity, service, until));
  }

  private boolean show(Activity activity, MoonVPNService service, int until) {
    String screen = ((TextView) activity.findViewById(R.id.state_text)).getText() + " ["
      + ((Button) activity.findViewById(R.id.connect_button)).getText() + "]";
    if (!screen.equals(shown)) {
      System.out.println("screen: " + screen);
      shown = screen;
    }
    return service.getState() == until;
  }
}
