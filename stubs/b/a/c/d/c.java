// Stand-in for the obfuscated Firebase subscriber interface that
// com.google.firebase.components.o implements.
package b.a.c.d;

public interface c {
    <T> void a(Class<T> type, b_2<? super T> handler);
}
