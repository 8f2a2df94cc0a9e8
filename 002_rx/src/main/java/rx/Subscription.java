package rx;

import java.util.HashSet;
import java.util.Set;

public class Subscription  {

	protected Runnable subscription;
	public Subscription()
	{
		
	}
	public Subscription(Runnable subscription)
	{
		this.subscription = subscription;
	}
	/**
	 * A null set marks this subscription as unsubscribed; it is never reset to non-null.
	 */
	protected Set<Subscription> subscriptions = new HashSet<Subscription>(0);
	final Object gate = new Object();

	/**
	 * Remove all resources held by this object.
	 */
	public void unsubscribe() {
		Set<Subscription> _subscriptions;
		// The set is swapped out under the lock, so only the first caller runs the teardown.
		// Children are unsubscribed outside the lock, so their callbacks never run while gate is
		// held.
		synchronized (gate) {
			if (subscriptions == null)
				return;
			_subscriptions = subscriptions;
			subscriptions = null;
		}
		if(subscription != null) subscription.run();
		for (Subscription s : _subscriptions)
			s.unsubscribe();
	}

	/**
	 * Indicates whether this subscription has had its resources released.
	 * 
	 */
	public boolean isUnsubscribed() {
		synchronized (gate) {
			return subscriptions == null;
		}
	}

	/**
	 * Adds another subscription to this composite subscription.
	 * <p>
	 * <code>add</code> and <code>remove</code> may be called concurrently.
	 * 
	 * @param s
	 *            another subscription.
	 */
	public void add(Subscription s) {
		// An already-unsubscribed child is not stored.
		if (s.isUnsubscribed()){
			return;
		}
		boolean mustUnsubscribe = false;
        synchronized (gate){
            if (subscriptions != null){
            	subscriptions.add(s);
            } else {
                mustUnsubscribe = true;
            }
        }
        // Adding to an unsubscribed parent unsubscribes the child at once, outside the lock.
        if (mustUnsubscribe) {
            s.unsubscribe();
        }
	}

	/**
	 * Removes a subscription from this composite subscription and
	 * unsubscribes it.
	 * <p>
	 * <code>add</code> and <code>remove</code> may be called concurrently.
	 * 
	 * @param s
	 *            the subscription to remove
	 */
	public void remove(Subscription s) {
		synchronized (gate) {
			if (subscriptions != null)
				subscriptions.remove(s);
		}
		// The child is unsubscribed even if it was never added here.
		if (!s.isUnsubscribed())
			s.unsubscribe();
	}

	
}
