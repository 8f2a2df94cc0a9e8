package rx.testing;

import rx.schedulers.VirtualTimeScheduler;

/**
 * Test scheduler for unit testing, provides time travelling
 */
public class TestScheduler extends VirtualTimeScheduler {

}
