package rx;

import rx.functions.Consumer;
import rx.internal.observers.Operator;

/**
 * A push-based stream: subscribing runs its source on the observer, once per subscriber.
 *
 * @param <T>
 *            the type of the emitted values
 */
public class Observable<T> {

  /**
   * Runs again on every subscribe call. Nothing is cached or shared between subscribers.
   */
  private final Consumer<Observer<? super T>> onSubscribe;

  private Observable(Consumer<Observer<? super T>> onSubscribe) {
    this.onSubscribe = onSubscribe;
  }

  public static <T> Observable<T> create(Consumer<Observer<? super T>> onSubscribe) {
    return new Observable<T>(onSubscribe);
  }

  /**
   * Hands the observer to the source on the calling thread. A source like Operator.of emits all
   * its values before this returns.
   */
  public void subscribe(Observer<? super T> observer) {
    onSubscribe.accept(observer);
  }

  /**
   * The observer is returned as the Subscription, so unsubscribing it stops delivery. With no
   * onError given, an error is rethrown as the cause of a RuntimeException.
   */
  public Subscription subscribe(Consumer<? super T> onNext) {
    Observer<? super T> observer = new Observer<>(onNext);
    subscribe(observer);
    return observer;
  }

  public Subscription subscribe(Consumer<? super T> onNext, Consumer<Throwable> onError) {
    Observer<? super T> observer = new Observer<>(onNext, onError);
    subscribe(observer);
    return observer;
  }

  public Subscription subscribe(Consumer<? super T> onNext, Consumer<Throwable> onError, Runnable onCompleted) {
    Observer<? super T> observer = new Observer<>(onNext, onError, onCompleted);
    subscribe(observer);
    return observer;
  }

  /**
   * This stream, then that one; concats chained onto this one fold into a single continuation.
   */
  @SuppressWarnings("unchecked")
  public Observable<T> concat(Observable<? extends T> that) {
    // The cast is sound: the continuation only hands values of T to the downstream.
    return create(downstream -> subscribe(Operator.concat(downstream, (Observable<T>) that)));
  }
}
