package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

/**
 * Delivers each published event to every handler registered under the key event.getType() returns,
 * each on that handler's executor. Events published before drainQueue() are held and delivered
 * then, in publish order.
 */
class o implements Subscriber, Publisher {
  /**
   * Plain HashMap, so it is only touched while holding the lock on this. The inner maps are
   * concurrent, so their entry sets can still be iterated after the lock is released.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  // Holds events published before the queue is drained; null afterwards.
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  private final Executor defaultExecutor;

  o(Executor executor) {
    this.defaultExecutor = executor;
  }

  static void deliver(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }

  /**
   * Returns a live view of the handler map. A key with no handlers yields an empty set, so
   * publishing such an event does nothing.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
      Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> map = handlerMap.get(event.getType());
    if (map == null) {
      return Collections.emptySet();
    }
    return map.entrySet();
  }

  /**
   * Drains the pending event queue and publishes all queued events. The events are published
   * outside of the lock on this object.
   */
  final void drainQueue() {
    Queue<Event<?>> events;
    // Swapping the queue for null under the lock sends later publishes straight to delivery. A
    // second call finds null and does nothing.
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      } else {
        events = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);

    // While the queue exists, the event is only stored. It is delivered when drainQueue() runs.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Runs outside the lock, so a handler that publishes or registers cannot block here. Each
    // handler gets its own task.
    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(p.of(entry, event));
    }
  }

  @Override
  public <T> void subscribe(
      Class<T> type, EventHandler<? super T> handler) {
    // Handlers registered without an executor run on the one given to the constructor.
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    // The map for a type is created once. Registering the same handler again replaces its executor
    // instead of adding a second entry.
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }

    Map<EventHandler<Object>, Executor> componentMap = handlerMap.get(type);
    // The handler is only ever invoked with events of type T, so storing it as a handler of
    // Object does not lead to a ClassCastException in the handler.
    @SuppressWarnings("unchecked")
    EventHandler<Object> convertedCallback = (EventHandler<Object>) handler;

    componentMap.put(convertedCallback, executor);
  }

  // Part of Subscriber: the handler gets no more events of the type, and a type left without
  // handlers is dropped from the map.
  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    if (handlers == null) {
      return;
    }
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }
}
