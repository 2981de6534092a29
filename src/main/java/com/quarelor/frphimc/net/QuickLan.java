/*
 * Sender and listener share no state: startBeacon/stopBeacon own beaconOn and beaconSock under the
 * instance lock, and scan keeps everything in locals. Restarting the beacon always stops the
 * previous one first, and each sender thread exits once its own socket is closed. scan blocks its
 * caller for the whole window and runs both callbacks on that thread.
 */
package com.quarelor.frphimc.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** 快速联机：局域网 UDP 自动发现/广播。纯 Java，不依赖 MC。
 *
 *  房主开房时把端口、令牌（报文 pw 字段）与房间名周期性（≈500ms）广播。
 *  加入侧监听 UDP 固定端口 {@link #PORT}，收到后 {@code MiniJson.parse}，
 *  {@code optStr(t)=="qroom"} → 按 (ip:port) 去重登记。
 */
public final class QuickLan {

  public static final int PORT = 25567;     // 广播收发端口
  public static final int WINDOW_SEC = 60;  // 窗口时长（秒）

  private static final SecureRandom RND = new SecureRandom();

  /** 发现到的一个房间：地址、令牌与名称。 */
  public static final class Room {
    public final String ip;
    public final int port;
    public final String token;
    public final String name;          // 空=按 ip:port 显示
    /** 最后一次收到该房间 qroom 广播的时间戳（ms，{@link System#currentTimeMillis}）。 */
    public long seenAt;

    public Room(String ip, int port, String token, String name) {
      this.ip = ip;
      this.port = port;
      this.token = token;
      this.name = name;
      // Set at discovery; scan refreshes it each time the same ip:port is heard again.
      this.seenAt = System.currentTimeMillis();
    }
    public String addr() { return ip + ":" + port; }
    @Override public String toString() {
      // An empty name shows just ip:port; otherwise the address follows the name in parentheses.
      return name.isEmpty() ? addr() : name + " (" + addr() + ")";
    }
  }

  /** 生成 10 位口令（字母表去掉易混淆的 l、o、0、1），用作房间密码。 */
  public static String newToken() {
    // 32 symbols, so each of the 10 characters carries 5 bits, 50 bits per token.
    final String abc = "abcdefghijkmnpqrstuvwxyz23456789";
    StringBuilder sb = new StringBuilder(10);
    for (int i = 0; i < 10; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
    return sb.toString();
  }

  // ===== 房主端：定时发 UDP 广播 =====

  private volatile boolean beaconOn;
  private DatagramSocket beaconSock;

  /** 开始广播已开房的房间，周期发送（≈500ms），直到 {@link #stopBeacon()}。*/
  public synchronized void startBeacon(int port, String token, String name) {
    // The old sender thread sees its own socket closed and exits, even though beaconOn becomes
    // true again below.
    stopBeacon();
    final DatagramSocket s;
    try {
      s = new DatagramSocket();
      s.setBroadcast(true);
    } catch (Exception e) {
      // If the socket cannot be created, no beacon starts and isBeaconing stays false.
      return;
    }
    beaconSock = s;
    beaconOn = true;
    // Built once, since port, token and name do not change for this beacon.
    final byte[] payload = ("{\"t\":\"qroom\",\"port\":" + port
      + ",\"pw\":" + MiniJson.quote(token == null ? "" : token)
      + ",\"name\":" + MiniJson.quote(name == null ? "" : name) + "}")
      .getBytes(StandardCharsets.UTF_8);
    Thread t = new Thread(() -> {
      while (beaconOn && !s.isClosed()) {
        try {
          // The target is resolved on every send: by default the limited broadcast address,
          // overridable through the frphimc.beaconAddress system property.
          s.send(new DatagramPacket(payload, payload.length,
            InetAddress.getByName(System.getProperty("frphimc.beaconAddress", "255.255.255.255")), PORT));
        } catch (Exception ignored) {}
        try { Thread.sleep(500); } catch (InterruptedException e) { break; }
      }
    }, "frphimc-quick-beacon");
    t.setDaemon(true);
    t.start();
  }

  public synchronized void stopBeacon() {
    // Clearing the flag before closing lets the sender loop stop on its next check.
    beaconOn = false;
    try { if (beaconSock != null) beaconSock.close(); } catch (Exception ignored) {}
    beaconSock = null;
  }

  public boolean isBeaconing() { return beaconOn; }

  // ===== 加入侧：监听并收集房间 =====

  /** 监听 UDP {@link #PORT} 收集广播。每收到一条新房间就触发 onFound；seconds 秒后结束、触发 onDone。*/
  public void scan(int seconds, Consumer<Room> onFound, Consumer<List<Room>> onDone) {
    Map<String, Room> found = new LinkedHashMap<>();   // key="ip:port" 去重
    DatagramSocket sock = null;
    try {
      // Created unbound so SO_REUSEADDR can be set before binding PORT.
      sock = new DatagramSocket(null);
      sock.setReuseAddress(true);
      sock.bind(new InetSocketAddress(PORT));
      // The 300 ms timeout returns control often enough to re-check end; timeouts and other
      // receive errors just continue.
      sock.setSoTimeout(300);
      // Datagrams longer than 512 bytes are cut off and then fail to parse.
      byte[] buf = new byte[512];
      // Math.max keeps at least one second, e.g. seconds 0 listens for 1000 ms.
      long end = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
      while (System.currentTimeMillis() < end) {
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        try { sock.receive(pkt); } catch (Exception e) { continue; }   // 短 receive timeout，到点再判 end
        String txt = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
        Object o;
        try { o = MiniJson.parse(txt); } catch (Exception e) { continue; }
        if (!"qroom".equals(MiniJson.optStr(o, "t", ""))) continue;
        // The room's address is the datagram's sender, not a field of the message.
        String ip = pkt.getAddress() == null ? "" : pkt.getAddress().getHostAddress();
        if (ip.isEmpty()) continue;
        // A missing port falls back to 25566, the host server's default port.
        int port = MiniJson.optInt(o, "port", 25566);
        String key = ip + ":" + port;
        Room r = found.get(key);
        if (r == null) {
          r = new Room(ip, port, MiniJson.optStr(o, "pw", ""), MiniJson.optStr(o, "name", ""));
          found.put(key, r);
          // onFound fires only for the first datagram from each ip:port, and the token and name
          // from that one are kept.
          if (onFound != null) onFound.accept(r);
        } else {
          r.seenAt = System.currentTimeMillis();   // 再次收到广播，刷新最后收到时间
        }
      }
    } catch (Exception ignored) {
    } finally {
      try { if (sock != null) sock.close(); } catch (Exception ignored) {}
    }
    // Also runs when binding fails, then with an empty list; otherwise rooms come in first-seen
    // order.
    if (onDone != null) onDone.accept(new ArrayList<>(found.values()));
  }
}
