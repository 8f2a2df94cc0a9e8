package com.welvelor.rxmobile_android;

import android.os.Handler;
import android.os.SystemClock;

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
				final Object token = new Object();
				final Subscription s = new Subscription(new Runnable() {
					@Override
					public void run() {
						// Each schedule posts under its own token, so only its own post is removed.
						handler.removeCallbacksAndMessages(token);
					}
				});
				// toMillis truncates, so 500 microseconds becomes 0 ms and runs on the handler's
				// next turn.
				handler.postAtTime(new Runnable() {
					@Override
					public void run() {
						// Once run, the schedule leaves the worker, which may live as long as the scheduler.
						remove(s);
						action.run();
					}
				}, token, SystemClock.uptimeMillis() + unit.toMillis(delayTime));
				// Added after posting, so a worker already unsubscribed removes the post at once.
				add(s);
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
