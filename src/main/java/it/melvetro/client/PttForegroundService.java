/*
 * Runs a foreground push-to-talk client that is driven by three intent actions. CONNECT opens an
 * OkHttp WebSocket to the serverUrl extra, and the Listener sends a JSON login once it opens;
 * PTT_DOWN starts a thread that reads 20 ms microphone frames and sends them as binary messages;
 * PTT_UP clears and joins that thread. Binary messages from the server are decoded if Opus was
 * chosen in onCreate, then written to an AudioTrack that plays from creation until onDestroy. The
 * service's monitor guards socket, track and decoder so that playback, reconnect and teardown
 * don't interleave, and the end of the current socket stops the service.
 */
package it.melvetro.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Keeps the push-to-talk connection in the foreground: logs in over a WebSocket, plays the voice
 * that the server sends, and sends the microphone's voice while the talk key is held.
 */
public class PttForegroundService extends Service {

  private static final String TAG = "MelveTro";
  private static final String NOTIFICATION_CHANNEL = "melvetro";
  // 48 kHz mono 16-bit PCM in 20 ms frames of 1920 bytes.
  private static final int SAMPLE_RATE = 48000;
  private static final int CHANNELS = 1;
  private static final int FRAME_BYTES = 1920;
  /**
   * Intent extras copied into the login under the same names; a missing extra yields null, and
   * org.json's put with a null value leaves that name out of the login.
   */
  private static final String[] LOGIN_EXTRAS =
      {"companyName", "userName", "password", "deviceToken", "channelId"};

  /**
   * One client shared by every connect, so a reconnect reuses its thread pools.
   */
  private final OkHttpClient client = new OkHttpClient();
  /**
   * Chosen once per service in onCreate and sent in every login, so both directions use the same
   * format for the service's whole life.
   */
  private String codec;
  private AudioTrack track;
  /**
   * Null unless Opus was chosen and its decoder opened; onMessage writes raw PCM to the track when
   * it is null.
   */
  private OpusCodec.Decoder decoder;
  /**
   * The current connection, null before CONNECT and after it ends or the service is destroyed;
   * callbacks compare their socket to it to ignore replaced ones.
   */
  private volatile WebSocket socket;
  /**
   * The running talk thread or null; talk keeps looping only while this still names its own
   * thread, so clearing it is how a burst ends.
   */
  private volatile Thread talker;

