/*
 * Tests a single value and answers true or false for it.
 */
package rx.functions;

public interface Predicate<T>  {
  boolean test(T argument);
}
