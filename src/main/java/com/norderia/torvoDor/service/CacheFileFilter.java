package com.norderia.torvoDor.service;

import java.io.File;
import java.io.FilenameFilter;

final class CacheFileFilter implements FilenameFilter {
	final ServerConnection server;
	
	CacheFileFilter(final ServerConnection p) {
		server = p;
	}
	
	@Override
	public final boolean accept(final File dir, final String filename) {
		return filename.endsWith(".dat") && filename.contains("-");
	}
}
