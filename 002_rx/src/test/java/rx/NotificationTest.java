/*
 * Checks that a ListObserver records a stream as Notification values that compare by content and
 * can be replayed into another observer with accept. It also checks that recording stops at the
 * first terminal event.
 */
package rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;

import org.junit.Test;

import rx.internal.observers.Operator;
import rx.observers.ListObserver;

public class NotificationTest {

  @Test
  public void aRecordedStreamComparesAndReplays() {
    ListObserver<Integer> recorded = new ListObserver<>();
    Observable.<Integer>create(o -> Operator.of(o, 1, 2)).subscribe(recorded);

    ListObserver<Integer> replayed = new ListObserver<>();
    // Replaying each recorded notification, the completion included, should rebuild an equal
    // recording.
    for (Notification<Integer> notification : recorded.getValues())
      notification.accept(replayed);
    assertEquals(recorded, replayed);
    assertEquals(OnCompleted(), replayed.lastValue());

    ListObserver<Integer> other = new ListObserver<>();
    OnNext(1).accept(other);
    OnNext(3).accept(other);
    assertNotEquals(recorded, other);
  }

  @Test
  public void onlyTheFirstTerminalEventIsRecorded() {
    IllegalStateException failure = new IllegalStateException("failed");
    ListObserver<Integer> got = new ListObserver<>();
    got.onNext(1);
    // After onError, the later onNext and onCompleted are expected to be ignored.
    got.onError(failure);
    got.onNext(2);
    got.onCompleted();
    assertEquals(ListObserver.createValues(OnNext(1), OnError(failure)), got.getValues());
  }
}
