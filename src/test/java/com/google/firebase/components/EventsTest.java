package com.google.firebase.components;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EventsTest {

    static class Event<T> implements b.a.c.d.a_2<T> {
        private final Class<T> type;
        private final String name;

        Event(Class<T> type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public Class<T> a() {
            return type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Runs each task at once and counts them. */
    static class CountingExecutor implements Executor {
        int tasks;

        @Override
        public void execute(Runnable task) {
            tasks++;
            task.run();
        }
    }

    private final List<String> received = new ArrayList<>();

    private b.a.c.d.b_2<Object> handler(String name) {
        return event -> received.add(name + ":" + event);
    }

    @Test
    public void eventsPublishedBeforeTheDrainWaitAndArriveInOrder() {
        o events = new o(Runnable::run);
        events.a(String.class, handler("h"));

        events.a(new Event<>(String.class, "first"));
        events.a(new Event<>(String.class, "second"));
        assertTrue(received.isEmpty());

        events.a();
        assertEquals(Arrays.asList("h:first", "h:second"), received);
        events.a();
        events.a(new Event<>(String.class, "third"));
        assertEquals(Arrays.asList("h:first", "h:second", "h:third"), received);
        assertThrows(NullPointerException.class, () -> events.a((b.a.c.d.a_2<?>) null));
    }

    @Test
    public void laterEventsGoToEveryHandlerOfTheirTypeOnItsExecutor() {
        CountingExecutor fallback = new CountingExecutor();
        CountingExecutor own = new CountingExecutor();
        o events = new o(fallback);
        events.a(String.class, own, handler("own"));
        events.a(String.class, handler("default"));
        events.a(Integer.class, handler("number"));
        events.a();

        events.a(new Event<>(String.class, "text"));
        assertEquals(2, received.size());
        assertTrue(received.containsAll(Arrays.asList("own:text", "default:text")));
        assertEquals(1, own.tasks);
        assertEquals(1, fallback.tasks);

        events.a(new Event<>(Long.class, "nobody"));
        assertEquals(2, received.size());
    }

    @Test
    public void subscribingAHandlerAgainReplacesItsExecutor() {
        CountingExecutor first = new CountingExecutor();
        CountingExecutor second = new CountingExecutor();
        o events = new o(Runnable::run);
        b.a.c.d.b_2<Object> h = handler("h");
        events.a(String.class, first, h);
        events.a(String.class, second, h);
        events.a();

        events.a(new Event<>(String.class, "once"));
        assertEquals(Arrays.asList("h:once"), received);
        assertEquals(0, first.tasks);
        assertEquals(1, second.tasks);
    }
}
