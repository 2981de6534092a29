/*
 * Runs a line-based JSON room server over TCP. host() binds the socket, resets room state, adds
 * the host as player 0, and starts an accept thread plus a ping every 10 seconds. Each accepted
 * socket gets its own thread running serve(), which parses one JSON object per line and dispatches
 * on its "t" field. Most messages are acted on only after a successful "join". Joined connections
 * sit in conns and receive broadcasts, accepted holds every socket so stop() can close them all,
 * and listener callbacks run on these background threads.
 */
package com.quarelor.frphimc.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 直连房主侧（纯 Java）。
 */
public final class NetHostServer {

  /**
   * Checked against conns.size(), so only joined connections count; a ninth join attempt gets a
   * room-full joinerr while its socket stays open.
   */
  public static final int MAX_CLIENTS = 8;          // 对象数上限（不含房主）

  private static final int MAX_CHART_CHARS = 8 * 1024 * 1024;   // 单份谱面字符上限
  /**
   * Counted per connection and never reset, so two wrong passwords followed by a right one still
   * join, but a third wrong one closes the socket.
   */
  private static final int MAX_BAD_PW = 3;           // 密码错误 3 次断开连接

  /** 房主状态变更监听接口。所有回调在后台线程触发，注意跳主线程。 */
  public interface HostListener {
    void onPlayers(List<NetClient.Player> players);
    void onChat(String fromName, String text);
    void onClosed(String reason);   // 伪房主关闭房间 / 踢出 MC 端
  }

  private final String hostName;     // 房主自己的显示名
  private final HostListener listener;

  private volatile boolean running = false;
  private volatile ServerSocket server;
  /**
   * Only a default; host() overwrites it with the port actually bound, which differs when port 0
   * is requested.
   */
  private volatile int port = 25566;
  private volatile String password = "";
  /** 最近一次上传的谱面 JSON（仅谱子，无音频），后加入者直接收到。 */
  private volatile String roomChart = "";
  /** “伪房主”：第一个发来谱面的成员，其余为对象。 */
  private volatile int pseudoHostId = -1;
  /** 下一个加入者的 id；离开者的 id 不再复用。 */
  private int nextId = 1;

  /**
   * Roster embedded in joinok and players messages; the host is added by host() with id 0, clients
   * are appended on join and removed by id when their serve() thread ends.
   */
  private final CopyOnWriteArrayList<NetClient.Player> players = new CopyOnWriteArrayList<>();

  /**
   * who stays null until a successful join, which is how serve() and the finally cleanup tell
   * joined sockets from pending ones.
   */
  private static final class ClientConn {
    final Socket socket;
    volatile NetClient.Player who;
    ClientConn(Socket s) { this.socket = s; }
    String remoteIp() {
      InetAddress a = socket.getInetAddress();
      return a == null ? "?" : a.getHostAddress();
    }
    void close() { try { socket.close(); } catch (Exception ignored) {} }
  }

  /**
   * Only joined connections; broadcast and forwardExcept iterate it, and serve() also locks on it
   * so the room-full check and id assignment happen atomically.
   */
  private final CopyOnWriteArrayList<ClientConn> conns = new CopyOnWriteArrayList<>();
  /** 所有已接受的连接（含尚未加入的），关房时一并关闭。 */
  private final Set<ClientConn> accepted = ConcurrentHashMap.newKeySet();

  /**
   * Single daemon thread that runs the ping task; host() recreates it if it has been shut down.
   */
  private ScheduledExecutorService heartbeats = newHeartbeats();
  private ScheduledFuture<?> heartbeatTask;

