/*
 * Four event category constants; no fields or methods are declared.
 */
package com.norderia.torvoDor.service;

public enum EventType {
	General, FCW, LDW, AccEvent;
}
