package rx.subjects;

import static org.junit.Assert.assertEquals;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;

import org.junit.Test;

import rx.Observer;
import rx.observers.ListObserver;

public class SubjectTest {

  @Test
  public void anObserverSubscribingDuringTheTerminalEventStillGetsIt() {
    Subject<Integer> completing = new Subject<>();
    ListObserver<Integer> completed = new ListObserver<>();
    completing.asObservable().concat(completing.asObservable()).subscribe(completed);
    completing.onNext(1);
    completing.onCompleted();
    assertEquals(ListObserver.createValues(OnNext(1), OnCompleted()), completed.getValues());

    IllegalStateException failure = new IllegalStateException("failed");
    Subject<Integer> failing = new Subject<>();
    ListObserver<Integer> failed = new ListObserver<>();
    failing.asObservable().subscribe(Observer.<Integer>onError(e -> failing.asObservable().subscribe(failed)));
    failing.onError(failure);
    assertEquals(ListObserver.createValues(OnError(failure)), failed.getValues());
  }
}
