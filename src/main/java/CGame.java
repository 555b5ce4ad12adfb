import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class CGame extends MIDlet
{
	public static CGame instance;
	public static Display display;
	public static SceneState canvas;     // the one game canvas
	public static boolean running;       // the game loop goes on while this is set
	public static AudioPlayer audio;
	public static boolean soundOn = true; // sound is on until the game pauses

	public CGame()
	{
		instance = this;
	}

	public void startApp()
	{
		if (canvas == null)
		{
			display = Display.getDisplay(this);
			// paint() does nothing until the game runs, and the loop waits for that first paint
			running = true;
			canvas = new SceneState();
		}
		display.setCurrent(canvas);
	}

	public void pauseApp()
	{
		canvas.requestPause();
	}

	public void destroyApp(boolean unconditional)
	{
		running = false;
	}

	/**
	 * Ends the MIDlet once the game has stopped running.
	 */
	public static void step()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
