/*
 * The four alert kinds: red and yellow crash, LDW right and left.
 */
package com.norderia.torvoDor.ui;

public enum AlertType {
	RedCrashAlert,
	YellowCrashAlert,
	LDWRightAlert,
	LDWLeftAlert
}
