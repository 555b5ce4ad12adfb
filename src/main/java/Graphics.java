// -----------------------------------------------------------------------
// ГРАФИКА — простой растровый движок рендеринга.
// Все операции пишут в int[] pixels в формате RGB (без альфы).
// Используется как буфер surface, затем выводится через MIDP Graphics.drawRGB().
// -----------------------------------------------------------------------
public class Graphics
{
	/**
	 * Pixels are stored row-major as 0xRRGGBB. The pixel at (x, y) is at y * width + x.
	 */
	public int[] pixels;    // растровый буфер (RGB-int для каждого пикселя)
	private int[] cachedPixels; // не используется
	public int width, clipX, height, clipY, clipRight, clipBottom;
	private int color; // текущий цвет рисования (R<<16 | G<<8 | B)

	/**
	 * Конструктор.
	 * Создаёт буфер pixels[w * h].
	 * Clip устанавливается на весь буфер.
	 */
	public Graphics(int w, int h)
	{
		width = w;          // ширина буфера
		// clipX and clipY default to 0, so the initial clip is the whole buffer.
		clipRight  = w;     // clip = весь буфер по умолчанию
		this.height = h;    // высота буфера
		clipBottom = h;
		pixels = new int[w * h];
		cachedPixels = null;
	}

	/**
	 * Устанавливает область отсечения (clip rectangle).
	 * Все операции рисования за пределами clip игнорируются.
	 * Clip вычисляется как пересечение с границами буфера.
	 *
	 * @param clipX  левая граница clip
	 * @param clipY  верхняя граница clip
	 * @param clipW  ширина clip
	 * @param clipH  высота clip
	 */
	public void setClip(int clipX, int clipY, int clipW, int clipH)
	{
		// setClip(-5, 0, 20, 10) on a 12-wide buffer gives clipX 0 and width 15, then clamps the
		// width to 12.
		if (clipX < 0) { clipW += clipX; clipX = 0; }
		if (clipY < 0) { clipH += clipY; clipY = 0; }
		if (clipX + clipW > width)  { clipW = width  - clipX; }
		if (clipY + clipH > height) { clipH = height - clipY; }
		// A clip lying fully outside the buffer becomes empty, and every fill and blit then draws
		// nothing.
		if (clipW < 0 || clipH < 0) { clipW = 0; clipH = 0; }

		this.clipX = clipX;
		this.clipY = clipY;
		clipRight  = this.clipX + clipW;
		clipBottom = this.clipY + clipH;
	}

	/**
	 * Выводит область буфера на MIDP Graphics.
	 *
	 * Структура pixels: row-major, строка y начинается с индекса y*width.
	 *
	 * @param g  целевой Graphics MIDP
	 * @param x  X на экране
	 * @param y  Y на экране
	 * @param srcX  стартовый X в буфере (обычно 0)
	 * @param srcY  стартовый Y в буфере (обычно 0)
	 * @param w  ширина области
	 * @param h  высота области
	 */
	public void drawTo(javax.microedition.lcdui.Graphics g, int x, int y, int srcX, int srcY, int w, int h)
	{
		// offset = srcY * width + srcX (то есть: row * bufferWidth + col)
		g.drawRGB(pixels, srcY * width + srcX, width, x, y, w, h, false);
	}

	/**
	 * Устанавливает цвет рисования по R/G/B компонентам.
	 * @param r красный  (0-255)
	 * @param g зелёный  (0-255)
	 * @param b синий    (0-255)
	 */
	public void setColor(int r, int g, int b)
	{
		// Components are not masked. Values above 255 spill into the next channel, so setColor(0,
		// 256, 0) gives 0x010000.
		color = (r << 16) | (g << 8) | b;
	}

	/**
	 * Заполняет прямоугольник текущим цветом.
	 * Координаты автоматически обрезаются по clip rectangle.
	 *
	 * @param x  левая граница
	 * @param y  верхняя граница
	 * @param w  ширина
	 * @param h  высота
	 */
	public void fillRect(int x, int y, int w, int h)
	{
		// Trimming on the left or top can make w or h zero or negative. The loops below then do
		// nothing.
		if (x < clipX) { w -= (clipX - x); x = clipX; }
		if (y < clipY) { h -= (clipY - y); y = clipY; }
		if (x + w > clipRight) {
			w = clipRight - x;
			if (w <= 0) return;
		}
		if (y + h > clipBottom) {
			h = clipBottom - y;
			if (h <= 0) return;
		}

		int start = y * width + x; // начальный offset
		for (int row = 0; row < h; row++)
		{
			int idx = start + row * width;
			for (int col = 0; col < w; col++)
				pixels[idx++] = color;
		}
	}

	/**
	 * Рисует контур прямоугольника (4 стороны, каждая 1px).
	 * @param x левая граница
	 * @param y верхняя граница
	 * @param w ширина
	 * @param h высота
	 */
	public void drawRect(int x, int y, int w, int h)
	{
		// The side columns skip both corners so no pixel is drawn twice. With h below 3 they are
		// empty.
		fillRect(x, y + 1, 1, h - 2); // левый столбец (без угловых)
		fillRect(x, y, w, 1);          // верхняя строка
		fillRect(x + w - 1, y + 1, 1, h - 2); // правый столбец
		fillRect(x, y + h - 1, w, 1); // нижняя строка
	}

