/*
 * An Activity subclass that adds no members, so it inherits all Activity behavior.
 */
package com.norderia.torvoDor.service;

import android.app.Activity;

public class AnalyticsSession extends Activity {
}
