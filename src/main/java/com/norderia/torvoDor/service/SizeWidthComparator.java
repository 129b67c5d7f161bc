package com.norderia.torvoDor.service;

import java.util.Comparator;

/**
 * Orders camera sizes by ascending width; the owner takes no part in the comparison.
 */
final class SizeWidthComparator implements Comparator {
	final VideoRecorder owner;

	SizeWidthComparator(VideoRecorder videorecorder) {
		owner = videorecorder;
	}

	@Override
	public final int compare(Object obj, Object obj1) {
		android.hardware.Camera.Size size = (android.hardware.Camera.Size) obj;
		android.hardware.Camera.Size size1 = (android.hardware.Camera.Size) obj1;
		return size.width - size1.width;
	}
}
