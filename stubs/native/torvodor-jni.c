/*
 * Stand-in for the native library norderia-torvodor-jni (the static native methods of
 * com.norderia.torvoDor.service.DetectorService): NV21 conversion, a plain lane and vehicle
 * detector on the luma plane, and licence/integrity entry points that never pass.
 */
#include <jni.h>
#include <math.h>

#define FN(name) Java_com_norderia_torvoDor_service_DetectorService_##name

/* ManualCalibration values; 0 means not calibrated. */
static float horizontalViewAngle, targetVehicleWidth;
static int horizonX, horizonY;

/* Vehicle distance of the previous analysed frame, for the time to collision. */
static float lastDistance;

JNIEXPORT void JNICALL FN(Prepare)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(Finalize)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(ResetVehicleTracking)(JNIEnv *env, jclass cls) {
	lastDistance = 0;
}

JNIEXPORT void JNICALL FN(ManualCalibration)(JNIEnv *env, jclass cls, jfloat height, jfloat hAngle,
		jfloat vAngle, jint hX, jint hY, jint cropStartX, jint cropStartY, jint cropEndX, jint cropEndY,
		jint laneLeftX, jint laneRightX, jint toleranceX, jint toleranceY, jboolean trackCars,
		jboolean trackMotorcycles, jboolean trackPedestrians, jboolean enableTsr,
		jboolean suppressNonCarOnNight, jfloat vehicleWidth, jfloat selfVehicleWidth, jboolean bikeMode) {
	horizontalViewAngle = hAngle;
	horizonX = hX;
	horizonY = hY;
	targetVehicleWidth = vehicleWidth;
}

static int clamp(int v) {
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* Full-range NV21 pixel (x, y) as opaque ARGB: luma plane, then interleaved V,U per 2x2 block. */
static jint argb(const unsigned char *p, int w, int h, int x, int y) {
	const unsigned char *vu = p + w * h + (y >> 1) * w + (x & ~1);
	int l = p[y * w + x], v = vu[0] - 128, u = vu[1] - 128;
	int r = clamp(l + ((359 * v) >> 8));
	int g = clamp(l - ((88 * u + 183 * v) >> 8));
	int b = clamp(l + ((454 * u) >> 8));
	return (jint) (0xff000000u | (r << 16) | (g << 8) | b);
}

/* Converts w x h NV21 into dw x dh ARGB (nearest neighbour), turned 180 degrees when swap. */
static void convert(JNIEnv *env, jbyteArray yuv, int w, int h, jintArray rgb, int dw, int dh, jboolean swap) {
	if (w <= 0 || h <= 0 || dw <= 0 || dh <= 0
			|| (*env)->GetArrayLength(env, yuv) < w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)
			|| (*env)->GetArrayLength(env, rgb) < dw * dh)
		return;
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	jint *out = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);
	for (int ty = 0; ty < dh; ty++)
		for (int tx = 0; tx < dw; tx++) {
			int i = swap ? (dh - 1 - ty) * dw + (dw - 1 - tx) : ty * dw + tx;
			out[i] = argb(p, w, h, tx * w / dw, ty * h / dh);
		}
	(*env)->ReleasePrimitiveArrayCritical(env, rgb, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, p, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(YUVtoRGB)(JNIEnv *env, jclass cls, jbyteArray yuv, jint w, jint h, jintArray rgb, jboolean swap) {
	convert(env, yuv, w, h, rgb, w, h, swap);
}

/* The caller sizes rgb as smallWidth x (smallWidth * h / w); both come back from its length. */
JNIEXPORT void JNICALL FN(CreateSnapshot)(JNIEnv *env, jclass cls, jbyteArray yuv, jint w, jint h, jintArray rgb, jboolean swap) {
	if (w <= 0 || h <= 0)
		return;
	int n = (*env)->GetArrayLength(env, rgb);
	int dw = (int) (sqrt((double) n * w / h) + 0.5);
	if (dw > 0)
		convert(env, yuv, w, h, rgb, dw, n / dw, swap);
}

static double meanLuma(const unsigned char *p, int n) {
	double sum = 0;
	for (int i = 0; i < n; i++)
		sum += p[i];
	return n > 0 ? sum / n : 0;
}

JNIEXPORT jint JNICALL FN(IsBlackImage)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h) {
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h)
		return 0;
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	double mean = meanLuma(p, w * h);
	(*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);
	return mean < 16 ? 1 : 0;
}

/* Luma at (x, y) of the upright picture: a flipped camera delivers it turned 180 degrees. */
static const unsigned char *lumaPlane;
static int lumaW, lumaH, lumaFlip;

static int luma(int x, int y) {
	return lumaFlip ? lumaPlane[(lumaH - 1 - y) * lumaW + (lumaW - 1 - x)] : lumaPlane[y * lumaW + x];
}

/* Centre of the first bright run (above thr) met going from x by step, or -1. Runs wider than
 * maxWidth are not lane lines. */
static int brightRun(int x, int y, int step, int thr, int maxWidth) {
	while (x >= 0 && x < lumaW && luma(x, y) <= thr)
		x += step;
	int start = x;
	while (x >= 0 && x < lumaW && luma(x, y) > thr)
		x += step;
	int width = (x - start) * step;
	return width >= 2 && width <= maxWidth ? (start + x - step) / 2 : -1;
}

