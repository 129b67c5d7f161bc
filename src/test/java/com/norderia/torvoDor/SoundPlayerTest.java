/*
 * Taps the speed sample in the full introduction and checks that SoundPlayer turns the music
 * stream up to its maximum while playing, then restores the earlier volume after one second.
 */
package com.norderia.torvoDor;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import com.norderia.torvoDor.intro.FullIntroActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	@Test
	public void aSampleSoundPlaysAtFullVolumeForOneSecond() {
		// As in a new process: an earlier test may have left a raised volume waiting to be restored.
		SoundPlayer.savedVolume = Integer.MIN_VALUE;
		FullIntroActivity full = Robolectric.buildActivity(FullIntroActivity.class).setup().get();
		full.findViewById(ViewIds.nextButton).performClick();
		AudioManager audio = SoundPlayer.audioManager;
		// A volume below the maximum, so that both the raise and the restore show up.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		full.findViewById(ViewIds.speedSoundItem).performClick();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Advancing the main looper by one second runs the delayed restore.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
