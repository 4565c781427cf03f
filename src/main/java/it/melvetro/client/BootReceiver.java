/*
 * Starts the push-to-talk foreground service on its own after boot, user unlock, user present or
 * an app update, but only when the "autoStart" preference is on and the stored login is complete.
 * It reads the private "melvetro" preferences and builds a CONNECT intent carrying the fixed
 * server URL, company, user, password or device token, and channel.
 */
package it.melvetro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

  private static final String TAG = "MelveTro";
  private static final String DEFAULT_SERVER_URL = "wss://voice-server.example/ptt/ws";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent gives an empty action, which matches none of the four actions below, so the
    // receiver returns without doing anything.
    final String action = intent == null ? "" : intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_USER_UNLOCKED.equals(action)
        && !Intent.ACTION_USER_PRESENT.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }

    final SharedPreferences prefs = context.getSharedPreferences("melvetro", Context.MODE_PRIVATE);
    if (!prefs.getBoolean("autoStart", false)) {
      Log.d(TAG, "Autostart skipped after " + action + ": disabled");
      return;
    }

    final String company = prefs.getString("company", "");
    final String user = prefs.getString("user", "");
    // The older "pin" value is read only as the default, so a stored "password" always wins over
    // it.
    final String password = prefs.getString("password", prefs.getString("pin", ""));
    final String deviceToken = prefs.getString("deviceToken", "");
    final String channelId = prefs.getString("channelId", "");

    // Company and user are both required, and either a password or a device token is enough;
    // whitespace-only counts as blank, while channelId may be empty.
    if (isBlank(company) || isBlank(user) || (isBlank(password) && isBlank(deviceToken))) {
      Log.d(TAG, "Autostart skipped after " + action + ": incomplete config");
      return;
    }

    final Intent service = new Intent(context, PttForegroundService.class)
        .setAction("it.melvetro.client.CONNECT")
        .putExtra("serverUrl", DEFAULT_SERVER_URL)
        .putExtra("companyName", company)
        .putExtra("userName", user)
        .putExtra("password", password)
        .putExtra("deviceToken", deviceToken)
        .putExtra("channelId", channelId);
    try {
      Log.d(TAG, "Autostart service after " + action);
      // From API 26 a service started from the background must go through startForegroundService;
      // older versions use startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(service);
      } else {
        context.startService(service);
      }
    } catch (RuntimeException error) {
      // A start that throws is only logged, so the broadcast never takes the app process down.
      Log.e(TAG, "Autostart failed after " + action, error);
    }
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().length() == 0;
  }
}
