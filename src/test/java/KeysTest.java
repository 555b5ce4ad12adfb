/*
 * Drives the canvas key handlers on the loop thread and checks what a level-1 script counted into
 * globals 20 to 26: slot mapping, presses used once, the quiet time after a level starts, handset
 * choice by screen size, and pause and resume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// record 0 is for another screen; record 1 is MicroEmulator's, so key table 2 is taken
		TileMap.cacheBytes("/id.ent", new Assets().u8(2).handset(100, 100, -3, -4, -1, -2, -5, 50, 0, 0, 0, 0)
			.handset(176, 220, -3, -4, -1, -2, -5, 49, 0, 0, 0, 0).bytes());
		// This is the second 82-byte table of /k.map. From byte 1 each slot takes 3 bytes, so slot
		// n begins at 1 + 3n.
		byte[] table = new byte[82];
		table[0] = 2;
		table[1 + 4 * 3] = 5;        // slot 4: the handset's fire key
		table[1 + 7 * 3] = '5';      // slots 7 and 8: the key '5'
		table[1 + 8 * 3] = '5';
		TileMap.cacheBytes("/k.map", new Assets().u8(0).add(new byte[81]).add(table).bytes());
		Harness.start(Harness.bytes(22, 17, 13),
			// 1: count presses of slots 4 (global 20), 30 (22), 7 (23), 8 (24), 31 (25) and
			// releases of 4 (21) and 31 (26)
			Harness.bytes(22, 19, 4, 31, 0, 46, 4, 34, 0, 19, 30, 37, 0, 19, 7, 40, 0, 19, 8, 43, 0, 19, 31, 46, 0,
				46, 31, 49, 0, 17, 13, 11, 20, 13, 11, 21, 13, 11, 22, 13, 11, 23, 13, 11, 24, 13, 11, 25, 13, 11, 26, 13));
	}

	@Before
	public void enterLevel() throws Exception
	{
		Harness.level(1, 1);
		// Zeroing after the level is entered drops any counts left from the previous test.
		for (int v = 20; v <= 26; v++) ScriptActor.varTable[v] = 0;
	}

	static void key(final int code, final boolean press) throws Exception
	{
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				if (press) CGame.canvas.keyPressed(code);
				else CGame.canvas.keyReleased(code);
			}
		});
		Harness.ticks(3);
	}

	static int[] counts()
	{
		int[] c = new int[7];
		System.arraycopy(ScriptActor.varTable, 20, c, 0, 7);
		return c;
	}

	@Test
	public void fireReachesTheScriptBranch() throws Exception
	{
		// The wait lets the time in which a new level ignores keys pass, as
		// keysIgnoredRightAfterALevelStarts shows.
		Thread.sleep(250);
		key(-5, true);
		assertEquals(1, ScriptActor.varTable[20]);
	}

	@Test
	public void pressUsedOnceReleaseSeenAnyKeySlot() throws Exception
	{
		Thread.sleep(250);
		key(-5, true);
		Harness.ticks(3);
		key(-5, false);
		// Fire held through six ticks counts one press of slot 4, one of the any-key slot 30, and
		// one release of slot 4.
		assertArrayEquals(new int[] { 1, 1, 1, 0, 0, 0, 0 }, counts());
	}

	@Test
	public void keyBoundToSeveralSlots() throws Exception
	{
		Thread.sleep(250);
		key('5', true);
		assertArrayEquals(new int[] { 0, 0, 1, 1, 1, 0, 0 }, counts());
	}

	@Test
	public void keysIgnoredRightAfterALevelStarts() throws Exception
	{
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				ScriptActor.actors[0].enterLevel(1, 0);
				CGame.canvas.keyPressed(-5);
			}
		});
		key(-5, false);
		// Neither the press made together with the level entry nor the later release reaches the
		// script.
		assertArrayEquals(new int[7], counts());
	}

	@Test
	public void handsetRecordChosenByScreenSize()
	{
		assertEquals(1, SceneState.handsetIndex);
		// 49 is record 1's sixth code; record 0 would give 50.
		assertEquals(49, SceneState.keyCodes[5]);
		assertEquals(2, SceneState.activeKey);
	}

	@Test
	public void pauseAndResumeMarkSlotsAndSwitchSound() throws Exception
	{
		CGame.instance.pauseApp();
		assertFalse(CGame.soundOn);
		assertTrue(SceneState.slotPressed[31] == 1 && SceneState.slotPressed[30] == 1);
		// the canvas is still shown, so the loop resumes the game a second later, and the script
		// sees slot 31 pressed and released
		Harness.ticks(3);
		assertTrue(CGame.soundOn);
		// Of the two slots marked at pause, only slot 31's press and release are counted.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 1, 1 }, counts());
	}
}
