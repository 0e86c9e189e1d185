package javazoom.jl.player;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;

/**
 * The <code>AudioDevice</code> interface is implemented by
 * all classes that allow audio to be played in some manner.
 * 
 */

public interface AudioDevice
{
	/**
	 * Retrieves the number of milliseconds
	 * of audio have been written to this device
	 * since it was created.
	 */
	int getPosition();
	
	/**
	 * Opens the audio device.
	 * The audio device must be open before
	 * samples are written to it.
	 */
	void open(Decoder decoder) throws JavaLayerException;
	
	/**
	 * Returns <code>true</code> if this audio device is open.
	 * The device is open between successful calls
	 * to its open() and close() methods.
	 */
	boolean isOpen();
	
	/**
	 * Plays the specified audio samples.
	 */
	void write(short[] samples, int offs, int len) throws JavaLayerException;
	
	/**
	 * Closes the audio device.
	 */
	void close();
	
	/**
	 * Flushes any audio samples waiting to be
	 * played. This method blocks until
	 * all pending samples have been played.
	 */
	void flush();
}
