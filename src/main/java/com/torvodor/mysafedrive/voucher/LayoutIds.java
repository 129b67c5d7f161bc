/*
 * Holds the layout resource id that the voucher screen inflates when no voucher is stored.
 */
package com.torvodor.mysafedrive.voucher;

	public final class LayoutIds {
		public static final int mainLayoutId = 2130903062;
	}
