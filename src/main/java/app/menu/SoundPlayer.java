package app.menu;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.dorreza.escoba.R;

/**
 * One SoundPool for the whole process, holding the game's short sounds: sound id n plays
 * R.raw.sound<n>. Use: create, load, prepare, then play; release frees it.
 */
public class SoundPlayer {
	private static final int[] SOUND_IDS = {1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 15};
	private static final int[] SOUND_RESOURCES = {R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4,
			R.raw.sound5, R.raw.sound6, R.raw.sound10, R.raw.sound11, R.raw.sound12, R.raw.sound13,
			R.raw.sound14, R.raw.sound15};

	private static SoundPool pool = null;
	/**
	 * Sound id to the pool's sample id.
	 */
	private static final SparseIntArray samples = new SparseIntArray();

	public static synchronized void create() {
		release();
		pool = new SoundPool.Builder()
				.setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
				.build();
	}

	/**
	 * Queues every sound for decoding; SoundPool decodes them in the background.
	 */
	public static synchronized void load(Context context) {
		for (int i = 0; i < SOUND_IDS.length; i++)
			samples.put(SOUND_IDS[i], pool.load(context, SOUND_RESOURCES[i], 1));
	}

	/**
	 * Nothing is left to do: load has queued every sound.
	 */
	public static synchronized void prepare() {
	}

	/**
	 * True once the sounds are queued, so callers do not load them again.
	 */
	public static synchronized boolean isLoaded() {
		return samples.size() > 0;
	}

	public static synchronized boolean isActive() {
		return pool != null;
	}

	/**
	 * volume from 0 to 1 on both channels. An id with no sound plays nothing.
	 */
	public static synchronized void play(int id, float volume) {
		int sample = samples.get(id);
		if (sample != 0)
			pool.play(sample, volume, volume, 1, 0, 1.0f);
	}

	public static synchronized void release() {
		if (pool != null)
			pool.release();
		pool = null;
		samples.clear();
	}
}
