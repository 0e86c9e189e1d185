package javazoom.jl.player;

import javazoom.jl.decoder.JavaLayerException;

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
	 * Creates an instance of the named <CODE>AudioDevice</CODE> class,
	 * loaded by the given class loader (the system's when null).
	 */
	protected AudioDevice instantiate(ClassLoader loader, String name)
		throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// With a null loader, Class.forName uses the loader that defined this factory class.
		Class<?> cls = (loader == null) ? Class.forName(name) : loader.loadClass(name);
		// The named class needs an accessible no-argument constructor and must implement
		// AudioDevice. Otherwise newInstance throws or the cast fails.
		return (AudioDevice) cls.newInstance();
	}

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
