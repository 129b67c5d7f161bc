/*
 * Holds one stop, stamped by Statistics.beginStop and given its duration, then listed, by endStop.
 */
package com.norderia.torvoDor.data;

public final class Stop
{
	final Statistics owner;

	public Stop(Statistics owner)
	{
		this.owner = owner;
	}

    public int timestamp;
    public int duration; // in millis
}
