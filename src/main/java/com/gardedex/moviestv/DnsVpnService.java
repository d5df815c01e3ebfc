/*
 * Runs a foreground VPN whose tunnel captures only DNS traffic to the two resolver addresses. It
 * forwards each query upstream over a protected UDP socket and writes the answer back into the
 * tunnel as a hand-built IPv4/UDP packet. onStartCommand sets up the notification, tunnel and
 * pool, then starts one reader thread. readPackets filters packets and hands copies to the pool,
 * where handleQuery calls resolve and writes the reply. running, tun, output and pool are shared
 * across these threads, and shutdown tears them down.
 */
package com.gardedex.moviestv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

public class DnsVpnService extends VpnService {
  public static final String ACTION_STOP = "com.tflix.dns.STOP";
  public static final String ACTION_STATUS = "com.tflix.dns.STATUS";
  public static final String EXTRA_STATUS = "status";
  /**
   * Caps queries in flight; readPackets drops a packet when no permit is free instead of blocking
   * the reader.
   */
  private static final int MAX_CONCURRENT_QUERIES = 32;

  /**
   * Last published status, readable without a broadcast; shutdown checks its ERRO prefix.
   */
  public static volatile String currentStatus = "DESATIVADO";
  /** The upstream resolvers, tried in this order; runs and tests point them at this machine. */
  public static volatile String[] upstreamServers = {"1.1.1.1", "1.0.0.1"};

  private ParcelFileDescriptor tun;
  private FileOutputStream output;
  private ExecutorService pool;
  private final Semaphore slots = new Semaphore(MAX_CONCURRENT_QUERIES);
  /**
   * Serializes tunnel writes so whole reply packets from different pool threads never interleave.
   */
  private final Object writeLock = new Object();
  private volatile boolean running;
  private Thread reader;

