/*
 * Holds the view ids of the voucher text field and the submit button, looked up by the voucher
 * screen.
 */
package com.torvodor.mysafedrive.voucher;

	public final class ViewIds {
		public static final int submitButtonId = 2131427762;
		public static final int voucherInputId = 2131427761;
	}
