/*
 * Launches MainActivity from the launcher intent under Robolectric and reaches its status text and
 * button as children of the layout. The consent screen is answered through ShadowActivity.
 * Robolectric only records the services an activity starts, so each test builds DnsVpnService from
 * the recorded intent and delivers its commands by hand, then idles the main looper so that status
 * broadcasts reach the screen. A further test drives PlayClickListener for a series before and
 * after its episodes load, and for a movie.
 */
package com.gardedex.moviestv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private TextView status;
  private View button;

  private void launch() {
    DnsVpnService.currentStatus = "DESATIVADO"; // as in a new process; another test may leave an error
    Context context = RuntimeEnvironment.getApplication();
    // The launcher intent checks that MainActivity is the app's entry point while it launches it.
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // The content frame's first child is the layout set in onCreate, which adds the status first
    // and the button second.
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    status = (TextView) layout.getChildAt(0);
    button = layout.getChildAt(1);
  }

  private String shown() {
    // Runs queued work, such as delivering status broadcasts, before the text is read.
    shadowOf(Looper.getMainLooper()).idle();
    return status.getText().toString();
  }

  @Test public void turnsDnsOnWithConsentAndOff() throws Exception {
    try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // The socket only needs to exist so that establish() can connect the tunnel to it;
      // try-with-resources closes it at the end.
      ShadowTunBuilder.peer = (InetSocketAddress) peer.getLocalSocketAddress();
      launch();
      assertEquals("DESATIVADO", shown());
      ShadowApplication app = shadowOf(activity.getApplication());

      button.performClick();
      // With no consent granted, the first click must open the consent screen.
      ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
      assertNotNull(consent);
      // Consent is granted before the result arrives, because the service's establish() checks
      // prepare again.
      ShadowVpnService.setPrepareResult(null);
      shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
      Intent start = app.getNextStartedService();
      assertEquals(DnsVpnService.class.getName(), start.getComponent().getClassName());
      // The service is built from the intent MainActivity recorded, since that intent is not run
      // on its own.
      DnsVpnService service = Robolectric.buildService(DnsVpnService.class, start).create().startCommand(0, 1).get();
      assertEquals("ATIVO", shown());

      // With the status now "ATIVO", the click sends ACTION_STOP instead of asking for consent.
      button.performClick();
      Intent stop = app.getNextStartedService();
      assertEquals(DnsVpnService.ACTION_STOP, stop.getAction());
      service.onStartCommand(stop, 0, 2);
      assertEquals("DESATIVADO", shown());
    }
  }

  @Test public void refusedConsentStartsNothing() {
    launch();
    button.performClick();
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
    // A cancelled consent leaves no started service.
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
  }

  @Test public void playButtonPlaysTheChosenEpisodeOrTheMovie() throws Exception {
    launch();
    JSONObject title = new JSONObject().put("name", "Serie");
    boolean[] loaded = {false};
    ArrayList<String> seasons = new ArrayList<>(Arrays.asList("T1", "T2"));
    ArrayList<String> episodes = new ArrayList<>(Arrays.asList("http://s/e1.mp4", "http://s/e2.mp4"));
    Dialog dialog = new Dialog(activity);
    dialog.show();
    // Season index 1 and episode index 1 pick "T2" and the second URL.
    View.OnClickListener play = new PlayClickListener(
        activity, true, loaded, seasons, new int[] {1}, episodes, new int[] {1}, dialog, title, "http://s/trailer.mp4");

    // Before the episodes load, nothing is started and the dialog stays open.
    play.onClick(button);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(dialog.isShowing());

    // Flipping the shared array is seen by the same listener without rebuilding it.
    loaded[0] = true;
    play.onClick(button);
    Intent episode = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, episode.getAction());
    assertEquals("http://s/e2.mp4", episode.getDataString());
    assertEquals("video/*", episode.getType());
    assertEquals("Serie T2 E2", episode.getStringExtra(Intent.EXTRA_TITLE));
    assertFalse(dialog.isShowing());

    // A non-series listener plays its url under the plain name and ignores the load flag, seasons
    // and episodes.
    new PlayClickListener(
        activity, false, loaded, seasons, new int[] {0}, episodes, new int[] {0}, dialog, title, "http://s/movie.mp4").onClick(button);
    Intent movie = shadowOf(activity).getNextStartedActivity();
    assertEquals("http://s/movie.mp4", movie.getDataString());
    assertEquals("Serie", movie.getStringExtra(Intent.EXTRA_TITLE));
  }
}
