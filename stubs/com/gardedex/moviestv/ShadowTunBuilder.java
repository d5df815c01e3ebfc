// Stand-in for Android's tun device, a host that can't run here: a Robolectric shadow of
// VpnService.Builder. establish() hands out a loopback datagram channel connected to peer as the
// tunnel, so that every read and write is one whole IP packet, as on a real tun.
package com.gardedex.moviestv;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import sun.nio.ch.SelChImpl;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
  /** The tunnel's other end, where the packets that the app writes arrive; a test or run sets it. */
  public static volatile InetSocketAddress peer;
  /** The app's end of the last tunnel established. */
  public static volatile DatagramChannel tunnel;

  @RealObject private VpnService.Builder builder;

  @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }
  @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }
  @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }

  /** As on Android, no tunnel until the user has agreed to the VPN. */
  @Implementation protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
    DatagramChannel channel = DatagramChannel.open();
    channel.bind(new InetSocketAddress("127.0.0.1", 0));
    channel.connect(peer);
    tunnel = channel;
    return new ParcelFileDescriptor(((SelChImpl) channel).getFD());
  }
}
