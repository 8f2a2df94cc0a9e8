/*
 * Checks Subscription's teardown rules. remove tears the removed child down at once, and
 * unsubscribe runs the parent's own teardown before its children's, only once. Adding to a parent
 * that is already unsubscribed unsubscribes the newcomer immediately.
 */
package rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubscriptionTest {

  @Test
  public void teardownComposesThroughAddRemoveAndUnsubscribe() {
    List<String> torn = new ArrayList<>();
    Subscription parent = new Subscription(() -> torn.add("parent"));
    Subscription child = new Subscription(() -> torn.add("child"));
    Subscription removed = new Subscription(() -> torn.add("removed"));
    parent.add(child);
    parent.add(removed);

    parent.remove(removed);
    assertEquals(Arrays.asList("removed"), torn);

    parent.unsubscribe();
    // The repeated call must not run any teardown a second time.
    parent.unsubscribe();
    assertEquals(Arrays.asList("removed", "parent", "child"), torn);

    Subscription late = new Subscription(() -> torn.add("late"));
    parent.add(late);
    assertTrue(late.isUnsubscribed());
    assertEquals(Arrays.asList("removed", "parent", "child", "late"), torn);
  }
}
