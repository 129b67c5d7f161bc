/*
 * Sorts camera sizes by ascending width only, so sizes of equal width compare as equal whatever
 * their heights.
 */
package com.norderia.torvoDor.service;

import android.hardware.Camera;

import java.util.Comparator;

final class SizeWidthComparator implements Comparator<Camera.Size> {
	final VideoRecorder owner;

	SizeWidthComparator(VideoRecorder videorecorder) {
		owner = videorecorder;
	}

	@Override
	public final int compare(Camera.Size size, Camera.Size size1) {
		return size.width - size1.width;
	}
}
