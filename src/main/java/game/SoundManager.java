package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import game.ui.Resources;

/**
 * Plays one audio clip at a time
 */
public final class SoundManager
{
	private static SoundManager instance = null;
	
	private static Player	player;
	public static byte[][]	clips;
	public static String[]	mimeTypes;
	public static int		count;
	
	
	// get an instance of SoundManager. This class is a singleton class. Only one instance can exist.
	public static SoundManager getInstance()
	{
		if(instance == null)
		{
			instance = new SoundManager();
		}
		
		return instance;
	}
	
	
	private SoundManager()
	{
		clips = new byte[3][];
		mimeTypes = new String[3];
	}
	
	
	// plays an audio clip
	public final void play(int id, int loopCount)
	{
		if(id >= 0 && id < 3)
		{
			// Closing the previous player first keeps only one clip playing at a time.
			stopPlayer();
			
			ByteArrayInputStream input = null;
			
			if(clips[id] != null)
			{
				try
				{
					input = new ByteArrayInputStream(clips[id]);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					// A clip whose extension was not .wav, .amr or .mid was never loaded, so play
					// does nothing for it.
					player = Manager.createPlayer(input, mimeTypes[id]);
					
					// A player must be realized and then prefetched before start.
					switch(player.getState())
					{
						case Player.UNREALIZED:
							
							player.realize();
							player.prefetch();
							
						break;
						
						case Player.REALIZED:
							
							player.prefetch();
							
						break;
					}
					
					player.setLoopCount(loopCount);
					player.start();
				}
				catch(Exception e)
				{
					// Closing a player that failed to start frees it, and clearing the reference keeps
					// stopPlayer from touching it.
					if(player != null)
					{
						player.close();
					}
					player = null;
					
					e.printStackTrace();
				}
			}
		}
	}
	
	
	// stops a clip that's playing
	public final void stop()
	{
		stopPlayer();
	}
	
	
	// stops audio playback
	private static void stopPlayer()
	{
		if(player != null)
		{
			try
			{
				player.stop();
				player.close();
				player = null;
			}
			catch(Exception e)
			{
				player = null;
				e.printStackTrace();
			}
		}
	}
	
	
	public final int load(String path)
	{
		// Ids are handed out in load order, starting at 0; play accepts only 0 to 2.
		setMimeAndClip(path, count++);
		
		return count - 1;
	}
	
	
	// loads an audio clip and sets its MIME type
	private static void setMimeAndClip(String path, int id)
	{
		String extension = path.substring(path.lastIndexOf('.')).toLowerCase();
		
		// The MIME type comes from the extension without its dot, so ".wav" gives "audio/wav".
		mimeTypes[id] = extension.equals(".mid") ? "audio/midi" : "audio/" + extension.substring(1);
		
		if(extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid"))
		{
			clips[id] = ((Resources.getInstance()).loadBytes(path));
		}
	}
}
