package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Delivers each published event to every handler registered under the key event.a() returns, each
 * on that handler's executor. Events published before a() drains the queue are held and delivered
 * then, in publish order.
 */
class o implements b.a.c.d.c, b.a.c.d.d {
  /**
   * Plain HashMap, so it is only touched while holding the lock on this. The inner maps are
   * concurrent, so their entry sets can still be iterated after the lock is released.
   */
  private final Map<Class<?>, ConcurrentHashMap<b.a.c.d.b_2<Object>, Executor>> a =
      new HashMap<>();

  // Holds events published before the queue is drained; null afterwards.
  private Queue<b.a.c.d.a_2<?>> b = new ArrayDeque<>();

  private final Executor c;

  o(Executor executor) {
    this.c = executor;
  }

  static void access$600(Map.Entry entry, b.a.c.d.a_2 event) {
    ((b.a.c.d.b_2) entry.getKey()).a(event);
  }

  /**
   * Returns a live view of the handler map. A key with no handlers yields an empty set, so
   * publishing such an event does nothing.
   */
  private synchronized Set<Map.Entry<b.a.c.d.b_2<Object>, Executor>> b(
      b.a.c.d.a_2<?> event) {
    ConcurrentHashMap<b.a.c.d.b_2<Object>, Executor> map = a.get(event.a());
    if (map == null) {
      return Collections.emptySet();
    }
    return map.entrySet();
  }

  /**
   * Drains the pending event queue and publishes all queued events. The events are published
   * outside of the lock on this object.
   */
  final void a() {
    Queue<b.a.c.d.a_2<?>> events;
    // Swapping the queue for null under the lock sends later publishes straight to delivery. A
    // second call finds null and does nothing.
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      } else {
        events = null;
      }
    }
    if (events != null) {
      for (b.a.c.d.a_2<?> event : events) {
        a(event);
      }
    }
  }

  public void a(b.a.c.d.a_2<?> event) {
    com.google.android.gms.common.internal.p.a(event);

    // While the queue exists, the event is only stored. It is delivered when a() drains the queue.
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Runs outside the lock, so a handler that publishes or registers cannot block here. Each
    // handler gets its own task.
    for (Map.Entry<b.a.c.d.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(p.a(entry, event));
    }
  }

  @Override
  public <T> void a(
      Class<T> type, b.a.c.d.b_2<? super T> handler) {
    // Handlers registered without an executor run on the one given to the constructor.
    a(type, c, handler);
  }

  public synchronized <T> void a(
      Class<T> type, Executor executor, b.a.c.d.b_2<? super T> handler) {
    com.google.android.gms.common.internal.p.a(type);
    com.google.android.gms.common.internal.p.a(handler);
    com.google.android.gms.common.internal.p.a(executor);

    // The map for a type is created once. Registering the same handler again replaces its executor
    // instead of adding a second entry.
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }

    Map<b.a.c.d.b_2<Object>, Executor> componentMap = a.get(type);
    // The handler is only ever invoked with events of type T, so storing it as a handler of
    // Object does not lead to a ClassCastException in the handler.
    @SuppressWarnings("unchecked")
    b.a.c.d.b_2<Object> convertedCallback = (b.a.c.d.b_2<Object>) (handler);

    componentMap.put(convertedCallback, executor);
  }
}
