/*
 * Combines two values of possibly different types into one result.
 */
package rx.functions;

public interface BiFunction<T, U, R> {
  R apply(T value1, U value2);
}
