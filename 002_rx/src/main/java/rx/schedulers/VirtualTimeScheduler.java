/*
 * Simulates time for tests. Actions go into a priority queue keyed by a virtual due time in
 * nanoseconds, and they run only when the caller advances the clock or calls start. Running an
 * action first sets now to its due time, so any work it schedules is timed from that instant.
 * Workers tag their actions with their own hash code, so unsubscribing a worker removes just those
 * entries from the shared queue.
 */
package rx.schedulers;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.Subscription;

public class VirtualTimeScheduler extends Scheduler {
    /**
     * Orders by due time only, and PriorityQueue gives no fixed order among equal due times.
     */
    class ScheduledRunnable implements Runnable, Comparable<ScheduledRunnable> {
        private final int _id;
        private final long _dueTime;
        private final Runnable _action;

        public ScheduledRunnable(int id, long dueTime, Runnable action) {
            _id = id;
            _action = action;
            _dueTime = dueTime;
        }

        int id() {
            return _id;
        }

        Long dueTime() {
            return _dueTime;
        }

        @Override
        public int compareTo(ScheduledRunnable that) {
            return this.dueTime().compareTo(that.dueTime());
        }

        @Override
        public void run() {
            _action.run();
        }
    }

    final PriorityQueue<ScheduledRunnable> queue = new PriorityQueue<ScheduledRunnable>();
    private long _now = 0;

    @Override
    public long now() {
        return this._now;
    }

    public void advanceTimeBy(long delayTime, TimeUnit unit) {
        // For example, with now at 0, advanceTimeBy(2, SECONDS) runs everything due at or before
        // 2,000,000,000 ns.
        this.runUntil(this._now + TimeUnit.NANOSECONDS.convert(delayTime, unit));
    }

    public void advanceTimeTo(long time, TimeUnit unit) {
        this.runUntil(TimeUnit.NANOSECONDS.convert(time, unit));
    }

    private void runUntil(long endTime) {
        // Stops at the first action due after endTime; now is left at the last run action's due
        // time, not at endTime.
        while(!this._stopped && this.queue.size() != 0 && queue.peek().dueTime() <= endTime) {
            ScheduledRunnable action = this.queue.remove();
            this._now = action._dueTime;
            action.run();
        }
    }

    /**
     * Starts true, so advancing time runs nothing until start is called.
     */
    boolean _stopped = true;

    public void stop() {
        this._stopped = true;
    }

    public void start() {
        this._stopped = false;
        // Drains the whole queue regardless of due times until it empties or an action calls stop.
        while(!_stopped && this.queue.size() != 0) {
            ScheduledRunnable action = this.queue.remove();
            this._now = action._dueTime;
            action.run();
        }
    }

    @Override
    public Worker createWorker() {
        return new Worker() {
            {
                // on unsubscribe, drop every pending action of this worker
                this.add(new Subscription(() -> {
                    Iterator<ScheduledRunnable> actions = VirtualTimeScheduler.this.queue.iterator();
                    while(actions.hasNext()) {
                        // Matches the id given by schedule calls on this same worker.
                        if(actions.next().id() == this.hashCode())
                            actions.remove();
                    }
                }));
            }

            @Override
            public Subscription schedule(Runnable action) {
                // Due at the current virtual time, so the next advance runs it.
                ScheduledRunnable _action = VirtualTimeScheduler.this.new ScheduledRunnable(this.hashCode(), VirtualTimeScheduler.this.now(), action);
                VirtualTimeScheduler.this.queue.add(_action);
                return new Subscription(() -> VirtualTimeScheduler.this.queue.remove(_action));
            }

            @Override
            public Subscription schedule(Runnable action, long delayTime, TimeUnit unit) {
                ScheduledRunnable _action = VirtualTimeScheduler.this.new ScheduledRunnable(this.hashCode(), VirtualTimeScheduler.this.now() + TimeUnit.NANOSECONDS.convert(delayTime, unit), action);
                VirtualTimeScheduler.this.queue.add(_action);
                return new Subscription(() -> VirtualTimeScheduler.this.queue.remove(_action));
            }

            @Override
            public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit) {
                AtomicReference<Subscription> current = new AtomicReference<>();
                // Cancels whichever run is queued now, as held in current.
                Subscription subscription = new Subscription(() -> current.get().unsubscribe());
                ScheduledRunnable _action = VirtualTimeScheduler.this.new ScheduledRunnable(this.hashCode(), VirtualTimeScheduler.this.now() + TimeUnit.NANOSECONDS.convert(initialDelay, unit), new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                        if(!subscription.isUnsubscribed()) {
                            // Requeues period after this run's due time; for example, initialDelay
                            // 10 ns and period 5 ns from now 0 gives runs at 10, 15 and 20.
                            current.set(schedule(this, period, unit));
                        }
                    }
                });
                VirtualTimeScheduler.this.queue.add(_action);
                // Until the first run, current cancels the initial entry.
                current.set(new Subscription(() -> VirtualTimeScheduler.this.queue.remove(_action)));
                return subscription;
            }
        };
    }
}
