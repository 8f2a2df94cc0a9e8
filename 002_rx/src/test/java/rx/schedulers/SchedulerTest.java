/*
 * Checks three schedulers. NewThreadScheduler runs immediate, delayed and periodic work on another
 * thread and drops cancelled work. TrampolineScheduler queues work scheduled from inside an action
 * instead of running it nested, and keeps working after an action throws. TestScheduler runs work
 * only once it is started and its virtual clock moves.
 */
package rx.schedulers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import rx.Scheduler;
import rx.Subscription;
import rx.testing.TestScheduler;

public class SchedulerTest {

  @Test
  public void newThreadRunsWorkNowLaterAndPeriodicallyOnAnotherThread() throws InterruptedException {
    Scheduler scheduler = new NewThreadScheduler();
    AtomicReference<Thread> where = new AtomicReference<>();
    CountDownLatch ran = new CountDownLatch(1);
    scheduler.schedule(() -> {
      where.set(Thread.currentThread());
      ran.countDown();
    });
    assertTrue(ran.await(5, SECONDS));
    assertNotEquals(Thread.currentThread(), where.get());

    CountDownLatch ticks = new CountDownLatch(3);
    // A latch of three shows the periodic action repeats; it is unsubscribed after three ticks.
    Subscription periodic = scheduler.schedulePeriodically(ticks::countDown, 1, 1, MILLISECONDS);
    assertTrue(ticks.await(5, SECONDS));
    periodic.unsubscribe();

    AtomicBoolean cancelledRan = new AtomicBoolean();
    // The 50 ms action is cancelled at once. Waiting for the 100 ms action gives the cancelled one
    // time to have run, and also checks that the delay was at least 100 ms.
    scheduler.schedule(() -> cancelledRan.set(true), 50, MILLISECONDS).unsubscribe();
    long start = System.nanoTime();
    CountDownLatch later = new CountDownLatch(1);
    scheduler.schedule(later::countDown, 100, MILLISECONDS);
    assertTrue(later.await(5, SECONDS));
    assertTrue(System.nanoTime() - start >= MILLISECONDS.toNanos(100));
    assertFalse(cancelledRan.get());
  }

  @Test
  public void trampolineQueuesNestedWorkInsteadOfRecursing() {
    List<String> order = new ArrayList<>();
    new TrampolineScheduler().schedule(worker -> {
      order.add("outer start");
      // inner is queued and runs after the outer action returns; the second action is cancelled
      // before the queue drains, so it never runs.
      worker.schedule(() -> order.add("inner"));
      worker.schedule(() -> order.add("cancelled")).unsubscribe();
      order.add("outer end");
    });
    assertEquals(Arrays.asList("outer start", "outer end", "inner"), order);
  }

  @Test
  public void trampolineRunsTheRestAndLaterWorkAfterAnActionThrows() {
    List<String> order = new ArrayList<>();
    Scheduler.Worker worker = new TrampolineScheduler().createWorker();
    RuntimeException failure = new RuntimeException("failed");
    try {
      // The nested action is queued before the outer one throws. The exception must still reach
      // the caller, and the queued action must still run before later.
      worker.schedule(() -> {
        worker.schedule(() -> order.add("queued"));
        throw failure;
      });
      fail();
    } catch (RuntimeException thrown) {
      assertEquals(failure, thrown);
    }
    worker.schedule(() -> order.add("later"));
    assertEquals(Arrays.asList("queued", "later"), order);
  }

  @Test
  public void testSchedulerRunsWorkAsVirtualTimeIsMoved() {
    TestScheduler scheduler = new TestScheduler();
    Scheduler.Worker worker = scheduler.createWorker();
    List<Long> ranAt = new ArrayList<>();
    worker.schedule(() -> ranAt.add(scheduler.now()), 10, MILLISECONDS);
    // Before start, advancing the clock runs nothing; start then runs the action due at 10 ms, and
    // now() reports nanoseconds.
    scheduler.advanceTimeTo(10, MILLISECONDS);
    assertTrue(ranAt.isEmpty());
    scheduler.start();
    assertEquals(Arrays.asList(MILLISECONDS.toNanos(10)), ranAt);

    Subscription periodic = worker.schedulePeriodically(() -> ranAt.add(scheduler.now()), 5, 10, MILLISECONDS);
    worker.schedule(() -> ranAt.add(-1L), 1, MILLISECONDS).unsubscribe();
    // The periodic action first runs 5 ms after 10, at 15, and then every 10 ms, so the 15 ms
    // advance covers runs at 15 and 25. The 1 ms action was cancelled, and nothing is added after
    // the unsubscribe.
    scheduler.advanceTimeBy(15, MILLISECONDS);
    periodic.unsubscribe();
    scheduler.advanceTimeTo(100, MILLISECONDS);
    assertEquals(Arrays.asList(MILLISECONDS.toNanos(10), MILLISECONDS.toNanos(15), MILLISECONDS.toNanos(25)), ranAt);
    assertEquals(MILLISECONDS.toNanos(25), scheduler.now());
  }

  @Test
  public void unsubscribingAVirtualTimeWorkerDropsItsPendingWork() {
    TestScheduler scheduler = new TestScheduler();
    scheduler.start();
    Scheduler.Worker worker = scheduler.createWorker();
    AtomicBoolean ran = new AtomicBoolean();
    worker.schedule(() -> ran.set(true));
    worker.schedulePeriodically(() -> ran.set(true), 1, 1, MILLISECONDS);
    // Even the zero-delay action waits for the clock to move, so unsubscribing the worker first
    // drops it together with the periodic one.
    worker.unsubscribe();
    scheduler.advanceTimeTo(10, MILLISECONDS);
    assertFalse(ran.get());
  }
}
