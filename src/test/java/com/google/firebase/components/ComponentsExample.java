package com.google.firebase.components;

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

    static class Reading implements b.a.c.d.a_2<String> {
        private final String name;

        Reading(String name) {
            this.name = name;
        }

        @Override
        public Class<String> a() {
            return String.class;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void example() throws InterruptedException {
        ExecutorService own = Executors.newSingleThreadExecutor();
        o events = new o(Runnable::run);
        events.a(String.class, own, event -> System.out.println("own executor's handler got " + event));
        events.a(String.class, event -> System.out.println("default executor's handler got " + event));

        events.a(new Reading("first"));
        events.a(new Reading("second"));
        System.out.println("published first and second; draining the queue");
        events.a();
        System.out.println("publishing third after the drain");
        events.a(new Reading("third"));
        own.shutdown();
        own.awaitTermination(5, TimeUnit.SECONDS);

        q<String> lazy = new q<>(container -> {
            System.out.println("factory runs");
            return "level";
        }, new b_2() {});
        System.out.println("first get: " + lazy.get());
        System.out.println("second get: " + lazy.get());
    }
}
