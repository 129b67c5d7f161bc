/*
 * Runs as a background thread that turns a latitude and longitude into a place name and current
 * weather, then hands a WeatherResult to the UI handler. The constructor fills a table from
 * weather condition code to drawable id. run geocodes the point, downloads the weather JSON and
 * scans it for temperature, condition code and description. Whatever step fails or finds nothing,
 * the result built so far is still posted as a ViewIds.weatherUpdate message. Calling clear before
 * run finishes stops that message from being sent.
 */
package com.norderia.torvoDor.background;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.ViewIds;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class WeatherFetcher extends Thread
{
	private Context context;
	private Handler handler;
	private double longitude;
	private double latitude;
	/**
	 * Weather condition code to drawable id; a code missing from the table leaves the result's
	 * iconRes at 0.
	 */
	private HashMap<Integer, Integer> iconByCode;

	public WeatherFetcher(Context context, Handler handler, double longitude, double latitude)
	{
		this.context = context;
		this.handler = handler;
		this.longitude = longitude;
		this.latitude = latitude;

		/* Hardcoded icons for the weather codes */
		this.iconByCode = new HashMap<Integer, Integer>();

		/* Thunderstorms */
		this.iconByCode.put(200, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(201, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(202, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(210, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(211, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(212, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(221, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(230, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(231, DrawableIds.weatherThunderstorm);
		this.iconByCode.put(232, DrawableIds.weatherThunderstorm);

		/* Drizzle */
		this.iconByCode.put(300, DrawableIds.weatherLightRain);
		this.iconByCode.put(301, DrawableIds.weatherLightRain);
		this.iconByCode.put(302, DrawableIds.weatherLightRain);
		this.iconByCode.put(310, DrawableIds.weatherLightRain);
		this.iconByCode.put(311, DrawableIds.weatherLightRain);
		this.iconByCode.put(312, DrawableIds.weatherLightRain);
		this.iconByCode.put(321, DrawableIds.weatherLightRain);

		/* Rain */
		this.iconByCode.put(500, DrawableIds.weatherLightRain);
		this.iconByCode.put(501, DrawableIds.weatherRain);
		this.iconByCode.put(502, DrawableIds.weatherRain);
		this.iconByCode.put(503, DrawableIds.weatherRain);
		this.iconByCode.put(504, DrawableIds.weatherRain);
		this.iconByCode.put(511, DrawableIds.weatherRain);
		this.iconByCode.put(520, DrawableIds.weatherLightRain);
		this.iconByCode.put(521, DrawableIds.weatherRain);
		this.iconByCode.put(522, DrawableIds.weatherRain);

		/* Snow */
		this.iconByCode.put(600, DrawableIds.weatherLightSnow);
		this.iconByCode.put(601, DrawableIds.weatherSnow);
		this.iconByCode.put(602, DrawableIds.weatherSnow);
		this.iconByCode.put(611, DrawableIds.weatherSleet);
		this.iconByCode.put(621, DrawableIds.weatherSnow);

		/* Mist, smoke, haze, dust and fog */
		this.iconByCode.put(701, DrawableIds.weatherMist);
		this.iconByCode.put(711, DrawableIds.weatherSmoke);
		this.iconByCode.put(721, DrawableIds.weatherHaze);
		this.iconByCode.put(731, DrawableIds.weatherDust);
		this.iconByCode.put(741, DrawableIds.weatherFog);

		/* Clouds */
		this.iconByCode.put(800, DrawableIds.weatherClear);
		this.iconByCode.put(801, DrawableIds.weatherFewClouds);
		this.iconByCode.put(802, DrawableIds.weatherCloudy);
		this.iconByCode.put(803, DrawableIds.weatherCloudy);
		this.iconByCode.put(804, DrawableIds.weatherCloudy);

		/* Extreme */
		this.iconByCode.put(900, DrawableIds.weatherSmoke);
		this.iconByCode.put(901, DrawableIds.weatherRain);
		this.iconByCode.put(902, DrawableIds.weatherRain);
		this.iconByCode.put(903, DrawableIds.weatherCold);
		this.iconByCode.put(904, DrawableIds.weatherClear);
		this.iconByCode.put(905, DrawableIds.weatherWindy);
		this.iconByCode.put(906, DrawableIds.weatherCold);
	}

	@Override
	public final void run()
	{
		final WeatherResult result = new WeatherResult(this);

		try {
			/* Decode coordinates to country and locality */

			// Without a geocoder backend the lookup throws or returns null; the weather is still
			// fetched.
			try {
				// The US locale asks the geocoder for country and locality names in US English.
				Geocoder geocoder = new Geocoder(this.context, Locale.US);
				List<Address> addresses = geocoder.getFromLocation(this.latitude, this.longitude, 1);

				if (addresses != null && false == addresses.isEmpty()) {
					Address address = addresses.get(0);

					result.country = address.getCountryName();
					result.locality = address.getLocality();
				}
			} catch (Exception ignore) {
			}

			/* Obtain weather JSON */

			URL url = new URL(String.format(Locale.US, "http://openweathermap.org/data/2.1/find/city?lat=%f&lon=%f&cnt=1", this.latitude, this.longitude));
			InputStream in = url.openStream();
			byte[] buffer = new byte[4096];
			// Reads until the response ends or the buffer is full, so a response that arrives in
			// pieces is parsed whole; a field past 4096 bytes is not found and parsing stops there.
			int count = 0;
			try {
				int read;
				while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1)
					count += read;
			} finally {
				in.close();
			}
			// An empty body leaves the result blank, but this return still passes through finally,
			// so the handler gets a message.
			if (count == 0) {
				/* Empty response */
				return;
			}

			/* Read buffer into string, dropping line feeds */

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; i++) {
				if (buffer[i] != '\n') sb.append((char) buffer[i]);
			}
			String json = sb.toString();

			/* Extract data */

			int position = json.indexOf("\"temp\":");
			// Each early return below keeps the fields already set, and finally still posts that
			// partial result.
			if (-1 == position) return;

			// Skipping 7 characters, the length of "temp":, leaves the number first in the string;
			// the number ends at the next comma.
			json = json.substring(position + 7);
			position = json.indexOf(',');
			if (-1 == position) return;

			String value = json.substring(0, position);
			// For example, "temp":293.15, gives 293.15 - 273.15 = 20.0.
			result.temperature = Float.parseFloat(value) - 273.15f; // Convert from Kelvin to Celsius

			position = json.indexOf("\"weather\":");
			if (-1 == position) return;

			// The id is searched for only after "weather":, so it is the condition code inside
			// that entry rather than an id that comes earlier in the text; 10 is the key's length.
			json = json.substring(position + 10);
			position = json.indexOf("\"id\":");
			if (-1 == position) return;

			json = json.substring(position + 5);
			position = json.indexOf(',');
			if (-1 == position) return;

			// For example, "id":800, yields 800, which the table maps to weatherClear.
			value = json.substring(0, position);
			// A value that is not an integer throws here, and the catch still lets the temperature
			// already parsed be posted.
			final Integer icon = this.iconByCode.get(Integer.parseInt(value));
			if (icon != null) {
				result.iconRes = icon.intValue();
			}

			// The search continues after the id, so it reads the same weather entry; 15 skips the
			// key and its opening quote, and the value ends at the next quote.
			position = json.indexOf("\"description\":\"");
			if (-1 == position) return;

			json = json.substring(position + 15);
			position = json.indexOf('\"');
			if (-1 == position) return;

			result.description = json.substring(0, position);

		} catch (Exception ignore) {
			/* Silently ignore */
		} finally {
			// The handler is read into a local once, so a clear on another thread between the null
			// check and the send cannot leave the send with null.
			Handler handler = this.handler;
			if (handler != null) {
				Message.obtain(handler, ViewIds.weatherUpdate, result).sendToTarget();
			}
		}
	}

	/**
	 * Drops the Context and Handler so a running fetch stops holding them and, if this comes
	 * before run ends, posts no message.
	 */
	public final void clear()
	{
		this.context = null;
		this.handler = null;
	}
}
