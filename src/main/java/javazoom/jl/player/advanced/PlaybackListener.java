package javazoom.jl.player.advanced;

/** 
 * A <code>PlaybackListener</code> can be registered to
 * receive notifications about playback.
 * 
 **/
public abstract class PlaybackListener
{
	/**
	 * This method is called when a stream 
	 * is opened for playback.
	 */
	public void playbackStarted(PlaybackEvent evt)
	{
	}
	
	/**
	 * This methods is called when a stream
	 * is closed after playback.
	 */
	public void playbackFinished(PlaybackEvent evt)
	{
	}
}
