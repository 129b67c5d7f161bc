/*
 * Plays each sample once at full volume as soon as its SoundPool reports that loading has
 * finished.
 */
package com.norderia.torvoDor;

import android.media.SoundPool;

final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
	@Override
	public final void onLoadComplete(SoundPool pool, int soundId, int status) {
		pool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
	}
}
