package com.norderia.torvoDor.service;

import com.norderia.torvoDor.DebugLog;

public final class DualSlotBuffer {
	private byte[] dataA;
	private byte[] dataB;
	private long timeA;
	private long timeB;

	public final void store(final byte[] buf) {
		if (timeA > timeB) {
			dataB = buf;
			timeB = System.nanoTime() / 1000000L;
			DebugLog.log(String.format("S,2,%d", timeB));
		} else {
			dataA = buf;
			timeA = System.nanoTime() / 1000000L;
			DebugLog.log(String.format("S,1,%d", timeA));
		}
	}

	public final byte[] select(final long t) {
		if (timeB == 0)
			return dataA;

		if (timeA > timeB)
			return timeA < t ? dataA : dataB;

		return timeB < t ? dataB : dataA;
	}

	public final void clear() {
		dataA = dataB = null;
		timeA = timeB = 0;
	}
}
