/*
 * Checks Observable's subscribe paths: each subscription runs the source again, and the callback
 * overloads wrap their lambdas in an Observer. A throwing onNext becomes onError and ends the
 * subscription, the default onError rethrows, unsubscribe stops delivery mid-stream, and chained
 * concat emits the streams in order with a single completion.
 */
package rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnNext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rx.internal.observers.Operator;
import rx.observers.ListObserver;

public class ObservableTest {

  @Test
  public void eachSubscriberRunsTheSource() {
    Observable<Integer> source = Observable.create(o -> Operator.of(o, 1, 2));
    ListObserver<Integer> got = new ListObserver<>();
    source.subscribe(got);
    assertEquals(ListObserver.createValues(OnNext(1), OnNext(2), OnCompleted()), got.getValues());

    List<Integer> values = new ArrayList<>();
    // The error and completion callbacks append -1 and 0, so the expected list shows that
    // completion ran and the error callback did not.
    source.subscribe(values::add, e -> values.add(-1), () -> values.add(0));
    assertEquals(Arrays.asList(1, 2, 0), values);
  }

  @Test
  public void aFailingCallbackTurnsIntoOnErrorAndEndsTheSubscription() {
    IllegalStateException failure = new IllegalStateException("boom");
    List<Throwable> errors = new ArrayList<>();
    Subscription subscription = Observable.create(o -> Operator.of(o, 1, 2))
        .subscribe(v -> { throw failure; }, errors::add);
    assertEquals(Arrays.asList(failure), errors);
    assertTrue(subscription.isUnsubscribed());
  }

  @Test
  public void theDefaultOnErrorRethrows() {
    IOException failure = new IOException("lost");
    // With no onError callback, the IOException is expected to come back wrapped in a
    // RuntimeException as its cause.
    RuntimeException thrown = assertThrows(RuntimeException.class,
        () -> Observable.<Integer>create(o -> Operator.error(o, failure)).subscribe(v -> {}));
    assertEquals(failure, thrown.getCause());
  }

  @Test
  public void unsubscribingStopsDelivery() {
    List<Integer> got = new ArrayList<>();
    Observer<Integer> observer = new Observer<Integer>() {
      {
        onNext = v -> {
          got.add(v);
          if (v == 1)
            unsubscribe();
        };
      }
    };
    Observable.<Integer>create(o -> Operator.range(o, 0, 10, 1)).subscribe(observer);
    assertEquals(Arrays.asList(0, 1), got);
  }

  @Test
  public void concatRunsTheStreamsOneAfterTheOther() {
    ListObserver<Integer> got = new ListObserver<>();
    Observable.<Integer>create(o -> Operator.of(o, 1))
        .concat(Observable.create(o -> Operator.of(o, 2)))
        .concat(Observable.create(o -> Operator.of(o, 3)))
        .subscribe(got);
    assertEquals(ListObserver.createValues(OnNext(1), OnNext(2), OnNext(3), OnCompleted()), got.getValues());
  }
}
