package com.google.firebase.components;

final class r implements b.a.c.e.a_2 {
  private final c a;
  private final b_2 b;

  private r(c factory, b_2 container) {
    this.a = factory;
    this.b = container;
  }

  public static b.a.c.e.a_2 a(c factory, b_2 container) {
    return new r(factory, container);
  }

  @Override
  public final Object get() {
    return q.access$600(a, b);
  }
}
