/*
 * Checks that HandlerThreadScheduler posts work to its Handler's looper instead of running it
 * inline. It also checks that delayed work runs once the looper clock reaches its delay, and that
 * work cancelled singly or through its worker is dropped. The tests share one main looper, driven
 * by Robolectric's idle calls, and the ran list records what actually executed.
 */
package com.welvelor.rxmobile_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import rx.Scheduler;
import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class HandlerThreadSchedulerTest {

  private final Looper looper = Looper.getMainLooper();
  private final Scheduler scheduler = new HandlerThreadScheduler(new Handler(looper));
  private final List<String> ran = new ArrayList<>();

  @Test
  public void delayedWorkRunsOnTheHandlersLooperOnceItsTimeHasPassed() {
    // The action records which looper it ran on, so the final assertion also checks the thread.
    scheduler.schedule(() -> ran.add(Looper.myLooper() == looper ? "on looper" : "elsewhere"), 100, TimeUnit.MILLISECONDS);
    Subscription cancelled = scheduler.schedule(() -> ran.add("cancelled"), 50, TimeUnit.MILLISECONDS);
    cancelled.unsubscribe();

    // At 99 ms the 100 ms action is not yet due, and the 50 ms one was already cancelled; one more
    // millisecond reaches the due time exactly.
    shadowOf(looper).idleFor(Duration.ofMillis(99));
    assertTrue(ran.isEmpty());
    shadowOf(looper).idleFor(Duration.ofMillis(1));
    assertEquals(Arrays.asList("on looper"), ran);
  }

  @Test
  public void workIsPostedNotRunInlineAndUnsubscribingTheWorkerRemovesIt() {
    Scheduler.Worker worker = scheduler.createWorker();
    worker.schedule(() -> ran.add("now"));
    assertTrue(ran.isEmpty());
    shadowOf(looper).idle();
    assertEquals(Arrays.asList("now"), ran);

    worker.schedule(() -> ran.add("pending"));
    worker.schedule(() -> ran.add("delayed"), 10, TimeUnit.MILLISECONDS);
    // Unsubscribing the worker must drop both its pending immediate and delayed work and ignore
    // later schedules, so a full second of idling adds nothing.
    worker.unsubscribe();
    worker.schedule(() -> ran.add("after unsubscribe"));
    shadowOf(looper).idleFor(Duration.ofSeconds(1));
    assertEquals(Arrays.asList("now"), ran);
  }

  @Test
  public void workThatRanIsReleasedAndLeavesOtherSchedulesOfItPending() {
    Runnable tick = () -> ran.add("tick");
    Subscription first = scheduler.schedule(tick);
    // The same Runnable is scheduled a second time, and releasing the first run's subscription
    // must not cancel that later run.
    scheduler.schedule(tick, 10, TimeUnit.MILLISECONDS);
    shadowOf(looper).idle();
    assertTrue(first.isUnsubscribed());
    shadowOf(looper).idleFor(Duration.ofMillis(10));
    assertEquals(Arrays.asList("tick", "tick"), ran);
  }
}
