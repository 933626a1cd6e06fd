package platform.core.sound;

import android.media.AudioAttributes;

/**
 * The app's sound output: one platform sound pool that the stage's sounds play through, and the
 * volume they play at.
 */
public class SoundManager {
    public final android.media.SoundPool pool;
    public float volume = 1;

    public SoundManager(int maxStreams) {
        // maxStreams caps how many sounds play at once through this pool; game usage and
        // sonification content mark them as short effects.
        pool = new android.media.SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }
}
