// Stand-in for the Facebook SDK error passed to g (obfuscated name "h"); the code reads no member.
package com.a.a;

public class h {
}
