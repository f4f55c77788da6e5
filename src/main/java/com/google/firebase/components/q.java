/*
 * Wraps a ComponentFactory so that get() runs it through an r bound to the factory and container
 * on the first call and, once it returns, hands the same cached value to every later caller.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class q<T> implements Provider<T> {
  /**
   * Unique sentinel for the unset state, so a factory result of null is still cached and is not
   * built again.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> provider;
  private volatile Object instance = UNINITIALIZED;

  q(ComponentFactory<T> factory, ComponentContainer container) {
    provider = r.of(factory, container);
  }

  static Object create(ComponentFactory factory, ComponentContainer container) {
    return factory.create(container);
  }

  // Creates the value on first use (double-checked locking) and drops the delegate afterwards.
  @Override
  public final T get() {
    Object result = instance;

    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          // If the factory throws, instance stays unset and provider is kept, so the next get()
          // tries again.
          result = provider.get();
          instance = result;
          provider = null;
        }
      }
    }
    @SuppressWarnings("unchecked")
    T resultTyped = (T) result;
    return resultTyped;
  }
}
