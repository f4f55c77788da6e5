/*
 * Checks that q's factory has not run after construction, runs exactly once over two get calls
 * that both return null, and receives the container passed beside it.
 */
package com.google.firebase.components;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LazyTest {

    @Test
    public void factoryRunsOnceOnFirstGetWithItsContainerEvenWhenItGivesNull() {
        // A dynamic proxy gives a ComponentContainer whose methods all return null; the test only
        // compares its identity.
        ComponentContainer container = (ComponentContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ComponentContainer.class}, (proxy, method, args) -> null);
        ComponentContainer[] seen = new ComponentContainer[1];
        // One-element arrays let the lambda change values declared outside it.
        int[] runs = {0};
        q<String> lazy = new q<>(given -> {
            runs[0]++;
            seen[0] = given;
            return null;
        }, container);

        assertEquals(0, runs[0]);
        assertNull(lazy.get());
        assertNull(lazy.get());
        assertEquals(1, runs[0]);
        assertSame(container, seen[0]);
    }
}