  private static ScheduledExecutorService newHeartbeats() {
    return Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "frphi-host-heartbeat");
      t.setDaemon(true);
      return t;
    });
  }

  public NetHostServer(String mcPlayerName, HostListener listener) {
    this.hostName = mcPlayerName;
    this.listener = listener;
  }

  public boolean isRunning() { return running; }
  public int getPort() { return port; }
  public String getPassword() { return password; }
  public List<NetClient.Player> getPlayers() {
    return Collections.unmodifiableList(players);
  }
  public int getPseudoHostId() { return pseudoHostId; }

  /**
   * 开房。返回 null 表示成功；否则返回失败原因（如端口被占用）。
   * 已经在开房间 → 报错。
   */
  public synchronized String host(int port, String password) {
    if (running) return "已经在开房间";
    ServerSocket ss;
    try {
      ss = new ServerSocket();
      ss.setReuseAddress(true);
      // Backlog of 8; a failed bind closes the unbound socket before the outer catch turns the
      // error into the returned message.
      try { ss.bind(new InetSocketAddress(port), 8); } catch (Exception e) { ss.close(); throw e; }
    } catch (Exception e) {
      return "端口 " + port + " 被占用：" + e.getMessage();
    }
    this.server = ss;
    this.running = true;
    // getLocalPort reports the real port, so a request for 0 stores the OS-chosen port here.
    this.port = ss.getLocalPort();
    this.password = password == null ? "" : password;
    this.roomChart = "";
    this.pseudoHostId = -1;
    this.nextId = 1;
    players.clear();
    players.add(new NetClient.Player(0, hostName, localIp()));

    Thread accept = new Thread(() -> acceptLoop(ss), "frphi-host-accept");
    accept.setDaemon(true);
    accept.start();

    // 10s 心跳
    if (heartbeats.isShutdown()) heartbeats = newHeartbeats();
    // Cancels a task left from an earlier room before scheduling, so at most one ping loop is
    // active.
    if (heartbeatTask != null) heartbeatTask.cancel(false);
    heartbeatTask = heartbeats.scheduleWithFixedDelay(() -> {
      // The task keeps running until cancelled, so it checks running before each ping.
      if (!running) return;
      broadcast(ping());
    }, 10, 10, TimeUnit.SECONDS);
    return null;
  }

  private void acceptLoop(ServerSocket ss) {
    // stop() closes the socket, which makes accept() throw and ends the loop through the break.
    while (running && !ss.isClosed()) {
      Socket s;
      try { s = ss.accept(); }
      catch (Exception e) { break; }
      ClientConn c = new ClientConn(s);
      // Registered before the client thread starts, so stop() can also close connections that
      // never joined.
      accepted.add(c);
      Thread t = new Thread(() -> serve(c), "frphi-host-client");
      t.setDaemon(true);
      t.start();
    }
  }

  private void serve(ClientConn c) {
    NetClient.Player who = null;
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
      String line;
      int badPw = 0;
      // readLine blocks, so running is only checked between lines; the loop ends on peer close
      // (null), on an I/O error, or when stop() closes the socket.
      while (running && (line = in.readLine()) != null) {
        Object parsed;
        // Unparseable lines and non-object JSON are skipped without counting against the
        // connection.
        try { parsed = MiniJson.parse(line); }
        catch (Exception e) { continue; }
        if (!(parsed instanceof Map<?, ?> o)) continue;
        String t = str(o, "t");
        switch (t == null ? "" : t) {
          case "join": synchronized (conns) {   // 检查与加入一次完成，同时加入的设备不会拿到同一 id 或超员
            // continue leaves the synchronized block, releasing the lock before the next line is
            // read.
            if (who != null) continue;   // 已加入的连接再发 join 忽略
            if (conns.size() >= MAX_CLIENTS) {
              send(c, "{\"t\":\"joinerr\",\"msg\":\"房间已满\"}");
              continue;
            }
            String pw = str(o, "pw", "");
            if (!pw.equals(password)) {
              badPw++;
              send(c, "{\"t\":\"joinerr\",\"msg\":\"密码错误\"}");
              if (badPw >= MAX_BAD_PW) {
                // 累计密码错误 → 断开连接
                c.close();
                return;
              }
              continue;
            }
            String name = str(o, "name", "设备");

            // ip 取自连接的远端地址；id 依次递增
            String ip = c.remoteIp();
            // Assigned under the conns lock, so two simultaneous joins get distinct ids, e.g. 3
            // and 4, never both 3.
            int id = nextId++;
            who = new NetClient.Player(id, name, ip);
            players.add(who);
            conns.add(c);
            c.who = who;

            // 给新加入者：分配的 id、已有谱子、伪房主 id 与玩家列表
            String welcome = "{\"t\":\"joinok\",\"id\":" + id
              + ",\"chart\":" + MiniJson.quote(roomChart)
              + ",\"meta\":\"\""
              + ",\"ph\":" + pseudoHostId
              + ",\"players\":" + playersJson() + "}";
            // The newcomer is already in conns, so it receives this welcome first and then the
            // roster broadcast below.
            send(c, welcome);

            // 通知全员更新玩家列表
            broadcast("{\"t\":\"players\",\"p\":" + playersJson() + "}");
            firePlayers();
            break;
          }
          case "chat": {
            if (who == null) continue;
            String n = str(o, "n", "设备");
            String d = str(o, "d", "");
            // Text over 512 characters is dropped silently; the sender's name comes from the
            // message, not from who.
            if (d.length() > 512) continue;
            // The sender is left out, while the host sees the message through fireChat.
            forwardExcept(c, "{\"t\":\"chat\",\"n\":" + MiniJson.quote(n) + ",\"d\":" + MiniJson.quote(d) + "}");
            fireChat(n, d);
            break;
          }
          case "chart": {
            // 仅已加入的成员能上传谱面
            if (who == null) continue;
            String d = str(o, "d", "");
            // Empty or oversized charts are ignored and leave both roomChart and pseudoHostId
            // unchanged.
            if (!d.isEmpty() && d.length() <= MAX_CHART_CHARS) {
              roomChart = d;
              // 第一个发谱的成为伪房主，其余为对象
              if (pseudoHostId < 0) {
                pseudoHostId = who.id;
                broadcast("{\"t\":\"ph\",\"i\":" + pseudoHostId + "}");
              }
              // 转发谱到其他对象
              forwardExcept(c, "{\"t\":\"chart\",\"d\":" + MiniJson.quote(d) + "}");
            }
            break;
          }
          case "ask": case "start": case "stop": case "pause": case "resume": {
            // 仅已加入的成员能发这类指令
            if (who == null) continue;
            // The sender itself does not receive its own command.
            forwardExcept(c, line);   // line 原样转发
            break;
          }
          case "closeroom": case "kickmc": {
            // 仅伪房主能关房/踢 MC
            if (who == null || who.id != pseudoHostId) continue;
            String reason = "kickmc".equals(t)
              ? "伪房主踢出了 MC 端（全员下线）"
              : "伪房主关闭了房间";
            fireClosed(reason);
            // stop() sends bye to every joined connection, including this one, and closes all
            // sockets; this thread's readLine then fails, and its finally sees running false and
            // skips the roster broadcast.
            stop(reason);
            break;
          }
          case "frame": case "confirm": {
            // 判定流：仅已加入的成员能发，广播给全员
            if (who == null) continue;
            // Unlike control commands, frames are echoed back to the sender as well.
            broadcast(line);  // line 原样转发
            break;
          }
          case "bye": {
            // Accepted without a join; returning leads straight into the cleanup in finally.
            c.close();
            return;
          }
          default: break;  // ignore
        }
      }
    } catch (Exception ignored) {
    } finally {
      // Runs on every exit path, including a bad-password close and a thrown I/O error.
      conns.remove(c);
      accepted.remove(c);
      writers.remove(c);
      final NetClient.Player leaver = who;
      if (leaver != null) {
        // 对象退出：广播名单刷新
        players.removeIf(p -> p.id == leaver.id);
        // After stop() the room is already cleared, so no roster update is sent or fired.
        if (running) {
          broadcast("{\"t\":\"players\",\"p\":" + playersJson() + "}");
          firePlayers();
        }
      }
      c.close();
    }
  }

  /** 房主向房间广播文字（房主并不在 conns 里，不会自己收回）。 */
  public void sendHostChat(String text) {
    // Goes to all joined clients but is not passed to listener.onChat.
    if (!running || text == null || text.isEmpty()) return;
    broadcast("{\"t\":\"chat\",\"n\":" + MiniJson.quote(hostName) + ",\"d\":" + MiniJson.quote(text) + "}");
  }

  /** 关闭房间（原因默认）。 */
  public synchronized void stop() { stop("房主关闭了房间"); }

  /** 关闭房间并把原因广播给所有客户端。 */
  public synchronized void stop(String reason) {
    // A second call, or one that races a closeroom, returns here.
    if (!running) return;
    String msg = (reason == null || reason.isEmpty()) ? "房主关闭了房间" : reason;
    for (ClientConn c : conns) {
      // bye is sent while running is still true, because send() writes nothing once it is false.
      try { send(c, "{\"t\":\"bye\",\"msg\":" + MiniJson.quote(msg) + "}"); }
      catch (Exception ignored) {}
    }
    running = false;
    if (heartbeatTask != null) {
      heartbeatTask.cancel(false);
      heartbeatTask = null;
    }
    try { server.close(); } catch (Exception ignored) {}
    server = null;
    // Closing each socket unblocks the matching serve thread's readLine so it can run its cleanup.
    for (ClientConn c : accepted) c.close();   // 含 conns 里已加入的
    conns.clear();
    players.clear();
    roomChart = "";
    pseudoHostId = -1;
  }

  // ---------- 内部工具 ----------

  // 每连接一个常驻 OutputStreamWriter（避免每次发送 new Writer）
  private final ConcurrentHashMap<ClientConn, OutputStreamWriter> writers = new ConcurrentHashMap<>();

  /**
   * Does nothing once the room is stopped or the stream cannot be opened; write errors are
   * swallowed, so a dead client simply stops receiving.
   */
  private void send(ClientConn c, String line) {
    if (!running) return;
    try {
      OutputStreamWriter w = writers.get(c);
      if (w == null) {
        try { w = new OutputStreamWriter(c.socket.getOutputStream(), StandardCharsets.UTF_8); }
        catch (Exception e) { return; }
        // When two threads create a writer for the same socket at once, putIfAbsent keeps the
        // first, and the other is dropped unused.
        OutputStreamWriter prev = writers.putIfAbsent(c, w);
        if (prev != null) w = prev;   // 另一线程已先建好，用同一个以串行化
      }
      // 多个线程可能同时发送，需要串行化
      synchronized (w) {
        w.write(line);
        w.write("\n");
        // Flushing each line lets the peer's readLine return at once.
        w.flush();
      }
    } catch (Exception ignored) {}
  }

  private void broadcast(String line) {
    // Iterates a copy-on-write snapshot, so joins or leaves during a broadcast cannot break the
    // loop.
    for (ClientConn c : conns) {
      try { send(c, line); } catch (Exception ignored) {}
    }
  }

  private void forwardExcept(ClientConn from, String line) {
    for (ClientConn c : conns) {
      if (c == from) continue;
      try { send(c, line); } catch (Exception ignored) {}
    }
  }

  /** 序列化当前在线玩家为 JSON 数组字符串，供 players / joinok 消息嵌入。 */
  private String playersJson() {
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (NetClient.Player p : players) {
      if (!first) sb.append(',');
      first = false;
      // For the host h plus client 1 named d this yields
      // [{"id":0,"name":"h",...},{"id":1,"name":"d",...}].
      sb.append("{\"id\":").append(p.id)
        .append(",\"name\":").append(MiniJson.quote(p.name))
        .append(",\"ip\":").append(MiniJson.quote(p.ip))
        .append(",\"color\":0,\"ok\":true}");   // color 固定为 0
    }
    sb.append(']');
    return sb.toString();
  }

  private static String ping() { return "{\"t\":\"ping\"}"; }

  /**
   * The listener gets a copy of players, and anything it throws is swallowed so a failing callback
   * cannot end a client thread.
   */
  private void firePlayers() { try { listener.onPlayers(new ArrayList<>(players)); } catch (Throwable ignored) {} }
  private void fireChat(String name, String text) { try { listener.onChat(name, text); } catch (Throwable ignored) {} }
  private void fireClosed(String reason) { try { listener.onClosed(reason); } catch (Throwable ignored) {} }

  private static String str(Map<?,?> m, String key) { return str(m, key, ""); }
  private static String str(Map<?,?> m, String key, String def) {
    Object v = m.get(key);
    // Non-string values fall back to def, so a numeric "pw" reads as the empty default.
    return (v instanceof String) ? (String) v : def;
  }

  /** 取本机对外可达的 IPv4（用于房主面板显示，给对象填地址）。 */
  public static String localIp() {
    String fallback = "";
    try {
      List<NetworkInterface> nifs = new ArrayList<>();
      Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      while (en.hasMoreElements()) nifs.add(en.nextElement());
      // 优先 wlan / eth / en 顺序
      nifs.sort((a, b) -> {
        String na = a.getName() == null ? "" : a.getName();
        String nb = b.getName() == null ? "" : b.getName();
        // A lower score sorts first, so wlan interfaces are checked before eth, then en, then the
        // rest.
        return Integer.compare(score(na), score(nb));
      });
      for (NetworkInterface nif : nifs) {
        if (!nif.isUp() || nif.isLoopback()) continue;
        Enumeration<InetAddress> addrs = nif.getInetAddresses();
        while (addrs.hasMoreElements()) {
          InetAddress a = addrs.nextElement();
          if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
            String ip = a.getHostAddress();
            if (ip == null) continue;
            // 首个可用地址作兜底；常见有线/无线网卡名直接返回
            if (fallback.isEmpty()) fallback = ip;
            String n = nif.getName() == null ? "" : nif.getName();
            // Returns at once for a preferred prefix; because of the sort, wlan0 wins over eth0
            // when both are up.
            if (n.startsWith("wlan") || n.startsWith("eth") || n.startsWith("en") || n.startsWith("以太网")) {
              return ip;
            }
          }
        }
      }
    } catch (Exception ignored) {}
    return fallback.isEmpty() ? "127.0.0.1" : fallback;
  }

  private static int score(String name) {
    // wlan* > eth* > en* > 名称含 an > 其它
    if (name.startsWith("wlan")) return 0;
    if (name.startsWith("eth")) return 1;
    if (name.startsWith("en")) return 2;
    if (name.contains("an")) return 3;
    return 9;
  }
}
