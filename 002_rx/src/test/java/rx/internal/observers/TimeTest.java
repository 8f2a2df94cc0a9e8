/*
 * Checks the time-based operators against TestScheduler's virtual clock, which the tests start and
 * advance by hand so that due work runs at exact times. observeOn is checked against a real
 * NewThreadScheduler thread.
 */
package rx.internal.observers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.observers.ListObserver;
import rx.schedulers.NewThreadScheduler;
import rx.subjects.Subject;
import rx.testing.TestScheduler;

public class TimeTest {

  private final TestScheduler scheduler = new TestScheduler();

  @Test
  public void throttleEmitsAValueOnlyAfterAQuietDelay() {
    scheduler.start();
    Subject<Integer> source = new Subject<>();
    ListObserver<Integer> got = new ListObserver<>();
    source.subscribe(Operator.throttle(got, 100, MILLISECONDS, scheduler));
    // throttle keeps only the latest value and emits it once 100 ms pass with no newer value. 2
    // replaces 1 and goes out at 100 ms; 3 arrives at that moment and goes out by 200 ms.
    source.onNext(1);
    source.onNext(2);
    scheduler.advanceTimeTo(99, MILLISECONDS);
    assertTrue(got.getValues().isEmpty());
    scheduler.advanceTimeTo(100, MILLISECONDS);
    source.onNext(3);
    scheduler.advanceTimeTo(200, MILLISECONDS);
    assertEquals(createValues(OnNext(2), OnNext(3)), got.getValues());
    source.onNext(4);
    // Completion flushes the pending 4 at once, ahead of OnCompleted, without waiting out its
    // delay.
    source.onCompleted();
    assertEquals(createValues(OnNext(2), OnNext(3), OnNext(4), OnCompleted()), got.getValues());
  }

  @Test
  public void intervalTicksAndTimerFiresOnceUntilUnsubscribed() {
    scheduler.start();
    ListObserver<Long> ticks = new ListObserver<>();
    // interval counts from 0, first after 10 ms and then every 20 ms: ticks at 10, 30 and 50 ms
    // come before the unsubscribe at 50 ms stops it. timer emits 0 at 30 ms and completes.
    Observable.<Long>create(o -> Operator.interval(o, 10, 20, MILLISECONDS, scheduler)).subscribe(ticks);
    ListObserver<Long> timer = new ListObserver<>();
    Observable.<Long>create(o -> Operator.timer(o, 30, MILLISECONDS, scheduler)).subscribe(timer);
    scheduler.advanceTimeTo(50, MILLISECONDS);
    ticks.unsubscribe();
    scheduler.advanceTimeTo(100, MILLISECONDS);
    assertEquals(createValues(OnNext(0L), OnNext(1L), OnNext(2L)), ticks.getValues());
    assertEquals(createValues(OnNext(0L), OnCompleted()), timer.getValues());
  }

  @Test
  public void observeOnDeliversOnTheSchedulersThread() throws InterruptedException {
    List<Integer> values = new ArrayList<>();
    List<Thread> threads = new ArrayList<>();
    CountDownLatch completed = new CountDownLatch(1);
    Observer<Integer> observer = new Observer<>(v -> {
      values.add(v);
      threads.add(Thread.currentThread());
    }, e -> {}, completed::countDown);
    Observable.<Integer>create(o -> Operator.of(o, 1, 2)).subscribe(Operator.observeOn(observer, new NewThreadScheduler()));
    assertTrue(completed.await(5, SECONDS));
    assertEquals(Arrays.asList(1, 2), values);
    // Values keep their order, and the first arrives on a thread other than the test's; the latch
    // waits for the completion delivered on that thread.
    assertNotEquals(Thread.currentThread(), threads.get(0));
  }

  @Test
  public void unsubscribeOnMovesTheTeardownOntoTheWorker() {
    scheduler.start();
    List<String> torn = new ArrayList<>();
    ListObserver<Integer> got = new ListObserver<>();
    // The source registers a teardown on its observer. unsubscribeOn must defer it to the worker,
    // so it runs only when virtual time is advanced, even by zero.
    Observable.<Integer>create(o -> {
      o.add(new Subscription(() -> torn.add("source")));
      Operator.of(o, 1);
    }).subscribe(Operator.unsubscribeOn(got, scheduler.createWorker()));
    assertEquals(createValues(OnNext(1), OnCompleted()), got.getValues());
    assertTrue(torn.isEmpty());
    scheduler.advanceTimeBy(0, MILLISECONDS);
    assertEquals(Arrays.asList("source"), torn);
  }
}
