package audio.javazoom.jl.jl.player;

import audio.javazoom.jl.jl.decoder.JavaLayerException;

/**
 * A factory to create the AudioDevice to be used.
 * 
 */
public abstract class AudioDeviceFactory
{
	/**
	 * Creates a new instance of an <CODE>AudioDevice</CODE>.
	 */
	public abstract AudioDevice createAudioDevice() throws JavaLayerException;

	/**
	 * Returns the priority of this factory.
	 * @return The priority value. A high value indicates
	 * a higher priority.
	 */
	protected int priority()
	{
		return 100;
	}
}
