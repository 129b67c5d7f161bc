/*
 * Shared moving averages over windows of 3, 10 and 100 samples, held statically so any code can
 * feed and read them.
 */
package com.norderia.torvoDor.data;

public final class MovingAverages 
{
	public static MovingAverage shortAverage = new MovingAverage(10);
	public static MovingAverage longAverage = new MovingAverage(100);
	public static MovingAverage veryShortAverage = new MovingAverage(3);
}
