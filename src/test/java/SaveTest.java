/*
 * Checks saving and loading through the record store, and reading the ini settings and gmg link
 * files beside the classes. Each test enters one script level for a tick on the loop thread and
 * reads the globals 51 to 57 and strings it set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// A data file with no frames, one empty font and a 1 x 1 image, which script 0 loads.
		TileMap.cacheBytes("/d.dat", new Assets().u16(0).u8(1, 1, 32, 0).add(Assets.png(1, 1, new int[1])).bytes());
		TileMap.cacheBytes("/text.txt", Assets.textFile("HERO|\0\0\0\0\0\0\0\0\0\0\0\0", "\0\0\0\0\0\0\0\0\0\0", "\0\0\0\0\0\0\0\0\0\0"));
		Harness.start(
			Harness.bytes(63, 16, 'd', 0, 63, 11, 1),
			Harness.bytes(22, 17, 13),
			// 2: keep string 0, value 100 in slot 5, save (global 51 = saved)
			Harness.bytes(63, 50, 2, 1, 63, 2, 100, 5, 63, 38, 21, 51, 22, 17, 13),
			// 3: load (global 52 = loaded), global 53 = slot 5
			Harness.bytes(63, 50, 2, 1, 63, 39, 21, 52, 63, 3, 53, 5, 22, 17, 13),
			// 4: global 54 = /ini line 0 as a number; string 1 = line 1 (global 55 = its length),
			// string 2 = line 5 (global 56)
			Harness.bytes(63, 194, 0, 21, 54, 63, 194, 1, 1, 3, 21, 55, 63, 194, 1, 5, 4, 21, 56, 22, 17, 13),
			// 5: string 1 = the /gmg link (global 57 = taken)
			Harness.bytes(63, 239, 3, 21, 57, 22, 17, 13));
	}

	static void set(final int index, final String s) throws Exception
	{
		Harness.onLoop(new Runnable() { public void run() { TileMap.setString(index, s); } });
	}

	/** Writes (or with null removes) a plain resource on the test class path. */
	static void resource(String name, String text) throws Exception
	{
		// Files beside the compiled test class are read as root resources; deleting first means
		// null leaves no file.
		File f = new File(new File(SaveTest.class.getResource("/SaveTest.class").toURI()).getParentFile(), name);
		f.delete();
		if (text == null) return;
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void saveThenLoadOnANewStart() throws Exception
	{
		set(0, "HERO");
		Harness.level(2, 1);
		assertEquals(1, ScriptActor.varTable[51]);
		// what a new start of the game finds
		ScriptActor.saveBuffer = new byte[10120];
		set(0, "");
		Harness.level(3, 1);
		assertEquals(1, ScriptActor.varTable[52]);
		assertEquals(100, ScriptActor.varTable[53]);
		assertEquals("HERO", TileMap.getString(0));
	}

	@Test
	public void loadWithNothingSavedAndNamesCutTo13() throws Exception
	{
		// Removing the record store, whether it exists or not, gives a load with nothing saved,
		// which sets global 52 to 0.
		try { RecordStore.deleteRecordStore("Elocom"); } catch (Exception ex) {}
		Harness.level(3, 1);
		assertEquals(0, ScriptActor.varTable[52]);
		set(0, "ABCDEFGHIJKLMNOP");
		Harness.level(2, 1);
		Harness.level(3, 1);
		assertEquals("ABCDEFGHIJKLM", TileMap.getString(0));
	}

	@Test
	public void settingsFile() throws Exception
	{
		resource("ini", "42\r\nhello\n");
		Harness.level(4, 1);
		resource("ini", null);
		int[] v = ScriptActor.varTable;
		assertArrayEquals(new int[] { 42, 5, 0 }, new int[] { v[54], v[55], v[56] });
		assertEquals("hello", TileMap.getString(1));
		assertEquals("", TileMap.getString(2));
		Harness.level(4, 1);
		assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { v[54], v[55], v[56] });
	}

	@Test
	public void linkFile() throws Exception
	{
		String[] files = { "t\nhttp://x\n", "f\nhttp://x\n", "t\nNull\n", null };
		int[] taken = new int[files.length];
		for (int i = 0; i < files.length; i++)
		{
			set(1, "");
			resource("gmg", files[i]);
			Harness.level(5, 1);
			taken[i] = ScriptActor.varTable[57];
			if (i == 0) assertEquals("http://x", TileMap.getString(1));
		}
		// Only a first line of t with a real link is taken; f, the link Null and no file all give
		// 0.
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, taken);
	}
}
