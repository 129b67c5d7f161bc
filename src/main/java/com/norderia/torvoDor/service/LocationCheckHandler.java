/*
 * Runs a self-rescheduling check that flushes PassiveLocationService's collected trip locations.
 * Each pass sends and clears the locations once no sample has arrived for more than
 * restartIntervalMs, then queues the next pass. The loop runs only after a first timeoutWhat
 * message is sent from outside.
 */
package com.norderia.torvoDor.service;

import android.os.Handler;
import android.os.Message;

import com.norderia.torvoDor.DebugLog;

final class LocationCheckHandler extends Handler {
	
	private final PassiveLocationService owner;
	
	LocationCheckHandler(PassiveLocationService owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (DebugLog.verboseLogging) {
			// The log fields are trip present, locations present, and 1 when the quiet interval
			// has passed.
			DebugLog.log(String.format("PLS,Check,%d,%d,%d",
					owner.trip != null ? 1 : 0,
					owner.trip != null && !owner.trip.locations.isEmpty() ? 1 : 0,
					System.nanoTime() / 1000000 - owner.lastSampleTime <= PassiveLocationService.restartIntervalMs ? 0 : 1));
		}
		// Flush the collected locations once no new sample arrived for a full interval
		if (owner.trip != null && !owner.trip.locations.isEmpty() && System.nanoTime() / 1000000 - owner.lastSampleTime > PassiveLocationService.restartIntervalMs) {
			owner.trip.send(owner);
			owner.trip.locations.clear();
		}
		// Rescheduled on every pass, whatever message arrived, so one initial message keeps the
		// loop going until it is removed.
		sendEmptyMessageDelayed(PassiveLocationService.timeoutWhat, PassiveLocationService.restartIntervalMs);
	}
}
