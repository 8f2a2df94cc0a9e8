/*
 * Receives one value and returns nothing, used for side effects.
 */
package rx.functions;

public interface Consumer<T> {
  public void accept(T value);
}
