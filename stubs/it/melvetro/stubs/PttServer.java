/*
 * Stand-in for the voice server behind wss://voice-server.example/ptt/ws, which can't be had here.
 * It listens on 127.0.0.1, takes each connection's first text message as its login (the JSON that
 * PttForegroundService sends), prints it, and relays each binary message, unchanged, to every other
 * connection logged in with the same companyName and channelId.
 */
package it.melvetro.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public final class PttServer extends WebSocketServer {

  private static final String[] PRINTED = {"userName", "companyName", "channelId", "codec",
      "displayName", "serialNumber", "androidId", "firmwareVersion", "localWifiIpAddress",
      "wifiMacAddress"};

  public final List<JSONObject> logins = new CopyOnWriteArrayList<>();
  private final CountDownLatch started = new CountDownLatch(1);

  private PttServer(int port) {
    super(new InetSocketAddress("127.0.0.1", port));
    setReuseAddr(true);
  }

  /** Starts a server on the given port, 0 for a free one, and returns once it listens. */
  public static PttServer listen(int port) throws InterruptedException {
    final PttServer server = new PttServer(port);
    server.start();
    server.started.await();
    return server;
  }

  @Override
  public void onStart() {
    System.out.println("PttServer: listening on 127.0.0.1:" + getPort());
    started.countDown();
  }

  @Override
  public void onOpen(WebSocket connection, ClientHandshake handshake) {}

  @Override
  public void onClose(WebSocket connection, int code, String reason, boolean remote) {}

  @Override
  public void onError(WebSocket connection, Exception error) {
    System.out.println("PttServer: " + error);
    started.countDown();
  }

  @Override
  public void onMessage(WebSocket connection, String message) {
    if (connection.getAttachment() != null) return;
    try {
      final JSONObject login = new JSONObject(message);
      final StringBuilder line = new StringBuilder("PttServer: login");
      for (String name : PRINTED) line.append(' ').append(name).append('=').append(login.optString(name));
      System.out.println(line);
      connection.setAttachment(login);
      logins.add(login);
    } catch (JSONException error) {
      connection.close(1003, "login expected");
    }
  }

  @Override
  public void onMessage(WebSocket connection, ByteBuffer voice) {
    final String room = room(connection);
    if (room == null) return;
    int listeners = 0;
    for (WebSocket other : getConnections()) {
      if (other != connection && room.equals(room(other))) {
        other.send(voice.duplicate());
        listeners++;
      }
    }
    final JSONObject login = connection.getAttachment();
    System.out.println("PttServer: relayed " + voice.remaining() + " bytes from "
        + login.optString("userName") + " to " + listeners + " in " + room);
  }

  private static String room(WebSocket connection) {
    final JSONObject login = connection.getAttachment();
    return login == null ? null : login.optString("companyName") + "/" + login.optString("channelId");
  }
}
