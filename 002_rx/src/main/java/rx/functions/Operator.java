package rx.functions;

import rx.Observer;

/**
 * Converts an observer of one element type into an observer of another element type.
 */
public interface Operator<Src, T> extends Function<Observer<Src>, Observer<T>> {

}
