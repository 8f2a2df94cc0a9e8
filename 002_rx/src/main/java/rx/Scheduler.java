/*
 * Runs actions through Workers that the subclass supplies via createWorker. Plain Runnable
 * overloads all share one lazily created worker. Consumer overloads build a fresh worker for each
 * call and pass it to the action, so the action can schedule further work on that same worker. now
 * reads System.nanoTime, an elapsed-time clock rather than wall-clock time.
 */
package rx;

import java.util.concurrent.TimeUnit;

import rx.functions.Consumer;

/**
 * All "actions" are scheduled with Workers.
 *
 */
public abstract class Scheduler {
    private Worker _worker;
    public long now()
    {
    	return System.nanoTime();
    }
   
    /**
     * Synchronized so that concurrent first calls create only one shared worker.
     */
    synchronized private Worker worker()
    {
    	if(_worker==null) _worker = createWorker();
    	return _worker;
    }
    
 
    public Subscription schedule(Runnable action)
    {
    	return worker().schedule(action);
    }
 
    public Subscription schedule(Consumer<? super Worker> action)
    {
    	Worker worker = createWorker();
    	// The lambda captures the new worker, so the action receives the very worker that runs it.
    	return worker.schedule(()->action.accept(worker));
    }

    public Subscription schedule(Runnable action,long delay, TimeUnit unit)
    {
    	return worker().schedule(action,delay,unit);
    }
    public Subscription schedule(Consumer<? super Worker> action,long delay, TimeUnit unit)
    {
    	Worker worker = createWorker();
    	return worker.schedule(()->action.accept(worker),delay,unit);
    }

    public Subscription schedulePeriodically(Runnable action,long initialDelay,
            long period,
            TimeUnit unit) 
    {
    	return worker().schedulePeriodically(action,initialDelay,period,unit);
    }
    public Subscription schedulePeriodically(Consumer<? super Worker> action,long initialDelay,
            long period,
            TimeUnit unit)
    {
    	Worker worker = createWorker();
    	return worker.schedulePeriodically(()->action.accept(worker),initialDelay,period,unit);
    }
    
    public abstract Worker createWorker();
    
    /**
     * As an inner class, each Worker belongs to its Scheduler instance, and as a Subscription it
     * can be unsubscribed.
     */
    public abstract class Worker extends Subscription {
        
       
    	abstract public Subscription schedule(Runnable action);

    	abstract public Subscription schedule(Runnable action,long delay, TimeUnit unit);

    	abstract public Subscription schedulePeriodically(Runnable action,long initialDelay,
                long period,
                TimeUnit unit);
    }

}
