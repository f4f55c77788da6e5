// Stand-in for the obfuscated Firebase provider interface that
// com.google.firebase.components.q and r implement.
package b.a.c.e;

public interface a_2<T> {
    T get();
}
