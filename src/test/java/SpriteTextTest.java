import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTextTest
{
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;

	@BeforeClass
	public static void start() throws Exception
	{
		// the sprite image: four 8 x 8 frames, then a glyph 4 pixels wide and 7 high
		int[] argb = new int[64 * 8];
		int[] frameColours = { RED, GREEN, BLUE, YELLOW };
		// Only the frames and the glyph are opaque; every other pixel stays 0 and draws nothing.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 36; x++)
				if (x < 32 || y < 7) argb[y * 64 + x] = 0xFF000000 | (x < 32 ? frameColours[x / 8] : WHITE);
		Assets data = new Assets().u16(4);
		for (int i = 0; i < 4; i++) data.u16(-4, -4, 8, 8 + i, i * 8, 0); // the height tells the frames apart
		data.u8(2);
		// Font 0 advances 5 pixels and font 1 advances 7, both 7 high; characters 33 to 127 all
		// draw the one white glyph at x 32.
		for (int advance = 5; advance <= 7; advance += 2)
		{
			data.u8(7, 32, 96).u16(40, 0).u8(advance); // the space is blank
			for (int c = 33; c < 128; c++) data.u16(32, 0).u8(advance);
		}
		TileMap.cacheBytes("/data.dat", data.add(Assets.png(64, 8, argb)).bytes());
		// Strings 6 and 7 are blank buffers that wrapText writes into; string 8 leaves room for
		// padString.
		TileMap.cacheBytes("/text.txt", Assets.textFile("AB|", "A^|", "AB|CDE|", "\u00aa0AB|", "A\u00a46B|",
			"ONE TWO THREE|", "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", "AB|\0\0\0\0\0", "ABCDEFGHIJKL|"));
		// The opening of level 1, which puts the actor at (20, 20) of the screen.
		int[] anchor = { 63, 1, 1, 63, 62, 0, 0, 18, 20, 20, 0 };
		Harness.start(
			// 0: data file "data", then level 1
			Harness.bytes(63, 16, 'd', 'a', 't', 'a', 0, 63, 11, 1),
			// 1: frame 1 at (20, 20) of the screen, string 1 with the value 12 at (40, 60)
			Harness.bytes(63, 1, 1, 63, 62, 0, 0, 18, 20, 20, 0, 22, 25, 1, 18, 40, 60, 0, 63, 31, 3, 12, 0, 0, 17, 13),
			// 2, 3, 4: frames 0 to 3 forward, backward (delay -1), ping-pong
			Harness.bytes(concat(anchor, 22, 43, 0, 4, 1, 1, 1, 13)),
			Harness.bytes(concat(anchor, 22, 43, 0, 4, 1, -1, 1, 13)),
			Harness.bytes(concat(anchor, 22, 63, 101, 0, 4, 1, 1, 1, 17, 13)),
			// 5: frame 0 at (20, 20) of the world; a screen-anchored child draws frame 1 at (20, 60)
			Harness.bytes(63, 62, 0, 0, 18, 20, 20, 0, 53, 16, 0, 22, 25, 0, 17, 13,
				63, 1, 1, 18, 20, 60, 0, 22, 25, 1, 17, 13));
	}

	static int[] concat(int[] a, int... b)
	{
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void spriteFrameDrawsAtTheActor() throws Exception
	{
		Harness.level(1, 2);
		// Frames are offset by (-4, -4), so at (20, 20) frame 1 covers 16 to 23, and 24 is past
		// it.
		assertEquals(GREEN, Harness.pixel(16, 16));
		assertEquals(GREEN, Harness.pixel(23, 23));
		assertEquals(0, Harness.pixel(24, 24));
	}

	@Test
	public void labelDrawsItsValueInTheDataFont() throws Exception
	{
		Harness.level(1, 2);
		// "A12": glyphs at x 40, 45 and 50, four pixels wide, rows 60 to 66
		assertEquals(WHITE, Harness.pixel(40, 60));
		// x 44 is the gap between the first glyph, 40 to 43, and the second.
		assertEquals(0, Harness.pixel(44, 60));
		assertEquals(WHITE, Harness.pixel(53, 66));
		assertEquals(0, Harness.pixel(55, 62));
		assertEquals(0, Harness.pixel(53, 67));
	}

	@Test
	public void layoutMeasuresMarkup() throws Exception
	{
		Harness.level(1, 1);
		final int[] got = new int[9];
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				got[0] = TileMap.getStringPixelWidth(0);
				got[1] = TileMap.getStringHeight(0);
				got[2] = TileMap.getStringPixelWidth(1); // '^' counts three '0'
				got[3] = TileMap.getStringPixelWidth(2); // the widest line
				got[4] = TileMap.getStringHeight(2);
				got[5] = TileMap.getStringHeight(4);     // line height markup
				TileMap.currentFont = 1;
				got[6] = TileMap.getStringPixelWidth(0); // laid out again in font 1
				got[7] = TileMap.getStringPixelWidth(3); // a leading font switch keeps font 0
				TileMap.currentFont = 0;
				got[8] = TileMap.getStringPixelWidth(0);
			}
		});
		// For example, "A^" is 20, which is 5 for A plus 3 × 5 for the zeros; two lines are 14
		// high; font 1 makes "AB" 2 × 7 = 14.
		assertArrayEquals(new int[] { 10, 7, 20, 15, 14, 9, 14, 10, 10 }, got);
	}

	@Test
	public void wrapAndPadStrings() throws Exception
	{
		Harness.level(1, 1);
		final String[] got = new String[7];
		Harness.onLoop(new Runnable()
		{
			public void run()
			{
				got[0] = "" + TileMap.wrapText(0, 6, 5, 40);
				got[1] = TileMap.getString(6);
				got[2] = TileMap.getString(7);
				TileMap.wrapText(1, 6, 5, 40);
				got[3] = TileMap.getString(6);
				TileMap.padString(8, 4, '*');
				got[4] = TileMap.getString(8);
				// This pads string 8 as the previous call left it.
				TileMap.padString(8, 1, '\0');
				got[5] = TileMap.getString(8);
				TileMap.wrapText(1, 6, 9, 40); // no break point: cut where it overflows
				got[6] = TileMap.getString(6);
			}
		});
		assertArrayEquals(new String[] { "2", "ONE TWO", "THREE", "ONE TWO|THREE", "AB  *", "A  *", "ABCDEFGHI|JKL" }, got);
	}

	/** Whether the frames in the actor's box, tick by tick after level l starts, run through frames. */
	static boolean shows(final int l, int... frames) throws Exception
	{
		final List<Integer> seen = new ArrayList<Integer>(), expected = new ArrayList<Integer>();
		for (int f : frames) expected.add(f);
		Harness.onLoop(new Runnable() { public void run() { ScriptActor.actors[0].enterLevel(l, 0); } });
		// Two spare ticks let the sequence start late, since it may sit anywhere in what is seen.
		for (int i = 0; i < frames.length + 2; i++)
			Harness.onLoop(new Runnable() { public void run() { seen.add(ScriptActor.actors[0].bottom - ScriptActor.actors[0].top - 8); } });
		return Collections.indexOfSubList(seen, expected) >= 0;
	}

	@Test
	public void animationFrameOrder() throws Exception
	{
		assertTrue(shows(2, 0, 1, 2, 3, 0));
		assertTrue(shows(3, 3, 2, 1, 0, 3));
		// Ping-pong shows each end frame twice: 3, 3 and 0, 0.
		assertTrue(shows(4, 0, 1, 2, 3, 3, 2, 1, 0, 0, 1));
	}

	@Test
	public void marginsShiftWorldSpritesButNotAnchoredOnes() throws Exception
	{
		TileMap.leftTiles = 32; // 8 pixels with 16-pixel tiles
		TileMap.layoutDirty = true;
		Harness.level(5, 3);
		// Reset so later tests run with no left margin.
		TileMap.leftTiles = 0;
		// Frame 0 spans x 16 to 23 and the margin shifts it 8 pixels to 24 to 31; the
		// screen-anchored frame 1 stays at 16.
		assertEquals(RED, Harness.pixel(24, 20));
		assertEquals(0, Harness.pixel(17, 20));
		assertEquals(GREEN, Harness.pixel(16, 60));
	}
}