  /**
   * Stores the status and broadcasts it only to this app's own package through setPackage.
   */
  private void publish(String status) {
    currentStatus = status;
    Intent intent = new Intent(ACTION_STATUS);
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA_STATUS, status);
    sendBroadcast(intent);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      shutdown();
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start while running leaves the existing tunnel and reader in place.
    if (running) return START_STICKY;
    publish("INICIANDO");
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("dns","TFLIX DNS Integrado",NotificationManager.IMPORTANCE_LOW));
      }
      Intent open = new Intent(this, MainActivity.class);
      // FLAG_IMMUTABLE exists only from API 23, so older versions get just FLAG_UPDATE_CURRENT.
      int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, "dns")
        : new Notification.Builder(this);
      Notification notification = builder
        .setContentTitle("TFLIX DNS Integrado")
        .setContentText("DNS Cloudflare ativado")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags))
        .setOngoing(true).build();
      startForeground(8, notification);

      // Only traffic to the two resolvers is routed through the tunnel.
      VpnService.Builder vpn = new VpnService.Builder()
        .setSession("TFLIX DNS Integrado")
        .setMtu(1500)
        .addAddress("10.88.0.2", 32)
        .addDnsServer("1.1.1.1")
        .addDnsServer("1.0.0.1")
        .addRoute("1.1.1.1", 32)
        .addRoute("1.0.0.1", 32);
      tun = vpn.establish();
      // establish returns null when the app lacks VPN permission; throwing sends control to the
      // catch, which reports the error and tears down.
      if (tun == null) throw new IllegalStateException("VPN não autorizada");
      output = new FileOutputStream(tun.getFileDescriptor());
      pool = Executors.newFixedThreadPool(8);
      // Set only after tun, output and pool exist, since the reader and shutdown rely on them.
      running = true;
      publish("ATIVO");
      reader = new Thread(this::readPackets, "tflix-dns-reader");
      reader.start();
      return START_STICKY;
    } catch (Exception ignored) {
      publish("ERRO AO INICIAR");
      shutdown();
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  private void readPackets() {
    try (FileInputStream input = new FileInputStream(tun.getFileDescriptor())) {
      byte[] packet = new byte[32767];
      while (running) {
        int length = input.read(packet);
        // Accept only unfragmented IPv4/UDP packets addressed to port 53.
        if (length < 28 || (packet[0] & 0xF0) != 0x40) continue;
        // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes; byte 9 must be protocol 17,
        // UDP.
        int headerLength = (packet[0] & 0x0F) * 4;
        if (headerLength < 20 || length < headerLength + 8 || (packet[9] & 0xFF) != 17) continue;
        // Mask 0x3FFF keeps the more-fragments bit and fragment offset, so any fragment is dropped
        // while the don't-fragment bit is ignored.
        if ((readU16(packet, 6) & 0x3FFF) != 0) continue;
        int udpLength = readU16(packet, headerLength + 4);
        // The UDP length must fit in what was read; the destination port sits at offset 2 of the
        // UDP header.
        if (udpLength < 8 || headerLength + udpLength > length || readU16(packet, headerLength + 2) != 53) continue;
        int dnsLength = udpLength - 8;
        // A DNS message needs at least its 12-byte header; tryAcquire drops the query when 32 are
        // already in flight.
        if (dnsLength < 12 || dnsLength > 4096 || !slots.tryAcquire()) continue;
        // A copy is needed because the next read reuses the buffer while the pool thread still
        // works.
        byte[] request = Arrays.copyOf(packet, headerLength + udpLength);
        try {
          pool.execute(() -> {
            try { handleQuery(request, headerLength); }
            finally { slots.release(); }
          });
        } catch (RejectedExecutionException rejected) { slots.release(); }
      }
    } catch (Exception ignored) {
      // shutdown clears running before closing tun, so the read failure it causes is not reported
      // as an error.
      if (running) publish("ERRO NA CONEXÃO");
    } finally {
      if (running) { shutdown(); stopSelf(); }
    }
  }

  private void handleQuery(byte[] request, int headerLength) {
    byte[] dns = Arrays.copyOfRange(request, headerLength + 8, request.length);
    byte[] response = resolve(dns);
    // Drops replies too short for a DNS header, too large for 1500 bytes with 28 header bytes, or
    // whose first two bytes, the DNS ID, differ from the query's.
    if (response == null || response.length < 12 || response.length + 28 > 1500 || dns[0] != response[0] || dns[1] != response[1]) return;
    // Build the reply as a 20-byte IPv4 header plus UDP header with source and destination swapped.
    int responseLength = 28 + response.length;
    byte[] packet = new byte[responseLength];
    packet[0] = 0x45;
    packet[2] = (byte) (responseLength >>> 8);
    packet[3] = (byte) responseLength;
    // TTL 64, protocol 17.
    packet[8] = 64;
    packet[9] = 17;
    // Reply source is the request's destination, bytes 16-19; reply destination is the request's
    // source, bytes 12-15.
    System.arraycopy(request, 16, packet, 12, 4);
    System.arraycopy(request, 12, packet, 16, 4);
    packet[20] = 0;
    packet[21] = 53;
    // The reply goes back to the request's source port.
    packet[22] = request[headerLength];
    packet[23] = request[headerLength + 1];
    int udpLength = 8 + response.length;
    packet[24] = (byte) (udpLength >>> 8);
    packet[25] = (byte) udpLength;
    System.arraycopy(response, 0, packet, 28, response.length);
    // Only the IPv4 header gets a checksum at offset 10; the UDP checksum stays zero, which IPv4
    // treats as none.
    checksum(packet, 0, 20, 10);
    // Checking running under the lock skips writes once shutdown has begun; a failed write loses
    // only that reply.
    synchronized (writeLock) { if (running) { try { output.write(packet); } catch (Exception ignored) {} } }
  }

  private byte[] resolve(byte[] query) {
    // A timeout, send error or reply from another address or port moves on to the next server.
    for (String server : upstreamServers) {
      if (!running) return null;
      try (DatagramSocket socket = new DatagramSocket()) {
        // protect keeps the socket outside the tunnel so the query does not loop back into this
        // service.
        if (!protect(socket)) return null;
        // 1800 ms per server, so two silent servers delay a query by about 3.6 s.
        socket.setSoTimeout(1800);
        InetAddress address = InetAddress.getByName(server);
        socket.send(new DatagramPacket(query, query.length, address, 53));
        byte[] data = new byte[4096];
        DatagramPacket reply = new DatagramPacket(data, data.length);
        socket.receive(reply);
        if (address.equals(reply.getAddress()) && reply.getPort() == 53)
          return Arrays.copyOf(data, reply.getLength());
      } catch (Exception ignored) {}
    }
    return null;
  }

  private static int readU16(byte[] data, int offset) {
    // Big-endian unsigned value, e.g. bytes 0x01 0x02 give 258.
    return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
  }

  // Internet one's-complement checksum over the given range.
  private static void checksum(byte[] packet, int start, int length, int checksumOffset) {
    // The checksum field must be zero while summing; handleQuery's fresh array leaves bytes 10-11
    // zero, and length must be even.
    long sum = 0;
    for (int i = start; i < start + length; i += 2) sum += readU16(packet, i);
    while (sum >>> 16 != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
    // After folding carries, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF, the complement here would
    // be 0.
    int value = (~(int) sum) & 0xFFFF;
    packet[checksumOffset] = (byte) (value >>> 8);
    packet[checksumOffset + 1] = (byte) value;
  }

  /**
   * synchronized because the reader's finally, onRevoke and onDestroy can each call it; nulled
   * fields make later calls skip them.
   */
  private synchronized void shutdown() {
    running = false;
    // shutdownNow interrupts pool threads mid-query; their finally blocks still release permits.
    if (pool != null) { pool.shutdownNow(); pool = null; }
    if (tun != null) { try { tun.close(); } catch (Exception ignored) {} tun = null; }
    if (output != null) { try { output.close(); } catch (Exception ignored) {} output = null; }
    if (reader != null) { reader.interrupt(); reader = null; }
    // An error status published before the shutdown stays, so that the UI shows the failure.
    if (!currentStatus.startsWith("ERRO")) publish("DESATIVADO");
  }

  @Override public void onDestroy() { shutdown(); super.onDestroy(); }
  /**
   * Called when VPN permission is withdrawn; the service tears down and stops itself.
   */
  @Override public void onRevoke() { shutdown(); stopSelf(); super.onRevoke(); }
}
