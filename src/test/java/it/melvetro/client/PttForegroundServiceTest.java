/*
 * End-to-end Robolectric tests of PttForegroundService. StartApp.boot stores the settings, sends
 * BOOT_COMPLETED and runs the service that BootReceiver starts, pointed at a PttServer on a free
 * local port. The network and audio run on their own threads, so await polls for results instead
 * of idling a looper. The tests cover the notification and login, one device hearing another over
 * PCM and over Opus, and which connection ends stop the service.
 */
package it.melvetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import it.melvetro.stubs.PttServer;
import it.melvetro.stubs.StartApp;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The service as BootReceiver starts it, against the stand-in voice server. */
@RunWith(RobolectricTestRunner.class)
public class PttForegroundServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private PttServer server;

  @Before
  public void setUp() throws Exception {
    // Clears the cached codec choice so that each service created here chooses again; without
    // working Opus registered first, that choice is pcm16le.
    new OpusCodecTest().forgetSupport();
    // Port 0 lets the system pick a free port, and listen returns only once the server listens.
    server = PttServer.listen(0);
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 500 tries, about 10 seconds, then asserts, so a timeout fails on
    // the condition itself.
    for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void connectRunsInTheForegroundAndLogsInWithTheDevicesIdentity() throws Exception {
    Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Van 12");
    final ServiceController<PttForegroundService> service =
        StartApp.boot(server, "acme", "ann", "secret", "7");
    final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(R.drawable.ic_melvetro_notification, notification.getSmallIcon().getResId());
    assertEquals("MelveTro", notification.extras.getString(Notification.EXTRA_TITLE));
    await(() -> server.logins.size() == 1);
    final JSONObject login = server.logins.get(0);
    assertEquals("login", login.getString("type"));
    assertEquals("acme", login.getString("companyName"));
    assertEquals("ann", login.getString("userName"));
    assertEquals("secret", login.getString("password"));
    assertEquals("", login.getString("deviceToken"));
    assertEquals("7", login.getString("channelId"));
    // No audio/opus codecs are registered in this test, so the service chose PCM.
    assertEquals("pcm16le", login.getString("codec"));
    assertEquals("Van 12", login.getString("displayName"));
    // Compared with DeviceIdentity's own result, since the firmware line depends on the
    // Robolectric build values.
    assertEquals(DeviceIdentity.firmwareVersion(app), login.getString("firmwareVersion"));
    for (String name : new String[] {"serialNumber", "androidId", "localWifiIpAddress",
        "wifiMacAddress"}) {
      assertTrue(name, login.has(name));
    }
    service.destroy();
  }

  @Test
  public void pcmVoiceIsHeardByTheOtherDeviceWhileTheKeyIsHeld() throws Exception {
    talkAndHear("pcm16le");
  }

  @Test
  public void opusCarriesTheVoiceWhenChosen() throws Exception {
    OpusCodecTest.addWorkingOpus();
    talkAndHear("opus");
  }

  /** Ann talks with a counting byte pattern on her microphone; Bob's AudioTrack must play it. */
  private void talkAndHear(String codec) throws Exception {
    // The counter runs on across reads, so the whole burst is the byte sequence 0, 1, 2, …
    // wrapping at 256; the 20 ms sleep paces reads like real frames.
    final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
      private int next;

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int index = 0; index < size; index++) data[offset + index] = (byte) next++;
        try {
          Thread.sleep(20);
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    };
    ShadowAudioRecord.setSourceProvider(record -> microphone);
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    // Hears every AudioTrack write in the process; the ann service's own track gets nothing
    // because the server relays only to other connections.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
    final ServiceController<PttForegroundService> ann = StartApp.boot(server, "acme", "ann", "pw", "7");
    final ServiceController<PttForegroundService> bob = StartApp.boot(server, "acme", "bob", "pw", "7");
    // Both logins must arrive first, or bob is not yet in the room and misses the first frames.
    await(() -> server.logins.size() == 2);
    assertEquals(codec, server.logins.get(0).getString("codec"));

    ann.get().onStartCommand(new Intent("it.melvetro.client.PTT_DOWN"), 0, 2);
    // At least five frames, 9600 bytes, have reached bob's track.
    await(() -> heard.size() >= 5 * 1920);
    ann.get().onStartCommand(new Intent("it.melvetro.client.PTT_UP"), 0, 3);
    Thread.sleep(300);
    final byte[] played = heard.toByteArray();
    // Byte i must equal (byte) i, so nothing was lost, reordered or duplicated; for example byte
    // 300 must be 44. With Opus this works only because the two XORs cancel.
    for (int index = 0; index < played.length; index++) assertEquals((byte) index, played[index]);
    Thread.sleep(300);
    // No growth after a further 300 ms shows the talk thread stopped after PTT_UP.
    assertEquals(played.length, heard.size());
    ann.destroy();
    bob.destroy();
  }

  @Test
  public void stopsItselfOnlyWhenItsCurrentConnectionEnds() throws Exception {
    final ServiceController<PttForegroundService> service =
        StartApp.boot(server, "acme", "ann", "pw", "7");
    await(() -> server.logins.size() == 1);
    // A second start re-delivers the CONNECT intent, so the service reconnects and closes its
    // first socket: two logins, but one open connection.
    service.startCommand(0, 2);
    await(() -> server.logins.size() == 2 && server.getConnections().size() == 1);
    Thread.sleep(200);
    // The end of the replaced socket must not have stopped the service.
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    for (WebSocket connection : server.getConnections()) connection.close();
    await(() -> shadowOf(service.get()).isStoppedBySelf());

    // The port is now closed, so the next boot's connection is refused and onFailure stops that
    // service.
    server.stop();
    final ServiceController<PttForegroundService> refused =
        StartApp.boot(server, "acme", "ann", "pw", "7");
    await(() -> shadowOf(refused.get()).isStoppedBySelf());
  }
}
