/*
 * Combines two same-typed values into one value of that type.
 */
package rx.functions;

public interface BinaryOperator<T> {
  T apply(T a, T b);
}
