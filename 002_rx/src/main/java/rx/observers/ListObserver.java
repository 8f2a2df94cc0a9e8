/*
 * Records each event it observes as a notification, in arrival order, for later inspection and
 * comparison. A completion or error is recorded once, and then the observer unsubscribes so any
 * later events are ignored.
 */
package rx.observers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Notification;
import rx.Observer;

public class ListObserver<T> extends Observer<T> {
  @SafeVarargs
  public static <T> List<Notification<T>> createValues(Notification<T>... args) {
    ArrayList<Notification<T>> notifications = new ArrayList<Notification<T>>();
    Collections.addAll(notifications, args);
    return Collections.unmodifiableList(notifications);
  }

  private final List<Notification<T>> values = new ArrayList<Notification<T>>();

  public Notification<T> lastValue() {
    // Throws IndexOutOfBoundsException when nothing has been recorded yet.
    return this.values.get(this.values.size() - 1);
  }

  public List<Notification<T>> getValues() {
    return Collections.unmodifiableList(this.values);
  }

  @Override
  public void onCompleted() {
    if (!this.isUnsubscribed()) {
      this.values.add(Notification.OnCompleted());
      this.unsubscribe();
    }
  }

  @Override
  public void onError(Throwable error) {
    if (!this.isUnsubscribed()) {
      this.values.add(Notification.<T>OnError(error));
      this.unsubscribe();
    }
  }

  @Override
  public void onNext(T value) {
    if (!this.isUnsubscribed()) {
      this.values.add(Notification.OnNext(value));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass check makes subclass instances unequal, and only the recorded lists are
    // compared.
    if (o == null || getClass() != o.getClass()) return false;

    ListObserver<?> that = (ListObserver<?>) o;

    return values.equals(that.values);
  }
}
