/*
 * Hosts the Capacitor web view, registers the notifications plugin and adapts the window. A
 * replacement WebViewClient shows a local maintenance page when a main-frame load fails during a
 * stored maintenance window, and hands some site paths to other apps. System bars are shown in
 * portrait and hidden in landscape, and this is re-applied on creation, on regaining focus and on
 * configuration changes.
 */
package com.ralbeto.bravio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URLEncoder;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(BravioNotifications.class);
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().setStatusBarColor(0xFF49321F);
    getWindow().setNavigationBarColor(0xFF49321F);
    // Lets the page start audio or video without a user tap.
    bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Subclassing BridgeWebViewClient keeps Capacitor's own loading behaviour for every case not
    // handled here.
    bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        SharedPreferences state = getSharedPreferences("bravio_notices", Context.MODE_PRIVATE);
        String failingPath = String.valueOf(request.getUrl().getPath());
        // The maintenance.html check prevents a loop if the rescue page itself fails; subresource
        // errors and expired or zero windows fall through to the default handling.
        if (!failingPath.endsWith("maintenance.html") && request.isForMainFrame()
          && state.getLong("maintenance_until", 0) > System.currentTimeMillis()) {
          try {
            // Loads the page from the bridge's local origin, passing the stored title and message,
            // or their defaults, URL-encoded as query parameters.
            view.loadUrl(bridge.getScheme() + "://" + bridge.getHost()
              + "/maintenance.html?title=" + URLEncoder.encode(state.getString("maintenance_title", "Mantenimiento de Bravío"), "UTF-8")
              + "&message=" + URLEncoder.encode(state.getString("maintenance_message", "Volveremos pronto."), "UTF-8"));
            return;
          } catch (Exception ignored) {
            // Fall back to Capacitor's normal error handling if the rescue page cannot be encoded.
          }
        }
        super.onReceivedError(view, request, error);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Matches any path starting with /gm, and exactly /guide, /legal and /community; these
        // open through ACTION_VIEW outside the app's web view.
        if (path.startsWith("/gm") || path.equals("/guide") || path.equals("/legal") || path.equals("/community")) {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
          return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
    });
    updateBars();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-applied on regaining focus so that the bar state matches the orientation again.
    if (hasFocus) updateBars();
  }

  @Override public void onPause() {
    // Persist cookies when the activity goes to the background.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateBars();
  }

  @SuppressWarnings("deprecation")
  private void updateBars() {
    // Landscape keeps the screen on and hides the status and navigation bars, which a swipe shows
    // briefly; portrait restores the bars and draws their icons light.
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    if (landscape) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      controller.hide(WindowInsetsCompat.Type.systemBars());
      controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      controller.show(WindowInsetsCompat.Type.systemBars());
      controller.setAppearanceLightStatusBars(false);
      controller.setAppearanceLightNavigationBars(false);
    }
  }
}
