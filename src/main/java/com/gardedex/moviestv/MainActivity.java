/*
 * Builds its screen in code from one status text and one toggle button. The text comes first from
 * DnsVpnService.currentStatus, then from each ACTION_STATUS broadcast while the activity lives.
 * Turning on asks VpnService.prepare for consent, waits for the result when one is needed, then
 * starts DnsVpnService; turning off sends it ACTION_STOP. The receiver is registered in onCreate
 * and unregistered in onDestroy, so the two must stay paired. onPlayClick, reached through
 * PlayClickListener, closes a title dialog and hands a stream URL to a video player.
 */
package com.gardedex.moviestv;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** The app's start: shows the DNS status and turns the DNS on or off. */
public class MainActivity extends Activity {
  /**
   * Tags the consent request so that onActivityResult starts the DNS only for that result.
   */
  private static final int REQUEST_VPN = 1;

  private TextView status;
  private Button toggle;

  /**
   * Each status broadcast carries its text in EXTRA_STATUS, which updates both the label and the
   * button.
   */
  private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      show(intent.getStringExtra(DnsVpnService.EXTRA_STATUS));
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    toggle = new Button(this);
    toggle.setOnClickListener(view -> toggleDns());
    layout.addView(status);
    layout.addView(toggle);
    setContentView(layout);
    // Broadcasts sent before the receiver exists are missed, so the static field supplies the
    // opening text.
    show(DnsVpnService.currentStatus);
    IntentFilter filter = new IntentFilter(DnsVpnService.ACTION_STATUS);
    if (Build.VERSION.SDK_INT >= 26) {
      PlatformCalls.registerReceiver(this, statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(statusReceiver, filter);
    }
  }

  private void show(String text) {
    status.setText(text);
    // Only the exact text "ATIVO" offers to turn off; every other status, errors included, offers
    // to turn on.
    toggle.setText("ATIVO".equals(text) ? "Desativar DNS" : "Ativar DNS");
  }

  private void toggleDns() {
    // Decides from the service's static status, not from the button label.
    if ("ATIVO".equals(DnsVpnService.currentStatus)) {
      startService(new Intent(this, DnsVpnService.class).setAction(DnsVpnService.ACTION_STOP));
      return;
    }
    // A non-null intent means the user has not yet agreed to the VPN.
    Intent consent = VpnService.prepare(this);
    if (consent != null) startActivityForResult(consent, REQUEST_VPN);
    else startDns();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A refused consent or any other request code starts nothing.
    if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startDns();
  }

  private void startDns() {
    Intent intent = new Intent(this, DnsVpnService.class);
    // From API 26 the service is started as a foreground service.
    if (Build.VERSION.SDK_INT >= 26) PlatformCalls.startForegroundService(this, intent);
    else startService(intent);
  }

  @Override protected void onDestroy() {
    unregisterReceiver(statusReceiver);
    super.onDestroy();
  }

  /**
   * Play button of a title's dialog. A series plays the chosen episode's stream once its episodes
   * have loaded; anything else plays url.
   */
  public static void onPlayClick(MainActivity activity, boolean series, boolean[] episodesLoaded, ArrayList seasons, int[] season, ArrayList episodes, int[] episode, Dialog dialog, JSONObject title, String url, View view) {
    // A series clicked before its episodes load does nothing and leaves the dialog open.
    if (series && !episodesLoaded[0]) return;
    String name = title.optString("name");
    String stream = url;
    if (series) {
      stream = String.valueOf(episodes.get(episode[0]));
      // The season label comes from the list, and the episode number is the index plus one: with
      // season[0] = 1, episode[0] = 1 and seasons T1, T2, the title becomes "Serie T2 E2".
      name += " " + seasons.get(season[0]) + " E" + (episode[0] + 1);
    }
    dialog.dismiss();
    Intent play = new Intent(Intent.ACTION_VIEW);
    play.setDataAndType(Uri.parse(stream), "video/*");
    play.putExtra(Intent.EXTRA_TITLE, name);
    activity.startActivity(play);
  }
}
