package rx.schedulers;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.Subscription;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Runs work on the calling thread; work scheduled while other work is running is queued and run afterwards.
 */
public class TrampolineScheduler extends Scheduler {
    @Override
    public Worker createWorker() {
        // The first schedule call on a thread drains the queue; nested calls only enqueue, so work
        // runs iteratively rather than recursively.
        return new Worker() {
            {
                // Unsubscribing the worker drops every queued but not yet started action.
                this.add(new Subscription(() -> this.queue.clear()));
            }

            ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
            AtomicInteger pending = new AtomicInteger(0);

            @Override
            public Subscription schedule(Runnable work) {
                Subscription subscription = new Subscription(() -> this.queue.remove(work));
                this.queue.add(work);
                // A count above one means a drain loop is already running, which will pick this
                // work up.
                if(this.pending.incrementAndGet() > 1) {
                    return subscription;
                }
                // A failing action does not stop the drain; the first failure is thrown once the
                // queue is empty, so later schedule calls still run their work.
                RuntimeException failure = null;
                do {
                    // An action removed by its own subscription leaves the count higher than the
                    // queue size, so an empty queue is tolerated here.
                    try {
                        if(!this.queue.isEmpty())
                            this.queue.remove().run();
                    } catch(RuntimeException error) {
                        if(failure == null)
                            failure = error;
                    }
                } while(this.pending.decrementAndGet() > 0);
                if(failure != null)
                    throw failure;
                return subscription;
            }

            @Override
            public Subscription schedule(Runnable action, long delayTime, TimeUnit unit) {
                throw new NotImplementedException();
            }

            @Override
            public Subscription schedulePeriodically(Runnable action, long initialDelay, long period, TimeUnit unit) {
                throw new NotImplementedException();
            }
        };
    }
}
