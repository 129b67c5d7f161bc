/*
 * Preference screen ids kept as literal numbers rather than taken from R.
 */
package com.norderia.torvoDor;

/**
 * XML resources: the settings screen's developer preferences and its preferences.
 */
public final class XmlIds {
	public static final int developerPreferences = 2131034112;
	public static final int preferences = 2131034113;
}
