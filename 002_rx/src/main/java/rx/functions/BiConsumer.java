/*
 * Receives two values and returns nothing, for callbacks taking pairs.
 */
package rx.functions;

public interface BiConsumer<T, U> {
  void accept(T value1, U value2);
}
