/*
 * Robolectric tests that broadcast system actions to the app and check the CONNECT intent it
 * starts, built from the "melvetro" shared preferences. The settings field stages autoStart,
 * company, user and channelId; each test adds the remaining values, commits, and then broadcasts.
 * broadcast idles the main looper so the receiver runs, then takes the next started service, which
 * is null when none was started.
 */
package it.melvetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Autostart through the BootReceiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Nothing is stored until a test commits; JUnit creates a new instance, and so a new editor, for
   * every test method.
   */
  private final SharedPreferences.Editor settings =
      app.getSharedPreferences("melvetro", Context.MODE_PRIVATE).edit().putBoolean("autoStart", true)
          .putString("company", "acme").putString("user", "ann").putString("channelId", "7");

  private Intent broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
    // Each call takes one started service off the shadow's queue, so repeated broadcasts in one
    // test each see only their own result.
    return shadowOf(app).getNextStartedService();
  }

  @Test
  public void eachAcceptedActionStartsTheServiceWithTheStoredSettings() {
    settings.putString("password", "secret").putString("deviceToken", "tok").commit();
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_UNLOCKED,
        Intent.ACTION_USER_PRESENT, Intent.ACTION_MY_PACKAGE_REPLACED}) {
      final Intent started = broadcast(action);
      assertEquals(new ComponentName(app, PttForegroundService.class), started.getComponent());
      assertEquals("it.melvetro.client.CONNECT", started.getAction());
      // The server URL is fixed and comes from no setting.
      assertEquals("wss://voice-server.example/ptt/ws", started.getStringExtra("serverUrl"));
      assertEquals("acme", started.getStringExtra("companyName"));
      assertEquals("ann", started.getStringExtra("userName"));
      assertEquals("secret", started.getStringExtra("password"));
      assertEquals("tok", started.getStringExtra("deviceToken"));
      assertEquals("7", started.getStringExtra("channelId"));
    }
  }

  @Test
  public void pinStandsInForAMissingPasswordAndATokenForBoth() {
    settings.putString("pin", "1234").commit();
    assertEquals("1234", broadcast(Intent.ACTION_BOOT_COMPLETED).getStringExtra("password"));
    // After the pin is removed there is no password and no pin, yet a deviceToken alone still
    // starts the service and is passed on.
    settings.remove("pin").putString("deviceToken", "tok").commit();
    assertEquals("tok", broadcast(Intent.ACTION_BOOT_COMPLETED).getStringExtra("deviceToken"));
  }

  @Test
  public void skipsWhenOffIncompleteOrOnAnotherAction() {
    // Four skip cases in turn: autoStart off; a user of only whitespace, which counts as missing;
    // an empty password with no pin or token; and an action the receiver doesn't accept.
    settings.putString("password", "secret").putBoolean("autoStart", false).commit();
    assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    settings.putBoolean("autoStart", true).putString("user", " ").commit();
    assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    settings.putString("user", "ann").putString("password", "").commit();
    assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    settings.putString("password", "secret").commit();
    assertNull(broadcast(Intent.ACTION_SCREEN_ON));
  }
}
