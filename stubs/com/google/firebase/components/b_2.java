// Stand-in for the obfuscated Firebase component container handed to a factory (c); no member
// of it is called.
package com.google.firebase.components;

public interface b_2 {
}
