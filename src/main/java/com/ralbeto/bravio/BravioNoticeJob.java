/*
 * Periodic job that runs the notice check off the main thread and reports completion when it ends,
 * without asking for a retry.
 */
package com.ralbeto.bravio;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class BravioNoticeJob extends JobService {
  @Override public boolean onStartJob(final JobParameters parameters) {
    new Thread(() -> {
      try {
        BravioNoticeFeed.check(this);
      } catch (Exception ignored) {
        // Failures are ignored; the periodic job runs again later.
      } finally {
        jobFinished(parameters, false);
      }
    }, "Bravio-background-notices").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    // Returning true asks the system to reschedule work that was cut short.
    return true;
  }
}
