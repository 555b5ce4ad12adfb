import javax.microedition.lcdui.Image;

/**
 * An image resource (PNG data) decoded into a raster. Pixels keep their alpha byte, and a pixel
 * whose alpha is 0 is transparent: draw leaves the target pixel under it as it is.
 */
public class ImageLoader extends Graphics
{
	private ImageLoader(int w, int h)
	{
		super(w, h);
	}

	/**
	 * Loads the image resource at path. A missing or undecodable resource gives an image of width 0.
	 */
	public static ImageLoader load(String path, boolean flag)
	{
		byte[] data = TileMap.loadBytes(path, false);
		return data == null ? new ImageLoader(0, 0) : decode(data);
	}

	static ImageLoader decode(byte[] data)
	{
		try
		{
			Image image = Image.createImage(data, 0, data.length);
			ImageLoader decoded = new ImageLoader(image.getWidth(), image.getHeight());
			image.getRGB(decoded.pixels, 0, decoded.width, 0, 0, decoded.width, decoded.height);
			return decoded;
		}
		catch (IllegalArgumentException ex)
		{
			return new ImageLoader(0, 0);
		}
	}

	/**
	 * The width in tiles of TileMap.tileW pixels.
	 */
	public int getWidth()
	{
		return width / TileMap.tileW;
	}

	/**
	 * Draws tile (col, row) of this sheet at (x, y) of g.
	 */
	public void drawFrame(Graphics g, int x, int y, int col, int row, boolean flag)
	{
		draw(g, x, y, TileMap.tileW, TileMap.tileH, col * TileMap.tileW, row * TileMap.tileH);
	}

	/**
	 * Copies the w x h area at (srcX, srcY) of this image to (x, y) of g, inside g's clip, leaving
	 * out transparent pixels.
	 */
	public void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY)
	{
		for (int row = 0; row < h; row++)
		{
			int dy = y + row, sy = srcY + row;
			if (dy < g.clipY || dy >= g.clipBottom || sy < 0 || sy >= height) continue;
			for (int col = 0; col < w; col++)
			{
				int dx = x + col, sx = srcX + col;
				if (dx < g.clipX || dx >= g.clipRight || sx < 0 || sx >= width) continue;
				int p = pixels[sy * width + sx];
				if ((p >>> 24) != 0) g.pixels[dy * g.width + dx] = p & 0xFFFFFF;
			}
		}
	}
}
