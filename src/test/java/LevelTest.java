import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest
{
	static final int[] PALETTE = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x808080, 0x804000 };
	static final int[] SECOND = { 0x102030, 0x405060, 0x706050, 0x302010 };

	/** An image of tiles in a row of cols, tile k in colour k with a white top-left pixel. */
	static byte[] tiles(int cols, int rows, int[] colours) throws Exception
	{
		int w = cols * 16;
		int[] argb = new int[w * rows * 16];
		for (int i = 0; i < argb.length; i++)
		{
			int x = i % w, y = i / w;
			argb[i] = 0xFF000000 | (x % 16 == 0 && y % 16 == 0 ? 0xFFFFFF : colours[y / 16 * cols + x / 16]);
		}
		return Assets.png(w, rows * 16, argb);
	}

	/** A 40 x 40 layer whose cell (c, r) is tile (c + r) % 8 of a 4 x 2 image. */
	static byte[] layer(boolean eightBit)
	{
		Assets a = new Assets().u8(40, 40, 16, 16, eightBit ? 1 : 2);
		for (int r = 0; r < 40; r++)
			for (int c = 0; c < 40; c++)
			{
				int k = (c + r) % 8;
				if (eightBit) a.u8(k / 4 << 6 | k % 4);
				else a.u16(k / 4 << 14 | k % 4);
			}
		return a.u8(0).bytes();
	}

	static int[] names(String image, String layer, String second)
	{
		Assets a = new Assets().u8(51).text(image).u8(0, 48).text(layer).u8(0, 63, 0).text(second).u8(0, 63, 11, 1);
		byte[] b = a.bytes();
		int[] v = new int[b.length];
		for (int i = 0; i < b.length; i++) v[i] = b[i];
		return v;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		TileMap.cacheBytes("/map.bmp", tiles(4, 2, PALETTE));
		TileMap.cacheBytes("/second.bmp", tiles(2, 2, SECOND));
		TileMap.cacheBytes("/map.bin", layer(true));
		TileMap.cacheBytes("/map16.bin", layer(false));
		ScriptActor.varTable[42] = ScriptActor.varTable[43] = 20;
		Harness.start(
			Harness.bytes(names("map", "map", "*")),
			// 1: snap mode; the actor on cell (var 42, var 43), moved each tick by (var 40, var 41), followed
			Harness.bytes(63, 30, 1, 0x62, 42, 0, 43, 0, 22, 0x49, 40, 41, 63, 15, 17, 13),
			Harness.bytes(names("map", "map16", "*")),
			Harness.bytes(names("map", "map", "second")));
	}

	/** The surface pixel at (x, y) as the map shows it. */
	static int expected(int x, int y, int[] colours)
	{
		int wx = TileMap.cameraX + x, wy = TileMap.cameraY + y;
		return wx % 16 == 0 && wy % 16 == 0 ? 0xFFFFFF : colours[(wx / 16 + wy / 16) % 8];
	}

	static void enter(int launcher, int x, int y, int dx, int dy) throws Exception
	{
		ScriptActor.varTable[42] = x;
		ScriptActor.varTable[43] = y;
		ScriptActor.varTable[40] = dx;
		ScriptActor.varTable[41] = dy;
		Harness.level(launcher, 3);
	}

	@Test
	public void levelShowsItsTiles() throws Exception
	{
		enter(0, 20, 20, 0, 0);
		int[] screen = Harness.screen();
		for (int y = 0; y < 220; y += 7)
			for (int x = 0; x < 176; x += 5)
				assertEquals(x + "," + y, expected(x, y, PALETTE), screen[y * 176 + x] & 0xFFFFFF);
	}

	/** The map cache as it stands, then as a full refresh draws it. */
	static int[][] cacheAndRefresh() throws Exception
	{
		final int[][] got = new int[2][];
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				got[0] = TileMap.mapBuffer.pixels.clone();
				TileMap.needsRedraw = true;
				TileMap.refreshCells();
				got[1] = TileMap.mapBuffer.pixels.clone();
			}
		});
		return got;
	}

	@Test
	public void scrollingDrawsWhatAFullRefreshDraws() throws Exception
	{
		int[][] steps = { { 12, 0 }, { -12, 0 }, { 0, 12 }, { 0, -12 }, { 20, 28 }, { -28, -20 }, { 768, 0 }, { 0, -768 } };
		for (int[] step : steps)
		{
			enter(0, 20, 20, step[0], step[1]);
			Harness.ticks(6);
			int[][] got = cacheAndRefresh();
			assertArrayEquals(step[0] + "," + step[1], got[1], got[0]);
		}
	}

	@Test
	public void cameraTargetIsClampedAtTheMapEdges() throws Exception
	{
		enter(0, 0, 0, 0, 0);
		assertEquals(0, TileMap.cameraX);
		assertEquals(0, TileMap.cameraY);
		enter(0, 39, 39, 0, 0);
		assertEquals(640 - 176, TileMap.cameraX);
		assertEquals(640 - 220, TileMap.cameraY);
	}

	@Test
	public void eightAndSixteenBitLayersGiveTheSameTiles() throws Exception
	{
		enter(0, 20, 20, 0, 0);
		int[] eight = Harness.screen();
		enter(2, 20, 20, 0, 0);
		assertArrayEquals(eight, Harness.screen());
	}

	@Test
	public void secondSheetServesItsColumnsAndTheTileImageTheRest() throws Exception
	{
		enter(3, 20, 20, 0, 0);
		// tile columns 0 and 1 come from the second sheet; 2 and 3 are columns 0 and 1 of the tile image
		int[] colours = { SECOND[0], SECOND[1], PALETTE[0], PALETTE[1], SECOND[2], SECOND[3], PALETTE[4], PALETTE[5] };
		int[] screen = Harness.screen();
		for (int y = 0; y < 220; y += 7)
			for (int x = 0; x < 176; x += 5)
				assertEquals(x + "," + y, expected(x, y, colours), screen[y * 176 + x] & 0xFFFFFF);
	}
}
