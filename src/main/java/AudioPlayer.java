import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sounds through MMAPI, one at a time. Sound n is the jar resource "/" + n with
 * the extension of soundMode: 0 ".mid" (audio/midi), 1 ".wav" (audio/x-wav), 2 ".mp3"
 * (audio/mpeg), 3 ".au" (audio/basic).
 */
public class AudioPlayer implements PlayerListener
{
	private static final String[] TYPES = { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/basic" };
	private static final String[] EXTENSIONS = { ".mid", ".wav", ".mp3", ".au" };

	// set from the handset's record of /id.ent
	public static int soundMode, soundCount, preferredSounds;
	public static int loopCount = 1;  // 1 plays a sound once, -1 for ever
	public static int pauseCode = -1; // the sound that was playing when the game paused
	Player player;
	private int current = -1;  // the sound that plays, -1 once it has ended
	private int selected = -1;

	/**
	 * Stops the sound that plays and starts sound n, with the game canvas as its listener. A sound
	 * that cannot be played is left out.
	 */
	public void play(int n)
	{
		stop();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + n + EXTENSIONS[soundMode]), TYPES[soundMode]);
			player.addPlayerListener(CGame.canvas);
			player.addPlayerListener(this);
			// a player plays once unless told otherwise
			if (loopCount != 1) player.setLoopCount(loopCount);
			player.start();
			current = n;
		}
		catch (Exception ex)
		{
			System.err.println("sound " + n + ": " + ex);
			player = null;
		}
	}

	public void stop()
	{
		if (player != null) player.close();
		player = null;
		current = -1;
	}

	public void playerUpdate(Player p, String event, Object data)
	{
		if (p == player && event.equals(PlayerListener.END_OF_MEDIA)) current = -1;
	}

	/**
	 * Chooses the sound that playSound starts again.
	 */
	public void selectSound(int code)
	{
		selected = code;
	}

	/**
	 * Mode 1 follows CGame.soundOn: with sound off the sound that plays stops and pauseCode keeps
	 * it; with sound on the selected sound starts again.
	 */
	public void playSound(int mode)
	{
		if (mode != 1) return;
		if (!CGame.soundOn)
		{
			if (player == null) return;
			pauseCode = current;
			stop();
		}
		else
		{
			if (selected != -1) play(selected);
			selected = pauseCode = -1;
		}
	}
}
