/*
 * A Binder that returns the DetectorService it was built with, giving in-process clients direct
 * access to it.
 */
package com.norderia.torvoDor.service;

import android.os.Binder;

public final class LocalBinder extends Binder {
	final DetectorService service;

	public LocalBinder(DetectorService detectorservice) {
		super();
		service = detectorservice;
	}

	public final DetectorService getService() {
		return service;
	}
}
