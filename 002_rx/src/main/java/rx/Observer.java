package rx;

import rx.functions.Consumer;

/**
 * Provides a mechanism for receiving push-based notifications.
 * 
 * @param <T>
 *            the type of items the Observer expects to receive
 */
public class Observer<T> extends Subscription {

	protected Consumer<T> onNext;
	protected Consumer<Throwable> onError;
	protected Runnable onCompleted;

	protected Subscription _subscription;

	/**
	 * Values only: errors are swallowed here and just end the subscription, instead of the default
	 * rethrow.
	 */
	public static <T> Observer<T> onNext(Consumer<T> n) {
		return new Observer<T>() {
			{
				onNext = n;
			}

			@Override
			public void onError(Throwable error) {
				if (!isUnsubscribed())
					unsubscribe();
			}
		};
	}

	/**
	 * An exception thrown by the error handler is dropped, and the observer is unsubscribed either
	 * way.
	 */
	public static <T> Observer<T> onError(Consumer<Throwable> e) {
		return new Observer<T>() {

			@Override
			public void onError(Throwable error) {
				if (!isUnsubscribed()) {
					try {
						e.accept(error);
					} catch (Throwable e1) {
					} finally {
						unsubscribe();
					}
				}
			}

		};
	}

	/**
	 * Completion only: errors end the subscription without being rethrown.
	 */
	public static <T> Observer<T> onCompleted(Runnable c) {
		return new Observer<T>() {
			{
				onCompleted = c;
			}

			@Override
			public void onError(Throwable error) {
				if (!isUnsubscribed())
					unsubscribe();
			}
		};
	}

	/**
	 * Each observer owns its own Subscription and delegates all subscription calls to it.
	 */
	public Observer() {
		// defaults: ignore values and completion, rethrow errors
		onNext = x -> {};
		onError = e -> { throw new RuntimeException(e); };
		onCompleted = () -> {};
		_subscription = new Subscription();
	}

	/**
	 * Defaults are set first, then any callback passed in replaces its default.
	 */
	public Observer(Consumer<T> onNext) {
		this.onNext = x -> {};
		onError = e -> { throw new RuntimeException(e); };
		onCompleted = () -> {};
		_subscription = new Subscription();
		this.onNext = onNext;
	}

	public Observer(Consumer<T> onNext, Consumer<Throwable> onError) {
		this.onNext = x -> {};
		this.onError = e -> { throw new RuntimeException(e); };
		onCompleted = () -> {};
		_subscription = new Subscription();
		this.onNext = onNext;
		this.onError = onError;
	}

	public Observer(Consumer<T> onNext, Consumer<Throwable> onError, Runnable onCompleted) {
		this.onNext = x -> {};
		this.onError = e -> { throw new RuntimeException(e); };
		this.onCompleted = () -> {};
		_subscription = new Subscription();
		this.onNext = onNext;
		this.onError = onError;
		this.onCompleted = onCompleted;
	}

	/**
	 * Notifies the Observer that the {@link Observable} has finished sending
	 * push-based notifications.
	 * <p>
	 * The {@link Observable} will not call this method if it calls
	 * {@link #onError}.
	 */
	public void onCompleted() {
		// Calls after unsubscribe are ignored, so only the first terminal event is delivered.
		if (!isUnsubscribed()) {
			try {
				// Unsubscribe happens only after the callback succeeds. If it throws, the error
				// goes to onError, which unsubscribes.
				onCompleted.run();
				unsubscribe();
			} catch (Throwable e) {
				onError(e);
			}
		}
	}

	/**
	 * Notifies the Observer that the {@link Observable} has experienced an
	 * error condition.
	 * <p>
	 * If the {@link Observable} calls this method, it will not thereafter call
	 * {@link #onNext} or {@link #onCompleted}.
	 * 
	 * @param error
	 *            the exception encountered by the Observable
	 */
	public void onError(Throwable error) {
		// The finally block ends the subscription even when the handler throws. The default
		// handler throws, so the wrapped error still reaches the caller.
		if (!isUnsubscribed()) {
			try {
				onError.accept(error);
			} finally {
				unsubscribe();
			}
		}
	}

	/**
	 * Provides the Observer with a new item to observe.
	 * <p>
	 * The {@link Observable} may call this method 0 or more times.
	 * <p>
	 * The {@code Observable} will not call this method again after it calls
	 * either {@link #onCompleted} or {@link #onError}.
	 * 
	 * @param value
	 *            the item emitted by the Observable
	 */
	public void onNext(T value) {
		if (!isUnsubscribed()) {
			try {
				onNext.accept(value);
			} catch (Throwable e) {
				// A failing value handler turns into an error event, which ends the subscription.
				onError(e);
			}
		}
	}

	@Override
	public void unsubscribe() {
		_subscription.unsubscribe();
	}

	@Override
	public boolean isUnsubscribed() {
		return _subscription.isUnsubscribed();
	}

	@Override
	public void add(Subscription s) {
		_subscription.add(s);
	}

	@Override
	public void remove(Subscription s) {
		_subscription.remove(s);
	}

}
