/*
 * Holds one process-wide sound setup. initialize fetches the AudioManager, loads eight cue samples
 * into a single-stream pool and records the music stream's maximum volume, and it must run before
 * any play or speakerphone method. The speed, turn, camera, lane and stop cues first push the
 * music stream to maximum and schedule a restore through restoreHandler and VolumeRestoreCallback,
 * which share savedVolume and volumeControlEnabled. A second pool is used only for the startup
 * sound. Speakerphone routing is switched on only when no wired headset or A2DP device is in use.
 */
package com.norderia.torvoDor;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

public final class SoundPlayer {
  static AudioManager audioManager = null;
  private static SoundPool soundPool = null;
  private static int beepId = 0;
  private static int alertId = 0;
  private static int warningId = 0;
  private static int speedId = 0;
  private static int turnId = 0;
  private static int cameraId = 0;
  private static int laneId = 0;
  private static int stopId = 0;
  private static int maxVolume = 0;
  /**
   * Integer.MIN_VALUE marks that no volume is waiting to be restored; VolumeRestoreCallback sets
   * it back to this value after restoring.
   */
  static int savedVolume = Integer.MIN_VALUE;
  static boolean volumeControlEnabled = true;
  private static boolean speakerphoneForced = false;
  private static SoundPool startupPool = null;
  
  /**
   * Created when the class loads, so it is bound to the Looper of that thread, and the delayed
   * restore message runs there.
   */
  private static Handler restoreHandler = new Handler(new VolumeRestoreCallback());

  public static void initialize(Context context) {
    // Later calls do nothing, so the samples are loaded only once per process.
    if (audioManager == null) {
      audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      // With only one stream, starting a cue while another is playing stops the older one, because
      // every cue uses the same priority.
      soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
      beepId = soundPool.load(context, SoundResources.beep, 1);
      alertId = soundPool.load(context, SoundResources.alert, 1);
      warningId = soundPool.load(context, SoundResources.warning, 1);
      speedId = soundPool.load(context, SoundResources.speed, 1);
      turnId = soundPool.load(context, SoundResources.turn, 1);
      cameraId = soundPool.load(context, SoundResources.camera, 1);
      laneId = soundPool.load(context, SoundResources.lane, 1);
      stopId = soundPool.load(context, SoundResources.stop, 1);
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
  }

  public static void setVolumeControlEnabled(boolean enabled) {
    volumeControlEnabled = enabled;
  }

  public static void playBeep() {
    soundPool.play(beepId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playAlert() {
    soundPool.play(alertId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playWarning() {
    soundPool.play(warningId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playSpeed() {
    raiseVolumeTemporarily();
    soundPool.play(speedId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playTurn() {
    raiseVolumeTemporarily();
    soundPool.play(turnId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playCamera() {
    raiseVolumeTemporarily();
    soundPool.play(cameraId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playLane() {
    raiseVolumeTemporarily();
    soundPool.play(laneId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  public static void playStop() {
    raiseVolumeTemporarily();
    soundPool.play(stopId, 1.0F, 1.0F, 1, 0, 1.0F);
  }

  // Loads a sound into a separate pool and plays it as soon as loading completes. The pool of the
  // previous call is released.
  public static void preloadSound(Context context) {
    if (startupPool != null)
      startupPool.release();
    startupPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
    startupPool.setOnLoadCompleteListener(new SoundLoadListener());
    startupPool.load(context, SoundResources.startup, 1);
  }

  public static boolean isNoAudioRouteActive() {
    return (audioManager != null) && 
      (!audioManager.isSpeakerphoneOn()) && 
      (!audioManager.isBluetoothA2dpOn()) && 
      (!audioManager.isWiredHeadsetOn());
  }

  /**
   * The flag records that this class turned the speakerphone on, so disableSpeakerphone only
   * undoes a change made here and leaves a user's own setting alone.
   */
  public static void enableSpeakerphone() {
    if (!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
      audioManager.setSpeakerphoneOn(true);
      speakerphoneForced = true;
    }
  }

  public static void disableSpeakerphone() {
    if (speakerphoneForced) {
      audioManager.setSpeakerphoneOn(false);
      speakerphoneForced = false;
    }
  }

  // Sets the music stream to maximum volume; the previous volume is restored one second later.
  private static void raiseVolumeTemporarily() {
    if (volumeControlEnabled && 
      !audioManager.isBluetoothA2dpOn() && 
      !audioManager.isWiredHeadsetOn()) {
      // Only the first raise in a burst saves the volume. With volume 5 and maximum 15, two cues
      // 300 ms apart save 5 once rather than the raised 15. The removeMessages call then moves the
      // single restore to one second after the second cue.
      if (savedVolume == Integer.MIN_VALUE) {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      }
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
      restoreHandler.removeMessages(0);
      restoreHandler.sendEmptyMessageDelayed(0, 1000L);
    }
  }
}
