/*
 * Robolectric tests for the rules DeviceIdentity uses to build its strings, setting Build fields
 * through ShadowBuild and the device name through Settings.Global.
 */
package it.melvetro.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules by which DeviceIdentity turns device details into plain strings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void displayNameIsTheDeviceNameElseMakeAndModel() {
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("R1");
    // A blank device name falls back to manufacturer and model joined by one space.
    Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, " ");
    assertEquals("Acme R1", DeviceIdentity.displayName(app));
    Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, " Van 12 ");
    assertEquals("Van 12", DeviceIdentity.displayName(app));
  }

  @Test
  public void serialIsTrimmedAndUnknownCountsAsNone() {
    ShadowBuild.setSerial(" SN-1 ");
    assertEquals("SN-1", DeviceIdentity.serialNumber());
    // Build.UNKNOWN counts as no serial and gives an empty string.
    ShadowBuild.setSerial("UNKNOWN");
    assertEquals("", DeviceIdentity.serialNumber());
  }

  @Test
  public void firmwareLineNamesAppVersionReleaseAndBuild() {
    ShadowBuild.setVersionRelease("15");
    ShadowBuild.setId("AP3A");
    assertEquals("MelveTro 1.0 / Android 15 - AP3A (SDK 35)", DeviceIdentity.firmwareVersion(app));
    ShadowBuild.setVersionRelease(null);
    ShadowBuild.setId("");
    // With a null release, an empty build id and a null versionName, each missing part drops out
    // together with its separator.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .versionName = null;
    assertEquals("MelveTro / Android (SDK 35)", DeviceIdentity.firmwareVersion(app));
  }
}
