/*
 * Checks the subject types. Subject multicasts to its current observers, forgets those that
 * unsubscribe and replays its terminal event to late subscribers. BehaviorSubject starts each
 * observer with the latest value. AsyncSubject holds values back until completion and then
 * delivers only the last one. The final test subscribes from inside a terminal callback.
 */
package rx.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;

import org.junit.Test;

import rx.Observer;
import rx.observers.ListObserver;

public class SubjectTest {

  @Test
  public void aSubjectMulticastsAndReplaysItsTerminalEventToLateSubscribers() throws InterruptedException {
    Subject<Integer> subject = new Subject<>();
    ListObserver<Integer> first = new ListObserver<>();
    ListObserver<Integer> second = new ListObserver<>();
    subject.subscribe(first);
    subject.subscribe(second);
    // hasObservers returns a count of current observers.
    assertEquals(2, subject.hasObservers());
    subject.onNext(1);
    second.unsubscribe();
    assertEquals(1, subject.hasObservers());
    subject.onNext(2);
    // getValue holds the most recent onNext value.
    assertEquals(Integer.valueOf(2), subject.getValue());
    subject.onCompleted();
    // Completing detaches every observer.
    assertEquals(0, subject.hasObservers());

    ListObserver<Integer> late = new ListObserver<>();
    subject.subscribe(late);
    assertEquals(ListObserver.createValues(OnNext(1), OnNext(2), OnCompleted()), first.getValues());
    assertEquals(ListObserver.createValues(OnNext(1)), second.getValues());
    // A late subscriber gets the terminal event only, not the earlier values, and second stopped
    // at 1 when it unsubscribed.
    assertEquals(ListObserver.createValues(OnCompleted()), late.getValues());

    IllegalStateException failure = new IllegalStateException("failed");
    Subject<Integer> failed = new Subject<>();
    failed.onError(failure);
    // onNext after onError is ignored, so the late observer sees the error alone.
    failed.onNext(3);
    ListObserver<Integer> lateToTheError = new ListObserver<>();
    failed.subscribe(lateToTheError);
    assertEquals(ListObserver.createValues(OnError(failure)), lateToTheError.getValues());
  }

  @Test
  public void aBehaviorSubjectGivesTheLatestValueFirst() {
    BehaviorSubject<Integer> subject = new BehaviorSubject<>(0);
    ListObserver<Integer> early = new ListObserver<>();
    subject.subscribe(early);
    subject.onNext(1);
    ListObserver<Integer> late = new ListObserver<>();
    subject.subscribe(late);
    subject.onNext(2);
    assertEquals(Integer.valueOf(2), subject.getValue());
    // early receives the seed 0 on subscribing; late gets 1, the latest value at the time it
    // subscribed; and both then get 2.
    assertEquals(ListObserver.createValues(OnNext(0), OnNext(1), OnNext(2)), early.getValues());
    assertEquals(ListObserver.createValues(OnNext(1), OnNext(2)), late.getValues());
  }

  @Test
  public void anAsyncSubjectGivesOnlyTheLastValueAtCompletion() {
    AsyncSubject<Integer> subject = new AsyncSubject<>();
    ListObserver<Integer> early = new ListObserver<>();
    subject.subscribe(early);
    subject.onNext(1);
    subject.onNext(2);
    // Nothing is delivered before completion. Completion then delivers only the last value, 2,
    // with OnCompleted, and a late observer receives the same.
    assertTrue(early.getValues().isEmpty());
    subject.onCompleted();
    ListObserver<Integer> late = new ListObserver<>();
    subject.subscribe(late);
    assertEquals(ListObserver.createValues(OnNext(2), OnCompleted()), early.getValues());
    assertEquals(early, late);

    AsyncSubject<Integer> empty = new AsyncSubject<>();
    // Completing without any value delivers just the completion.
    empty.onCompleted();
    ListObserver<Integer> lateToEmpty = new ListObserver<>();
    empty.subscribe(lateToEmpty);
    assertEquals(ListObserver.createValues(OnCompleted()), lateToEmpty.getValues());
  }

  @Test
  public void anObserverSubscribingDuringTheTerminalEventStillGetsIt() {
    Subject<Integer> completing = new Subject<>();
    ListObserver<Integer> completed = new ListObserver<>();
    // concat subscribes to the same subject again while its completion is being delivered. That
    // new subscription must still get the completion, or the concatenated stream would never
    // complete.
    completing.asObservable().concat(completing.asObservable()).subscribe(completed);
    completing.onNext(1);
    completing.onCompleted();
    assertEquals(ListObserver.createValues(OnNext(1), OnCompleted()), completed.getValues());

    IllegalStateException failure = new IllegalStateException("failed");
    Subject<Integer> failing = new Subject<>();
    ListObserver<Integer> failed = new ListObserver<>();
    // The error callback subscribes failed during the error delivery, and failed must still
    // receive the error.
    failing.asObservable().subscribe(Observer.<Integer>onError(e -> failing.asObservable().subscribe(failed)));
    failing.onError(failure);
    assertEquals(ListObserver.createValues(OnError(failure)), failed.getValues());
  }
}
