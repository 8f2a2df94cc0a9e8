/*
 * Replays the latest value, initially the constructor's, to each new subscriber, and forwards
 * every later value to current observers; getValue never blocks.
 */
package rx.subjects;

import rx.Observer;

public class BehaviorSubject<T> extends Subject<T> {

  private BehaviorSubject() {
  }

  public BehaviorSubject(T initialValue) {
    this.value = initialValue;
  }

  @Override
  protected void onSubscribeHook(Observer<? super T> observer) {
    observer.onNext(value);
  }

  @Override
  protected boolean onNextHook(T value) {
    this.value = value;
    return true;
  }

  @Override
  public T getValue() {
    return this.value;
  }

}
