/*
 * Relays the values and terminal event it receives as an observer to every registered observer,
 * all under one lock. Observers join through a single, lazily created Observable. Hooks let
 * subclasses decide whether a value is forwarded, what a new subscriber receives and what is
 * replayed once the subject has terminated. After onCompleted or onError the subject unsubscribes
 * itself, and later subscribers get the stored error, or the completion, replayed.
 */
package rx.subjects;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Consumer;

public class Subject<T> extends Observer<T> {

  private final Object gate = new Object();
  // Kept by identity: observers such as ListObserver are equal when their recordings are.
  private final Collection<Observer<? super T>> observers = new CopyOnWriteArrayList<Observer<? super T>>();
  /**
   * Set by both terminal methods; it separates a finished subject, which replays its end, from one
   * that was only unsubscribed, which delivers nothing.
   */
  private boolean completed = false;
  private Throwable error;
  /**
   * Opens on the first recorded value, so getValue blocks until a value arrives; later countDown
   * calls change nothing.
   */
  final CountDownLatch latch = new CountDownLatch(1);
  T value;

  void onSubscribeWhenCompletedHook(Observer<? super T> observer) {
    // for single value implementations containing a value
  }

  void onSubscribeHook(Observer<? super T> observer) {
    // for single value implementations containing a value
  }

  void onCompletedHook(Observer<? super T> observer) {
    // for single value implementations containing a value
  }

  /**
   * The result tells onNext whether to relay the value to current observers; this default records
   * it and always relays.
   */
  boolean onNextHook(T value) {
    this.value = value;
    latch.countDown();
    return true;
  };

  private final AtomicReference<Observable<T>> asObservable = new AtomicReference<Observable<T>>();

  public Subject() {
    // Run on unsubscribe, dropping every registered observer so no further events reach them.
    _subscription = new Subscription(new Runnable() {
      @Override
      public void run() {
        synchronized (gate) {
          observers.clear();
        }
      }
    });
  }

  public final Subscription subscribe(final Consumer<? super T> onNext) {
    return asObservable().subscribe(onNext);
  }

  public final void subscribe(final Observer<? super T> observer) {
    asObservable().subscribe(observer);
  }

  @Deprecated
  public final Subscription subscribe(final Consumer<? super T> onNext, final Consumer<Throwable> onError) {
    return asObservable().subscribe(onNext, onError);
  }

  @Deprecated
  public final Subscription subscribe(final Consumer<? super T> onNext, final Consumer<Throwable> onError, final Runnable onComplete) {
    return asObservable().subscribe(onNext, onError, onComplete);
  }

  public Observable<T> asObservable() {
    Observable<T> observable = asObservable.get();
    if (observable == null) {
      observable = Observable.create(new Consumer<Observer<? super T>>() {
        @Override
        public void accept(final Observer<? super T> observer) {
          // Three cases: a live subject registers the observer, so its own unsubscribe removes it
          // again; an unsubscribed but unfinished subject sends nothing; a finished subject falls
          // through and replays its end outside the lock.
          synchronized (gate) {
            if (!completed && !isUnsubscribed()) {
              observer.add(new Subscription(new Runnable() {
                @Override
                public void run() {
                  synchronized (gate) {
                    observers.removeIf(registered -> registered == observer);
                  }
                }
              }));
              observers.add(observer);
              onSubscribeHook(observer);
              return;
            } else if (!completed && isUnsubscribed()) {
              return;
            }
          }

          if (error != null) {
            observer.onError(error);
          } else {
            onSubscribeWhenCompletedHook(observer);
            observer.onCompleted();
          }
        }
      });
      // If two threads race to create the Observable, the loser discards its own and returns the
      // winner's, so all subscribers share one.
      if (!asObservable.compareAndSet(null, observable))
        return asObservable.get();
    }
    return observable;
  }

  @Override
  public void onCompleted() {
    synchronized (gate) {
      if (!isUnsubscribed()) {
        // Set before notifying, so a subscriber added during the loop takes the completed path,
        // which replays the terminal event.
        completed = true;
        for (Observer<? super T> observer : observers) {
          onCompletedHook(observer);
          observer.onCompleted();
        }
        unsubscribe();
      }
    }
  }

  @Override
  public void onError(Throwable e) {
    synchronized (gate) {
      if (!isUnsubscribed()) {
        // The error is stored before notifying, so the error check in asObservable gives later
        // subscribers onError instead of onCompleted.
        completed = true;
        error = e;
        for (Observer<? super T> observer : observers) {
          observer.onError(e);
        }
        unsubscribe();
      }
    }
  }

  @Override
  public void onNext(T value) {
    synchronized (gate) {
      // Once the subject has terminated or been unsubscribed, values are dropped without changing
      // the stored value.
      if (!isUnsubscribed()) {
        if (onNextHook(value)) {
          for (Observer<? super T> observer : observers) {
            observer.onNext(value);
          }
        }
      }
    }
  }

  public T getValue() throws InterruptedException {
    latch.await();
    return value;
  }

  /**
   * Returns the observer count, not a flag; zero means none are registered.
   */
  public int hasObservers() {
    return observers.size();
  }

}
