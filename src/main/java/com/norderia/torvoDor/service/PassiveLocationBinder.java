/*
 * Binder that only carries the service instance, which same-package code reads from the field
 * after binding.
 */
package com.norderia.torvoDor.service;

import android.os.Binder;

/**
 * Hands the PassiveLocationService to same-package code that binds locally.
 */
public final class PassiveLocationBinder extends Binder {
	
	final PassiveLocationService service;
	
	public PassiveLocationBinder(PassiveLocationService service) {
		this.service = service;
	}
}
