import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sounds 1 (4000 frames) and 2 (1600 frames) are test resources, /1.wav and /2.wav. The sound
 * device writes to /dev/null (src/test/asound.conf), so a sound played once ends at once.
 */
public class SoundTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start(
			Harness.bytes(22, 17, 13),
			// 1: sound 1 once; 2: sound 2 for ever; 3: the missing sound 9, then global 50 = 1
			Harness.bytes(63, 172, 0, 63, 5, 1, 22, 17, 13),
			Harness.bytes(63, 172, 2, 63, 5, 2, 22, 17, 13),
			Harness.bytes(63, 5, 9, 0, 50, 1, 22, 17, 13));
	}

	@After
	public void silence()
	{
		// Two tests turn sound off, so without this reset later tests would play nothing.
		CGame.soundOn = true;
		// Stops the looping sound 2 so it cannot carry into the next test.
		if (CGame.audio != null) CGame.audio.stop();
	}

	/** MicroEmulator's player plays through a Java Sound clip and keeps its listeners in a Vector. */
	static Object field(Player p, String name) throws Exception
	{
		// getDeclaredField sees only fields declared on the player's own class, not inherited
		// ones.
		Field f = p.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(p);
	}

	static Clip clip() throws Exception
	{
		return (Clip) field(CGame.audio.player, "clip");
	}

	@Test
	public void scriptPlaysItsSoundWithTheCanvasListening() throws Exception
	{
		Harness.level(2, 1);
		assertEquals(1600, clip().getFrameLength());
		assertTrue(clip().isRunning());
		assertTrue(((Vector<?>) field(CGame.audio.player, "vListeners")).contains(CGame.canvas));
	}

	@Test
	public void noSoundWhileSoundIsOff() throws Exception
	{
		CGame.soundOn = false;
		Harness.level(1, 1);
		assertTrue(CGame.audio == null || CGame.audio.player == null);
	}

	@Test
	public void loopCountOnceOrForEver() throws Exception
	{
		Harness.level(1, 1);
		// Taken before level 2 replaces the player, so it still refers to sound 1's clip.
		Clip once = clip();
		Harness.level(2, 1);
		Clip forEver = clip();
		// Sound 1 ends at once on the null device; the wait gives it time to stop while sound 2
		// keeps looping.
		Thread.sleep(1200);
		assertFalse(once.isRunning());
		assertTrue(forEver.isRunning());
	}

	@Test
	public void pauseStopsAndResumeRestartsTheSound() throws Exception
	{
		Harness.level(2, 1);
		Harness.onLoop(new Runnable() { public void run() { SceneState.pauseGame(); } });
		assertFalse(CGame.soundOn);
		// Pausing drops the player, so the clip checked after resuming is a new one for sound 2.
		assertNull(CGame.audio.player);
		Harness.onLoop(new Runnable() { public void run() { SceneState.resumeGame(); } });
		assertTrue(CGame.soundOn);
		assertEquals(1600, clip().getFrameLength());
		assertTrue(clip().isRunning());
	}

	@Test
	public void missingSoundLeavesTheGameRunning() throws Exception
	{
		Harness.level(3, 2);
		// Global 50 is set after the missing sound, so the script ran on past it.
		assertEquals(1, ScriptActor.varTable[50]);
		assertTrue(CGame.running);
	}
}
