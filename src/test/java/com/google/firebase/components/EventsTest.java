/*
 * Tests delivery on o. Handlers append "name:payload" to one list per test, so the order and the
 * receiving handler are both checked. CountingExecutor's task count shows which executor delivered
 * an event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EventsTest {

    /** Runs each task at once and counts them. */
    static class CountingExecutor implements Executor {
        /**
         * Plain counter; tasks run inline on the publishing thread, so it is read after publish
         * returns.
         */
        int tasks;

        @Override
        public void execute(Runnable task) {
            tasks++;
            // Runs the task before execute returns, so its effects are visible straight after
            // publish.
            task.run();
        }
    }

    private final List<String> received = new ArrayList<>();

    private EventHandler<Object> handler(String name) {
        // Each call builds a new lambda, so two calls with the same name still give two distinct
        // handlers.
        return event -> received.add(name + ":" + event.getPayload());
    }

    @Test
    public void eventsPublishedBeforeTheDrainWaitAndArriveInOrder() {
        o events = new o(Runnable::run);
        events.subscribe(String.class, handler("h"));

        events.publish(new Event<>(String.class, "first"));
        events.publish(new Event<>(String.class, "second"));
        // Nothing is expected to arrive before the first drainQueue.
        assertTrue(received.isEmpty());

        events.drainQueue();
        assertEquals(Arrays.asList("h:first", "h:second"), received);
        // A second drain is expected to change nothing, and the later publish to arrive at once
        // with no further drain.
        events.drainQueue();
        events.publish(new Event<>(String.class, "third"));
        assertEquals(Arrays.asList("h:first", "h:second", "h:third"), received);
        // A null event must throw NullPointerException.
        assertThrows(NullPointerException.class, () -> events.publish(null));
    }

    @Test
    public void laterEventsGoToEveryHandlerOfTheirTypeOnItsExecutor() {
        CountingExecutor fallback = new CountingExecutor();
        CountingExecutor own = new CountingExecutor();
        o events = new o(fallback);
        events.subscribe(String.class, own, handler("own"));
        events.subscribe(String.class, handler("default"));
        events.subscribe(Integer.class, handler("number"));
        // Draining first means the later publishes are expected to arrive at once, so the counts
        // can be checked straight after.
        events.drainQueue();

        events.publish(new Event<>(String.class, "text"));
        // One String event reaches both String handlers and not the Integer one, each through one
        // task on its own executor.
        assertEquals(2, received.size());
        assertTrue(received.containsAll(Arrays.asList("own:text", "default:text")));
        assertEquals(1, own.tasks);
        assertEquals(1, fallback.tasks);

        // Long has no handler, so the list stays at two entries.
        events.publish(new Event<>(Long.class, 7L));
        assertEquals(2, received.size());
    }

    @Test
    public void subscribingAHandlerAgainReplacesItsExecutor() {
        CountingExecutor first = new CountingExecutor();
        CountingExecutor second = new CountingExecutor();
        o events = new o(Runnable::run);
        // The same instance is subscribed twice, so the second call must be seen as a repeat.
        EventHandler<Object> h = handler("h");
        events.subscribe(String.class, first, h);
        events.subscribe(String.class, second, h);
        events.drainQueue();

        events.publish(new Event<>(String.class, "once"));
        // One delivery, run on the second executor only.
        assertEquals(Arrays.asList("h:once"), received);
        assertEquals(0, first.tasks);
        assertEquals(1, second.tasks);
    }
}
