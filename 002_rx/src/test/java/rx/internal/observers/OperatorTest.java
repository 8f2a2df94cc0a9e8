/*
 * Exercises the Operator combinators by wrapping a recording ListObserver in an operator,
 * subscribing the result to a source and comparing the recorded notifications. The of, range and
 * similar sources deliver during subscribe, so most checks finish within that call. Subjects are
 * used where a test has to interleave the events of two streams by hand. The sections cover
 * sources, transforming, taking and skipping, flattening, two-stream combining and error recovery,
 * with edge cases for throwing callbacks, early completion and partial buffers.
 */
package rx.internal.observers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Notification;
import rx.Observable;
import rx.Observer;
import rx.functions.Function;
import rx.internal.observers.Operator.ObserverPair;
import rx.observers.ListObserver;
import rx.subjects.Subject;

public class OperatorTest {

  /**
   * failing emits 1 and then the shared failure; the error-recovery tests use it, and it runs
   * again for each subscriber.
   */
  private final RuntimeException failure = new RuntimeException("failed");
  private final Observable<Integer> failing = Observable.create(o -> {
    o.onNext(1);
    o.onError(failure);
  });

  @SafeVarargs
  private static <T> Observable<T> of(T... values) {
    return Observable.create(o -> Operator.of(o, values));
  }

  /**
   * Returns what a fresh recorder holds right after subscribe, so it sees only events delivered
   * during that call.
   */
  private static <T> List<Notification<T>> record(Observable<T> source) {
    ListObserver<T> got = new ListObserver<>();
    source.subscribe(got);
    return got.getValues();
  }

  /** Subscribes the operator's observer, wrapped around a recording one, to the source. */
  private static <S, T> List<Notification<T>> record(Observable<S> source, Function<Observer<T>, ? extends Observer<? super S>> operator) {
    ListObserver<T> got = new ListObserver<>();
    source.subscribe(operator.apply(got));
    return got.getValues();
  }

  // Sources

