/*
 * Observer base carrying an observable in a public continuation field.
 */
package rx.observers;

import rx.Observable;
import rx.Observer;

public abstract class ConcatObserver<T> extends Observer<T> {
  public Observable<? extends T> _continuation;
}
