package com.norderia.torvoDor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Surface;

import com.norderia.torvoDor.R;
import com.norderia.torvoDor.ui.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class VideoRecorder implements MediaRecorder.OnInfoListener {
	private UpdateListener callback;
	private MediaRecorder recorder;
	private boolean highQuality;
	private int videoWidth = 640;
	private int videoHeight = 480;
	private int maxSizeMb;
	private int maxDurationMin;
	private String outputPath;

	public VideoRecorder(final UpdateListener cb, final Context c) {
		callback = cb;

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		highQuality = settings.getString("video_quality", c.getString(R.string.video_quality_high)).equals(c.getString(R.string.video_quality_high));

		final String[] resolution = settings.getString("video_resolution", "640x480").split("x");
		if (resolution.length == 2)
			try {
				videoWidth = Integer.parseInt(resolution[0]);
				videoHeight = Integer.parseInt(resolution[1]);
			} catch (final Exception ex) {

			}

		try {
			maxSizeMb = Integer.parseInt(settings.getString("video_max_size", "0"));
		} catch (final Exception ex) {

		}

		try {
			maxDurationMin = Integer.parseInt(settings.getString("video_max_duration", "0"));
		} catch (final Exception ex) {

		}
	}

	public final boolean isRecording() {
		return recorder != null;
	}

	public final String getOutputPath() {
		return outputPath;
	}

	public final void queryResolutions(final Camera.Parameters params) {
		if (Build.VERSION.SDK_INT < 14)
			return;

		final List<Camera.Size> sizes = params.getSupportedVideoSizes();
		if (sizes == null)
			return;

		Collections.sort(sizes, new SizeWidthComparator(this));

		final List<String> resolutions = new ArrayList<String>();
		for (final Camera.Size size : sizes)
			if (size.width < 1000 && size.width > size.height)
				resolutions.add(String.format(Locale.US, "%dx%d", size.width, size.height));

		SettingsActivity.defaultValues = new CharSequence[resolutions.size()];
		SettingsActivity.defaultValues = resolutions.toArray(SettingsActivity.defaultValues);
	}

	public final boolean start(final Camera c, final Surface preview, final File outDir, final boolean flip, final double latitude, final double longitude) {
		if (isRecording() || Build.VERSION.SDK_INT < 14)
			return false;

		try {
			final Time t = new Time();
			t.set(System.currentTimeMillis());

			final String name = String.format("Recording-%d.%02d.%02d-%02d.%02d.%02d.mp4", t.year, 1 + t.month, t.monthDay, t.hour, t.minute, t.second);
			outputPath = new File(outDir, name).getPath();

			c.setPreviewCallbackWithBuffer(null);
			c.unlock();

			recorder = new MediaRecorder();
			recorder.setCamera(c);
			recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			if (highQuality)
				recorder.setVideoEncodingBitRate(3000000);
			recorder.setOutputFile(outputPath);
			recorder.setVideoSize(videoWidth, videoHeight);
			if (maxDurationMin > 0)
				recorder.setMaxDuration(maxDurationMin * 60 * 1000);
			if (maxSizeMb > 0)
				recorder.setMaxFileSize((long) maxSizeMb * 1024 * 1024);
			recorder.setOnInfoListener(this);
			recorder.setPreviewDisplay(preview);
			recorder.setOrientationHint(flip ? 180 : 0);
			if (latitude != 0 || longitude != 0)
				recorder.setLocation((float) latitude, (float) longitude);
			recorder.prepare();
			recorder.start();

			return true;
		} catch (final Exception ex) {
			// A failed setup leaves no recorder behind and gives the camera back.
			if (recorder != null)
				recorder.release();
			recorder = null;
			c.lock();
		}

		return false;
	}

	public final boolean stop(final Camera c) {
		if (!isRecording() || Build.VERSION.SDK_INT < 14)
			return false;

		try {
			recorder.stop();
			recorder.reset();
			recorder.release();
			recorder = null;
			c.reconnect();
			return true;
		} catch (final Exception ex) {
			// A failed stop still releases the recorder, so a new recording can start.
			if (recorder != null)
				recorder.release();
			recorder = null;
		}

		return false;
	}

	@Override
	public final void onInfo(final MediaRecorder mr, final int what, final int extra) {
		// 800/801: maximum duration or file size reached
		if (isRecording() && (what == 800 || what == 801))
			callback.onUpdate();
	}
}
