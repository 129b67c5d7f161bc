/*
 * Declares an empty final class with no members or behavior.
 */
package com.torvodor.mysafedrive.voucher;

	public final class EmptyHolder {
	}
