/*
 * Runs scheduled work off the caller's thread. Each worker gets its own single-thread executor, so
 * work on one worker runs in order while separate workers run concurrently. Unsubscribing a worker
 * shuts its executor down.
 */
package rx.schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;

public class NewThreadScheduler extends Scheduler {
  @Override
  public Worker createWorker() {
    return new Worker() {
      {
        // The lambda reads executor only when unsubscribed, so initializing the field after this
        // block is harmless.
        add(new Subscription(() -> this.executor.shutdown()));
      }

      // single daemon thread per worker
      final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, (r) -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        // Daemon threads let the JVM exit while workers are still alive.
        t.setDaemon(true);
        return t;
      });

      @Override
      public Subscription schedule(Runnable action) {
        try {
          Future<?> job = this.executor.submit(action);
          return new Subscription(() -> job.cancel(true));
        } catch(Throwable error) {
          return new Subscription();
        }
      }

      @Override
      public Subscription schedule(Runnable action, long delayTime, TimeUnit unit) {
        try {
          Future<?> job = this.executor.schedule(action, delayTime, unit);
          return new Subscription(() -> job.cancel(true));
        } catch(Throwable error) {
          return new Subscription();
        }
      }

      @Override
      public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit) {
        try {
          // If the action throws, the executor suppresses every later run.
          Future<?> job = this.executor.scheduleAtFixedRate(action, initialDelay, period, unit);
          return new Subscription(() -> job.cancel(true));
        } catch(Throwable error) {
          return new Subscription();
        }
      }
    };
  }
}
