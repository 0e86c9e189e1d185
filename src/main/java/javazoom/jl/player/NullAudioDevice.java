package javazoom.jl.player;

/**
 * An audio device that does not play back sound, but silently 
 * consumes decoded samples.
 * 
 */

public class NullAudioDevice extends AudioDeviceBase
{
	/**
	 * Retrieves the number of milliseconds
	 * of audio that have been written so far.
	 */
	@Override
	public int getPosition()
	{
		// Always zero, however many samples have been written.
		return 0;
	}
}
