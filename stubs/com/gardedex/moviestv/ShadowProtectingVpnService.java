// Stand-in for Android's VpnService.protect(DatagramSocket), which can't run on the JVM: the
// sockets here reach loopback directly, so there is nothing to keep out of the tunnel.
package com.gardedex.moviestv;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
  @Implementation protected boolean protect(DatagramSocket socket) { return true; }
}
