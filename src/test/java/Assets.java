import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds the resources a game supplies, in the layouts the engine reads (README).
 */
class Assets
{
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Assets u8(int... v)
	{
		for (int b : v) out.write(b);
		return this;
	}

	Assets u16(int... v)
	{
		for (int s : v) u8(s, s >> 8);
		return this;
	}

	Assets text(String s)
	{
		for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
		return this;
	}

	Assets add(byte[] b)
	{
		out.write(b, 0, b.length);
		return this;
	}

	byte[] bytes()
	{
		return out.toByteArray();
	}

	/** PNG data of a w x h image whose pixel (x, y) is argb[y * w + x]. */
	static byte[] png(int w, int h, int[] argb) throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, argb, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** An /id.ent record: screen size, ten key codes, sound mode 1 (WAV). */
	Assets handset(int w, int h, int... keys)
	{
		Assets a = this;
		for (int v : new int[] { 0, w, h }) a.u16(v, v >> 16);
		for (int v : keys) a.u16(v, v >> 16);
		return a.u8(1, 0, 0, 0, 0, 0, 0, 0);
	}

	/** A text file of the given strings (each ending with '|', room given by trailing '\0'). */
	static byte[] textFile(String... strings)
	{
		Assets a = new Assets().u16(strings.length);
		int at = 0;
		for (String s : strings)
		{
			a.u16(at);
			at += s.length();
		}
		a.u16(at);
		for (String s : strings) a.text(s);
		return a.bytes();
	}
}
