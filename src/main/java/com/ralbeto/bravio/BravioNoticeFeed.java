/*
 * Fetches notices from the server named in the bundled Capacitor config and posts one system
 * notification for those not yet marked seen in the "bravio_notices" preferences. check downloads
 * and parses the list, then passes it to deliver, which filters the items, posts the notification
 * and stamps a "seen." key for each item shown. Both methods are static synchronized, so the
 * background job and plugin threads run them one at a time and cannot post the same item twice.
 */
package com.ralbeto.bravio;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BravioNoticeFeed {
  /**
   * True only if the user's "enabled" preference is set (it defaults to false), the system allows
   * this app's notifications, and, from Android 13, the notification permission is granted.
   */
  static boolean enabled(Context context) {
    boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    return context.getSharedPreferences("bravio_notices", Context.MODE_PRIVATE).getBoolean("enabled", false)
      && NotificationManagerCompat.from(context).areNotificationsEnabled()
      && allowed;
  }

  /**
   * Throws once more than 262144 characters have been read, so with full 4096-character reads a
   * larger body fails on the 65th chunk.
   */
  private static String read(InputStream input) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder output = new StringBuilder();
      char[] buffer = new char[4096];
      int length;
      while ((length = reader.read(buffer)) != -1) {
        output.append(buffer, 0, length);
        if (output.length() > 262144) throw new IOException("Feed too large");
      }
      return output.toString();
    }
  }

  static synchronized int check(Context context) throws Exception {
    if (!enabled(context)) return 0;
    JSONObject config = new JSONObject(read(context.getAssets().open("capacitor.config.json")));
    URI origin = new URI(config.getJSONObject("server").getString("url"));
    // Keeps only the scheme, host and port of the configured url; any path or query is replaced,
    // and a missing port stays -1, which means the scheme's default port.
    URI endpoint = new URI(origin.getScheme(), null, origin.getHost(), origin.getPort(), "/api/notifications", null, null);
    HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    // With redirects off, a 3xx reply fails the 200 check below like any other status.
    connection.setInstanceFollowRedirects(false);
    JSONArray items;
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Servidor no disponible");
      items = new JSONObject(read(connection.getInputStream())).getJSONArray("items");
    } finally {
      connection.disconnect();
    }
    return deliver(context, items);
  }

  /**
   * Returns the number of new items posted, or 0 if notices are disabled or none is new. Each item
   * needs a string "id" and "title", and the first new one also needs "body"; a missing key throws
   * before anything is marked seen.
   */
  static synchronized int deliver(Context context, JSONArray items) throws Exception {
    if (!enabled(context)) return 0;
    SharedPreferences preferences = context.getSharedPreferences("bravio_notices", Context.MODE_PRIVATE);
    ArrayList<JSONObject> fresh = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (!preferences.contains("seen." + item.getString("id"))) fresh.add(item);
    }
    if (fresh.isEmpty() || !enabled(context)) return 0;

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("bravio_world", "Eventos y anuncios de Bravío", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Avisos publicados por el Game Master");
      manager.createNotificationChannel(channel);
    }
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap = PendingIntent.getActivity(context, 18744, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    JSONObject first = fresh.get(0);
    // One new item shows its own title and full body; three show "Bravío · 3 novedades", and the
    // inbox style lists at most the first 5 titles.
    String title = fresh.size() == 1 ? first.getString("title") : "Bravío · " + fresh.size() + " novedades";
    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
    for (int i = 0; i < Math.min(5, fresh.size()); i++) style.addLine(fresh.get(i).getString("title"));
    NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "bravio_world")
      .setSmallIcon(R.drawable.ic_notice)
      .setContentTitle(title)
      .setContentText(first.getString("body"))
      .setStyle(fresh.size() == 1 ? new NotificationCompat.BigTextStyle().bigText(first.getString("body")) : style)
      .setContentIntent(tap)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true);
    // Checked again so that a disable made while the notification was being built stops the post.
    if (!enabled(context)) return 0;
    // The fixed id replaces any earlier notice notification instead of stacking a new one.
    manager.notify(18744, notification.build());
    SharedPreferences.Editor editor = preferences.edit();
    long now = System.currentTimeMillis();
    for (JSONObject item : fresh) editor.putLong("seen." + item.getString("id"), now);
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      // Drops keys older than 30 days (2592000000 ms) so the preferences stay bounded; an id the
      // server still lists after that is treated as new again.
      if (entry.getKey().startsWith("seen.") && entry.getValue() instanceof Long && (Long) entry.getValue() < now - 30L * 24 * 3600_000L) {
        editor.remove(entry.getKey());
      }
    }
    // apply updates the in-memory preferences at once, so the next synchronized call already sees
    // these keys.
    editor.apply();
    return fresh.size();
  }
}
