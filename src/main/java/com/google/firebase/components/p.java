package com.google.firebase.components;

import java.util.Map;

/**
 * Task that delivers one event to one handler on the handler's executor.
 */
final class p implements Runnable {

  private final Map.Entry b;

  private final b.a.c.d.a_2 c;

  private p(Map.Entry entry, b.a.c.d.a_2 event) {
    this.b = entry;
    this.c = event;
  }

  public static Runnable a(Map.Entry entry, b.a.c.d.a_2 event) {
    return new p(entry, event);
  }

  @Override
  public final void run() {
    // Calls the entry's key, the handler, with the event. The entry's executor is not consulted
    // here.
    o.access$600(b, c);
  }
}
