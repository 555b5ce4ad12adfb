import java.io.IOException;
import java.io.InputStream;

/**
 * A game's data file, "/" + name + ".dat": the sprite frames, the fonts (into TileMap.fonts) and
 * the sprite image they are cut from. Layout, little-endian: a ushort frame count, then per frame
 * six shorts (x and y offset from the actor, width, height, x and y in the image); a byte font
 * count, then per font its height, first character and character count (a byte each) and per
 * character a ushort x, a ushort y and a byte advance; the rest of the file is the PNG image.
 */
public class Command
{
	/** Set from each draw command's anchor bit: the frame is not shifted by the margins. */
	public static boolean absolutePosition;
	private final String name;
	private int[] frames; // x, y, width, height, srcX, srcY of each frame
	private ImageLoader sheet;

	public Command(String name, boolean textOnly)
	{
		this.name = name;
		reload();
	}

	/**
	 * Reads the data file again.
	 */
	public void reload()
	{
		InputStream in = TileMap.openResource("/" + name + ".dat");
		try
		{
			frames = new int[TileMap.readUShort(in) * 6];
			for (int i = 0; i < frames.length; i++) frames[i] = (short) TileMap.readUShort(in);
			TileMap.fonts = new BitmapFont[in.read()];
			for (int f = 0; f < TileMap.fonts.length; f++) TileMap.fonts[f] = new BitmapFont(in);
			byte[] image = new byte[in.available()];
			TileMap.readFully(in, image, 0, -1);
			in.close();
			sheet = ImageLoader.decode(image);
			for (int f = 0; f < TileMap.fonts.length; f++) TileMap.fonts[f].sheet = sheet;
		}
		catch (IOException ex) {}
	}

	public int frameX(int i)
	{
		return frames[i * 6];
	}

	public int frameY(int i)
	{
		return frames[i * 6 + 1];
	}

	public int frameWidth(int i)
	{
		return frames[i * 6 + 2];
	}

	public int frameHeight(int i)
	{
		return frames[i * 6 + 3];
	}

	/**
	 * Draws frame i at (x + frameX, y + frameY) of g, shifted by the margins unless
	 * absolutePosition is set.
	 */
	public void draw(Graphics g, int i, int x, int y, boolean flag)
	{
		if (!absolutePosition)
		{
			x += TileMap.marginLeft;
			y += TileMap.marginTop;
		}
		i *= 6;
		sheet.draw(g, x + frames[i], y + frames[i + 1], frames[i + 2], frames[i + 3], frames[i + 4], frames[i + 5]);
	}
}
