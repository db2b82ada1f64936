/*
 * Capacitor plugin the web app uses to store maintenance details, switch background notices on or
 * off, and trigger a check. Enabling sets the "enabled" preference, schedules the periodic job
 * under id 18744 and runs a first check; disabling clears the preference and cancels that same job
 * id. All state is shared with the notice feed and MainActivity through the "bravio_notices"
 * preferences.
 */
package com.ralbeto.bravio;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "BravioNotifications", permissions = @Permission(alias = "notices", strings = Manifest.permission.POST_NOTIFICATIONS))
public class BravioNotifications extends Plugin {
  @PluginMethod public void rememberMaintenance(PluginCall call) {
    boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
    Long until = call.getLong("until", 0L);
    String title = call.getString("title", "Mantenimiento de Bravío");
    String message = call.getString("message", "");
    // An inactive call stores 0, which MainActivity treats as no maintenance window; title and
    // message are cut to 100 and 1000 characters.
    getContext().getSharedPreferences("bravio_notices", Context.MODE_PRIVATE).edit()
      .putLong("maintenance_until", active ? until : 0)
      .putString("maintenance_title", title.substring(0, Math.min(100, title.length())))
      .putString("maintenance_message", message.substring(0, Math.min(1000, message.length())))
      .apply();
    call.resolve();
  }

  /**
   * Before Android 13 there is no runtime permission, so activation is immediate; otherwise a
   * missing grant goes through the "notices" permission request and resumes in permissionResult.
   */
  @PluginMethod public void enable(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notices") != PermissionState.GRANTED) {
      requestPermissionForAlias("notices", call, "permissionResult");
    } else {
      activate(call);
    }
  }

  /**
   * A denial resolves with enabled false rather than rejecting the call.
   */
  @PermissionCallback private void permissionResult(PluginCall call) {
    if (getPermissionState("notices") == PermissionState.GRANTED) activate(call);
    else {
      JSObject result = new JSObject();
      result.put("enabled", false);
      call.resolve(result);
    }
  }

  private void activate(PluginCall call) {
    getContext().getSharedPreferences("bravio_notices", Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", true)
      .apply();
    JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Scheduling the same id again replaces any existing job, so repeated enables keep a single
    // 15-minute periodic job that is persisted across reboots and waits for any network.
    scheduler.schedule(new JobInfo.Builder(18744, new ComponentName(getContext(), BravioNoticeJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(TimeUnit.MINUTES.toMillis(15))
      .setPersisted(true)
      .build());
    JSObject result = new JSObject();
    // Reports the full enabled state, which can still be false if the system blocks this app's
    // notifications.
    result.put("enabled", BravioNoticeFeed.enabled(getContext()));
    call.resolve(result);
    // The first fetch starts after resolving, so the caller is not held up by the network.
    new Thread(() -> {
      try {
        BravioNoticeFeed.check(getContext());
      } catch (Exception ignored) {
        // Activation remains successful when the first fetch is temporarily unavailable.
      }
    }, "Bravio-first-notices").start();
  }

  @PluginMethod public void disable(PluginCall call) {
    getContext().getSharedPreferences("bravio_notices", Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", false)
      .apply();
    ((JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(18744);
    JSObject result = new JSObject();
    result.put("enabled", false);
    call.resolve(result);
  }

  /**
   * Runs on its own thread; any failure, including a bad feed or a non-200 status, becomes a
   * rejection, and newCount is 0 when notices are disabled.
   */
  @PluginMethod public void check(PluginCall call) {
    new Thread(() -> {
      try {
        int added = BravioNoticeFeed.check(getContext());
        JSObject result = new JSObject();
        result.put("enabled", BravioNoticeFeed.enabled(getContext()));
        result.put("newCount", added);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("No se pudo consultar el servidor de avisos");
      }
    }, "Bravio-notices").start();
  }
}
