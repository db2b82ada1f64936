/*
 * Covers what MainActivity's WebView setup does beyond loading the game: rememberMaintenance
 * stores a maintenance window in bravio_notices, main-frame load errors inside that window switch
 * to a local maintenance page, some server paths open in an outside app, and landscape keeps the
 * screen awake. Errors and link taps are fed straight to the WebViewClient the activity installed.
 */
package com.ralbeto.bravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class WebViewJobsTest extends AppTestCase {
  /**
   * Builds the least request the client needs; only the URL and the main-frame flag vary between
   * calls.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Reports a host lookup failure to the installed client and returns the last URL loaded, which
   * stays the initial server address when the client loads nothing new.
   */
  private String loadedAfterError(String url, boolean mainFrame) {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
    return shadowOf(webView).getLastLoadedUrl();
  }

  private SharedPreferences notices() {
    return context.getSharedPreferences("bravio_notices", Context.MODE_PRIVATE);
  }

  @Test public void rememberMaintenanceStoresTheCutWindow() throws Exception {
    long until = System.currentTimeMillis() + 3600_000L;
    // A 150-character title and a 1200-character message are stored cut to 100 and 1000
    // characters.
    assertTrue(call("rememberMaintenance", "{\"active\":true,\"until\":" + until + ",\"title\":\"" + "t".repeat(150)
      + "\",\"message\":\"" + "m".repeat(1200) + "\"}").getBoolean("success"));
    assertEquals(until, notices().getLong("maintenance_until", -1));
    assertEquals("t".repeat(100), notices().getString("maintenance_title", null));
    assertEquals("m".repeat(1000), notices().getString("maintenance_message", null));

    // An inactive window clears the stored end time to 0 whatever "until" is sent.
    call("rememberMaintenance", "{\"active\":false,\"until\":" + until + "}");
    assertEquals(0, notices().getLong("maintenance_until", -1));
  }

  @Test public void mainFrameErrorInAnOpenWindowLoadsTheMaintenancePage() throws Exception {
    call("rememberMaintenance", "{\"active\":true,\"until\":" + (System.currentTimeMillis() + 3600_000L)
      + ",\"title\":\"Cierre & ajustes\",\"message\":\"Volvemos a las 18:00\"}");
    // A failed subresource leaves the page alone, and so does a main-frame error on the
    // maintenance page itself, so no reload loop forms.
    assertEquals("http://localhost:8744", loadedAfterError("http://localhost:8744/img/a.png", false));
    assertEquals("http://localhost:8744", loadedAfterError("http://localhost/maintenance.html?title=x", true));
    // A main-frame error on the game loads maintenance.html with title and message form-encoded:
    // "&" becomes %26, ":" becomes %3A and spaces become +.
    assertEquals("http://localhost/maintenance.html?title=Cierre+%26+ajustes&message=Volvemos+a+las+18%3A00",
      loadedAfterError("http://localhost:8744/", true));
  }

  @Test public void expiredWindowLeavesTheErrorToCapacitor() throws Exception {
    // An end time one second in the past means no maintenance page, so the WebView keeps the
    // server address.
    call("rememberMaintenance", "{\"active\":true,\"until\":" + (System.currentTimeMillis() - 1000) + "}");
    assertEquals("http://localhost:8744", loadedAfterError("http://localhost:8744/", true));
  }

  @Test public void gameMasterGuideLegalAndCommunityOpenOutside() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Each of these paths is handled outside the WebView by a VIEW intent carrying the full URL.
    for (String path : new String[] {"/gm/events", "/guide", "/legal", "/community"}) {
      assertTrue(path, client.shouldOverrideUrlLoading(webView, request("http://localhost:8744" + path, true)));
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals("http://localhost:8744" + path, opened.getDataString());
    }
    // /guides/map is not caught by the /guide rule, so matching is not a bare string prefix; it
    // loads in place and no activity starts.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8744/guides/map", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void landscapeKeepsTheScreenOnAndPortraitLetsItSleep() {
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    // Landscape sets FLAG_KEEP_SCREEN_ON; switching back to portrait must clear it again.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    Configuration portrait = new Configuration(landscape);
    portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
    controller.configurationChange(portrait);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
