package com.google.firebase.components;

final class q<T> implements b.a.c.e.a_2<T> {
  private static final Object c = new Object();

  private volatile b.a.c.e.a_2<T> b;
  /**
   * Private sentinel, so a null from the factory still counts as computed and is never computed
   * again.
   */
  private volatile Object a = c;

  q(c<T> factory, b_2 container) {
    b = r.a(factory, container);
  }

  static Object access$600(c factory, b_2 container) {
    return factory.a(container);
  }

  // Creates the value on first use (double-checked locking) and drops the delegate afterwards.
  @Override
  public final T get() {
    Object result = a;

    if (result == c) {
      synchronized (this) {
        result = a;
        if (result == c) {
          result = b.get();
          a = result;
          // Once cached, the delegate is dropped so the factory and container are no longer
          // referenced.
          b = null;
        }
      }
    }
    @SuppressWarnings("unchecked")
    T resultTyped = (T) result;
    return resultTyped;
  }
}
