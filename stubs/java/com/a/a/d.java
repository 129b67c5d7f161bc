// Stand-in for the Facebook SDK dialog error passed to g (obfuscated name "d"); the code reads no member.
package com.a.a;

public class d {
}
