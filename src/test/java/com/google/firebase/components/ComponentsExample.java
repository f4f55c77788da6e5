/*
 * Runs one demonstration and prints what happens instead of asserting, so its output has to be
 * read to check it.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The library's short example (run: mvn -B test -Dtest=ComponentsExample): two handlers of one
 * event type, one on its own executor and one on o's default, events published before and after
 * the queue is drained, and a lazy value read twice.
 */
public class ComponentsExample {

    @Test
    public void example() throws InterruptedException {
        ExecutorService own = Executors.newSingleThreadExecutor();
        // Runnable::run runs every task on the calling thread.
        o events = new o(Runnable::run);
        events.subscribe(String.class, own, event -> System.out.println("own executor's handler got " + event.getPayload()));
        events.subscribe(String.class, event -> System.out.println("default executor's handler got " + event.getPayload()));

        events.publish(new Event<>(String.class, "first"));
        events.publish(new Event<>(String.class, "second"));
        System.out.println("published first and second; draining the queue");
        events.drainQueue();
        System.out.println("publishing third after the drain");
        events.publish(new Event<>(String.class, "third"));
        // Shutting down and waiting lets the single-thread executor's pending prints finish before
        // the lazy part starts and before the test returns.
        own.shutdown();
        own.awaitTermination(5, TimeUnit.SECONDS);

        q<String> lazy = new q<>(container -> {
            System.out.println("factory runs");
            return "level";
        }, null);
        System.out.println("first get: " + lazy.get());
        // Read a second time so the output shows whether "factory runs" appears again.
        System.out.println("second get: " + lazy.get());
    }
}
