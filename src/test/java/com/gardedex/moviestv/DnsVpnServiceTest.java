package com.gardedex.moviestv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {
  @Test public void startWithoutConsentFailsAndStops() {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), DnsVpnService.class);
    DnsVpnService service = Robolectric.buildService(DnsVpnService.class, start).create().get();
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals("ERRO AO INICIAR", sent.get(sent.size() - 2).getStringExtra(DnsVpnService.EXTRA_STATUS));
    assertEquals("DESATIVADO", sent.get(sent.size() - 1).getStringExtra(DnsVpnService.EXTRA_STATUS));
  }
}
