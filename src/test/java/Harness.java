import java.io.ByteArrayOutputStream;

import org.microemu.app.Headless;

/**
 * Starts CGame in MicroEmulator in this JVM (once) and runs work on the game loop's thread.
 */
class Harness
{
	/** Caches /allscripts1.bin built from the scripts, then starts the MIDlet and waits for its loop. */
	static void start(byte[]... scripts) throws Exception
	{
		TileMap.cacheBytes("/allscripts1.bin", scriptFile(scripts));
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "CGame" });
		waitForTicks(2);
		// MicroEmulator's event dispatcher can throw at a repaint that comes from another thread
		// (a race on its scheduled paint), and that ends the loop's first thread: run it again
		java.lang.reflect.Field first = SceneState.class.getDeclaredField("loopThread");
		first.setAccessible(true);
		if (TileMap.frameCount < 2 && !((Thread) first.get(CGame.canvas)).isAlive())
		{
			new Thread(CGame.canvas).start();
			waitForTicks(2);
		}
		if (TileMap.frameCount < 2) throw new IllegalStateException("the game loop did not start");
	}

	/** The layout loadScript reads: 2 header bytes, 3-byte offsets, then length, a spare byte and the body. */
	static byte[] scriptFile(byte[]... scripts)
	{
		ByteArrayOutputStream table = new ByteArrayOutputStream(), bodies = new ByteArrayOutputStream();
		table.write(0);
		table.write(0);
		for (byte[] s : scripts)
		{
			int at = scripts.length * 3 + bodies.size();
			table.write(at);
			table.write(at >> 8);
			table.write(at >> 16);
			bodies.write(s.length);
			bodies.write(s.length >> 8);
			bodies.write(0);
			bodies.write(s, 0, s.length);
		}
		table.write(bodies.toByteArray(), 0, bodies.size());
		return table.toByteArray();
	}

	/** Script bytes from ints, each taken as one byte. */
	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/** Runs r between two ticks of the game loop and waits for it. */
	static void onLoop(final Runnable r) throws InterruptedException
	{
		final boolean[] done = { false };
		CGame.display.callSerially(new Runnable()
		{
			public void run()
			{
				try { r.run(); }
				finally { synchronized (done) { done[0] = true; done.notifyAll(); } }
			}
		});
		synchronized (done) { for (int i = 0; i < 50 && !done[0]; i++) done.wait(100); }
		if (!done[0]) throw new IllegalStateException("the game loop has stopped");
	}

	static void waitForTicks(int end) throws InterruptedException
	{
		for (int i = 0; i < 1000 && TileMap.frameCount < end; i++) Thread.sleep(5);
	}

	/** Waits until the loop has run n more ticks. */
	static void ticks(int n) throws InterruptedException
	{
		waitForTicks(TileMap.frameCount + n);
		onLoop(new Runnable() { public void run() {} }); // the last of them has ended
	}

	/** Enters level n, as script op 63/11 does, and lets it run for the given ticks. */
	static void level(final int n, int ticks) throws InterruptedException
	{
		onLoop(new Runnable() { public void run() { ScriptActor.actors[0].enterLevel(n, 0); } });
		ticks(ticks);
	}

	/** The surface's pixels, taken between two ticks. */
	static int[] screen() throws InterruptedException
	{
		final int[][] copy = new int[1][];
		onLoop(new Runnable() { public void run() { copy[0] = SceneState.surface.pixels.clone(); } });
		return copy[0];
	}

	static int pixel(int x, int y) throws InterruptedException
	{
		return screen()[y * SceneState.surface.width + x] & 0xFFFFFF;
	}
}