  @Override
  public void onCreate() {
    super.onCreate();
    // If the Opus decoder then fails to open, the catch falls back to pcm16le, so the login never
    // names Opus while the service has no decoder for it.
    codec = OpusCodec.isSupported(SAMPLE_RATE, CHANNELS, FRAME_BYTES)
        ? OpusCodec.OPUS
        : OpusCodec.PCM16LE;
    try {
      if (OpusCodec.OPUS.equals(codec)) decoder = new OpusCodec.Decoder(SAMPLE_RATE, CHANNELS);
    } catch (IOException error) {
      Log.e(TAG, "Opus decoder failed", error);
      codec = OpusCodec.PCM16LE;
    }
    // The buffer is four frames (4 × 1920 = 7680 bytes) or the platform minimum if larger;
    // MODE_STREAM with play() at once means each write is heard as it arrives.
    track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(FRAME_BYTES * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)),
        AudioTrack.MODE_STREAM);
    track.play();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or one without an action, matches none of the branches and is ignored.
    final String action = intent == null ? "" : intent.getAction();
    if ("it.melvetro.client.CONNECT".equals(action)) {
      // Only CONNECT promotes the service to the foreground, with the ongoing notification under
      // id 1.
      startForeground(1, notification());
      connect(intent);
    } else if ("it.melvetro.client.PTT_DOWN".equals(action)) {
      startTalking();
    } else if ("it.melvetro.client.PTT_UP".equals(action)) {
      stopTalking();
    }
    // Not sticky: a service the system kills is not recreated, so it reconnects only through a new
    // CONNECT.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // The talk thread is joined before the lock and before the socket closes, so it has released
    // the recorder and encoder and stopped sending.
    stopTalking();
    // Taken so that an onMessage already running on OkHttp's thread finishes writing before the
    // track and decoder are released.
    synchronized (this) {
      if (socket != null) socket.close(1000, null);
      // Once socket is null, a later onMessage or ended for the old socket no longer matches and
      // returns, so it neither writes to the released track nor calls stopSelf again.
      socket = null;
      track.release();
      if (decoder != null) decoder.close();
    }
    super.onDestroy();
  }

  private Notification notification() {
    final Notification.Builder builder;
    // From API 26 a notification needs a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
              NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
    } else {
      builder = new Notification.Builder(this);
    }
    // setOngoing makes the notification ongoing, so the user can't swipe it away while the service
    // runs.
    return builder.setSmallIcon(R.drawable.ic_melvetro_notification)
        .setContentTitle(getString(R.string.app_name))
        .setOngoing(true)
        .build();
  }

  /** A new CONNECT replaces the connection; the old socket's callbacks are ignored from then on. */
  private synchronized void connect(Intent intent) {
    // The old socket's onClosed then finds socket already replaced and does not stop the service.
    if (socket != null) socket.close(1000, null);
    final Request request = new Request.Builder().url(intent.getStringExtra("serverUrl")).build();
    // newWebSocket connects asynchronously; the login is sent later from Listener.onOpen, which
    // reads its extras from the intent kept here.
    socket = client.newWebSocket(request, new Listener(intent));
  }

  private synchronized void startTalking() {
    // With no connection, or a burst already running, PTT_DOWN is ignored; synchronized so this
    // check and the assignment can't race connect or ended.
    if (socket == null || talker != null) return;
    talker = new Thread(this::talk, "MelveTro-Talk");
    talker.start();
  }

  /** Ends the talk thread and waits until it has released the recorder and the encoder. */
  private void stopTalking() {
    final Thread thread = talker;
    // Clearing the field first is what makes the loop condition false; join then waits for the
    // current read and send to finish.
    talker = null;
    if (thread == null) return;
    try {
      thread.join();
    } catch (InterruptedException error) {
      // Restores the interrupt flag that join cleared, so the caller can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  private void talk() {
    final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(FRAME_BYTES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
    OpusCodec.Encoder encoder = null;
    try {
      // An encoder is created for each burst and closed in finally, so nothing outlives the burst.
      if (OpusCodec.OPUS.equals(codec)) encoder = new OpusCodec.Encoder(SAMPLE_RATE, CHANNELS);
      recorder.startRecording();
      final byte[] frame = new byte[FRAME_BYTES];
      while (talker == Thread.currentThread()) {
        final int read = recorder.read(frame, 0, FRAME_BYTES);
        // A negative read (an AudioRecord error code) or zero bytes ends the burst.
        if (read <= 0) break;
        // Read once into a local so that ended() nulling the field between the check and the send
        // can't cause a NullPointerException.
        final WebSocket current = socket;
        if (current == null) break;
        if (encoder == null) {
          current.send(ByteString.of(frame, 0, read));
        } else {
          // One frame may give zero or more packets, and each is sent as its own binary message.
          for (byte[] packet : encoder.encode(frame, read)) current.send(ByteString.of(packet));
        }
      }
    } catch (IOException | RuntimeException error) {
      Log.e(TAG, "Talk failed", error);
    } finally {
      recorder.release();
      if (encoder != null) encoder.close();
    }
  }

  /**
   * One listener per connection, holding the CONNECT intent whose extras the login needs.
   */
  private final class Listener extends WebSocketListener {
    private final Intent intent;

    Listener(Intent intent) {
      this.intent = intent;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      try {
        final JSONObject login = new JSONObject().put("type", "login");
        for (String name : LOGIN_EXTRAS) login.put(name, intent.getStringExtra(name));
        login.put("codec", codec)
            .put("displayName", DeviceIdentity.displayName(PttForegroundService.this))
            .put("serialNumber", DeviceIdentity.serialNumber())
            .put("androidId", DeviceIdentity.androidId(PttForegroundService.this))
            .put("firmwareVersion", DeviceIdentity.firmwareVersion(PttForegroundService.this))
            .put("localWifiIpAddress", DeviceIdentity.localWifiIpAddress())
            .put("wifiMacAddress", DeviceIdentity.wifiMacAddress());
        // Sent on the opening socket itself, which is not compared with the current one.
        webSocket.send(login.toString());
        Log.d(TAG, "Login sent for " + intent.getStringExtra("userName"));
      } catch (JSONException error) {
        // On failure no login is sent, and the socket stays open until the server or a new CONNECT
        // ends it.
        Log.e(TAG, "Login failed", error);
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      Log.d(TAG, "Server: " + text);
    }

    /** Voice from the server, in the codec named in the login. */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
      synchronized (PttForegroundService.this) {
        // Drops voice from a replaced socket and anything that arrives after onDestroy has nulled
        // socket.
        if (webSocket != socket) return;
        final byte[] voice = bytes.toByteArray();
        if (decoder == null) {
          track.write(voice, 0, voice.length);
        } else {
          // One packet may decode into several PCM chunks, and each is written in order.
          for (byte[] pcm : decoder.decode(voice, voice.length)) track.write(pcm, 0, pcm.length);
        }
      }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      // Answers the server's close with a normal close, so that onClosed follows and the service
      // stops.
      webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
      ended(webSocket, "Connection closed: " + code + " " + reason, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable error, Response response) {
      // Also reached when the connection is refused, so a failed CONNECT stops the service too.
      ended(webSocket, "Connection failed", error);
    }

    /** The service stops itself when its current connection ends; the talk loop ends with it. */
    private void ended(WebSocket webSocket, String message, Throwable error) {
      synchronized (PttForegroundService.this) {
        if (webSocket != socket) return;
        // With socket null, the talk loop breaks after its current frame, and startTalking refuses
        // new bursts.
        socket = null;
      }
      Log.w(TAG, message, error);
      // Called outside the lock; onDestroy then joins the talk thread and releases the audio.
      stopSelf();
    }
  }
}
