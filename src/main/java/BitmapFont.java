import java.io.IOException;
import java.io.InputStream;

/**
 * A font drawn from glyphs of the data file's sprite image. Each glyph is its advance wide
 * (the spacing after it included) and the font height high.
 */
public class BitmapFont
{
	ImageLoader sheet; // the data file's sprite image
	private final int height, first;
	private final int[] glyphs; // srcX, srcY and advance of each character from first on

	/**
	 * Reads the font's table: height, first character and character count (a byte each), then per
	 * character a ushort x, a ushort y and a byte advance.
	 */
	BitmapFont(InputStream in) throws IOException
	{
		height = in.read();
		first = in.read();
		glyphs = new int[in.read() * 3];
		for (int i = 0; i < glyphs.length; i += 3)
		{
			glyphs[i] = TileMap.readUShort(in);
			glyphs[i + 1] = TileMap.readUShort(in);
			glyphs[i + 2] = in.read();
		}
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The advance of a Latin-1 character; 0xA0 is drawn as a space, and a character the font does
	 * not hold is 0 wide.
	 */
	public int charWidth(int ch)
	{
		int i = glyph(ch);
		return i < 0 ? 0 : glyphs[i + 2];
	}

	private int glyph(int ch)
	{
		if (ch == 0xA0) ch = ' ';
		int i = (ch - first) * 3;
		return i < 0 || i >= glyphs.length ? -1 : i;
	}

	/**
	 * The width of len characters from off; len -1 means to the end of the array.
	 */
	public int charsWidth(char[] chars, int off, int len)
	{
		if (len == -1) len = chars.length - off;
		int w = 0;
		for (int i = off; i < off + len; i++) w += charWidth(chars[i]);
		return w;
	}

	/**
	 * Draws len characters from off with y as the middle of the line, moved by
	 * TileMap.inlineYOffset. With fixed, every character advances by the width of '0'. Returns the
	 * x after the last character.
	 */
	public int drawChars(Graphics g, char[] chars, int off, int len, int x, int y, boolean fixed)
	{
		int top = y - (height >> 1) + TileMap.inlineYOffset, zero = charWidth('0');
		for (int i = off; i < off + len; i++)
		{
			int c = glyph(chars[i]);
			if (c >= 0) sheet.draw(g, x, top, glyphs[c + 2], height, glyphs[c], glyphs[c + 1]);
			x += fixed ? zero : c < 0 ? 0 : glyphs[c + 2];
		}
		return x;
	}
}
