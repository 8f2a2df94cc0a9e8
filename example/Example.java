import rx.Observable;
import rx.internal.observers.Operator;

/**
 * Squares the even numbers of 1 to 6 and prints them as they arrive.
 */
public class Example {
  public static void main(String[] args) {
    Observable<Integer> numbers = Observable.create(o -> Operator.range(o, 1, 7, 1));
    // Wrappers apply outside-in, so the even test sees each raw number before the map squares it.
    Observable<Integer> evenSquares = Observable.create(o -> numbers.subscribe(
        Operator.filter(Operator.map(o, (Integer x) -> x * x), x -> x % 2 == 0)));
    evenSquares.subscribe(
        x -> System.out.println("got " + x),
        e -> System.out.println("failed: " + e),
        () -> System.out.println("done"));
  }
}
