// Stand-in for the obfuscated Firebase component factory interface that
// com.google.firebase.components.q runs.
package com.google.firebase.components;

public interface c<T> {
    T a(b_2 container);
}
