/*
 * Handles the delayed message from SoundPlayer.raiseVolumeTemporarily: it puts back the saved
 * music volume and clears savedVolume, so the next cue captures the volume afresh.
 */
package com.norderia.torvoDor;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

final class VolumeRestoreCallback implements Handler.Callback {
	@Override
	public final boolean handleMessage(Message msg) {
		if (SoundPlayer.volumeControlEnabled
				&& SoundPlayer.savedVolume != Integer.MIN_VALUE) {
			SoundPlayer.audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, SoundPlayer.savedVolume, 0);
			SoundPlayer.savedVolume = Integer.MIN_VALUE;
		}

		return false;
	}
}
