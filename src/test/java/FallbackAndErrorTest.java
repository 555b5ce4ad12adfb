/*
 * Starts the game with one handset record and a script that fails, then checks which key codes
 * were taken and that the loop ends for good.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FallbackAndErrorTest
{
	@Test
	public void firstHandsetWithPlatformKeysThenAScriptErrorEndsTheGame() throws Exception
	{
		TileMap.cacheBytes("/id.ent", new Assets().u8(1).handset(100, 100, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19).bytes());
		// 0: a frame drawn with no data file loaded is an error
		Harness.start(Harness.bytes(17, 17, 25, 0, 17, 13));
		assertEquals(0, SceneState.handsetIndex);
		assertArrayEquals(new int[] { -3, -4, -1, -2, -5, 15, 16, 17, 18, 19 }, SceneState.keyCodes);
		Thread.sleep(500);
		assertFalse(CGame.running);
		// A frame count unchanged 300 ms later shows the loop has stopped, not just slowed.
		int ticks = TileMap.frameCount;
		Thread.sleep(300);
		assertEquals(ticks, TileMap.frameCount);
	}
}
