package com.gardedex.moviestv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import sun.nio.ch.SelChImpl;

/** Talks to DnsVpnService through the tun stand-in; dnsmasq on 127.0.0.1 answers filmes.test. */
@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {
  /**
   * An intent without an action, like the one MainActivity's startDns sends, asks the service to
   * start.
   */
  private final Intent start = new Intent(RuntimeEnvironment.getApplication(), DnsVpnService.class);
  private DatagramSocket peer;
  private DnsVpnService service;

  private void startWithConsent() throws Exception {
    DnsVpnService.upstreamServers = new String[] {"127.0.0.1"};
    // Port 0 picks a free port; the 5000 ms timeout turns a missing reply into a failure rather
    // than a hang.
    peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    peer.setSoTimeout(5000);
    // Must be set before onStartCommand, because establish() connects the tunnel to this address.
    ShadowTunBuilder.peer = (InetSocketAddress) peer.getLocalSocketAddress();
    // A null prepare result counts as consent already given, so establish() returns a tunnel.
    ShadowVpnService.setPrepareResult(null);
    service = Robolectric.buildService(DnsVpnService.class, start).create().get();
    assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
    // The tunnel exists only after establish(), so the peer can connect to it only now; once
    // connected, send and receive need no address.
    peer.connect(ShadowTunBuilder.tunnel.getLocalAddress());
  }

  @After public void stop() throws Exception {
    // Tests that never started a service, or cleared it, skip the teardown.
    if (service == null) return;
    service.onDestroy();
    peer.send(new DatagramPacket(new byte[1], 1)); // wakes the reader, which a closed tun leaves in read()
    peer.close();
  }

  private static byte[] dns(int id) {
    // The 12-byte header holds the id, flags 0x0100 (recursion desired), one question, and zero
    // answer, authority and additional counts; the question filmes.test, type A, class IN, fills
    // the remaining 17 bytes, 29 in all.
    ByteBuffer d = ByteBuffer.allocate(29).putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
    d.put((byte) 6).put("filmes".getBytes()).put((byte) 4).put("test".getBytes()).put((byte) 0).putShort((short) 1).putShort((short) 1);
    return d.array();
  }

  /** An IPv4 packet from 10.88.0.2:40000 to 1.1.1.1:port; fragment is the flags and offset field. */
  private static byte[] packet(byte[] dns, int protocol, int fragment, int port) {
    // The int writes a zero identification followed by fragment in its low half, and both
    // checksums stay zero; a 29-byte query gives a total length of 57 and a UDP length of 37.
    return ByteBuffer.allocate(28 + dns.length).put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length))
        .putInt(fragment).put((byte) 64).put((byte) protocol).putShort((short) 0).put(new byte[] {10, 88, 0, 2, 1, 1, 1, 1})
        .putShort((short) 40000).putShort((short) port).putShort((short) (8 + dns.length)).putShort((short) 0).put(dns).array();
  }

  private void send(byte[] packet) throws Exception { peer.send(new DatagramPacket(packet, packet.length)); }

  /**
   * Each datagram is one whole packet, trimmed to its real length.
   */
  private ByteBuffer receive() throws Exception {
    DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
    peer.receive(reply);
    return ByteBuffer.wrap(Arrays.copyOf(reply.getData(), reply.getLength()));
  }

  @Test public void startWithoutConsentFailsAndStops() {
    DnsVpnService service = Robolectric.buildService(DnsVpnService.class, start).create().get();
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
    service.onDestroy(); // what stopSelf leads to
    // The status of the last broadcast sent is the one the screen would show.
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals("ERRO AO INICIAR", sent.get(sent.size() - 1).getStringExtra(DnsVpnService.EXTRA_STATUS));
    assertEquals("ERRO AO INICIAR", DnsVpnService.currentStatus);
  }

  @Test public void aFailedTunnelReadStaysShownAsAnError() throws Exception {
    startWithConsent();
    ShadowTunBuilder.tunnel.close();
    send(new byte[1]); // the read under way returns; the next one fails on the closed tun
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("tflix-dns-reader")) thread.join(5000);
    assertEquals("ERRO NA CONEXÃO", DnsVpnService.currentStatus);
    service = null; // no reader is left for stop() to wake
    peer.close();
  }

  @Test public void answersAQueryWithASwappedIpv4UdpPacket() throws Exception {
    startWithConsent();
    send(packet(dns(0x1234), 17, 0, 53));
    ByteBuffer r = receive();
    int length = r.limit();
    // The IPv4 total length must equal the bytes received, and the UDP length must equal that
    // length minus the 20-byte IP header.
    assertEquals(length, r.getShort(2) & 0xFFFF);
    assertEquals(length - 20, r.getShort(24) & 0xFFFF);
    // The source and destination addresses and ports come back swapped.
    assertArrayEquals(new byte[] {1, 1, 1, 1, 10, 88, 0, 2}, Arrays.copyOfRange(r.array(), 12, 20));
    assertEquals(53, r.getShort(20));
    assertEquals(40000, r.getShort(22) & 0xFFFF);
    int sum = 0;
    for (int i = 0; i < 20; i += 2) sum += r.getShort(i) & 0xFFFF;
    // Adding the ten header words, checksum included, and folding the carry gives 0xFFFF only when
    // the header checksum is valid.
    assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >>> 16));
    // The DNS id at offset 28 (20 IP plus 8 UDP bytes) is echoed from the query.
    assertEquals(0x1234, r.getShort(28));
    // The answer's address sits in the last four bytes of the reply.
    assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Arrays.copyOfRange(r.array(), length - 4, length));
  }

  @Test public void asksTheSecondResolverWhenTheFirstIsSilent() throws Exception {
    startWithConsent();
    DnsVpnService.upstreamServers = new String[] {"127.0.0.2", "127.0.0.1"};
    send(packet(dns(7), 17, 0, 53));
    assertEquals(7, receive().getShort(28));
  }

  @Test public void dropsWhatIsNotAWholeDnsQueryAndAnswersDontFragment() throws Exception {
    startWithConsent();
    // More-fragments flag set, so dropped.
    send(packet(dns(1), 17, 0x2000, 53));
    // Not port 53, so dropped.
    send(packet(dns(2), 17, 0, 54));
    // Protocol 6 is TCP, so dropped.
    send(packet(dns(3), 6, 0, 53));
    // 11 bytes is shorter than the 12-byte DNS header, so dropped.
    send(packet(Arrays.copyOf(dns(4), 11), 17, 0, 53));
    // Only the don't-fragment flag is set, so this whole query is answered.
    send(packet(dns(5), 17, 0x4000, 53));
    // The first reply is id 5, so the four earlier queries got no answer.
    assertEquals(5, receive().getShort(28));
    peer.setSoTimeout(500);
    try { receive(); throw new AssertionError("a dropped packet was answered"); } catch (SocketTimeoutException expected) {}
  }

  @Test public void keepsOneTunnelUntilRevokedAndItsNotificationOpensTheApp() throws Exception {
    startWithConsent();
    DatagramChannel tunnel = ShadowTunBuilder.tunnel;
    // A second start keeps the same tunnel instead of opening another.
    assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 2));
    assertSame(tunnel, ShadowTunBuilder.tunnel);
    PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
    assertEquals(MainActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

    service.onRevoke();
    assertEquals("DESATIVADO", DnsVpnService.currentStatus);
    // Revoking closes the tunnel's file descriptor.
    assertFalse(((SelChImpl) tunnel).getFD().valid());
  }
}
