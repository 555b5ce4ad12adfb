import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start(
			// 0: camera on, a green box over the view, yield, again
			Harness.bytes(22, 63, 1, 1, 63, 62, 0, 0, 32, 0, 200, 0, 33, 0, 0, 100, 0, 100, 0, 0, 0, 0, 0, 17, 13),
			// 1: global 5 = 0x1234, local 1 = 7, global 60 (id 120) = 9, global 6 = local 1,
			// spawn a child, its local 0 (owner id 128) = 42; the child copies its local 0 to global 7
			Harness.bytes(3, 5, 0x34, 0x12, 0, 61, 7, 0, 120, 9, 0x40, 6, 61, 53, 22, 0, 0, 128, 42, 22, 17, 13,
				0x40, 7, 60, 22, 17, 13),
			// 2: branches taken and not, forward, absolute and backward jumps, a comparison, a loop to 5
			Harness.bytes(8, 3, 1, 3, 4, 0, 10, 99, 0, 11, 1, 2, 3, 4, 0, 12, 2, 4, 4, 0, 13, 99, 5, 28, 0,
				0, 13, 98, 0, 13, 3, 6, 13, 3, 21, 14, 0, 15, 0, 11, 15, 1, 5, 4, 0x44, 6, 0, 22, 17, 13),
			// 3: call and return within the actor (20, 21), then across actors (22 in the child, 23 back)
			Harness.bytes(7, 21, 0, 0, 21, 1, 53, 25, 0, 17, 63, 85, 1, 28, 0, 0, 23, 1, 22, 17, 13,
				0, 20, 1, 15, 22, 17, 13, 0, 22, 1, 15),
			// 4: spawn a child that counts 30 and ends, and an idle one; spawn again (31 = its slot),
			// kill it, spawn the counting child again (32 = its slot)
			Harness.bytes(53, 25, 0, 53, 28, 0, 17, 53, 28, 0, 63, 36, 31, 63, 27, 17, 53, 25, 0, 63, 36, 32,
				22, 17, 13, 11, 30, 50, 22, 17, 13),
			// 5: a red box at priority 5 and a green one from a child at priority 0, same place
			Harness.bytes(63, 62, 0, 0, 63, 86, 5, 49, 0, 29, 0, 22, 32, 255, 0, 0, 33, 0, 0, 160, 0, 160, 0, 0, 0, 0, 0, 17, 13,
				22, 32, 0, 255, 0, 33, 0, 0, 160, 0, 160, 0, 0, 0, 0, 0, 17, 13),
			// 6: 34 spawns of an idle child fill the pool, the last fails; kill the owner, global 44 = 1
			Harness.bytes(fullPoolThenKill()),
			// 7: with the camera off every box is culled; a centred box each tick
			Harness.bytes(18, 20, 20, 0, 22, 33, 0, 0, 10, 0, 10, 0, 1, 0, 1, 0, 17, 13));
	}

	static int[] fullPoolThenKill()
	{
		int[] tail = { 63, 27, 0, 44, 1, 22, 17, 13 }; // the child runs the last three
		int[] s = new int[34 * 3 + tail.length];
		for (int i = 0; i < 34; i++)
		{
			s[i * 3] = 53;
			s[i * 3 + 1] = s.length - 3;
		}
		System.arraycopy(tail, 0, s, 34 * 3, tail.length);
		return s;
	}

	@Test
	public void scriptZeroDrawsToTheSurface() throws Exception
	{
		Harness.level(0, 2);
		assertEquals(0x00C800, Harness.pixel(10, 10));
	}

	@Test
	public void globalLocalAndOwnerVariables() throws Exception
	{
		Harness.level(1, 3);
		assertEquals(0x1234, ScriptActor.varTable[5]);
		assertEquals(7, ScriptActor.varTable[6]);
		assertEquals(9, ScriptActor.varTable[60]);
		assertEquals(42, ScriptActor.varTable[7]);
	}

	@Test
	public void branchesAndJumps() throws Exception
	{
		Harness.level(2, 3);
		assertEquals(0, ScriptActor.varTable[10]);
		assertEquals(1, ScriptActor.varTable[11]);
		assertEquals(2, ScriptActor.varTable[12]);
		assertEquals(3, ScriptActor.varTable[13]);
		assertEquals(1, ScriptActor.varTable[14]);
		assertEquals(5, ScriptActor.varTable[15]);
	}

	@Test
	public void callAndReturnWithinAndAcrossActors() throws Exception
	{
		Harness.level(3, 4);
		for (int v = 20; v <= 23; v++) assertEquals("var " + v, 1, ScriptActor.varTable[v]);
	}

	@Test
	public void spawnReusesFreedSlots() throws Exception
	{
		Harness.level(4, 5);
		assertEquals(2, ScriptActor.varTable[30]);
		assertEquals(1, ScriptActor.varTable[31]);
		assertEquals(1, ScriptActor.varTable[32]);
		assertEquals(3, ScriptActor.actorCount);
	}

	@Test
	public void killingTheOwnerAfterASpawnFailedGoesOn() throws Exception
	{
		Harness.level(6, 3);
		assertEquals(34, ScriptActor.actorCount);
		assertEquals(1, ScriptActor.varTable[44]);
	}

	@Test
	public void aCulledBoxLeavesTheActorWhereItWas() throws Exception
	{
		Harness.level(7, 2);
		int x = ScriptActor.actors[0].worldX;
		Harness.ticks(2);
		assertEquals(x, ScriptActor.actors[0].worldX);
	}

	@Test
	public void linesStopAtTheClip()
	{
		Graphics g = new Graphics(10, 10);
		g.setClip(0, 0, 5, 5);
		g.setColor(255, 255, 255);
		g.drawLine(2, 2, 8, 2);
		g.drawLine(3, 0, 3, 9);
		assertEquals(0xFFFFFF, g.pixels[2 * 10 + 4]);
		assertEquals(0, g.pixels[2 * 10 + 5]);
		assertEquals(0xFFFFFF, g.pixels[4 * 10 + 3]);
		assertEquals(0, g.pixels[5 * 10 + 3]);
	}

	@Test
	public void higherPriorityDrawsOnTop() throws Exception
	{
		Harness.level(5, 4);
		assertEquals(0xFF0000, Harness.pixel(10, 10));
	}

	@Test
	public void anotherPaintBetweenTicksShowsTheSameList() throws Exception
	{
		Harness.level(5, 4);
		final int[] seen = new int[2];
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < 2; i++)
				{
					CGame.canvas.repaint();
					CGame.canvas.serviceRepaints();
					seen[i] = SceneState.surface.pixels[10 * 176 + 10] & 0xFFFFFF;
				}
			}
		});
		assertArrayEquals(new int[] { 0xFF0000, 0xFF0000 }, seen);
	}
}
