/*
 * Before each test, builds and starts MainActivity from the package's launcher intent and keeps
 * its context, controller, activity and bridge WebView for subclasses. post() hands a JSON message
 * to the androidBridge interface, await() pumps the main looper until a condition holds, and
 * reply() parses the answer evaluated back into the WebView.
 */
package com.ralbeto.bravio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity from the launcher intent and talks to the plug-in the way the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  protected Context context;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView webView;

  @Before public void startApp() {
    // The shadow WebView gets a current package with a version name before the activity is built,
    // because setup() runs the whole start-up that creates the bridge's WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call to androidBridge as Capacitor's JavaScript does; returns its callbackId. */
  protected String post(String method, String options) throws Exception {
    // The method name plus the nanosecond clock keeps each callbackId distinct, which reply()
    // relies on because it matches scripts by substring.
    String id = method + System.nanoTime();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "BravioNotifications")
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Runs the main looper until the condition holds, failing after 15 seconds. */
  protected static void await(BooleanSupplier condition) throws InterruptedException {
    // Each pass idles the main looper to run posted work, then sleeps 10 ms; the 15000 ms deadline
    // is fixed once on entry.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits for the window.Capacitor.fromNative(...) reply that the bridge evaluates for the call. */
  protected JSONObject reply(String id) throws Exception {
    // String.valueOf turns null, before any script has run, into "null" so contains() cannot
    // throw.
    await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(id));
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    // The JSON runs from just after "fromNative(", 11 characters long, to the last closing
    // parenthesis.
    return new JSONObject(script.substring(script.indexOf("fromNative(") + 11, script.lastIndexOf(')')));
  }

  protected JSONObject call(String method, String options) throws Exception {
    return reply(post(method, options));
  }
}
