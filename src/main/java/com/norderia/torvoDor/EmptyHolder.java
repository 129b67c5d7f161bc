/*
 * Declares an empty final class with no members.
 */
package com.norderia.torvoDor;

public final class EmptyHolder {
}
