/*
 * Checks in one test the helpers that other code calls: a DES round trip with a non-ASCII
 * password, version and float formatting, the error log, asset and cache-file handling, and the
 * torrent package list.
 */
package org.dorderio.moonvpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
  @Test
  public void utilitiesOfferedToCallersWork() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    String secret = DesCipher.encrypt("user:pässword");
    assertNotEquals("user:pässword", secret);
    assertEquals("user:pässword", DesCipher.decrypt(secret));

    assertEquals(1, AppInfo.getVersionCode(ctx));
    assertEquals("1.50", AppInfo.formatFloat(1.5f));
    assertEquals("", AppInfo.formatFloat(null));
    // A fresh app has no error log, and the helper is expected to return this text rather than an
    // empty string.
    assertEquals("no error log", AppInfo.readErrorLog(ctx));

    // The asset is expected to keep its @tcp_port@ placeholder, so readAsset substitutes nothing.
    assertTrue(FileUtils.readAsset(ctx, "client.conf").contains("management 127.0.0.1 @tcp_port@\n"));
    assertEquals("a\nb", new String(Files.readAllBytes(FileUtils.writeCacheFile(ctx, "x.txt", "a\nb").toPath())));
    // The copy is expected at the given name inside getCachePath's directory, not at the asset's
    // own name.
    File cert = FileUtils.copyAsset(ctx, "stunnel.p12", "copy.p12");
    assertEquals(new File(FileUtils.getCachePath(ctx), "copy.p12"), cert);
    assertTrue(cert.length() > 1000);

    assertTrue(TorrentAppList.getTorrentPackages().contains("com.xunlei.downloadprovider"));
  }
}
