/*
 * Loads one sound resource into a single-stream SoundPool at construction and plays it on demand.
 * On Lollipop and later the pool is built for notification sounds; before that it uses the music
 * stream. A load-complete listener sets loaded, and playSound does nothing until then.
 */
package app.helper;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {
    private Context context;
    private SoundPool soundPool;
    private int soundId;
    private boolean loaded = false;
    private float volume;
    private int resId;

    public SoundPlayer(Context context, int resId) {
        this.context = context;
        this.resId = resId;
        loadSound();
    }

    private void loadSound() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            builder.setAudioAttributes(attrs);
            soundPool = builder.build();
        }

        // load returns the id that play needs; the sample may not be ready yet, and loaded tracks
        // that.
        soundId = soundPool.load(context, resId, 1);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: level 7 of a maximum 15 gives about 0.47. The value is used on every play, so
        // later volume changes are not picked up.
        volume = actualVolume / maxVolume;
    }

    public void playSound() {
        if (loaded) {
            // Same volume on both channels, priority 1, no loop (0) and normal rate 1f; a call
            // made before loading finishes is dropped, not queued.
            soundPool.play(soundId, volume, volume, 1, 0, 1f);
        }
    }
}
