/**
 * Declares a sound player's contract: load sounds with per-sound group, priority and loop
 * settings, then play, stop, mute, pause, resume or stop them all.
 */
public interface SoundEngine {
	int getMaxPlaying();
	void load(Object sourceNames, int[] groups, int[] priorities,
			int[] loopCounts, int[] types) throws IllegalArgumentException;
	int getSoundCount() throws Exception;
	void play(int soundNum, boolean doRestart);
	void stop(int soundNum);
	void setMute(boolean muteIt, int[] soundNums) throws IllegalArgumentException;
	void pause();
	void resume();
	void stopAll();
}
