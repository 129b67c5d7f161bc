/*
 * Keeps a fixed-size ring of the latest float samples with a running sum, giving the average of
 * the last capacity values and of all values ever added.
 */
package com.norderia.torvoDor.data;

public final class MovingAverage 
{
    private int capacity;
    private int count;
    private float[] samples;
    private float windowSum;
    private float totalSum;

    public MovingAverage(int capacity) 
    {
        this.capacity = capacity;
        this.samples = new float[capacity];
        this.count = 0;
        this.windowSum = 0f;
        this.totalSum = 0f;
    }

    public final boolean hasValues()
    {
    	return count > 0;
    }
    
    public final void add(float value) 
    {
        // The slot cycles with count; subtracting the old sample keeps windowSum equal to the last
        // capacity values, e.g. capacity 3 after 4,5,6,7 holds 5+6+7.
        int i = count++ % capacity;
        windowSum -= samples[i];
        samples[i] = value;
        windowSum += samples[i];
        totalSum += value;
    }

    public final float windowAverage() 
    {
    	if (count == 0) return 0;
        // Divides by count until the ring has filled.
        return (count < capacity) ? windowSum / count : windowSum / capacity;
    }

    public final float totalAverage() 
    {
    	if (count == 0) return 0;
    	return totalSum / count;
    }
}
