/*
 * Static helpers that either push values straight into a downstream Observer (sources such as of,
 * range, interval) or wrap a downstream Observer in a new Observer that reshapes signals before
 * forwarding them. Most wrappers assign the downstream to their own _subscription field in an
 * instance initializer. Operators with two inputs (combineLatest, withLatestFrom, zip) build two
 * observers that share atomic flags, latest values and a lock object, and return them as an
 * ObserverPair. Operators that may be called from several threads serialize downstream calls on a
 * per-wrapper gate monitor and use compare-and-set flags so that only the first terminal signal is
 * forwarded.
 */
package rx.internal.observers;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.BiFunction;
import rx.functions.Function;
import rx.functions.Predicate;
import rx.observers.ConcatObserver;
import rx.subjects.Subject;

public class Operator {

  /**
   * Each signal is checked against isUnsubscribed separately, so a downstream that unsubscribes
   * inside onNext does not also get onCompleted.
   */
  public static <T> void of(Observer<T> downstream, T value) {
    if (!downstream.isUnsubscribed())
      downstream.onNext(value);
    if (!downstream.isUnsubscribed())
      downstream.onCompleted();
  }

  /**
   * Emits the arguments in order, stopping at the first point where the downstream has
   * unsubscribed; with no arguments only onCompleted is sent.
   */
  @SafeVarargs
  public static <T> void of(Observer<T> downstream, T... args) {
    for (int i = 0; i < args.length; i++)
      if (downstream.isUnsubscribed())
        break;
      else
        downstream.onNext(args[i]);
    if (!downstream.isUnsubscribed())
      downstream.onCompleted();
  }

  /**
   * Emits the half-open range [start, end) in steps of step, e.g. start 0, end 10, step 3 gives 0,
   * 3, 6, 9 and then onCompleted; if start is not below end, only onCompleted is sent.
   */
  public static void range(Observer<? super Integer> downstream, int start, int end, int step) {
    for (int i = start; i < end; i += step)
      if (downstream.isUnsubscribed())
        break;
      else
        downstream.onNext(i);
    if (!downstream.isUnsubscribed())
      downstream.onCompleted();
  }

  public static <T> void empty(Observer<T> downstream) {
    if (!downstream.isUnsubscribed())
      downstream.onCompleted();
  }

  public static <T> void error(Observer<T> downstream, Throwable error) {
    if (!downstream.isUnsubscribed())
      downstream.onError(error);
  }

  /**
   * Sends no signal of any kind, so the downstream neither receives values nor terminates.
   */
  public static <T> void never(Observer<T> downstream) {
    // nothing to do here
  }

  /**
   * ******************************************************************************************************************
   * Pipe Methods
   * ******************************************************************************************************************
   */

  @SafeVarargs
  public static <T> Observer<? super T> startWith(Observer<? super T> downstream, T... values) {
    // The values are emitted right away at call time, not when the source starts, and the same
    // downstream is returned unwrapped, so later source signals reach it directly after these
    // values.
    for (int i = 0; i < values.length; i++)
      if (downstream.isUnsubscribed())
        break;
      else
        downstream.onNext(values[i]);
    return downstream;
  }

