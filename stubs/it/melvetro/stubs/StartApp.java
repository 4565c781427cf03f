/*
 * The host's part of the app's start, standing in for the device under Robolectric: it starts the
 * stand-in PttServer, stores the autostart settings, delivers BOOT_COMPLETED to the manifest's
 * BootReceiver and runs the service that BootReceiver started, its serverUrl pointed at the stand-in
 * on this machine, for -Dseconds with the app's log on standard output.
 * mvn -q test -Dtest=StartApp [-Dcompany=demo -Duser=driver1 -Dpassword=secret -Dchannel=1 -Dseconds=10]
 */
package it.melvetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import it.melvetro.client.PttForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    final PttServer server = PttServer.listen(0);
    final ServiceController<PttForegroundService> service = boot(server,
        System.getProperty("company", "demo"), System.getProperty("user", "driver1"),
        System.getProperty("password", "secret"), System.getProperty("channel", "1"));
    Thread.sleep(Integer.getInteger("seconds", 10) * 1000L);
    service.destroy();
    server.stop();
  }

  /** Boots with autostart on and these settings, and runs the service that BootReceiver starts. */
  public static ServiceController<PttForegroundService> boot(
      PttServer server, String company, String user, String password, String channelId) {
    final Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("melvetro", Context.MODE_PRIVATE).edit()
        .putBoolean("autoStart", true)
        .putString("company", company)
        .putString("user", user)
        .putString("password", password)
        .putString("channelId", channelId)
        .commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    final Intent connect = shadowOf(app).getNextStartedService()
        .putExtra("serverUrl", "ws://127.0.0.1:" + server.getPort() + "/ptt/ws");
    return Robolectric.buildService(PttForegroundService.class, connect).create().startCommand(0, 1);
  }
}
