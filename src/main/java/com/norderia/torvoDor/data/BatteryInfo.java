/*
 * Holds one battery reading. Statistics.addBatteryInfo fills it, stamps it with milliseconds since
 * the run's clock base and appends it.
 */
package com.norderia.torvoDor.data;

public final class BatteryInfo
{
	final Statistics owner;

    public int timestamp;
    public float level; 
	public float temperature;
    public boolean charging;

	public BatteryInfo(Statistics owner)
	{
		this.owner = owner;
	}
}
