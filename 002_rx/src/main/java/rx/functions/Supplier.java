/*
 * Produces a value on demand, taking no input at all.
 */
package rx.functions;

public interface Supplier<T> {
  public T get();
}
