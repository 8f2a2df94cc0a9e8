package com.welvelor.rxmobile_android;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;

/**
 * A (simple) implementation of a <tt>HandlerThreadScheduler</tt> class corresponding to
 * the <tt>HandlerThread</tt> in Android.
 * <p>
 * Scheduler which runs work on the thread of the given Android <tt>Handler</tt>.
 * It essentially allows to run a Runnable after a certain amount of time on that thread.
 */
public class HandlerThreadScheduler extends Scheduler {
	private final Handler handler;

	public HandlerThreadScheduler(final Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public Worker createWorker() {
		return new Scheduler.Worker() {
			@Override
			public Subscription schedule(final Runnable action, long delayTime, TimeUnit unit) {
				// Unsubscribing removes the pending action from the handler
				Subscription s = new Subscription(new Runnable() {
					@Override
					public void run() {
						// Removes every pending post of this same Runnable, so unsubscribing one
						// of two schedules of one instance cancels both.
						handler.removeCallbacks(action);
					}
				});
				add(s);
				// toMillis truncates, so 500 microseconds becomes 0 ms and runs on the handler's
				// next turn.
				handler.postDelayed(action, unit.toMillis(delayTime));
				return s;
			}
			
			@Override
			public Subscription schedulePeriodically(Runnable action, long initialDelay,
					long period, TimeUnit unit) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Subscription schedule(Runnable action) {
				// Even with zero delay the action is posted, never run inline.
				return schedule(action, 0L, TimeUnit.MILLISECONDS);
			}
		};
	}

}