  @Test
  public void sources() {
    assertEquals(createValues(OnNext(7), OnCompleted()), record(Observable.<Integer>create(o -> Operator.of(o, 7))));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), record(of(1, 2)));
    // Starting at 0 with a step of 3 gives 0, 3, 6 and 9; the next step, 12, passes 10.
    assertEquals(createValues(OnNext(0), OnNext(3), OnNext(6), OnNext(9), OnCompleted()),
        record(Observable.<Integer>create(o -> Operator.range(o, 0, 10, 3))));
    assertEquals(createValues(OnCompleted()), record(Observable.<Integer>create(Operator::empty)));
    assertEquals(createValues(OnError(failure)), record(Observable.<Integer>create(o -> Operator.error(o, failure))));
    // never delivers nothing at all, not even a completion.
    assertTrue(record(Observable.<Integer>create(Operator::never)).isEmpty());
  }

  // Transforming

  @Test
  public void transforming() {
    assertEquals(createValues(OnNext(2), OnNext(4), OnCompleted()), record(of(1, 2), o -> Operator.map(o, (Integer x) -> x * 2)));
    assertEquals(createValues(OnNext(2), OnCompleted()), record(of(1, 2, 3), o -> Operator.filter(o, (Integer x) -> x % 2 == 0)));
    assertEquals(createValues(OnNext(0), OnNext(1), OnCompleted()), record(of(1), o -> Operator.startWith(o, 0)));
    // scanLeft emits the seed first and then each running total: 0, then 0+1=1, then 1+2=3.
    assertEquals(createValues(OnNext(0), OnNext(1), OnNext(3), OnCompleted()),
        record(of(1, 2), o -> Operator.scanLeft(o, 0, (Integer sum, Integer x) -> sum + x)));
    // Only repeats of the immediately previous value are dropped, so in 1, 1, 2, 1 the final 1 is
    // kept.
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(1), OnCompleted()), record(of(1, 1, 2, 1), Operator::distinctUntilChanged));
    // With a key selector, values compare by key: b has the same length as a, and de the same
    // length as bc, so b and de are dropped.
    assertEquals(createValues(OnNext("a"), OnNext("bc"), OnCompleted()),
        record(of("a", "b", "bc", "de"), o -> Operator.distinctUntilChanged(o, String::length)));
    assertEquals(createValues(OnNext(Arrays.asList(1, 2)), OnCompleted()), record(of(1, 2), Operator::toList));
    ListObserver<Integer> peeked = new ListObserver<>();
    // peek passes every event on unchanged and copies each one, completion included, to the side
    // observer.
    assertEquals(createValues(OnNext(1), OnCompleted()), record(of(1), o -> Operator.peek(o, peeked)));
    assertEquals(createValues(OnNext(1), OnCompleted()), peeked.getValues());
  }

  @Test
  public void aThrowingSelectorPredicateOrCombinerEndsInOnError() {
    assertEquals(createValues(OnError(failure)), record(of(1, 2), o -> Operator.map(o, x -> { throw failure; })));
    assertEquals(createValues(OnError(failure)), record(of(1, 2), o -> Operator.filter(o, x -> { throw failure; })));
    // scanLeft's seed goes out before the combiner first runs, so 0 is recorded ahead of the
    // error.
    assertEquals(createValues(OnNext(0), OnError(failure)),
        record(of(1, 2), o -> Operator.scanLeft(o, 0, (Integer sum, Integer x) -> { throw failure; })));
  }

  @Test
  public void bufferWindowsTumbleSlideOrSkipAndKeepPartialOnesOnlyWhenAsked() {
    Observable<Integer> five = of(1, 2, 3, 4, 5);
    // The buffer arguments act as window size, distance between window starts, and whether a short
    // final window is emitted. Size 2 with step 2 tumbles, and the leftover [5] appears only when
    // the last argument is true.
    assertEquals(createValues(OnNext(Arrays.asList(1, 2)), OnNext(Arrays.asList(3, 4)), OnNext(Arrays.asList(5)), OnCompleted()),
        record(five, o -> Operator.buffer(o, 2, 2, true)));
    assertEquals(createValues(OnNext(Arrays.asList(1, 2)), OnNext(Arrays.asList(3, 4)), OnCompleted()),
        record(five, o -> Operator.buffer(o, 2, 2, false)));
    // Size 3 with step 1 slides: a window starts at every value, and completion flushes the
    // unfinished [4, 5] and [5].
    assertEquals(createValues(OnNext(Arrays.asList(1, 2, 3)), OnNext(Arrays.asList(2, 3, 4)), OnNext(Arrays.asList(3, 4, 5)),
        OnNext(Arrays.asList(4, 5)), OnNext(Arrays.asList(5)), OnCompleted()),
        record(five, o -> Operator.buffer(o, 3, 1, true)));
    // Size 2 with step 3 skips: windows start at 1 and at 4, so 3 falls into none.
    assertEquals(createValues(OnNext(Arrays.asList(1, 2)), OnNext(Arrays.asList(4, 5)), OnCompleted()),
        record(five, o -> Operator.buffer(o, 2, 3, true)));
  }

  // Taking and skipping

  @Test
  public void takingAndSkipping() {
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), record(of(1, 2, 3), o -> Operator.limit(o, 2)));
    assertEquals(createValues(OnNext(3), OnCompleted()), record(of(1, 2, 3), o -> Operator.skip(o, 2)));
    // takeWhile completes at the first value that fails its test and leaves that value out;
    // takeUntil with a predicate keeps the value that passes and completes after it.
    assertEquals(createValues(OnNext(1), OnCompleted()), record(of(1, 2, 1), o -> Operator.takeWhile(o, (Integer x) -> x < 2)));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), record(of(1, 2, 1), o -> Operator.takeUntil(o, (Integer x) -> x == 2)));

    Subject<Integer> main = new Subject<>();
    Subject<String> other = new Subject<>();
    ListObserver<Integer> until = new ListObserver<>();
    main.subscribe(Operator.takeUntil(until, other.asObservable()));
    ListObserver<Integer> untilTake = new ListObserver<>();
    main.subscribe(Operator.untilTake(untilTake, other.asObservable()));
    main.onNext(1);
    // When other emits, untilTake completes at once. takeUntil instead passes main's next value,
    // 2, and then completes, so 3 is dropped.
    other.onNext("stop");
    assertEquals(createValues(OnNext(1), OnCompleted()), untilTake.getValues());
    main.onNext(2);
    main.onNext(3);
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), until.getValues());
    // By then both operators have dropped their subscriptions to main and to other.
    assertEquals(0, main.hasObservers());
    assertEquals(0, other.hasObservers());
  }

  @Test
  public void operatorsThatEndEarlyCompleteOnlyOnce() {
    // A second completion would subscribe the continuation again and repeat its values.
    List<Function<Observer<Integer>, Observer<Integer>>> operators = Arrays.asList(o -> Operator.limit(o, 1),
        o -> Operator.takeUntil(o, (Integer x) -> x == 1), o -> Operator.takeWhile(o, (Integer x) -> x < 2));
    // Each operator stops after 1 on the source 1, 2, and concat then subscribes got to rest.
    // rest's 9 must be recorded exactly once, and no completion appears because rest never
    // completed.
    for (Function<Observer<Integer>, Observer<Integer>> operator : operators) {
      Subject<Integer> rest = new Subject<>();
      ListObserver<Integer> got = new ListObserver<>();
      of(1, 2).subscribe(operator.apply(Operator.concat(got, rest.asObservable())));
      rest.onNext(9);
      assertEquals(createValues(OnNext(1), OnNext(9)), got.getValues());
    }
  }

  @Test
  public void limitZeroCompletesAtOnce() {
    // A limit of zero completes before any value is forwarded.
    assertEquals(createValues(OnCompleted()), record(of(1, 2), o -> Operator.limit(o, 0)));
  }

  @Test
  public void takeUntilEndsWithTheMainStreamAfterTheOtherFired() {
    Subject<Integer> completingMain = new Subject<>();
    Subject<Integer> failingMain = new Subject<>();
    Subject<String> other = new Subject<>();
    ListObserver<Integer> completed = new ListObserver<>();
    completingMain.subscribe(Operator.takeUntil(completed, other.asObservable()));
    ListObserver<Integer> failed = new ListObserver<>();
    failingMain.subscribe(Operator.takeUntil(failed, other.asObservable()));
    // other fires before either main stream has a value, yet neither operator ends there; each
    // ends only with its main stream's own terminal event, passed through unchanged.
    other.onNext("stop");
    completingMain.onCompleted();
    failingMain.onError(failure);
    assertEquals(createValues(OnCompleted()), completed.getValues());
    assertEquals(createValues(OnError(failure)), failed.getValues());
  }

  // Flattening

  @Test
  public void flattening() {
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnCompleted()), record(of(of(1, 2), of(3)), Operator::concatAll));
    // flatMap pairs each outer value with every inner value through the combiner, here 1 and 2
    // each with a and b.
    assertEquals(createValues(OnNext("1a"), OnNext("1b"), OnNext("2a"), OnNext("2b"), OnCompleted()),
        record(of(1, 2), o -> Operator.flatMap(o, x -> of("a", "b"), (Integer x, String s) -> x + s)));

    AtomicInteger runs = new AtomicInteger();
    // The counter records how often the source runs; publish must run it once even though the
    // selector subscribes to the shared stream twice.
    Observable<Integer> source = Observable.create(o -> {
      runs.incrementAndGet();
      Operator.of(o, 1, 2, 3);
    });
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnCompleted()), record(source, o -> Operator.publish(o,
        (Observable<Integer> shared) -> Observable.<Integer>create(d -> {
          // The odd filter is subscribed first, yet 2 arrives between 1 and 3, so each value
          // reaches both filters before the next one is emitted. Both filters complete d, and the
          // recorder keeps only the first completion.
          shared.subscribe(Operator.filter(d, (Integer x) -> x % 2 == 1));
          shared.subscribe(Operator.filter(d, (Integer x) -> x % 2 == 0));
        }))));
    assertEquals(1, runs.get());
  }

  @Test
  public void concatAllSubscribesToTheNextStreamOnlyWhenTheCurrentOneCompletes() {
    Subject<Integer> first = new Subject<>();
    Subject<Integer> second = new Subject<>();
    ListObserver<Integer> got = new ListObserver<>();
    // With Subjects the order is visible: second has no observer while first is open and is
    // subscribed only once first completes.
    of(first.asObservable(), second.asObservable()).subscribe(Operator.concatAll(got));
    first.onNext(1);
    assertEquals(0, second.hasObservers());
    first.onCompleted();
    second.onNext(2);
    second.onCompleted();
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), got.getValues());
  }

  @Test
  public void flatMapCompletesOnlyAfterEveryInnerStream() {
    Subject<String> inner = new Subject<>();
    ListObserver<String> got = new ListObserver<>();
    // Both outer values map to the same inner Subject, so one inner value yields 1a and 2a.
    // Completion waits for the inner streams; the outer source's own completion is not enough.
    of(1, 2).subscribe(Operator.flatMap(got, x -> inner.asObservable(), (Integer x, String s) -> x + s));
    inner.onNext("a");
    assertEquals(createValues(OnNext("1a"), OnNext("2a")), got.getValues());
    inner.onCompleted();
    assertEquals(createValues(OnNext("1a"), OnNext("2a"), OnCompleted()), got.getValues());
  }

  // Two streams

  @Test
  public void combineLatestAndWithLatestFrom() {
    // The same two subjects feed both combinators. combineLatest emits whenever either side
    // changes once both sides have a value. withLatestFrom emits only on left values, each paired
    // with the latest right value.
    Subject<Integer> left = new Subject<>();
    Subject<String> right = new Subject<>();
    ListObserver<String> latest = new ListObserver<>();
    ObserverPair<Integer, String> combined = Operator.combineLatest(latest, (Integer l, String r) -> l + r);
    left.subscribe(combined.left);
    right.subscribe(combined.right);
    ListObserver<String> sampled = new ListObserver<>();
    ObserverPair<Integer, String> withLatest = Operator.withLatestFrom(sampled, (Integer l, String r) -> l + r);
    left.subscribe(withLatest.left);
    right.subscribe(withLatest.right);

    left.onNext(1);
    right.onNext("a");
    left.onNext(2);
    right.onNext("b");
    // right completing does not end combineLatest while left is open; it goes on pairing new left
    // values with the last right value, b, until left completes.
    right.onCompleted();
    assertEquals(createValues(OnNext("1a"), OnNext("2a"), OnNext("2b")), latest.getValues());
    left.onNext(3);
    left.onCompleted();
    assertEquals(createValues(OnNext("1a"), OnNext("2a"), OnNext("2b"), OnNext("3b"), OnCompleted()), latest.getValues());
    // withLatestFrom skipped 1 because right had no value yet, and it ignored right's own changes,
    // leaving only 2a and 3b.
    assertEquals(createValues(OnNext("2a"), OnNext("3b"), OnCompleted()), sampled.getValues());
  }

  @Test
  public void combiningEndsAtOnceWhenASideCompletesWithoutAValue() {
    ListObserver<String> latest = new ListObserver<>();
    ObserverPair<Integer, String> combined = Operator.combineLatest(latest, (Integer l, String r) -> l + r);
    // Once a side completes without ever emitting, no pair can form, so both combinators complete
    // at once even though left has a value.
    combined.left.onNext(1);
    combined.right.onCompleted();
    assertEquals(createValues(OnCompleted()), latest.getValues());

    ListObserver<String> sampled = new ListObserver<>();
    ObserverPair<Integer, String> withLatest = Operator.withLatestFrom(sampled, (Integer l, String r) -> l + r);
    withLatest.left.onNext(1);
    withLatest.right.onCompleted();
    assertEquals(createValues(OnCompleted()), sampled.getValues());
  }

  @Test(timeout = 10000)
  public void zipPairsValuesArrivingOnTwoThreads() throws InterruptedException {
    ListObserver<String> got = new ListObserver<>();
    // zip pairs values by position, the n-th left with the n-th right. The right side runs on its
    // own thread, so the two sides interleave unpredictably, and the test timeout stops a hang.
    ObserverPair<Integer, String> zipped = Operator.zip(got, (Integer l, String r) -> l + r);
    Thread right = new Thread(() -> of("a", "b").subscribe(zipped.right));
    right.start();
    of(1, 2).subscribe(zipped.left);
    right.join();
    assertEquals(createValues(OnNext("1a"), OnNext("2b"), OnCompleted()), got.getValues());
  }

  // Errors

  @Test
  public void recoveringFromErrors() {
    // catchOnError chooses the fallback from the error, here of(9) because the error is failure. 1
    // is kept, and the fallback's values and completion follow it.
    assertEquals(createValues(OnNext(1), OnNext(9), OnCompleted()),
        record(failing, o -> Operator.catchOnError(o, e -> e == failure ? of(9) : of(-1))));
    assertEquals(createValues(OnNext(1), OnNext(9), OnCompleted()), record(failing, o -> Operator.onErrorResumeNext(o, of(9))));
    // onErrorResumeNext also continues after a normal completion, so of(9) follows of(1).
    assertEquals(createValues(OnNext(1), OnNext(9), OnCompleted()), record(of(1), o -> Operator.onErrorResumeNext(o, of(9))));
  }

  @Test
  public void aThrowingResumeFunctionEndsInItsError() {
    IllegalStateException worse = new IllegalStateException("worse");
    // When the resume function itself throws, that exception, not the original failure, is the one
    // that reaches the observer.
    assertEquals(createValues(OnNext(1), OnError(worse)), record(failing, o -> Operator.catchOnError(o, e -> { throw worse; })));
  }
}
