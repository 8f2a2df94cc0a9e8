package rx.subjects;

import rx.Observer;

/**
 * Subject that publishes a single value and completes.
 * <p>
 * This subject caches it's value and replays it
 * to all the Observers who subscribe to it (even after completion). It
 * publishes a value only when the <code>onCompleted</code> method is called.
 */
public class AsyncSubject<T> extends Subject<T> {

  /**
   * Runs for a late subscriber after completion; the cached value is replayed only if onNext was
   * called at least once, otherwise the observer sees just onCompleted.
   */
  @Override
  protected void onSubscribeWhenCompletedHook(Observer<? super T> observer) {
    if (latch.getCount() == 0) {
      observer.onNext(value);
    }
  }

  @Override
  protected void onCompletedHook(Observer<? super T> observer) {
    if (latch.getCount() == 0) {
      observer.onNext(value);
    }
  }

  /**
   * Returning false keeps values from live observers; they get only the last one, at completion.
   */
  @Override
  protected boolean onNextHook(T value) {
    this.value = value;
    latch.countDown();
    return false;
  }

}
