/*
 * Carries one fetch's parsed weather to the handler; temperature stays -273.15 when it is never
 * parsed.
 */
package com.norderia.torvoDor.background;

public final class WeatherResult
{
	final WeatherFetcher fetcher;

	public float temperature;
	public int iconRes;
	public String description;
	public String locality;
	public String country;

	public WeatherResult(WeatherFetcher fetcher)
	{
		this.fetcher = fetcher;
		this.temperature = -273.15f;
	}
}