/*
 * State slots (DetectorService.onPreviewFrame): 0 night flag, 1 vehicle distance (m), 2 time to
 * collision (s), 3 error, 4 vehicle x, 5 left lane x, 6 horizon y, 7 vanishing point x, 8 right
 * lane x, 9 hood row (input), 10 holdFrame, 11 lane offset, 12 sign type (input is
 * TrafficSignType.NotRecognized, ordinal 32, and stays), 13 sign value, 14 sign extent.
 * Coordinates are those of the upright picture; 0 means not found.
 */
JNIEXPORT void JNICALL FN(AnalyzeImage)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h,
		jfloat fps, jint speed, jint bearingRate, jboolean flipped, jfloatArray state) {
	float s[15];
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h || (*env)->GetArrayLength(env, state) < 15)
		return;
	(*env)->GetFloatArrayRegion(env, state, 0, 15, s);
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	lumaPlane = p;
	lumaW = w;
	lumaH = h;
	lumaFlip = flipped;

	double mean = meanLuma(p, w * h);
	int night = mean < 50;
	int hood = s[9] > h / 4 && s[9] <= h ? (int) s[9] : h;
	int horizon = horizonY > 0 ? horizonY : h / 2;
	if (horizon >= hood)
		horizon = hood / 2;

	/* Lanes: the bright runs nearest the centre in the rows just above the hood line. */
	int band = h / 16 > 4 ? h / 16 : 4, left = 0, right = 0, nl = 0, nr = 0;
	for (int y = hood - band; y < hood; y++) {
		int sum = 0;
		for (int x = 0; x < w; x++)
			sum += luma(x, y);
		int thr = sum / w + 48;
		int l = brightRun(w / 2 - 1, y, -1, thr, w / 8), r = brightRun(w / 2, y, 1, thr, w / 8);
		if (l >= 0) { left += l; nl++; }
		if (r >= 0) { right += r; nr++; }
	}
	left = nl >= band / 2 ? left / nl : 0;
	right = nr >= band / 2 ? right / nr : 0;
	/* Lane offset in tenths of the lane width that the lane midpoint lies left of the image
	 * centre: > 0 when the car drifts right, as DetectorService reads it (its +-3 is centred). */
	int offset = 0;
	if (left > 0 && right > left)
		offset = (int) lroundf(10.0f * (w / 2 - (left + right) / 2.0f) / (right - left));

	/* Vehicle: the widest dark run (below half the mean luma) crossing the centre band, between
	 * horizon and hood. */
	float distance = 0, ttc = 0;
	int vehicleX = 0;
	if (!night) {
		int dark = (int) (mean / 2), widest = 0, rows = 0;
		for (int y = horizon; y < hood; y++) {
			int best = 0, bestX = 0;
			for (int x = w / 4; x < 3 * w / 4; x++) {
				if (luma(x, y) >= dark)
					continue;
				int a = x, b = x;
				while (a > 0 && luma(a - 1, y) < dark)
					a--;
				while (b < w - 1 && luma(b + 1, y) < dark)
					b++;
				if (b - a + 1 > best) {
					best = b - a + 1;
					bestX = (a + b) / 2;
				}
				x = b;
			}
			if (best >= w / 32 && best < w * 9 / 10) {
				rows++;
				if (best > widest) {
					widest = best;
					vehicleX = bestX;
				}
			}
		}
		if (rows >= 3) {
			/* Pinhole model; without calibration the view is taken as 54.4 degrees wide, the
			 * default of DebugLog.horizontalFovDegrees. */
			float angle = horizontalViewAngle > 0 ? horizontalViewAngle : 54.4f;
			float width = targetVehicleWidth > 0 ? targetVehicleWidth : 1.55f;
			float focal = (w / 2.0f) / tanf(angle * (float) M_PI / 360.0f);
			distance = width * focal / widest;
			if (lastDistance > distance && fps > 0)
				ttc = distance / ((lastDistance - distance) * fps);
		} else {
			vehicleX = 0;
		}
	}
	lastDistance = distance;
	(*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);

	s[0] = night;
	s[1] = distance;
	s[2] = ttc;
	s[3] = 0;
	s[4] = vehicleX;
	s[5] = left;
	s[6] = horizon;
	s[7] = horizonX > 0 ? horizonX : w / 2;
	s[8] = right;
	s[9] = hood;
	s[10] = 0;
	s[11] = offset;
	s[13] = 0;
	s[14] = 0;
	(*env)->SetFloatArrayRegion(env, state, 0, 15, s);
}

/* Licence and integrity checks stay in force: none of these ever returns its success value. */
JNIEXPORT jint JNICALL FN(GenerateKey)(JNIEnv *env, jclass cls, jstring userId, jstring email, jstring version, jint rnd, jbyteArray out) {
	return 0;
}

JNIEXPORT void JNICALL FN(EncodeVoucher)(JNIEnv *env, jclass cls, jstring userId, jstring voucher) {
}

JNIEXPORT jint JNICALL FN(Verify)(JNIEnv *env, jclass cls, jbyteArray key) {
	return 0;
}

JNIEXPORT jint JNICALL FN(Check)(JNIEnv *env, jclass cls, jint crc) {
	return 0;
}
