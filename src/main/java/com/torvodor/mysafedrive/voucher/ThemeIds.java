/*
 * Holds the theme resource id used to style the voucher error dialogs.
 */
package com.torvodor.mysafedrive.voucher;

	public final class ThemeIds {
		public static final int themeId = 2131492865;
	}
