/*
 * Keeps each newer-API platform call in its own static method that passes its arguments straight
 * through and returns the platform's result. Callers reach these methods only from inside their
 * own SDK checks, as MainActivity does for API 26.
 */
package com.gardedex.moviestv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.security.keystore.KeyGenParameterSpec;

/**
 * Static wrappers for platform calls. startForegroundService, the three-argument registerReceiver,
 * NotificationChannel and the channel-taking Notification.Builder need API 26, and
 * KeyGenParameterSpec needs API 23, so callers must check the SDK level.
 */
public final class PlatformCalls {
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * The last argument is the receiver flags word; MainActivity passes RECEIVER_NOT_EXPORTED so
     * that broadcasts from other apps are not delivered.
     */
    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Takes the keystore alias and the bitmask of key purposes.
     */
    public static KeyGenParameterSpec.Builder createKeyGenBuilder(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static void prepare() {
    }

    public static void prepareChannels() {
    }

    /**
     * Takes the channel id, its user-visible name and its importance level.
     */
    public static NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The string is the id of the channel that notifications built here post to.
     */
    public static Notification.Builder createBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }
}
