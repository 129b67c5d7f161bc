package com.norderia.torvoDor.service;

import android.os.Binder;

/**
 * Hands the PassiveLocationService to same-package code that binds locally.
 */
public final class LocalBinder2 extends Binder {
	
	final PassiveLocationService service;
	
	public LocalBinder2(PassiveLocationService service) {
		this.service = service;
	}
}
