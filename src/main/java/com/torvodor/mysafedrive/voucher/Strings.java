/*
 * Collects the R.string ids used by the voucher screen under local names; because it lives in
 * another package, it imports R from com.norderia.torvoDor.
 */
package com.torvodor.mysafedrive.voucher;

import com.norderia.torvoDor.R;

/**
 * String resources of the voucher screen.
 */
public final class Strings {
	public static final int appName = R.string.app_name;
	public static final int close = R.string.close;
	public static final int flurryKey = R.string.flurry_id;
	public static final int invalidVoucherFormat = R.string.invalidVoucherFormat;
	public static final int networkError = R.string.networkError;
	public static final int noLicenseMessage = R.string.noLicenseMessage;
	public static final int secret = R.string.secret;
	public static final int voucherHint = R.string.voucherHint;
}
