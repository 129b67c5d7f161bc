package com.norderia.torvoDor.service;

import java.util.Comparator;

/**
 * Usable sizes (width at most 960, height at least 480, no wider than 16:9) sort first, widest
 * aspect then larger width; 960x540 precedes 640x480.
 */
final class PreviewSizeComparator implements Comparator {
	final DetectorService service;

	PreviewSizeComparator(DetectorService detectorservice) {
		service = detectorservice;
	}

	@Override
	public final int compare(Object obj, Object obj1) {
		android.hardware.Camera.Size size = (android.hardware.Camera.Size) obj;
		android.hardware.Camera.Size size1 = (android.hardware.Camera.Size) obj1;
		if (unusable(size))
			return unusable(size1) ? 0 : 1;
		if (unusable(size1))
			return -1;
		float f = (float) size.width / (float) size.height;
		float f1 = (float) size1.width / (float) size1.height;
		if (f == f1)
			return size1.width - size.width;
		if (f > f1)
			return -1;
		else
			return 1;
	}

	private static boolean unusable(android.hardware.Camera.Size size) {
		return size == null || size.width > 960 || size.height < 480 || size.width * 9 > size.height * 16;
	}
}
