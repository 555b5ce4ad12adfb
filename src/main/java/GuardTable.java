/**
 * The values the integrity keys of ScriptActor (0-7), TileMap (8-13) and SceneState (14-17) are
 * checked against. keys and slots are the same table.
 */
public class GuardTable
{
	public static final int[] keys = {
		43876, 49182, 57933, 49182, 34889, 30466, 36697, 52439,
		26029, 55509, 23126, 60564, 12121, 42431,
		52439, 54862, 23094, 42431
	};
	public static final int[] slots = keys;
}
