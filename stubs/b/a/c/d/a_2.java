// Stand-in for the obfuscated Firebase event interface that com.google.firebase.components.o
// publishes: a() returns the event's type, the key handlers are filed under.
package b.a.c.d;

public interface a_2<T> {
    Class<T> a();
}