  /**
   * Applies selector to each value and forwards the result; an exception thrown by selector is
   * routed to downstream.onError instead of escaping to the caller of onNext.
   */
  public static <T, S> Observer<S> map(Observer<T> downstream, Function<? super S, ? extends T> selector) {
    return new Observer<S>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(S value) {
        try {
          downstream.onNext(selector.apply(value));
        } catch (Throwable error) {
          downstream.onError(error);
        }
      }
    };
  }

  /**
   * Subscribes to the received inner observables one at a time, in arrival order, forwarding their
   * values. active counts the running inner plus those still queued, e.g. A arrives (active 1, A
   * subscribed), B arrives (active 2, queued), A completes (active 1, B subscribed), B completes
   * (active 0, downstream completes if the outer already did).
   */
  public static <T> Observer<Observable<? extends T>> concatAll(Observer<T> downstream) {
    return new Observer<Observable<? extends T>>() {
      {
        _subscription = downstream;
      }

      ConcurrentLinkedQueue<Observable<? extends T>> queue = new ConcurrentLinkedQueue<>();
      final AtomicInteger active = new AtomicInteger();
      boolean completed = false;
      final Object gate = new Object();
      final AtomicBoolean hasError = new AtomicBoolean(false);

      @Override
      public void onNext(Observable<? extends T> value) {
        queue.add(value);
        // Only the arrival that moves the count from 0 to 1 starts draining; later arrivals just
        // wait in the queue for the running inner to finish.
        if (active.incrementAndGet() > 1)
          return;
        else
          drain();
      }

      @Override
      public void onError(Throwable error) {
        // hasError is shared with every inner observer, so only the first error from the outer or
        // any inner reaches the downstream.
        if (hasError.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onCompleted() {
        // Completion is only forwarded here when no inner is running or queued; otherwise the
        // completed flag lets the last inner's onCompleted forward it, and the shared gate keeps
        // the two checks from interleaving.
        synchronized (gate) {
          completed = true;
          if (active.get() == 0)
            downstream.onCompleted();
        }
      }

      private void drain() {
        // queue.remove throws on an empty queue; drain is only entered when active is above zero,
        // and active exceeds the queue size by exactly the running inner, so an item is always
        // there.
        Observable<? extends T> current = queue.remove();
        current.subscribe(new Observer<T>() {
          {
            // The inner observer registers itself with the downstream while running and removes
            // itself on completion.
            downstream.add(this);
          }

          @Override
          public void onNext(T value) {
            downstream.onNext(value);
          }

          @Override
          public void onError(Throwable error) {
            if (hasError.compareAndSet(false, true))
              downstream.onError(error);
          }

          @Override
          public void onCompleted() {
            boolean mustRun = false;
            synchronized (gate) {
              // Once the downstream has unsubscribed, inner completion is ignored: the count is
              // not decremented and no further queued observable is started.
              if (!downstream.isUnsubscribed()) {
                downstream.remove(this);
                if (active.decrementAndGet() > 0)
                  mustRun = true;
                else if (completed)
                  downstream.onCompleted();
              }
            }
            // drain is called after leaving the gate, so subscribing to the next inner, which may
            // emit synchronously, does not happen while holding the lock.
            if (mustRun)
              drain();
          }
        });
      }

    };
  }

  /**
   * Maps each outer value to an inner observable with selector and subscribes to it, emitting
   * combiner(outerValue, innerValue) for every inner value. Inners run concurrently; active counts
   * the inners still running and completion is emitted once the outer has completed and active is
   * zero.
   */
  public static <S, T, R> Observer<S> flatMap(Observer<? super T> downstream, Function<? super S, ? extends Observable<? extends R>> selector, BiFunction<S, R, T> combiner) {
    return new Observer<S>() {
      {
        _subscription = downstream;
      }

      final AtomicInteger active = new AtomicInteger();
      final AtomicBoolean completed = new AtomicBoolean();
      final AtomicBoolean hasError = new AtomicBoolean();
      final Object gate = new Object();
      // Captured so inner observers can route their errors through the outer onError and its
      // shared hasError guard.
      final Observer<S> outer = this;

      @Override
      public void onCompleted() {
        synchronized (gate) {
          // The compare-and-set makes a repeated outer onCompleted a no-op.
          if (completed.compareAndSet(false, true) && active.get() == 0)
            downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasError.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onNext(S value) {
        try {
          Observable<? extends R> inner = selector.apply(value);
          // Incremented before subscribing, so an inner that completes synchronously inside
          // subscribe brings the count back down rather than below zero; if selector throws, the
          // count is never touched.
          active.getAndIncrement();
          inner.subscribe(new Observer<R>() {
            {
              downstream.add(this);
            }

            @Override
            public void onCompleted() {
              // Only the inner that takes the count to zero after outer completion emits
              // onCompleted; the outer side covers the case where all inners finished first.
              // Both sides check under the gate, so they cannot both emit.
              synchronized (gate) {
                if (active.decrementAndGet() == 0 && completed.get())
                  downstream.onCompleted();
                else
                  downstream.remove(this);
              }
            }

            @Override
            public void onError(Throwable error) {
              outer.onError(error);
            }

            @Override
            public void onNext(R innerValue) {
              // Holding the gate serializes onNext calls from concurrently running inners, and a
              // combiner exception is turned into a single error through the outer observer.
              synchronized (gate) {
                try {
                  downstream.onNext(combiner.apply(value, innerValue));
                } catch (Throwable error) {
                  outer.onError(error);
                }
              }
            }
          });
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  /**
   * Forwards only values for which predicate returns true; a predicate exception becomes an
   * onError on this wrapper, which forwards it downstream.
   */
  public static <T> Observer<T> filter(Observer<? super T> downstream, Predicate<? super T> predicate) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        try {
          if (predicate.test(value))
            downstream.onNext(value);
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  /**
   * The returned Subject is the entry point for source signals; whatever transform builds from its
   * observable view is subscribed to the downstream, and the subject is registered with the
   * downstream as well.
   */
  public static <S, T> Observer<S> publish(Observer<? super T> downstream, Function<? super Observable<S>, ? extends Observable<T>> transform) {
    Subject<S> subject = new Subject<>();
    downstream.add(subject);
    transform.apply(subject.asObservable()).subscribe(downstream);
    return subject;
  }

  /**
   * ******************************************************************************************************************
   * Continuation Methods
   * ******************************************************************************************************************
   */

  public static <T> Observer<T> limit(Observer<T> downstream, int n) {
    // For n of zero or less the downstream is completed at once and returned unwrapped, with no
    // counting wrapper.
    if (n <= 0) {
      if (!downstream.isUnsubscribed())
        downstream.onCompleted();
      return downstream;
    } else
      return new Observer<T>() {
        {
          _subscription = downstream;
        }

        // Counts values still allowed, e.g. n = 2 with a, b, c forwards a (1 left), then b (0
        // left) followed by onCompleted, and drops c; the later source completion is suppressed
        // because remaining is 0.
        int remaining = n;

        @Override
        public void onCompleted() {
          if (remaining > 0)
            downstream.onCompleted();
        }

        @Override
        public void onError(Throwable error) {
          downstream.onError(error);
        }

        @Override
        public void onNext(T value) {
          if (remaining > 0)
            remaining--;
          else
            return;
          downstream.onNext(value);
          if (remaining == 0)
            downstream.onCompleted();
        }
      };
  }

  /**
   * Drops the first n values and forwards all after them; n of zero or less drops nothing.
   */
  public static <T> Observer<T> skip(Observer<T> downstream, int n) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      int remaining = n;

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        if (remaining > 0)
          remaining--;
        else
          downstream.onNext(value);
      }
    };
  }

  /**
   * The seed is emitted right away at call time, before any source value, then each running
   * result, e.g. seed 0 with addition over 1, 2, 3 emits 0, 1, 3, 6.
   */
  public static <S, T> Observer<S> scanLeft(Observer<? super T> downstream, T seed, BiFunction<T, ? super S, T> combiner) {
    if (!downstream.isUnsubscribed())
      downstream.onNext(seed);
    return new Observer<S>() {
      {
        _subscription = downstream;
      }

      T _value = seed;

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(S value) {
        try {
          // If combiner throws, _value keeps its previous result and the exception goes to
          // onError.
          _value = combiner.apply(_value, value);
          downstream.onNext(_value);
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  /**
   * Forwards each value, including the first one for which predicate is true, then completes, e.g.
   * predicate x > 2 over 1, 3, 5 emits 1, 3 and completes; afterwards values and the source's own
   * completion are dropped.
   */
  public static <T> Observer<T> takeUntil(Observer<? super T> downstream, Predicate<? super T> predicate) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      Boolean completed = false;

      @Override
      public void onCompleted() {
        if (!completed)
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        if (!completed) {
          downstream.onNext(value);
          if (predicate.test(value)) {
            completed = true;
            downstream.onCompleted();
          }
        }
      }
    };
  }

  /**
   * Mirrors the source until the other observable emits or errors. Its onNext only marks the
   * wrapper closed, so the next source value is still forwarded and is then followed by
   * onCompleted: source a, other emits, source b yields a, b, onCompleted.
   */
  public static <S, T> Observer<T> takeUntil(Observer<T> downstream, Observable<S> that) {
    return new Observer<T>() {
      // gate and closed are declared before the initializer block, and Java runs field
      // initializers and instance blocks in textual order, so both exist if that.subscribe calls
      // back synchronously.
      final Object gate = new Object();

      boolean closed = false;

      {
        _subscription = downstream;
        that.subscribe(new Observer<S>() {
          {
            downstream.add(_subscription);
          }

          @Override
          public void onCompleted() {
            downstream.remove(_subscription);
          }

          @Override
          public void onError(Throwable error) {
            // An error from the other observable is forwarded only while not closed, and marks the
            // wrapper closed.
            synchronized (gate) {
              if (!closed) {
                closed = true;
                downstream.onError(error);
              }
            }
          }

          @Override
          public void onNext(S value) {
            downstream.remove(_subscription);
            synchronized (gate) {
              closed = true;
            }
          }
        });
      }

      @Override
      public void onCompleted() {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            closed = true;
            downstream.onCompleted();
          }
        }
      }

      @Override
      public void onError(Throwable error) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            closed = true;
            downstream.onError(error);
          }
        }
      }

      @Override
      public void onNext(T value) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            downstream.onNext(value);
            if (closed)
              downstream.onCompleted();
          }
        }
      }
    };
  }

  /**
   * Mirrors the source until the other observable emits, at which point the downstream is
   * completed immediately, without waiting for a further source value. Every downstream call is
   * made under the gate and only while the downstream reports it is still subscribed.
   */
  public static <S, T> Observer<T> untilTake(Observer<T> downstream, Observable<S> that) {
    return new Observer<T>() {
      final Object gate = new Object();

      {
        _subscription = downstream;
        that.subscribe(new Observer<S>() {
          {
            downstream.add(_subscription);
          }

          @Override
          public void onCompleted() {
            downstream.remove(_subscription);
          }

          @Override
          public void onError(Throwable error) {
            synchronized (gate) {
              if (!downstream.isUnsubscribed())
                downstream.onError(error);
            }
          }

          @Override
          public void onNext(S value) {
            synchronized (gate) {
              if (!downstream.isUnsubscribed())
                downstream.onCompleted();
            }
          }
        });
      }

      @Override
      public void onCompleted() {
        synchronized (gate) {
          if (!downstream.isUnsubscribed())
            downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed())
            downstream.onError(error);
        }
      }

      @Override
      public void onNext(T value) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed())
            downstream.onNext(value);
        }
      }
    };
  }

  /**
   * Each new value cancels the pending scheduled emission, so only a value followed by delay with
   * no newer value is emitted; a value still pending when the source completes is emitted first.
   */
  public static <T> Observer<T> throttle(Observer<T> downstream, long delay, TimeUnit unit, Scheduler scheduler) {
    return new Observer<T>() {
      // worker and current are both registered with the downstream; onNext swaps current for the
      // task it schedules.
      Scheduler.Worker worker;
      Subscription current;
      // The emission still waiting out its delay; whichever comes first, its task or completion,
      // takes and runs it.
      final AtomicReference<Runnable> pending = new AtomicReference<>();

      {
        _subscription = downstream;
        worker = scheduler.createWorker();
        current = new Subscription();
        downstream.add(worker);
        downstream.add(current);
      }

      @Override
      public void onCompleted() {
        // getAndSet takes the pending emission, so its scheduled task later finds null and does
        // not emit it a second time.
        Runnable emit = pending.getAndSet(null);
        if (emit != null)
          emit.run();
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        downstream.remove(current);
        // Each value gets its own Runnable, compared by identity below.
        Runnable emit = () -> downstream.onNext(value);
        pending.set(emit);
        current = worker.schedule(
            () -> {
              // The task emits only if its own Runnable is still the pending one, e.g. with a 100
              // ms delay, a at 0 ms and b at 50 ms: a's task at 100 ms finds b pending and does
              // nothing, and b is emitted at 150 ms.
              if (pending.compareAndSet(emit, null))
                emit.run();
            },
            delay,
            unit);
        downstream.add(current);
      }
    };
  }

  /**
   * Hands every signal to one worker created for this wrapper, so the downstream is called from
   * whatever context that worker runs its tasks on; the worker is registered with the downstream.
   */
  public static <T> Observer<T> observeOn(Observer<T> downstream, Scheduler scheduler) {
    return new Observer<T>() {
      Scheduler.Worker worker;

      {
        _subscription = downstream;
        worker = scheduler.createWorker();
        downstream.add(worker);
      }

      @Override
      public void onCompleted() {
        worker.schedule(downstream::onCompleted);
      }

      @Override
      public void onError(Throwable error) {
        worker.schedule(() -> downstream.onError(error));
      }

      @Override
      public void onNext(T value) {
        worker.schedule(() -> downstream.onNext(value));
      }
    };
  }

  /**
   * ******************************************************************************************************************
   * Stream Methods
   * ******************************************************************************************************************
   */

  public static void interval(Observer<? super Long> downstream, long delay, long period, TimeUnit unit, Scheduler scheduler) {
    // Emits 0, 1, 2, ... first after delay and then once per period; it never completes on its
    // own. Both the worker and the periodic task are registered with the downstream.
    Scheduler.Worker worker = scheduler.createWorker();
    AtomicReference<Long> tick = new AtomicReference<>(0L);
    downstream.add(worker);
    downstream.add(worker.schedulePeriodically(
        () -> {
          downstream.onNext(tick.get());
          // tick is only read and written by the periodic task, which emits the current count
          // before advancing it.
          tick.set(tick.get() + 1);
        },
        delay,
        period,
        unit));
  }

  /**
   * Emits the single value 0 after delay and then completes.
   */
  public static void timer(Observer<? super Long> downstream, long delay, TimeUnit unit, Scheduler scheduler) {
    Scheduler.Worker worker = scheduler.createWorker();
    downstream.add(worker);
    downstream.add(worker.schedule(() -> {
      downstream.onNext(0L);
      downstream.onCompleted();
    }, delay, unit));
  }

  /**
   * ******************************************************************************************************************
   * Utility Methods
   * ******************************************************************************************************************
   */

  public static <T> Observer<T> buffer(Observer<? super List<T>> downstream, int count, int skip, boolean withPartial) {
    // Emits lists of count values, starting a new list every skip values. mayTake is true while
    // the list at the front of the deque has not yet been emitted. For example count 3, skip 2
    // over 1..5 emits [1, 2, 3], keeps [3], then emits [3, 4, 5] and keeps [5]; count 2, skip 3
    // over 1..5 emits [1, 2] and [4, 5], and 3 is never emitted.
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      final Deque<T> values = new LinkedList<>();
      boolean mayTake = true;

      @Override
      public void onCompleted() {
        // Flushes what is left. With withPartial each remaining start point yields a shorter list,
        // e.g. count 3, skip 1 over 1, 2, 3 then emits [2, 3] and [3]; without it a leftover
        // shorter than count is discarded.
        while (values.size() > 0) {
          if (mayTake && (withPartial || values.size() >= count)) {
            List<T> list = _take(count);
            downstream.onNext(list);
            mayTake = false;
          }
          // When too few values remain to advance by skip, or a full list can no longer form
          // without withPartial, the rest is cleared and the loop ends.
          if (values.size() >= skip && (withPartial || values.size() >= count)) {
            _drop(skip);
            mayTake = true;
          } else {
            values.clear();
            break;
          }
        }
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        values.addLast(value);
        if (mayTake && values.size() >= count) {
          List<T> list = _take(count);
          downstream.onNext(list);
          mayTake = false;
        }
        // Advancing needs at least skip values, so the current window can move forward, and at
        // least count, so the window at the front has already been emitted.
        if (values.size() >= skip && values.size() >= count) {
          _drop(skip);
          mayTake = true;
        }
      }

      private void _drop(int skip) {
        for (int i = 0; i < skip; i++)
          values.removeFirst();
      }

      // Copies up to count values from the front without removing them, so overlapping windows
      // (skip below count) can reuse them.
      private List<T> _take(int count) {
        List<T> list = new ArrayList<T>();
        Iterator<T> iterator = values.iterator();
        for (int i = 0; i < count && iterator.hasNext(); i++)
          list.add(iterator.next());
        return list;
      }
    };
  }

  /**
   * Gathers every value and emits them as one list on completion, then completes; an empty source
   * yields an empty list.
   */
  public static <T> Observer<T> toList(Observer<? super List<T>> downstream) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      final List<T> values = new ArrayList<T>();

      @Override
      public void onCompleted() {
        downstream.onNext(values);
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // Values arriving after this wrapper itself reports unsubscribed are not collected.
        if (!isUnsubscribed())
          values.add(value);
      }
    };
  }

  /**
   * ******************************************************************************************************************
   * Condition Methods
   * ******************************************************************************************************************
   */

  public static <T> Observer<T> distinctUntilChanged(Observer<? super T> downstream) {
    // Forwards a value only when it is not equal to the last forwarded one, e.g. 1, 1, 2, 1 emits
    // 1, 2, 1; previous stays null until the first value, which is always forwarded.
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      AtomicReference<T> previous;

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        if (previous == null || !previous.get().equals(value)) {
          previous = new AtomicReference<>(value);
          downstream.onNext(value);
        }
      }
    };
  }

  /**
   * Like the overload above, but compares keySelector results of the last forwarded value and the
   * new one, e.g. keyed by string length, "a", "b", "cc" emits "a", "cc"; the key of the previous
   * value is recomputed on every call.
   */
  public static <T, K> Observer<T> distinctUntilChanged(Observer<? super T> downstream, Function<? super T, ? extends K> keySelector) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      AtomicReference<T> previous;

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        if (previous == null || !keySelector.apply(previous.get()).equals(keySelector.apply(value))) {
          previous = new AtomicReference<>(value);
          downstream.onNext(value);
        }
      }
    };
  }

  /**
   * ******************************************************************************************************************
   * Binary Methods
   * ******************************************************************************************************************
   */

  public static <T, L, R> ObserverPair<L, R> combineLatest(Observer<? super T> downstream, BiFunction<? super L, ? super R, ? extends T> combiner) {
    // active counts the inputs that have not completed; hasCompleted marks that completion was
    // already sent early because one input completed without ever emitting.
    AtomicInteger active = new AtomicInteger(2);
    AtomicBoolean hasError = new AtomicBoolean(),
        hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicBoolean hasRightValue = new AtomicBoolean(false);
    AtomicReference<L> leftValue = new AtomicReference<>();
    AtomicBoolean hasLeftValue = new AtomicBoolean(false);

    Object gate = new Object();

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // Because && binds tighter than ||, an input that completes without a value completes the
        // downstream at once and skips the decrement; otherwise the count drops and the downstream
        // completes when both inputs are done.
        if (!hasLeftValue.get() && hasCompleted.compareAndSet(false, true) || active.decrementAndGet() == 0)
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        if (hasError.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onNext(L value) {
        // Both inputs update their latest value and combine under the same gate, e.g. left 1,
        // right "a" emits (1, "a"), then left 2 emits (2, "a"); nothing is emitted until each side
        // has a value.
        synchronized (gate) {
          leftValue.set(value);
          hasLeftValue.set(true);
          if (hasRightValue.get())
            try {
              downstream.onNext(combiner.apply(value, rightValue.get()));
            } catch (Throwable error) {
              onError(error);
            }
        }
      }
    };
    Observer<R> right = new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (!hasRightValue.get() && hasCompleted.compareAndSet(false, true) || active.decrementAndGet() == 0)
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        if (hasError.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onNext(R value) {
        synchronized (gate) {
          rightValue.set(value);
          hasRightValue.set(true);
          if (hasLeftValue.get())
            try {
              downstream.onNext(combiner.apply(leftValue.get(), value));
            } catch (Throwable error) {
              onError(error);
            }
        }
      }
    };
    return new ObserverPair<L, R>(left, right);
  }

  /**
   * Only left values produce output, combined with the latest right value, e.g. right "a", left 1
   * emits (1, "a"), right "b" emits nothing, left 2 emits (2, "b"); left values before any right
   * value are dropped.
   */
  public static <T, L, R> ObserverPair<L, R> withLatestFrom(Observer<? super T> downstream, BiFunction<? super L, ? super R, ? extends T> combiner) {
    AtomicBoolean hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicBoolean hasRightValue = new AtomicBoolean(false);
    AtomicReference<L> leftValue = new AtomicReference<>();
    AtomicBoolean hasLeftValue = new AtomicBoolean(false);

    Object gate = new Object();

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // hasCompleted is shared by all four terminal handlers, so only the first terminal signal
        // from either input reaches the downstream.
        if (hasCompleted.compareAndSet(false, true))
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onNext(L value) {
        synchronized (gate) {
          leftValue.set(value);
          hasLeftValue.set(true);
          if (hasRightValue.get())
            try {
              downstream.onNext(combiner.apply(value, rightValue.get()));
            } catch (Throwable error) {
              onError(error);
            }
        }
      }
    };
    Observer<R> right = new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // Right completion ends the output only if right never emitted, since then no left value
        // could ever be combined; otherwise the latest right value stays in use until left
        // terminates.
        if (!hasRightValue.get() && hasCompleted.compareAndSet(false, true))
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true))
          downstream.onError(error);
      }

      @Override
      public void onNext(R value) {
        synchronized (gate) {
          rightValue.set(value);
          hasRightValue.set(true);
        }
      }
    };
    return new ObserverPair<L, R>(left, right);
  }

  /**
   * ******************************************************************************************************************
   * Utility Methods
   * ******************************************************************************************************************
   */

  public static <T> Observer<T> peek(Observer<? super T> downstream, Observer<? super T> that) {
    // Gives each signal to that first, then to the downstream, so the side observer sees values
    // before the downstream does.
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        that.onCompleted();
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        that.onError(error);
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        that.onNext(value);
        downstream.onNext(value);
      }
    };
  }

  public static <T> Observer<T> concat(Observer<? super T> downstream, Observable<T> that) {
    // When the downstream is already a ConcatObserver, no new wrapper is made: its continuation
    // becomes that.concat(previous continuation) and the same observer is returned.
    if (downstream instanceof ConcatObserver) {
      ConcatObserver<T> _downstream = (ConcatObserver<T>) downstream;
      _downstream._continuation = that.concat(_downstream._continuation);
      return _downstream;
    } else
      return new ConcatObserver<T>() {
        {
          _subscription = downstream;
          _continuation = that;
        }

        @Override
        public void onCompleted() {
          // On completion the downstream is subscribed to the continuation, so its values follow
          // this source's.
          _continuation.subscribe(downstream);
        }

        @Override
        public void onError(Throwable error) {
          downstream.onError(error);
        }

        @Override
        public void onNext(T value) {
          downstream.onNext(value);
        }
      };
  }

  /**
   * Registers itself with the downstream and, when unsubscribed, performs the unsubscription of
   * its _subscription as a task on the given worker instead of on the calling thread.
   */
  public static <T> Observer<T> unsubscribeOn(Observer<T> downstream, Scheduler.Worker worker) {
    return new Observer<T>() {
      {
        downstream.add(this);
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }

      @Override
      public void unsubscribe() {
        worker.schedule(_subscription::unsubscribe);
      }
    };
  }

  /**
   * Forwards values while predicate holds; the first failing value is not forwarded, completion is
   * sent instead, and later values and the source's own completion are dropped, e.g. x < 3 over 1,
   * 2, 3, 1 emits 1, 2 and completes.
   */
  public static <T> Observer<T> takeWhile(Observer<? super T> downstream, Predicate<? super T> predicate) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      Boolean completed = false;

      @Override
      public void onCompleted() {
        if (!completed)
          downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        if (!completed) {
          if (!predicate.test(value)) {
            completed = true;
            downstream.onCompleted();
          } else
            downstream.onNext(value);
        }

      }
    };
  }

  public static <T> Observer<T> catchOnError(Observer<? super T> downstream, Function<Throwable, Observable<? extends T>> resume) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        // The downstream is subscribed to the observable returned for the error; if resume itself
        // throws, that exception is sent downstream in place of the original error.
        try {
          resume.apply(error).subscribe(downstream);
        } catch (Throwable e) {
          downstream.onError(e);
        }
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }
    };
  }

  public static <T> Observer<T> onErrorResumeNext(Observer<? super T> downstream, Observable<? extends T> resume) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      // The downstream is subscribed to resume on normal completion as well as on error, so resume
      // always follows the source.
      @Override
      public void onCompleted() {
        resume.subscribe(downstream);
      }

      @Override
      public void onError(Throwable error) {
        resume.subscribe(downstream);
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }
    };
  }

  /**
   * Pairs values by rendezvous: each input stores its value and waits on a two-party
   * CyclicBarrier. await returns 0 to the party arriving last, which emits the pair and releases a
   * permit; the earlier party (index 1) blocks on the semaphore until that emission finishes. Each
   * onNext blocks until the other input delivers, so the two inputs must call in from different
   * threads.
   */
  public static <T, L, R> ObserverPair<L, R> zip(Observer<? super T> downstream, BiFunction<? super L, ? super R, ? extends T> combiner) {
    AtomicBoolean hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicReference<L> leftValue = new AtomicReference<>();

    Semaphore semaphore = new Semaphore(0);
    CyclicBarrier barrier = new CyclicBarrier(2, null);

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (hasCompleted.compareAndSet(false, true)) {
          // Resetting the barrier makes a party still waiting in await throw
          // BrokenBarrierException; its catch calls onError, which does nothing because
          // hasCompleted is already set.
          barrier.reset();
          downstream.onCompleted();
        }

      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(L value) {
        try {
          leftValue.set(value);
          // The party that waits on the semaphore cannot return and store its next value until the
          // emitting party has read both stored values.
          if (barrier.await() == 0) {
            downstream.onNext(combiner.apply(leftValue.get(), rightValue.get()));
            barrier.reset();
            semaphore.release();
          } else
            semaphore.acquire();
        } catch (Throwable e) {
          onError(e);
        }
      }
    };
    Observer<R> right = new Observer<R>() {

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onCompleted();
        }

      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(R value) {
        try {
          rightValue.set(value);
          if (barrier.await() == 0) {
            downstream.onNext(combiner.apply(leftValue.get(), rightValue.get()));
            barrier.reset();
            semaphore.release();
          } else {
            semaphore.acquire();
          }
        } catch (Throwable e) {
          onError(e);
        }

      }
    };

    return new ObserverPair<L, R>(left, right);
  }

  /**
   * Holds the two input observers built by a binary operator; the source for each side is
   * subscribed with the matching field.
   */
  public static class ObserverPair<L, R> {

    public final Observer<L> left;
    public final Observer<R> right;

    ObserverPair(Observer<L> left, Observer<R> right) {
      this.left = left;
      this.right = right;
    }
  }
}
