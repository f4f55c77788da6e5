// Stand-in for the obfuscated Firebase event handler interface that
// com.google.firebase.components.o delivers events to.
package b.a.c.d;

public interface b_2<T> {
    void a(a_2<T> event);
}
