/*
 * Holds one SoundPool, created by initialize only when the sound setting is on. It uses the
 * builder API on Lollipop and later and the older constructor before that. loadSound and playSound
 * do nothing and return 0 while no pool exists, so initialize must run first. release frees the
 * pool and returns to that state.
 */
package org.ixrara.bubblelevel;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {

  private SoundPool soundPool;

  @TargetApi(21)
  private void createModernSoundPool () {
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    soundPool = new SoundPool.Builder()
        .setAudioAttributes(audioAttributes)
        .build();
  }

  private void createLegacySoundPool () {
    // Allows one stream at a time; the last argument is the sample-rate converter quality.
    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
  }

  public int playSound (int soundId) {
    int result = 0;
    if (soundId > 0 && soundPool != null) {
      // Full left and right volume, priority 1, no looping, normal rate; the returned stream id is
      // 0 on failure.
      result = soundPool.play(soundId, 1, 1, 1, 0, 1f);
    }
    return result;
  }

  public int loadSound (Context context, int res, int priority) {
    int result = 0;
    if (soundPool != null) {
      result = soundPool.load(context, res, priority);
    }
    return result;
  }

  public void release () {
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }

  public void initialize (Context context) {
    if (!SettingsStore.getInstance(context).isSound())
      return;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      createLegacySoundPool();
    } else {
      createModernSoundPool();
    }
  }

}
