/*
 * Wraps the three events an Observer can receive as objects that can be stored, compared and later
 * replayed, with accept sending each one to the matching Observer method. Instances are built
 * through the static factory methods. OnNext carries a value and OnError carries a throwable, and
 * both take part in equality and hashing. OnCompleted carries no data, so one shared instance
 * serves every type.
 */
package rx;

import java.util.Objects;

/**
 * Represents 3 possible types of notifications in Observable.
 * 
 * @param <T>
 *            the type of the notified value
 */
public abstract class Notification<T> {
	public static final class OnCompleted<T> extends Notification<T> {

		@Override
		public void accept(Observer<T> observer) {
			observer.onCompleted();
		}

		@Override
		public String toString() {
			return "onCompleted()";
		}

	}

	public static final class OnError<T> extends Notification<T> {
		final Throwable error;

		/**
		 * The error should be non-null, because toString, equals and hashCode all dereference it.
		 */
		OnError(Throwable error) {
			super();
			this.error = error;
		}

		Throwable getError() {
			return error;
		}

		@Override
		public String toString() {
			return "onError(" + error.getMessage() + ")";
		}

		@Override
		public void accept(Observer<T> observer) {
			observer.onError(error);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			OnError<?> onError = (OnError<?>) o;

			if (!error.equals(onError.error))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return error.hashCode();
		}

	}

	public static final class OnNext<T> extends Notification<T> {
		final T value;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			OnNext<?> onNext = (OnNext<?>) o;

			// Objects.equals lets two OnNext(null) compare equal, and Objects.hashCode gives 0 for
			// a null value, which matches that.
			if (!Objects.equals(value, onNext.value))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}

		OnNext(T value) {
			this.value = value;
		}

		T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "onNext(" + value + ")";
		}

		@Override
		public void accept(Observer<T> observer) {
			observer.onNext(value);
		}

	}

	public abstract void accept(Observer<T> observer);

	public static <T> OnError<T> OnError(Throwable error) {
		return new OnError<T>(error);
	}

	public static <T> OnNext<T> OnNext(T value) {
		return new OnNext<T>(value);
	}
	/**
	 * A holder class, so ONCOMPLETED is built once, when the first OnCompleted() call loads
	 * Singleton, and class initialization makes that thread-safe.
	 */
	private static class Singleton {
		public final static OnCompleted<?> ONCOMPLETED = new OnCompleted<Object>();
	}
	@SuppressWarnings("unchecked")
	public static <T> OnCompleted<T> OnCompleted() {
		// The unchecked cast holds because OnCompleted stores nothing of type T.
		return  (OnCompleted<T>) Singleton.ONCOMPLETED;
	}

}
