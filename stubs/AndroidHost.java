package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.dorderio.moonvpn.core.MoonVPNService;
import org.dorderio.moonvpn.util.CountryIpManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for what Android itself does around the app under Robolectric: it starts the app's process
 * afresh, installs the engine stand-in as the app's native library, gives the device an ANDROID_ID,
 * creates the service and answers the app's bind, hands it the intents that the app starts it
 * with, records the VPN consent and runs the main looper.
 */
public class AndroidHost {
  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Points the app at the API stand-in and installs it; the service it returns is bound and started. */
  public static MoonVPNService install(ApiServerStub api, String location) throws Exception {
    // a new process: the app's singletons start empty
    Field manager = CountryIpManager.class.getDeclaredField("instance");
    manager.setAccessible(true);
    manager.set(null, null);
    app().getSharedPreferences("vpn_settings", 0).edit().putString("api_host", api.url())
      .putString("location", location).commit();
    Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    app().getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
    MoonVPNService service = Robolectric.setupService(MoonVPNService.class);
    Intent bind = new Intent(app(), MoonVPNService.class).setAction("org.dorderio.moonvpn.START_SERVICE");
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
      new ComponentName(app(), MoonVPNService.class), service.onBind(bind));
    return service;
  }

  /** The user's consent to the VPN, as the system records it. */
  public static void consent() {
    ShadowVpnService.setPrepareResult(null);
  }

  /** Hands the service each intent that the app started it with. */
  public static void deliverStarts(MoonVPNService service) {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      // Every start is delivered with flags 0 and start id 1, whereas Android gives each start a
      // new, increasing start id.
      service.onStartCommand(intent, 0, 1);
    }
  }

  /** Runs the main looper until the condition holds; false after 20 s. */
  public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
