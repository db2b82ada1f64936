/*
 * Runs the notice feature against a game server started as a separate Java process on port 8744,
 * whose item list each test writes to target/items.json. Tests drive the plug-in's enable, disable
 * and check calls through the bridge, answer the permission prompt, and call
 * BravioNoticeFeed.check and BravioNoticeJob directly, then read the posted notification, the job
 * scheduler and the bravio_notices preferences.
 */
package com.ralbeto.bravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class NoticesTest extends AppTestCase {
  private static final Path ITEMS = Path.of("target/items.json");
  private Process server;
  private SharedPreferences notices;
  private JobScheduler scheduler;

  @Before public void startServer() throws Exception {
    // Deleting the file first means a test that never calls serve() gets a 404 from the feed.
    Files.deleteIfExists(ITEMS);
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", ITEMS.toString(), "8744").start();
    // Blocks until the server prints its start-up line, which it does only after it is listening.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    notices = context.getSharedPreferences("bravio_notices", Context.MODE_PRIVATE);
    scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  @After public void stopServer() throws Exception {
    server.destroy();
    // Waiting for the exit frees the port before the next test starts a server.
    server.waitFor();
  }

  /**
   * For example, serve(2) writes [{"id":"n1","title":"Aviso 1","body":"Texto 1"},{"id":"n2",...}];
   * serve(0) writes [].
   */
  private static void serve(int count) throws Exception {
    StringBuilder items = new StringBuilder("[");
    for (int i = 1; i <= count; i++) {
      items.append(i > 1 ? "," : "").append("{\"id\":\"n").append(i).append("\",\"title\":\"Aviso ").append(i)
        .append("\",\"body\":\"Texto ").append(i).append("\"}");
    }
    Files.writeString(ITEMS, items.append("]"));
  }

  /**
   * Sets the opt-in state directly instead of going through the prompt; commit() writes
   * synchronously so the feed reads it at once.
   */
  private void optIn() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notices.edit().putBoolean("enabled", true).commit();
  }

  private Notification notice() {
    // Returns null while nothing has been posted under id 18744.
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18744);
  }

  private JSONObject answerPrompt(int grant) throws Exception {
    // An empty feed keeps any check made after enabling from posting a notification.
    serve(0);
    String id = post("enable", "{}");
    await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, prompt.requestedPermissions);
    // Only a granted answer changes the application's permission state, matching the result handed
    // to the callback next.
    if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(prompt.requestedPermissions);
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {grant});
    return reply(id).getJSONObject("data");
  }

  @Test public void enableAfterGrantSchedulesThePeriodicJob() throws Exception {
    assertTrue(answerPrompt(PackageManager.PERMISSION_GRANTED).getBoolean("enabled"));
    assertTrue(notices.getBoolean("enabled", false));
    JobInfo job = scheduler.getPendingJob(18744);
    assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMillis());
    assertTrue(job.isPeriodic() && job.isPersisted());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
  }

  @Test public void enableAfterDenialStaysOff() throws Exception {
    assertFalse(answerPrompt(PackageManager.PERMISSION_DENIED).getBoolean("enabled"));
    assertNull(scheduler.getPendingJob(18744));
  }

  @Test public void disableCancelsTheJob() throws Exception {
    optIn();
    // Permission is already granted here, and call() waits for a reply, so enable must answer
    // without showing the prompt.
    serve(0);
    assertTrue(call("enable", "{}").getJSONObject("data").getBoolean("enabled"));
    assertFalse(call("disable", "{}").getJSONObject("data").getBoolean("enabled"));
    assertFalse(notices.getBoolean("enabled", true));
    assertNull(scheduler.getPendingJob(18744));
  }

  @Test public void checkCountsNewNoticesOrRejectsWhenTheServerIsDown() throws Exception {
    optIn();
    serve(2);
    JSONObject data = call("check", "{}").getJSONObject("data");
    assertTrue(data.getBoolean("enabled"));
    assertEquals(2, data.getInt("newCount"));
    assertEquals("Bravío · 2 novedades", notice().extras.getString(Notification.EXTRA_TITLE));

    // Killing the server mid-test makes the next check fail its request, which the plug-in reports
    // as a rejected call with a message.
    stopServer();
    JSONObject rejected = call("check", "{}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("No se pudo consultar el servidor de avisos", rejected.getJSONObject("error").getString("message"));
  }

  @Test public void periodicJobFetchesOffTheMainThreadAndFinishes() throws Exception {
    optIn();
    serve(1);
    BravioNoticeJob job = Robolectric.setupService(BravioNoticeJob.class);
    // true from onStartJob means the work carries on in the background, so the test waits until
    // the job reports itself finished.
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
    assertEquals("Aviso 1", notice().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void oneFreshItemShowsItsTitleAndBody() throws Exception {
    optIn();
    serve(1);
    assertEquals(1, BravioNoticeFeed.check(context));
    assertEquals("bravio_world", notice().getChannelId());
    assertEquals("Aviso 1", notice().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Texto 1", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void severalFreshItemsAreGroupedOnceWithFiveTitles() throws Exception {
    optIn();
    serve(6);
    // Six fresh items give one grouped notification listing five titles; the second check finds
    // all six already marked seen and counts 0.
    assertEquals(6, BravioNoticeFeed.check(context));
    assertEquals("Bravío · 6 novedades", notice().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(5, notice().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    assertEquals(0, BravioNoticeFeed.check(context));
  }

  @Test public void seenMarkersOlderThanThirtyDaysAreDropped() throws Exception {
    optIn();
    long day = TimeUnit.DAYS.toMillis(1);
    // seen.old is 31 days old and gets pruned; seen.n1 at 29 days is kept, so of n1 and n2 only n2
    // counts as new.
    notices.edit().putLong("seen.old", System.currentTimeMillis() - 31 * day)
      .putLong("seen.n1", System.currentTimeMillis() - 29 * day).commit();
    serve(2);
    assertEquals(1, BravioNoticeFeed.check(context));
    assertFalse(notices.contains("seen.old"));
    assertTrue(notices.contains("seen.n1") && notices.contains("seen.n2"));
  }

  @Test public void nothingIsPostedWhileDisabled() throws Exception {
    // The permission is granted but "enabled" is never set, so check counts nothing and posts
    // nothing.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    serve(1);
    assertEquals(0, BravioNoticeFeed.check(context));
    assertNull(notice());
  }

  @Test public void errorAnswerAndOversizedFeedFail() throws Exception {
    optIn();
    // No serve() call, so the server answers 404 and check throws; then one item with a very large
    // body must also be rejected.
    assertThrows(java.io.IOException.class, () -> BravioNoticeFeed.check(context));
    Files.writeString(ITEMS, "[{\"id\":\"big\",\"title\":\"Grande\",\"body\":\"" + "x".repeat(262144) + "\"}]");
    assertThrows(java.io.IOException.class, () -> BravioNoticeFeed.check(context));
    assertNull(notice());
  }

  @Test public void tappingTheNoticeOpensMainActivity() throws Exception {
    optIn();
    serve(1);
    BravioNoticeFeed.check(context);
    notice().contentIntent.send();
    assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }
}
