/*
 * Orders camera preview sizes for DetectorService: usable sizes come first, a wider aspect ratio
 * sorts before a narrower one, and for equal ratios the larger width comes first.
 */
package com.norderia.torvoDor.service;

import android.hardware.Camera;

import java.util.Comparator;

final class PreviewSizeComparator implements Comparator<Camera.Size> {
	final DetectorService service;

	PreviewSizeComparator(DetectorService detectorservice) {
		service = detectorservice;
	}

	@Override
	public final int compare(Camera.Size size, Camera.Size size1) {
		if (unusable(size))
			return unusable(size1) ? 0 : 1;
		if (unusable(size1))
			return -1;
		float aspect = (float) size.width / size.height;
		float aspect1 = (float) size1.width / size1.height;
		// Aspects are compared with exact float equality, so only identical ratios fall back to
		// width.
		if (aspect == aspect1)
			return size1.width - size.width;
		if (aspect > aspect1)
			return -1;
		else
			return 1;
	}

	private static boolean unusable(Camera.Size size) {
		// Unusable means null, wider than 960, shorter than 480, or wider than 16:9. For example,
		// 1280x720 fails on width and 800x480 passes; 854x480 fails because 854*9=7686 exceeds
		// 480*16=7680.
		return size == null || size.width > 960 || size.height < 480 || size.width * 9 > size.height * 16;
	}
}
