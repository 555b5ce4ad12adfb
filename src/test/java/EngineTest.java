import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start(Harness.bytes(22, 63, 1, 1, 63, 62, 0, 0, 32, 0, 200, 0, 33, 0, 0, 100, 0, 100, 0, 0, 0, 0, 0, 17, 13));
	}

	@Test
	public void scriptZeroDrawsToTheSurface() throws Exception
	{
		Harness.ticks(2);
		assertEquals(0x00C800, Harness.pixel(10, 10));
	}
}
