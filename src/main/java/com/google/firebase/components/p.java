package com.google.firebase.components;

import java.util.Map;

import com.google.firebase.events.Event;

/**
 * Task that delivers one event to one handler on the handler's executor.
 */
final class p implements Runnable {

  private final Map.Entry entry;

  private final Event event;

  private p(Map.Entry entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable of(Map.Entry entry, Event event) {
    return new p(entry, event);
  }

  @Override
  public final void run() {
    // Calls the entry's key, the handler, with the event. The entry's executor is not consulted
    // here.
    o.deliver(entry, event);
  }
}