	// ========================================================================
	// Алгоритм Брезенхэма
	// ========================================================================

	/**
	 * Рисует прямую линию от (x1, y1) до (x2, y2) текущим цветом.
	 * Алгоритм Брезенхэма — без дробных операций.
	 *
	 * @param x1  начальный X
	 * @param y1  начальный Y
	 * @param x2  конечный X
	 * @param y2  конечный Y
	 */
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		// Линия целиком за пределами clip
		if ((x1 < this.clipX && x2 < this.clipX) ||
			(y1 < this.clipY && y2 < this.clipY) ||
			(x1 >= this.clipRight && x2 >= this.clipRight) ||
			(y1 >= this.clipBottom && y2 >= this.clipBottom))
			return;


		int dy = y2 - y1;
		int dx = x2 - x1;
		int rowStep, dx2, d, d1, d2, dy2;

		if (dy < 0) { dy = -dy; rowStep = -width; d1 = -1; }
		else         {           rowStep =  width; d1 =  1; }

		if (dx < 0) { dx = -dx; dx2 = -1; }
		else         {           dx2 =  1; }

		dy2 = dy << 1;
		d2  = dx << 1;
		// offset tracks y1 * width + x1 as the point steps. It is written only while the point
		// lies inside the clip.
		int offset = y1 * width + x1;
		if (x1 >= clipX && y1 >= clipY && x1 < clipRight && y1 < clipBottom)
			pixels[offset] = color;

		// When x changes faster than y, x steps every pixel and y steps when d is not negative.
		// (0,0) to (4,2) plots (0,0) (1,1) (2,1) (3,2) (4,2).
		if (d2 > dy2)
		{
			d = dy2 - (d2 >> 1);
			while (x1 != x2)
			{
				if (d >= 0)
				{
					offset += rowStep;  // шаг по Y
					y1 += d1;
					d -= d2;
				}
				offset += dx2;
				x1 += dx2;
				d += dy2;
				if (x1 >= clipX && y1 >= clipY && x1 < clipRight && y1 < clipBottom)
					pixels[offset] = color;
			}
		}
		else
		{
			d = d2 - (dy2 >> 1);
			while (y1 != y2)
			{
				if (d >= 0)
				{
					offset += dx2;       // шаг по X
					x1 += dx2;
					d -= dy2;
				}
				offset += rowStep;
				y1 += d1;
				d += d2;
				if (x1 >= clipX && y1 >= clipY && x1 < clipRight && y1 < clipBottom)
					pixels[offset] = color;
			}
		}
	}

	/**
	 * Копирует прямоугольную область из src в этот Graphics с учётом clip.
	 *
	 * Порядок параметров: blit(src, x, y, w, h, srcX, srcY).
	 * Позиция назначения = (x, y), позиция источника = (srcX, srcY).
	 *
	 * @param src    источник
	 * @param x      X назначения
	 * @param y      Y назначения
	 * @param w      ширина
	 * @param h      высота
	 * @param srcX   X источника
	 * @param srcY   Y источника
	 */
	public void blit(Graphics src, int x, int y,
						   int w, int h, int srcX, int srcY)
	{
		// When the destination is trimmed, the source start moves by the same amount. With x = -3
		// and clipX 0, w shrinks by 3 and srcX grows by 3.
		if (x < clipX) { w -= (clipX - x); srcX += (clipX - x); x = clipX; }
		if (y < clipY) { h -= (clipY - y); srcY += (clipY - y); y = clipY; }
		if (x + w > clipRight)  w = clipRight  - x;
		if (y + h > clipBottom) h = clipBottom - y;
		// A negative source start shifts the destination the other way, so the pixels keep their
		// alignment.
		if (srcX < 0) { w += srcX; x -= srcX; srcX = 0; }
		if (srcY < 0) { h += srcY; y -= srcY; srcY = 0; }
		if (srcX + w > src.width)  w = src.width  - srcX;
		if (srcY + h > src.height) h = src.height - srcY;

		// Trimming may leave no area, and then nothing is copied.
		if (w <= 0 || h <= 0) return;

		int[] srcPixels = src.pixels;
		int  srcW      = src.width, dstW = this.width;

		// Построчное копирование
		for (int row = 0; row < h; row++)
		{
			int srcRow = (srcY + row) * srcW + srcX;
			int dstRow = (y + row) * dstW + x;
			for (int col = 0; col < w; col++)
				pixels[dstRow++] = srcPixels[srcRow++];
		}
	}

	/**
	 * Копирует весь src в точку (destX, destY).
	 *
	 * @param src   источник
	 * @param destX X назначения (на этом Graphics)
	 * @param destY Y назначения (на этом Graphics)
	 */
	public void blitAt(Graphics src, int destX, int destY)
	{
		blit(src, destX, destY, src.width, src.height, 0, 0);
	}
}
