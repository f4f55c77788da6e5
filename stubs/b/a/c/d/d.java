// Stand-in for the obfuscated Firebase publisher interface that
// com.google.firebase.components.o implements.
package b.a.c.d;

public interface d {
    void a(a_2<?> event);
}
