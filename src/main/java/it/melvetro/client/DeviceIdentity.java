package it.melvetro.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

final class DeviceIdentity {

  /**
   * Network lookups try this interface first, then any other whose name starts with "wlan".
   */
  private static final String WIFI_INTERFACE_NAME = "wlan0";
  /**
   * Both placeholders are compared against the uppercase colon form built in macAddress.
   */
  private static final String MASKED_MAC_ADDRESS = "02:00:00:00:00:00";
  private static final String EMPTY_MAC_ADDRESS = "00:00:00:00:00:00";

  private DeviceIdentity() {}

  /**
   * Prefers the user-set device name from global settings; otherwise it joins manufacturer and
   * model, trimmed so an empty part leaves no stray space.
   */
  static String displayName(Context context) {
    final String deviceName = Settings.Global.getString(
        context.getContentResolver(),
        Settings.Global.DEVICE_NAME);
    if (deviceName != null && deviceName.trim().length() > 0) {
      return deviceName.trim();
    }

    return (Build.MANUFACTURER + " " + Build.MODEL).trim();
  }

  /**
   * From API 26 Build.getSerial is used, which throws a SecurityException, a RuntimeException,
   * without phone-state permission; that, a blank value or the "unknown" placeholder all give "".
   */
  static String serialNumber() {
    try {
      final String serial;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        serial = Build.getSerial();
      } else {
        serial = Build.SERIAL;
      }
      if (serial == null
          || serial.trim().length() == 0
          || Build.UNKNOWN.equalsIgnoreCase(serial.trim())) {
        return "";
      }
      return serial.trim();
    } catch (RuntimeException error) {
      return "";
    }
  }

  static String androidId(Context context) {
    final String androidId = Settings.Secure.getString(
        context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // Yields "" rather than null when the setting is absent.
    return androidId == null ? "" : androidId.trim();
  }

  /**
   * If versionName is empty, with release "12", build ID "SP1A" and SDK 31, the result is
   * "MelveTro / Android 12 - SP1A (SDK 31)".
   */
  static String firmwareVersion(Context context) {
    final String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.trim();
    final String buildId = Build.ID == null ? "" : Build.ID.trim();
    // With no app version name, release or build ID this gives "MelveTro / Android (SDK n)".
    String os = release.length() == 0 ? "Android" : "Android " + release;
    if (buildId.length() > 0) os += " - " + buildId;
    final String appVersion = appVersionName(context);
    final String app = appVersion.length() == 0 ? "MelveTro" : "MelveTro " + appVersion;
    return app + " / " + os + " (SDK " + Build.VERSION.SDK_INT + ")";
  }

  /**
   * Returns the first usable IPv4 address of a Wi-Fi interface, or "" when none has one or the
   * interface lookup throws a SocketException. getByName gives null when "wlan0" is absent, which
   * ipv4Address turns into "", so the scan then runs. The scan may revisit "wlan0", which is
   * harmless.
   */
  static String localWifiIpAddress() {
    try {
      final String wlanAddress = ipv4Address(
          NetworkInterface.getByName(WIFI_INTERFACE_NAME));
      if (wlanAddress.length() > 0) return wlanAddress;

      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces == null) return "";
      for (NetworkInterface networkInterface : Collections.list(interfaces)) {
        final String name = networkInterface.getName();
        // The name check ignores case, so "WLAN1" qualifies too.
        if (name == null || !name.toLowerCase(Locale.ROOT).startsWith("wlan")) continue;
        final String address = ipv4Address(networkInterface);
        if (address.length() > 0) return address;
      }
    } catch (SocketException ignored) {
    }
    return "";
  }

  /**
   * Same search order as localWifiIpAddress, but for the hardware address; a masked or all-zero
   * MAC counts as missing, so the scan goes on to later interfaces.
   */
  static String wifiMacAddress() {
    try {
      final String wlanMac = macAddress(NetworkInterface.getByName(WIFI_INTERFACE_NAME));
      if (wlanMac.length() > 0) return wlanMac;

      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces == null) return "";
      for (NetworkInterface networkInterface : Collections.list(interfaces)) {
        final String name = networkInterface.getName();
        if (name == null || !name.toLowerCase(Locale.ROOT).startsWith("wlan")) continue;
        final String mac = macAddress(networkInterface);
        if (mac.length() > 0) return mac;
      }
    } catch (SocketException ignored) {
    }
    return "";
  }

  /**
   * Skips IPv6, loopback and link-local (169.254.x.x) addresses and returns the first remaining
   * IPv4 address in the interface's own order.
   */
  private static String ipv4Address(NetworkInterface networkInterface) {
    if (networkInterface == null) return "";
    final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
    if (addresses == null) return "";
    for (InetAddress address : Collections.list(addresses)) {
      if (!(address instanceof Inet4Address)) continue;
      if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
      return address.getHostAddress();
    }
    return "";
  }

  /**
   * getHardwareAddress can throw SocketException; it passes to the caller, which then gives "".
   */
  private static String macAddress(NetworkInterface networkInterface) throws SocketException {
    if (networkInterface == null) return "";
    final byte[] rawAddress = networkInterface.getHardwareAddress();
    if (rawAddress == null || rawAddress.length == 0) return "";

    // Each byte takes two hex digits plus a separator, so length times three covers the result;
    // for example bytes 0x0A and 0xFF give "0A:FF".
    final StringBuilder builder = new StringBuilder(rawAddress.length * 3);
    for (int index = 0; index < rawAddress.length; index++) {
      if (index > 0) builder.append(':');
      // Masking with 0xff turns the signed byte into 0 to 255 before formatting.
      builder.append(String.format(Locale.US, "%02X", rawAddress[index] & 0xff));
    }
    final String address = builder.toString();
    // Android reports placeholder addresses when the real MAC is hidden
    return MASKED_MAC_ADDRESS.equals(address) || EMPTY_MAC_ADDRESS.equals(address) ? "" : address;
  }

  /**
   * Gives "" when the package lookup fails or the version name is unset.
   */
  private static String appVersionName(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return info.versionName == null ? "" : info.versionName.trim();
    } catch (PackageManager.NameNotFoundException error) {
      return "";
    }
  }
}
