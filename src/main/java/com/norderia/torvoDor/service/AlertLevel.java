/*
 * Declares eight constant values of AlertLevel, with no fields or methods.
 */
package com.norderia.torvoDor.service;

public enum AlertLevel {
	None, RedAlert, YellowAlert, LDWAlert, RedDist, YellowDist, GreenDist, NoDist;
}
