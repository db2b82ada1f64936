/*
 * After the shared launcher start-up, checks that the BravioNotifications plug-in sits on the
 * Capacitor bridge, the WebView loaded the server at localhost:8744, the activity asked for
 * portrait with both system bars in one colour, and media may play without a gesture.
 */
package com.ralbeto.bravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;

public class AppStartTest extends AppTestCase {
  @Test public void launcherStartsTheBridgeOnTheGameServer() {
    assertTrue(activity.getBridge().getPlugin("BravioNotifications").getInstance() instanceof BravioNotifications);
    assertEquals("http://localhost:8744", shadowOf(webView).getLastLoadedUrl());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertEquals(0xFF49321F, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF49321F, activity.getWindow().getNavigationBarColor());
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
  }
}
