/*
 * Names the three trip measures a display can show: time, distance and speed.
 */
package com.norderia.torvoDor.ui;

enum TripMetric {
    Time, Distance, Speed
}
