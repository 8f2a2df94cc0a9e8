/*
 * Maps one input to a result, possibly of another type.
 */
package rx.functions;

public interface Function<T, R> {
  public R apply(T t);
}
