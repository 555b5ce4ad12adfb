/*
 * Loads tile maps, text and raw resources, and draws three things from static state: a scrolling
 * wrap-around tile cache, bitmap-font text, and a bit-packed list of drawing commands. Resources
 * come through a 20-slot byte cache. loadLayer fills the per-cell id arrays, updateLayout derives
 * viewport and cache sizes from them, and allocateBuffers sizes the cell cache; updateCamera,
 * refreshCells or updateVisibleCells, and drawBackdrop then keep that cache in step with the
 * camera. Strings share one char array split by an offset table and are laid out lazily. Commands
 * are packed by writeBits into one of three 300-word lists and replayed by renderCommands, while
 * most methods first compare a GuardTable entry with an integrityKey field and return 0, null,
 * false or nothing on mismatch.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class TileMap
{
    public static boolean isPaused;
    public static boolean isInitialized;
    public static boolean isEnabled;
    /**
     * Set by allocateBuffers and resizeBuffers so the next refreshCells redraws every cached cell
     * even when the camera has not moved.
     */
    protected static boolean needsRedraw;
    /**
     * Values 0 and 4 let updateCamera ease the scroll; value 2 makes refreshCells start cache
     * slots at 0 and drawBackdrop center the cache instead of wrapping it.
     */
    protected static int state;
    public static int alphaMask;
    public static int[] callStack;
    public static int callDepth;
    public static int frameCount;
    /**
     * Packed tile ids per map cell, indexed col + row * mapCols; only the array matching
     * layer0Is8Bit is allocated after a load.
     */
    public static int[] layer0Ids8;
    public static int[] layer0Ids16;
    public static boolean layer0Is8Bit;
    /**
     * One flag byte per layer 0 cell, all zero when the map file carries no flag block.
     */
    public static int[] tileFlags;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean smoothScroll;
    public static int viewportW;
    public static int viewportH;
    /**
     * Pixel margins around the viewport, recomputed from the leftTiles..bottomTiles values only
     * while layoutDirty is set.
     */
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int leftTiles;
    public static int topTiles;
    public static int rightTiles;
    public static int bottomTiles;
    public static boolean layoutDirty;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    public static int mapCols;
    public static int mapRows;
    public static int mapColsCached;
    public static int mapRowsCached;
    public static int mapTileCount;
    public static int mapPixelW;
    public static int mapPixelH;
    public static int tileW;
    public static int tileH;
    public static int tileAlignedW;
    public static int tileAlignedH;
    /**
     * Scroll bounds, like scrollX, scrollY, targetX and targetY, give the view center in fixed
     * point with 7 fraction bits, that is 1/128 pixel.
     */
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    public static int visibleCols;
    public static int visibleRows;
    /**
     * Size in cells of the wrap-around tile cache, one more than the visible count each way.
     */
    public static int cacheCols;
    public static int cacheRows;
    public static int cacheW;
    public static int cacheH;
    /**
     * Tile column from which drawTile takes layer 0 frames from alternateRenderer instead of
     * standardRenderer.
     */
    public static int splitX;
    /**
     * Top-left pixel of the viewport in map space, derived from the scroll center.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int deltaX;
    public static int deltaY;
    /**
     * Each updateCamera call moves the scroll by the remaining distance divided by this.
     */
    public static int scrollDivisor;
    public static int halfViewW;
    public static int halfViewH;
    public static int centerScrollX;
    public static int centerScrollY;
    public static ImageLoader standardRenderer;
    public static ImageLoader alternateRenderer;
    public static boolean followTarget;
    public static boolean hasOverlay;
    public static boolean clipEnabled;
    public static int[] layer1Ids8;
    public static int[] layer1Ids16;
    public static boolean layer1Is8Bit;
    public static boolean hasLayer1;
    public static ImageLoader overlayRenderer;
    public static BitmapFont[] fonts;
    /**
     * Byte count set by openSizedResource and openResource and read right after by loadBytes, so
     * no other open may come between the two.
     */
    private static int dataSize;
    /**
     * Byte cache of 20 slots keyed by the String hash of the lower-case path; a key of 0 marks a
     * free slot.
     */
    private static byte[][] cacheData = new byte[20][];
    private static int[] cacheKeys = new int[20];
    private static Image[] cacheImages = new Image[20];
    private static int[] cacheSizes = new int[20];
    private static int[] cacheStamps = new int[20];
    /**
     * Top-left cache tile now and at the last cache update; updateVisibleCells compares the two to
     * find the columns and rows that scrolled in.
     */
    private static int tileCol;
    private static int tileRow;
    private static int lastTileCol;
    private static int lastTileRow;
    protected static Graphics mapBuffer;
    /**
     * Packed ids now drawn in each cache slot, -1 when unknown; with layer 1 on, drawCell uses
     * them to skip slots that already match.
     */
    public static int[] cellImageIds;
    public static int[] cellOverlayIds;
    public static boolean stringsLoaded;
    public static String textFileName;
    public static int stringCount;
    /**
     * String i occupies textChars from stringOffsets[i] up to stringOffsets[i + 1]; it ends with
     * '|' and, when shorter than its slot, with a '\0' after that.
     */
    public static int[] stringOffsets;
    public static char[] textChars;
    /**
     * Laid-out width per string in pixels; -1 means the layout must be redone before use.
     */
    public static int[] stringWidths;
    private static int[] stringHeights;
    /**
     * Low 4 bits hold the font used for layout; 0x10 means the string starts with its own font
     * switch, 0x20 markup after the start, 0x40 a '^' placeholder, 0x80 a single line.
     */
    private static int[] stringFlags;
    public static int currentFont;
    /**
     * Vertical offset set by the 0xAC markup code, reset to 0 at the start of each layout or draw.
     */
    public static int inlineYOffset;
    /**
     * Taken off every laid-out width.
     */
    public static int widthPadding;
    /**
     * Packed drawing commands; the write trio tracks the word being filled and the read trio the
     * word being consumed.
     */
    static int[] bitBuffer;
    public static int writeIndex;
    public static int writeBitPos;
    public static int readIndex;
    public static int readBitPos;
    public static int writeBuffer;
    public static int readBuffer;
    /**
     * renderScene passes whether this is 0 to ScriptActor.paint and then resets it.
     */
    public static int updateCounter;
    public static int integrityKey8;
    public static int integrityKey9;
    public static int integrityKey10;
    public static int integrityKey11;
    public static int integrityKey12;
    public static int integrityKey13;

    static
    {
        TileMap.isPaused = false;
        TileMap.isInitialized = false;
        TileMap.isEnabled = false;
        TileMap.alphaMask = 65535;
        TileMap.smoothScroll = true;
        // White is the color that writeEntry appends for ops 6, 7 and 11 until these fields
        // change.
        TileMap.colorR = 255;
        TileMap.colorG = 255;
        TileMap.colorB = 255;
        TileMap.scrollDivisor = 8;
        TileMap.followTarget = false;
        TileMap.hasOverlay = false;
        TileMap.clipEnabled = false;
        TileMap.integrityKey8 = 26029;
        TileMap.integrityKey9 = 55509;
        TileMap.integrityKey10 = 23126;
        TileMap.integrityKey11 = 60564;
        TileMap.integrityKey12 = 12121;
        TileMap.integrityKey13 = 42431;
    }

    /**
     * Reads until n bytes have arrived or read returns 0 or less; n == -1 means the rest of b
     * after off. A truncated stream gives the short count read so far, while an IOException gives
     * 0 and discards any partial count.
     */
    public static int readFully(final InputStream in, final byte[] b, final int off, int n) {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return 0;
        }
        if (n == -1) {
            n = b.length - off;
        }
        int r = 0;
        try {
            while (r < n) {
                final int l = in.read(b, off + r, n - r);
                if (l <= 0) {
                    return r;
                }
                r += l;
            }
            return r;
        }
        catch (IOException ie) {
            return 0;
        }
    }

    /**
     * Little-endian unsigned 16-bit value, so bytes 0x34 then 0x12 give 0x1234. A missing byte
     * reads as -1, which makes the result negative.
     */
    public static int readUShort(final InputStream in) {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return 0;
        }
        try {
            return in.read() | in.read() << 8;
        }
        catch (IOException ie) {
            return 0;
        }
    }

    /**
     * Little-endian 32-bit value, first byte lowest; any missing byte reads as -1 and sets the
     * upper bits, so a truncated header comes back negative.
     */
    public static int readInt(final InputStream in) {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return 0;
        }
        try {
            return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        }
        catch (IOException ie) {
            return 0;
        }
    }

    /**
     * Reads up to a '\n' or the end of the stream. It drops '\r' bytes and maps each byte directly
     * to one char. At the end of the stream, with nothing read, it returns null.
     */
    public static String readLine(final InputStream in) {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return null;
        }
        try {
            final StringBuffer s = new StringBuffer();
            int b;
            while ((b = in.read()) != '\n' && b != -1) {
                if (b != '\r') {
                    s.append((char)b);
                }
            }
            return (b == -1 && s.length() == 0) ? null : s.toString();
        }
        catch (IOException ie) {
            return null;
        }
    }

    /**
     * Opens the resource by its lower-case path and reads a leading 4-byte little-endian length
     * into dataSize, leaving the stream just past it. A missing resource returns null and leaves
     * dataSize unchanged; the caller must read dataSize bytes before any other open changes it.
     */
    public static InputStream openSizedResource(final String path) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return null;
        }
        InputStream in = CGame.instance.getClass().getResourceAsStream(path.toLowerCase());
        if (in != null) {
            TileMap.dataSize = readInt(in);
            // a PNG signature means the file has no size header: measure it by reading through, then reopen it
            if (TileMap.dataSize == 1196314761) {
                // Starts at 4 for the bytes already consumed, so dataSize ends as the whole file
                // length; the stream opened again below therefore starts at byte 0 and is read in
                // full.
                TileMap.dataSize = 4;
                final byte[] buf = new byte[1024];
                try {
                    while (true) {
                        final int n = in.read(buf, 0, 1024);
                        if (n == -1) {
                            in.close();
                            break;
                        }
                        TileMap.dataSize += n;
                    }
                }
                catch (IOException e) {}
                in = CGame.instance.getClass().getResourceAsStream(path.toLowerCase());
            }
        }
        return in;
    }

    /**
     * Returns the whole file as a memory stream, from the byte cache when present, and sets
     * dataSize to its length.
     */
    public static InputStream openResource(final String path) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return null;
        }
        final byte[] b = loadBytes(path, false);
        final ByteArrayInputStream in = new ByteArrayInputStream(b);
        TileMap.dataSize = b.length;
        return in;
    }

    /**
     * Returns a file's bytes, read once and then served from the byte cache. Without makeCopy the
     * caller gets the cached array itself, so writing into it changes what later loads of the same
     * path return. A missing resource or a read shorter than the length header gives null.
     */
    public static byte[] loadBytes(final String path, final boolean makeCopy) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return null;
        }
        final String lowerCase = path.toLowerCase();
        final byte[] cached = getCachedBytes(lowerCase);
        if (cached != null) {
            if (makeCopy) {
                final byte[] temp = new byte[cached.length];
                System.arraycopy(cached, 0, temp, 0, cached.length);
                return temp;
            }
            return cached;
        }
        else {
            final InputStream in = openSizedResource(lowerCase);
            if (in == null) {
                return null;
            }
            // Sized by the dataSize that the open just above set.
            final byte[] data = new byte[TileMap.dataSize];
            final int n = readFully(in, data, 0, TileMap.dataSize);
            try {
                in.close();
            }
            catch (IOException e) {}
            if (TileMap.dataSize != n) {
                return null;
            }
            // Only complete reads are cached; once all 20 slots are taken, new files are read on
            // every call and not kept.
            cacheBytes(lowerCase, data);
            return data;
        }
    }

    /**
     * Stores b under the hash of the lower-case name in the first free slot, and does nothing when
     * none is free. Storing one name twice fills two slots, and lookups then return the earlier
     * entry.
     */
    public static void cacheBytes(final String s, final byte[] b) {
        if (GuardTable.keys[8] != TileMap.integrityKey8) {
            return;
        }
        final String s2 = s.toLowerCase();
        for (int i = 0; i < 20; ++i) {
            if (TileMap.cacheKeys[i] == 0) {
                TileMap.cacheKeys[i] = s2.hashCode();
                TileMap.cacheData[i] = b;
                break;
            }
        }
    }

    /**
     * Linear search of the 20 slots for the hash of the lower-case path; two paths with equal hash
     * codes get the entry stored first.
     */
    public static byte[] getCachedBytes(final String path) {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return null;
        }
        final int hashCode = path.toLowerCase().hashCode();
        for (int i = 0; i < 20; ++i) {
            if (TileMap.cacheKeys[i] == hashCode) {
                return TileMap.cacheData[i];
            }
        }
        return null;
    }

    /**
     * Reads '/' + filename + '.bin' as columns, rows, tile width and tile height, one byte each,
     * then a format byte and one id per cell in row-major order. Ids take one byte each when the
     * format is 1 and otherwise two bytes little-endian. For layer 0 a further byte follows which,
     * when 1, introduces one flag byte per cell. layerIndex 0 fills layer 0 and any other value
     * layer 1, and the pixelFormat argument is replaced by the file's format byte.
     */
    protected static boolean loadLayer(final String filename, final int layerIndex, int pixelFormat) {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return false;
        }
        final InputStream in = openResource("/" + filename + ".bin");
        try {
            // Every load overwrites the shared map size, so layer 1 cells are indexed with the
            // size read last; 20 columns by 15 rows give mapTileCount 300.
            TileMap.mapCols = in.read();
            TileMap.mapColsCached = TileMap.mapCols;
            TileMap.mapRows = in.read();
            TileMap.mapRowsCached = TileMap.mapRows;
            TileMap.tileW = in.read();
            TileMap.tileH = in.read();
            TileMap.mapTileCount = TileMap.mapCols * TileMap.mapRows;
            pixelFormat = in.read();
            if (pixelFormat == 1) {
                if (layerIndex == 0) {
                    TileMap.layer0Ids8 = new int[TileMap.mapTileCount];
                    // The other width's array is dropped, so the flag alone tells drawCell which
                    // array holds data.
                    TileMap.layer0Ids16 = null;
                    TileMap.layer0Is8Bit = true;
                }
                else {
                    TileMap.layer1Ids8 = new int[TileMap.mapTileCount];
                    TileMap.layer1Ids16 = null;
                    TileMap.layer1Is8Bit = true;
                }
                int[] target = TileMap.layer0Ids8;
                if (layerIndex == 1) {
                    target = TileMap.layer1Ids8;
                }
                for (int i = 0; i < TileMap.mapTileCount; ++i) {
                    target[i] = in.read();
                }
            }
            else {
                if (layerIndex == 0) {
                    TileMap.layer0Ids16 = new int[TileMap.mapTileCount];
                    TileMap.layer0Ids8 = null;
                    TileMap.layer0Is8Bit = false;
                }
                else {
                    TileMap.layer1Ids16 = new int[TileMap.mapTileCount];
                    TileMap.layer1Ids8 = null;
                    TileMap.layer1Is8Bit = false;
                }
                int[] target16 = TileMap.layer0Ids16;
                if (layerIndex == 1) {
                    target16 = TileMap.layer1Ids16;
                }
                for (int j = 0; j < TileMap.mapTileCount; ++j) {
                    target16[j] = readUShort(in);
                }
            }
            if (layerIndex == 0) {
                // Allocated even when no flag block follows, leaving every flag at 0.
                TileMap.tileFlags = new int[TileMap.mapTileCount];
                final int hasFlags = in.read();
                if (hasFlags == 1) {
                    for (int k = 0; k < TileMap.mapTileCount; ++k) {
                        TileMap.tileFlags[k] = in.read();
                    }
                }
            }
            in.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Derives viewport, scroll limits and cache dimensions from the view size, margins and the
     * tile size read by loadLayer. loadLayer must run first, since tileW and tileH are used as
     * divisors here.
     */
    protected static void updateLayout() {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return;
        }
        if (TileMap.layoutDirty) {
            // The pixel margin is leftTiles * tileW * 2 / 128, so leftTiles counts sixty-fourths
            // of a tile: 32 with 16-pixel tiles gives 512 << 1 = 1024, and 1024 >> 7 = 8 pixels.
            TileMap.marginLeft = TileMap.leftTiles * TileMap.tileW << 1 >> 7;
            TileMap.marginTop = TileMap.topTiles * TileMap.tileH << 1 >> 7;
            TileMap.marginRight = TileMap.rightTiles * TileMap.tileW << 1 >> 7;
            TileMap.marginBottom = TileMap.bottomTiles * TileMap.tileH << 1 >> 7;
            TileMap.layoutDirty = false;
        }
        TileMap.viewportW = TileMap.viewWidth - TileMap.marginLeft - TileMap.marginRight;
        TileMap.viewportH = TileMap.viewHeight - TileMap.marginTop - TileMap.marginBottom;
        TileMap.halfViewW = TileMap.viewportW >> 1;
        TileMap.halfViewH = TileMap.viewportH >> 1;
        TileMap.centerScrollX = TileMap.halfViewW << 7;
        TileMap.centerScrollY = TileMap.halfViewH << 7;
        TileMap.mapPixelW = TileMap.mapCols * TileMap.tileW;
        TileMap.mapPixelH = TileMap.mapRows * TileMap.tileH;
        // Adds a whole tile when the viewport is not a multiple of the tile size. A 180-pixel view
        // with 16-pixel tiles gives 196 and visibleCols 12, while a 176-pixel view stays 176 for
        // 11 columns.
        TileMap.tileAlignedW = ((TileMap.viewportW % TileMap.tileW == 0) ? TileMap.viewportW : (TileMap.viewportW + TileMap.tileW));
        TileMap.tileAlignedH = ((TileMap.viewportH % TileMap.tileH == 0) ? TileMap.viewportH : (TileMap.viewportH + TileMap.tileH));
        // Half the viewport in 1/128 pixels (viewportW * 64), so the view center stays at least
        // half a view from each map edge. A 176-pixel view on a 640-pixel map limits scrollX to
        // 11264..70656, that is 88..552 pixels.
        TileMap.scrollMinX = TileMap.viewportW << 6;
        TileMap.scrollMaxX = (TileMap.mapPixelW << 7) - TileMap.scrollMinX;
        TileMap.scrollMinY = TileMap.viewportH << 6;
        TileMap.scrollMaxY = (TileMap.mapPixelH << 7) - TileMap.scrollMinY;
        TileMap.visibleCols = TileMap.tileAlignedW / TileMap.tileW;
        TileMap.visibleRows = TileMap.tileAlignedH / TileMap.tileH;
        // One spare cell each way holds the partly visible tile when the camera is not tile
        // aligned.
        TileMap.cacheCols = TileMap.visibleCols + 1;
        TileMap.cacheRows = TileMap.visibleRows + 1;
        TileMap.cacheW = TileMap.cacheCols * TileMap.tileW;
        TileMap.cacheH = TileMap.cacheRows * TileMap.tileH;
    }

    /**
     * Keeps the target view center inside the scroll bounds from updateLayout, which must have run
     * before this.
     */
    protected static void clampTarget() {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return;
        }
        if (TileMap.targetX < TileMap.scrollMinX) {
            TileMap.targetX = TileMap.scrollMinX;
        }
        else if (TileMap.targetX > TileMap.scrollMaxX) {
            TileMap.targetX = TileMap.scrollMaxX;
        }
        if (TileMap.targetY < TileMap.scrollMinY) {
            TileMap.targetY = TileMap.scrollMinY;
        }
        else if (TileMap.targetY > TileMap.scrollMaxY) {
            TileMap.targetY = TileMap.scrollMaxY;
        }
    }

    /**
     * Eases the scroll toward the target and derives the camera's top-left pixel. When
     * smoothScroll is off it also brings the tile cache up to date. Actors are updated on every
     * call, whether or not the camera follows.
     */
    protected static void updateCamera() {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return;
        }
        if (TileMap.followTarget) {
            if (TileMap.state == 0 || TileMap.state == 4) {
                // Each step covers a fraction of the remaining distance: with divisor 8, target
                // 12800 and scroll 0, the step is 1600 (12.5 pixels), then 1400, and so on.
                // Integer division stops the motion once fewer than scrollDivisor units remain,
                // and deltaX and deltaY keep the last gap.
                TileMap.scrollX += (TileMap.deltaX = TileMap.targetX - TileMap.scrollX) / TileMap.scrollDivisor;
                TileMap.scrollY += (TileMap.deltaY = TileMap.targetY - TileMap.scrollY) / TileMap.scrollDivisor;
            }
            // Subtraction binds before the shift, so (scroll center minus half viewport) >> 7
            // gives whole pixels; for example (20000 - 11264) >> 7 = 68.
            TileMap.cameraX = TileMap.scrollX - TileMap.centerScrollX >> 7;
            TileMap.cameraY = TileMap.scrollY - TileMap.centerScrollY >> 7;
            if (!TileMap.smoothScroll) {
                updateVisibleCells();
            }
        }
        ScriptActor.updateActors();
    }

    /**
     * Draws the cached backdrop only when smoothScroll is off, then the overlay actors when
     * hasOverlay is set.
     */
    protected static void renderScene(final Graphics g) {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return;
        }
        if (!TileMap.smoothScroll) {
            drawBackdrop(g);
        }
        if (TileMap.hasOverlay) {
            // Takes the list finished since the last paint, or shows the same list again when
            // there is none (the host may paint twice between two ticks).
            ScriptActor.paint(g, TileMap.updateCounter == 0);
            TileMap.updateCounter = 0;
        }
    }

    /**
     * Creates the off-screen map buffer and the per-slot id arrays for the current cache size, so
     * updateLayout must run first. Every id starts at -1, which no packed id (always 0 or more)
     * matches, and needsRedraw makes the next refreshCells draw every slot.
     */
    public static void allocateBuffers() {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return;
        }
        final int cells = TileMap.cacheCols * TileMap.cacheRows;
        TileMap.cellImageIds = null;
        TileMap.cellOverlayIds = null;
        TileMap.needsRedraw = true;
        try {
            // One full tile wider and taller than the aligned view; with a 176-pixel view and
            // 16-pixel tiles that is 192, equal to cacheW.
            TileMap.mapBuffer = new Graphics(TileMap.tileAlignedW + TileMap.tileW, TileMap.tileAlignedH + TileMap.tileH);
        }
        catch (NullPointerException ne) {}
        TileMap.cellImageIds = new int[cells];
        TileMap.cellOverlayIds = new int[cells];
        for (int i = 0; i < cells; ++i) {
            TileMap.cellImageIds[i] = -1;
            TileMap.cellOverlayIds[i] = -1;
        }
    }

    /**
     * Works like allocateBuffers but keeps the map buffer and reuses the id arrays when the slot
     * count is unchanged. Every slot is still reset to -1, so all cells get redrawn.
     */
    public static void resizeBuffers() {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return;
        }
        TileMap.needsRedraw = true;
        int origLength;
        if (TileMap.cellImageIds != null) {
            origLength = TileMap.cellImageIds.length;
        }
        else {
            origLength = -1;
        }
        if (TileMap.cacheCols * TileMap.cacheRows != origLength) {
            TileMap.cellImageIds = null;
            TileMap.cellImageIds = new int[TileMap.cacheCols * TileMap.cacheRows];
            TileMap.cellOverlayIds = null;
            TileMap.cellOverlayIds = new int[TileMap.cacheCols * TileMap.cacheRows];
        }
        for (int i = 0; i < TileMap.cacheCols * TileMap.cacheRows; ++i) {
            TileMap.cellImageIds[i] = -1;
            TileMap.cellOverlayIds[i] = -1;
        }
    }

    /**
     * Redraws every cache slot the camera covers after a buffer reset, after ScriptActor.mapMoved,
     * or when the camera pixel position changed since the last call. It returns at once when none
     * of these hold.
     */
    static void refreshCells() {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
        if (!TileMap.needsRedraw && !ScriptActor.mapMoved && TileMap.cameraX == TileMap.lastCameraX && TileMap.cameraY == TileMap.lastCameraY) {
            return;
        }
        TileMap.lastCameraX = TileMap.cameraX;
        TileMap.lastCameraY = TileMap.cameraY;
        TileMap.needsRedraw = false;
        // Map column c goes to slot c % cacheCols, the same mapping updateVisibleCells and
        // drawBackdrop assume. With cameraX 100, 16-pixel tiles and 12 cache columns, drawing
        // starts at column 6 in slot 6, and columns 12..17 wrap to slots 0..5.
        TileMap.tileCol = TileMap.cameraX / TileMap.tileW;
        TileMap.tileRow = TileMap.cameraY / TileMap.tileH;
        int lc = TileMap.tileCol + TileMap.cacheCols;
        // Near the right or bottom map edge fewer columns or rows remain, so the loops stop at the
        // edge and the remaining slots keep their older content.
        if (lc > TileMap.mapCols) {
            lc = TileMap.mapCols;
        }
        int lr = TileMap.tileRow + TileMap.cacheRows;
        if (lr > TileMap.mapRows) {
            lr = TileMap.mapRows;
        }
        int cacheCol;
        int firstCacheRow;
        // In state 2 slots start at 0 instead of following map position, matching the centered,
        // unwrapped placement drawBackdrop uses then.
        if (TileMap.state != 2) {
            cacheCol = TileMap.tileCol % TileMap.cacheCols;
            firstCacheRow = TileMap.tileRow % TileMap.cacheRows;
        }
        else {
            cacheCol = 0;
            firstCacheRow = 0;
        }
        for (int col = TileMap.tileCol; col < lc; ++col) {
            int cacheRow = firstCacheRow;
            for (int row = TileMap.tileRow; row < lr; ++row) {
                drawCell(col, row, cacheCol, cacheRow, -1, null);
                ++cacheRow;
                if (cacheRow == TileMap.cacheRows) {
                    cacheRow = 0;
                }
            }
            ++cacheCol;
            if (cacheCol == TileMap.cacheCols) {
                cacheCol = 0;
            }
        }
        TileMap.lastTileCol = TileMap.tileCol;
        TileMap.lastTileRow = TileMap.tileRow;
    }

    /**
     * Draws only the columns, then the rows, that scrolled into the cache since the last update,
     * relying on the column-to-slot wrap of refreshCells. Slots of tiles that left the view are
     * reused for those entering. A negative tile origin leaves the cache and the last tile origin
     * untouched.
     */
    static void updateVisibleCells() {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return;
        }
        int end = 0;
        int firstNewCol = -1;
        boolean bTileColLess = false;
        boolean bTileColMore = false;
        boolean bTileRowLess = false;
        boolean bTileRowMore = false;
        TileMap.tileCol = TileMap.cameraX / TileMap.tileW;
        TileMap.tileRow = TileMap.cameraY / TileMap.tileH;
        if (TileMap.tileCol < 0 || TileMap.tileRow < 0) {
            return;
        }
        // a jump of a whole cache width or height redraws every cell
        if (TileMap.tileCol - TileMap.lastTileCol >= TileMap.cacheCols || TileMap.tileCol - TileMap.lastTileCol <= -TileMap.cacheCols || TileMap.tileRow - TileMap.lastTileRow >= TileMap.cacheRows || TileMap.tileRow - TileMap.lastTileRow <= -TileMap.cacheRows) {
            refreshCells();
            return;
        }
        // Slot indices of the new top-left tile, from which both passes count.
        int cacheCol = TileMap.tileCol % TileMap.cacheCols;
        final int firstCacheCol = cacheCol;
        final int firstCacheRow = TileMap.tileRow % TileMap.cacheRows;
        if (TileMap.lastTileCol != TileMap.tileCol) {
            int diffTileCol;
            if (TileMap.lastTileCol < TileMap.tileCol) {
                // Moving right by d brings in d columns starting at lastTileCol + cacheCols. With
                // lastTileCol 5, tileCol 7 and 12 cache columns, columns 17 and 18 go into slots 5
                // and 6, which held the now hidden columns 5 and 6.
                firstNewCol = TileMap.lastTileCol + TileMap.cacheCols;
                diffTileCol = TileMap.tileCol - TileMap.lastTileCol;
                bTileColMore = true;
            }
            else {
                diffTileCol = TileMap.lastTileCol - TileMap.tileCol;
                // Moving left, the new columns are tileCol up to lastTileCol - 1, which all lie at
                // the start of the loop.
                firstNewCol = TileMap.tileCol;
                bTileColLess = true;
            }
            if (diffTileCol > TileMap.cacheCols) {
                diffTileCol = TileMap.cacheCols;
            }
            end = firstNewCol + diffTileCol;
            int lr = TileMap.tileRow + TileMap.cacheRows;
            if (end > TileMap.mapCols) {
                end = TileMap.mapCols;
            }
            if (lr > TileMap.mapRows) {
                lr = TileMap.mapRows;
            }
            // The loop starts at tileCol in every case so that cacheCol advances in step with col,
            // even over columns it does not draw.
            for (int col = TileMap.tileCol; col < end; ++col) {
                if (bTileColMore && col >= firstNewCol || bTileColLess) {
                    int cacheRow = firstCacheRow;
                    for (int row = TileMap.tileRow; row < lr; ++row) {
                        drawCell(col, row, cacheCol, cacheRow, -1, null);
                        ++cacheRow;
                        if (cacheRow == TileMap.cacheRows) {
                            cacheRow = 0;
                        }
                    }
                }
                ++cacheCol;
                if (cacheCol == TileMap.cacheCols) {
                    cacheCol = 0;
                }
            }
        }
        if (TileMap.lastTileRow != TileMap.tileRow) {
            int startrow;
            int diffTileRow;
            if (TileMap.lastTileRow < TileMap.tileRow) {
                // Moving down, the new rows start at lastTileRow + cacheRows; moving up, they are
                // tileRow up to lastTileRow - 1.
                startrow = TileMap.lastTileRow + TileMap.cacheRows;
                diffTileRow = TileMap.tileRow - TileMap.lastTileRow;
                bTileRowMore = true;
            }
            else {
                diffTileRow = TileMap.lastTileRow - TileMap.tileRow;
                startrow = TileMap.tileRow;
                bTileRowLess = true;
            }
            // The row pass leaves out columns the column pass already drew. After a left move it
            // resumes at end, where cacheCol already points; after a right move it stops at
            // firstNewCol, with cacheCol reset to the first slot.
            int startCol = TileMap.tileCol;
            if (TileMap.lastTileCol > TileMap.tileCol) {
                startCol = end;
            }
            int colEnd = TileMap.tileCol + TileMap.cacheCols;
            if (TileMap.lastTileCol < TileMap.tileCol) {
                colEnd = firstNewCol;
                cacheCol = firstCacheCol;
            }
            if (diffTileRow > TileMap.cacheRows) {
                diffTileRow = TileMap.cacheRows;
            }
            int lr = startrow + diffTileRow;
            if (colEnd > TileMap.mapCols) {
                colEnd = TileMap.mapCols;
            }
            if (lr > TileMap.mapRows) {
                lr = TileMap.mapRows;
            }
            for (int col = startCol; col < colEnd; ++col) {
                int cacheRow = firstCacheRow;
                for (int row = TileMap.tileRow; row < lr; ++row) {
                    if (bTileRowMore && row >= startrow || bTileRowLess) {
                        drawCell(col, row, cacheCol, cacheRow, -1, null);
                    }
                    ++cacheRow;
                    if (cacheRow == TileMap.cacheRows) {
                        cacheRow = 0;
                    }
                }
                ++cacheCol;
                if (cacheCol == TileMap.cacheCols) {
                    cacheCol = 0;
                }
            }
        }
        // Recorded last, so the next call measures movement from this tile origin.
        TileMap.lastTileCol = TileMap.tileCol;
        TileMap.lastTileRow = TileMap.tileRow;
    }

    /**
     * Takes map cell (col,cacheRow) and draws it into cache slot (hintCacheCol, hintCacheRow). With
     * layer 1 on, the slot is skipped when both of its stored ids already match.
     */
    private static void drawCell(int col, int row, final int hintCacheCol, final int hintCacheRow, final int mode, final Graphics g) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
        int overlayRow = -1;
        int overlayCol = -1;
        int overlayPacked = -1;
        // Cell index in the map and slot index in the cache, each row-major with its own width.
        final int cell = col + row * TileMap.mapCols;
        final int cacheCell = hintCacheCol + hintCacheRow * TileMap.cacheCols;
        if (cell < 0 || cacheCell < 0) {
            return;
        }
        int packed;
        int frameRow;
        int frameCol;
        if (TileMap.layer0Is8Bit) {
            // An 8-bit id packs the sprite row in its top 2 bits and the column in its low 6, so
            // 0x85 gives row 2, column 5. A 16-bit id splits the same way into 2 and 14 bits.
            packed = TileMap.layer0Ids8[cell] & 0xFF;
            frameRow = (packed >>> 6);
            frameCol = (packed & 0x3F);
        }
        else {
            packed = TileMap.layer0Ids16[cell] & 0xFFFF;
            frameRow = (packed >>> 14);
            frameCol = (packed & 0x3FFF);
        }
        if (TileMap.hasLayer1) {
            if (TileMap.layer1Is8Bit) {
                overlayPacked = (TileMap.layer1Ids8[cell] & 0xFF);
                overlayRow = (overlayPacked >>> 6);
                overlayCol = (overlayPacked & 0x3F);
            }
            else {
                overlayPacked = (TileMap.layer1Ids16[cell] & 0xFFFF);
                overlayRow = (overlayPacked >>> 14);
                overlayCol = (overlayPacked & 0x3FFF);
            }
        }
        if (TileMap.hasLayer1) {
            if (cacheCell >= TileMap.cellImageIds.length || cacheCell >= TileMap.cellOverlayIds.length) {
                System.err.println("err");
                return;
            }
            // the cached cell already shows these tiles
            if (TileMap.cellImageIds[cacheCell] == packed && TileMap.cellOverlayIds[cacheCell] == overlayPacked) {
                return;
            }
            TileMap.cellOverlayIds[cacheCell] = overlayPacked;
        }
        // The id is recorded before drawing. Without layer 1 no match test is made, so every call
        // draws.
        TileMap.cellImageIds[cacheCell] = packed;
        // From here col and row hold the slot's pixel position in the map buffer.
        col = hintCacheCol * TileMap.tileW;
        row = hintCacheRow * TileMap.tileH;
        // Layer 1 is drawn first as the base and layer 0 over it. A layer 0 column of 0 counts as
        // no tile and is not drawn.
        if (TileMap.hasLayer1) {
            drawTile(col, row, overlayCol, overlayRow, 1, g);
            if (frameCol != 0) {
                drawTile(col, row, frameCol, frameRow, 0, g);
            }
        }
        else {
            drawTile(col, row, frameCol, frameRow, 0, g);
        }
    }

    /**
     * Picks the sprite sheet for a tile and draws frame (sx, sy) at (dstX, dstY), into the map
     * buffer when g is null. Layer 1 uses overlayRenderer. Layer 0 uses standardRenderer, or
     * alternateRenderer when that is null or sx reaches splitX; in the second case the column is
     * rebased, so splitX 32 and sx 40 draw column 8. The last drawFrame argument is true only for
     * layer -1.
     */
    public static void drawTile(final int dstX, final int dstY, int sx, int sy, final int layer, Graphics g) {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return;
        }
        ImageLoader sprites = TileMap.standardRenderer;
        if (layer == 1) {
            sprites = TileMap.overlayRenderer;
        }
        else {
            if (TileMap.standardRenderer == null) {
                sprites = TileMap.alternateRenderer;
            }
            if (sx >= TileMap.splitX) {
                sx -= TileMap.splitX;
                sprites = TileMap.alternateRenderer;
            }
        }
        if (g == null) {
            g = TileMap.mapBuffer;
        }
        sprites.drawFrame(g, dstX, dstY, sx, sy, layer == -1);
    }

    /**
     * Copies the wrap-around map buffer to g inside the viewport; the clip set here stays on g
     * after return.
     */
    protected static void drawBackdrop(final Graphics g) {
        if (GuardTable.keys[8] != TileMap.integrityKey8) {
            return;
        }
        int x;
        int y;
        if (TileMap.state != 2) {
            // Map pixel x sits at buffer x % cacheW, so shifting by -cameraX % cacheW lines the
            // two up. With cacheW 192 and cameraX 200, the buffer goes at -8 and its copy at 184
            // supplies the wrapped part.
            x = -TileMap.cameraX % TileMap.cacheW;
            y = -TileMap.cameraY % TileMap.cacheH;
        }
        else {
            // State 2 centers the tile-aligned area in the viewport instead, with no wrap.
            x = TileMap.viewportW - TileMap.tileAlignedW >> 1;
            y = TileMap.viewportH - TileMap.tileAlignedH >> 1;
        }
        // the cell cache wraps around, so it is drawn four times to cover the view
        g.setClip(TileMap.marginLeft, TileMap.marginTop, TileMap.viewportW, TileMap.viewportH);
        g.blitAt(TileMap.mapBuffer, x + TileMap.marginLeft, y + TileMap.marginTop);
        g.blitAt(TileMap.mapBuffer, x + TileMap.marginLeft + TileMap.cacheW, y + TileMap.marginTop);
        g.blitAt(TileMap.mapBuffer, x + TileMap.marginLeft, y + TileMap.marginTop + TileMap.cacheH);
        g.blitAt(TileMap.mapBuffer, x + TileMap.marginLeft + TileMap.cacheW, y + TileMap.marginTop + TileMap.cacheH);
    }

    /**
     * Marks every string's layout stale, so the next width, height or label query lays it out
     * again.
     */
    public static void clearWidthCache() {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return;
        }
        for (int i = 0; i < TileMap.stringCount; ++i) {
            TileMap.stringWidths[i] = -1;
        }
    }

    /**
     * Writes text into string slot index, adding a closing '|' unless the text ends with one, and
     * a '\0' when the slot is longer. The slot keeps its size from loadText, so the text plus its
     * '|' must fit. The layout is marked stale.
     */
    public static void setString(final int index, final String text) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
        int i = TileMap.stringOffsets[index];
        final int len = text.length();
        for (int j = 0; j < text.length(); ++j) {
            TileMap.textChars[i++] = text.charAt(j);
        }
        if (len == 0 || text.charAt(len - 1) != '|') {
            TileMap.textChars[i++] = '|';
        }
        if (i != TileMap.stringOffsets[index + 1]) {
            TileMap.textChars[i] = '\0';
        }
        TileMap.stringWidths[index] = -1;
    }

    /**
     * Counts characters up to a '\0' or the slot end and leaves out the closing '|', so 'HELLO|'
     * gives 5. An empty slot gives 0 through the clamp.
     */
    public static int getStringLength(final int stringIndex) {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return 0;
        }
        final int end = TileMap.stringOffsets[stringIndex + 1];
        int i = TileMap.stringOffsets[stringIndex];
        int cnt = -1;
        while (i < end && TileMap.textChars[i] != '\0') {
            ++i;
            ++cnt;
        }
        return (cnt > 0) ? cnt : 0;
    }

    /**
     * Lays the string out again when its width is stale, or when it was measured with another font
     * and does not fix its own font (flag 0x10); otherwise returns the stored width.
     */
    public static int getStringPixelWidth(final int strIndex) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return 0;
        }
        if (TileMap.stringWidths[strIndex] == -1 || ((TileMap.stringFlags[strIndex] & 0xF) != TileMap.currentFont && (TileMap.stringFlags[strIndex] & 0x10) == 0)) {
            layoutString(strIndex, TileMap.currentFont);
        }
        return TileMap.stringWidths[strIndex];
    }

    /**
     * Uses the same staleness test as the width, so width and height always come from one layout.
     */
    public static int getStringHeight(final int strIndex) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return 0;
        }
        if (TileMap.stringWidths[strIndex] == -1 || ((TileMap.stringFlags[strIndex] & 0xF) != TileMap.currentFont && (TileMap.stringFlags[strIndex] & 0x10) == 0)) {
            layoutString(strIndex, TileMap.currentFont);
        }
        return TileMap.stringHeights[strIndex];
    }

    /**
     * Copies the visible characters, without the closing '|', into a new String.
     */
    public static String getString(final int index) {
        if (GuardTable.keys[12] != TileMap.integrityKey12) {
            return null;
        }
        final int len = getStringLength(index);
        final int offset = TileMap.stringOffsets[index];
        final char[] temp = new char[len];
        for (int i = 0; i < len; ++i) {
            temp[i] = TileMap.textChars[offset + i];
        }
        return new String(temp, 0, len);
    }

    /**
     * Loads the string table for a file name and lays every string out with font 0. With no fonts
     * it marks strings as not loaded yet still returns true. A null or empty name means
     * 'text.txt', and asking for the name already loaded does nothing.
     */
    public static boolean loadText(String filename) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return false;
        }
        if (TileMap.fonts == null || TileMap.fonts.length < 1) {
            TileMap.stringsLoaded = false;
            return true;
        }
        if (filename == null || filename.length() == 0) {
            filename = "text.txt";
        }
        if (TileMap.textFileName == null) {
            TileMap.textFileName = "";
        }
        if (filename.compareTo(TileMap.textFileName) == 0) {
            return true;
        }
        TileMap.stringsLoaded = false;
        TileMap.stringWidths = null;
        TileMap.stringHeights = null;
        TileMap.textChars = null;
        TileMap.stringOffsets = null;
        TileMap.currentFont = 0;
        TileMap.textFileName = filename;
        // The extension becomes '.txt', so 'menu.dat' loads '/menu.txt'. The file holds a 16-bit
        // little-endian count, then count + 1 offsets, then one byte per character up to the last
        // offset.
        final int idx = TileMap.textFileName.lastIndexOf('.');
        String binName;
        if (idx != -1) {
            binName = TileMap.textFileName.substring(0, idx) + ".txt";
        }
        else {
            binName = TileMap.textFileName + ".txt";
        }
        final InputStream in = openResource("/" + binName);
        try {
            TileMap.stringCount = readUShort(in);
            TileMap.stringOffsets = new int[TileMap.stringCount + 1];
            TileMap.stringWidths = new int[TileMap.stringCount];
            TileMap.stringHeights = new int[TileMap.stringCount];
            TileMap.stringFlags = new int[TileMap.stringCount];
            for (int i = 0; i <= TileMap.stringCount; ++i) {
                TileMap.stringOffsets[i] = readUShort(in);
            }
            final int charCount = TileMap.stringOffsets[TileMap.stringCount];
            TileMap.textChars = new char[charCount + 2];
            for (int i = 0; i < charCount; ++i) {
                TileMap.textChars[i] = (char)in.read();
            }
            // a space before '?', '!' or ':' becomes a non-breaking space
            for (int i = 0; i < charCount; ++i) {
                final char ch = TileMap.textChars[i];
                if (i > 0 && (ch == '?' || ch == '!' || ch == ':') && TileMap.textChars[i - 1] == ' ') {
                    TileMap.textChars[i - 1] = '\u00a0';
                }
            }
            in.close();
        }
        catch (Exception e) {}
        TileMap.inlineYOffset = 0;
        for (int i = 0; i < TileMap.stringCount; ++i) {
            layoutString(i, TileMap.currentFont);
        }
        TileMap.stringsLoaded = true;
        return true;
    }

    /**
     * Draws string strIndex with the given font at (xpos, ypos). alignX 1 centers and 2
     * right-aligns; alignY 1 centers and 2 bottom-aligns on the laid-out height. value replaces
     * each '^' unless it is -999999, and a font index past the table falls back to font 0.
     */
    public static void drawLabel(final Graphics g, int font, int xpos, int ypos, final int alignX, final int alignY, final int strIndex, final int value) {
        if (GuardTable.keys[8] != TileMap.integrityKey8) {
            return;
        }
        if (font >= TileMap.fonts.length) {
            font = 0;
        }
        TileMap.inlineYOffset = 0;
        int fh = TileMap.fonts[font].getHeight();
        // Includes the closing '|', so the last line also ends on '|' in the loop below.
        final int nllen = getStringLength(strIndex) + 1;
        if (TileMap.stringWidths[strIndex] == -1 || ((TileMap.stringFlags[strIndex] & 0xF) != font && (TileMap.stringFlags[strIndex] & 0x10) == 0)) {
            layoutString(strIndex, font);
        }
        final int f = TileMap.stringFlags[strIndex];
        // a single plain line is drawn in one call
        if ((f & 0x80) != 0 && ((f & 0x40) == 0 || value == -999999) && (f & 0x20) == 0) {
            int offset = TileMap.stringOffsets[strIndex];
            int len = getStringLength(strIndex);
            // A leading font switch is consumed rather than drawn: its two chars are skipped, and
            // font and height change.
            if (TileMap.textChars[offset] == '\u00aa') {
                font = TileMap.textChars[offset + 1] - '0';
                offset += 2;
                len -= 2;
                fh = TileMap.fonts[font].getHeight();
            }
            final BitmapFont currentFont = TileMap.fonts[font];
            if (alignX == 1) {
                xpos -= TileMap.stringWidths[strIndex] >> 1;
            }
            else if (alignX == 2) {
                xpos -= TileMap.stringWidths[strIndex];
            }
            // Text is placed by its vertical middle, so with fh 12 and alignY 0, ypos 50 becomes
            // 56.
            ypos += fh >> 1;
            if (alignY == 1) {
                ypos -= TileMap.stringHeights[strIndex] >> 1;
            }
            else if (alignY == 2) {
                ypos -= TileMap.stringHeights[strIndex];
            }
            currentFont.drawChars(g, TileMap.textChars, offset, len, xpos, ypos, false);
        }
        else {
            BitmapFont currentFont = TileMap.fonts[font];
            // Without a value the placeholder is drawn as the '^' character itself.
            String valueStr = "^";
            if (value != -999999) {
                valueStr = Integer.toString(value);
            }
            final char[] valueChars = new char[valueStr.length()];
            for (int i = valueStr.length() - 1; i >= 0; --i) {
                valueChars[i] = valueStr.charAt(i);
            }
            final int offset = TileMap.stringOffsets[strIndex];
            int begin = offset;
            int lineWidth = 0;
            final int startX = xpos;
            int lineY = ypos;
            if (alignY == 1) {
                lineY -= TileMap.stringHeights[strIndex] >> 1;
            }
            else if (alignY == 2) {
                lineY -= TileMap.stringHeights[strIndex];
            }
            // nline tells whether the first line's half-height shift has been applied. tempFh,
            // tempFont and tempY keep the state at the start of the current line for the replay.
            int nline = 0;
            boolean secondpass = false;
            int tempFh = fh;
            BitmapFont tempFont = currentFont;
            int tempY = TileMap.inlineYOffset;
            for (int j = 0; j < nllen; ++j) {
                final int code = TileMap.textChars[offset + j] & 0xFF;
                switch (code) {
                    case '^': {
                        // Measures the value's digits; secondpass marks the line for the
                        // run-by-run replay below.
                        lineWidth += currentFont.charsWidth(valueChars, 0, -1);
                        secondpass = true;
                        break;
                    }
                    case '\u00ac': {
                        // Markup arguments are digits counted from '4', so '6' means +2 and '2'
                        // means -2.
                        TileMap.inlineYOffset = TileMap.textChars[offset + j + 1] - '4';
                        secondpass = true;
                        ++j;
                        break;
                    }
                    case '\u00aa': {
                        currentFont = TileMap.fonts[TileMap.textChars[offset + j + 1] - '0'];
                        fh = currentFont.getHeight();
                        secondpass = true;
                        ++j;
                        break;
                    }
                    case '\u00a4': {
                        // With a font height of 10 and argument '6', the line height becomes 12;
                        // on the first line the half-height shift uses this height.
                        fh = currentFont.getHeight() + TileMap.textChars[offset + j + 1] - '4';
                        if (nline == 0) {
                            lineY += fh >> 1;
                        }
                        nline = 1;
                        secondpass = true;
                        ++j;
                        break;
                    }
                    case '|': {
                        break;
                    }
                    default: {
                        lineWidth += currentFont.charWidth(code);
                        break;
                    }
                }
                // A line ends at '|' or at the last char. A line of zero width is not drawn and
                // moves neither lineY nor begin.
                if ((j == nllen - 1 || code == '|') && lineWidth > 0) {
                    // Drops one pixel of trailing spacing before alignment.
                    --lineWidth;
                    final int end = offset + j;
                    int lineX = startX;
                    if (alignX == 1) {
                        lineX = startX - (lineWidth >> 1);
                    }
                    else if (alignX == 2) {
                        lineX = startX - lineWidth;
                    }
                    if (nline == 0) {
                        lineY += fh >> 1;
                        nline = 1;
                    }
                    if (!secondpass) {
                        currentFont.drawChars(g, TileMap.textChars, begin, end - begin, lineX, lineY, false);
                    }
                    else {
                        // replay the line from the state saved at its start, drawing the runs between markup codes
                        fh = tempFh;
                        currentFont = tempFont;
                        TileMap.inlineYOffset = tempY;
                        int tempBegin = begin;
                        int tempOffset;
                        for (tempOffset = begin; tempOffset < end; ++tempOffset) {
                            final int replayCode = TileMap.textChars[tempOffset] & 0xFF;
                            switch (replayCode) {
                                case '^': {
                                    lineX = currentFont.drawChars(g, TileMap.textChars, tempBegin, tempOffset - tempBegin, lineX, lineY, false);
                                    lineX = currentFont.drawChars(g, valueChars, 0, valueChars.length, lineX, lineY, false);
                                    tempBegin = tempOffset + 1;
                                    break;
                                }
                                case '\u00ac': {
                                    if (tempOffset - tempBegin > 0) {
                                        lineX = currentFont.drawChars(g, TileMap.textChars, tempBegin, tempOffset - tempBegin, lineX, lineY, false);
                                    }
                                    TileMap.inlineYOffset = TileMap.textChars[tempOffset + 1] - '4';
                                    ++tempOffset;
                                    tempBegin = tempOffset + 1;
                                    break;
                                }
                                case '\u00aa': {
                                    if (tempOffset - tempBegin > 0) {
                                        lineX = currentFont.drawChars(g, TileMap.textChars, tempBegin, tempOffset - tempBegin, lineX, lineY, false);
                                    }
                                    currentFont = TileMap.fonts[TileMap.textChars[tempOffset + 1] - '0'];
                                    fh = currentFont.getHeight();
                                    ++tempOffset;
                                    tempBegin = tempOffset + 1;
                                    break;
                                }
                                case '\u00a4': {
                                    if (tempOffset - tempBegin > 0) {
                                        lineX = currentFont.drawChars(g, TileMap.textChars, tempBegin, tempOffset - tempBegin, lineX, lineY, false);
                                    }
                                    fh = currentFont.getHeight() + TileMap.textChars[tempOffset + 1] - '4';
                                    ++tempOffset;
                                    tempBegin = tempOffset + 1;
                                    break;
                                }
                            }
                        }
                        if (tempOffset - tempBegin > 0) {
                            currentFont.drawChars(g, TileMap.textChars, tempBegin, tempOffset - tempBegin, lineX, lineY, false);
                        }
                        // The state at the end of this line becomes the start state for the next
                        // line's replay.
                        tempFh = fh;
                        tempFont = currentFont;
                        tempY = TileMap.inlineYOffset;
                    }
                    secondpass = false;
                    lineWidth = 0;
                    begin = end + 1;
                    // The next line moves down by the height in effect at the end of this one.
                    lineY += fh;
                }
            }
        }
    }

    /**
     * Draws num right-justified in a field of maxdigits, padded on the left with '0' when pad_num
     * is 1 and with spaces otherwise; 42 with 5 digits and pad 1 draws '00042'. Longer numbers are
     * drawn whole. Alignment uses maxdigits times the width of '0', less one pixel, whatever the
     * actual characters.
     */
    public static void drawNumber(final Graphics g, final int font, final int xpos, final int ypos, final int alignX, final int alignY, final int num, final int maxdigits, final int pad_num) {
        if (GuardTable.keys[8] != TileMap.integrityKey8) {
            return;
        }
        final BitmapFont currentFont = TileMap.fonts[font];
        TileMap.inlineYOffset = 0;
        final int fd = currentFont.charWidth('0');
        int drawX = xpos;
        int drawY = ypos;
        final String numStr = Integer.toString(num);
        final int len = numStr.length();
        int distance = maxdigits - len;
        if (distance < 0) {
            distance = 0;
        }
        final char[] digits = new char[len + distance];
        for (int i = 0; i < distance; ++i) {
            digits[i] = ((pad_num == 1) ? '0' : ' ');
        }
        for (int i = 0; i < len; ++i) {
            digits[distance + i] = numStr.charAt(i);
        }
        final int pixelslen = maxdigits * fd - 1;
        if (alignX == 1) {
            drawX = xpos - (pixelslen >> 1);
        }
        else if (alignX == 2) {
            drawX = xpos - pixelslen;
        }
        final int fh = currentFont.getHeight();
        // As in drawLabel, ypos moves to the text middle before vertical alignment.
        drawY = ypos + (fh >> 1);
        if (alignY == 1) {
            drawY -= fh >> 1;
        }
        else if (alignY == 2) {
            drawY -= fh;
        }
        currentFont.drawChars(g, digits, 0, distance + len, drawX, drawY, true);
    }

    // Markup in the text: '^' value placeholder, '|' line break, 0xA4 line height,
    // 0xAA font switch, 0xAC vertical offset; the last three take one argument char.
    private static void layoutString(final int index, final int font) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
        BitmapFont currentFont = TileMap.fonts[font];
        // cnt counts lines, starting at 1 and rising at each '|'.
        int cnt = 1;
        int width = 0;
        int height = currentFont.getHeight();
        final int len = getStringLength(index);
        TileMap.inlineYOffset = 0;
        TileMap.stringWidths[index] = 0;
        TileMap.stringFlags[index] = font;
        for (int j = 0; j < len; ++j) {
            final int ch = TileMap.textChars[TileMap.stringOffsets[index] + j] & 0xFF;
            switch (ch) {
                case '^': {
                    // A placeholder is measured as three digit widths, so values drawn later may
                    // be wider or narrower than the stored width.
                    width += 3 * currentFont.charWidth('0');
                    TileMap.stringFlags[index] |= 0x40;
                    break;
                }
                case '|': {
                    ++cnt;
                    if (TileMap.stringWidths[index] < width) {
                        // Keeps the widest finished line. The last line is compared after the
                        // loop, because getStringLength leaves out the closing '|'.
                        TileMap.stringWidths[index] = (short)width;
                    }
                    width = 0;
                    break;
                }
                case '\u00a4': {
                    ++j;
                    final char newHeight = TileMap.textChars[TileMap.stringOffsets[index] + j];
                    height = currentFont.getHeight() + newHeight - '4';
                    TileMap.stringFlags[index] |= 0x20;
                    break;
                }
                case '\u00ac': {
                    ++j;
                    final char yOff = TileMap.textChars[TileMap.stringOffsets[index] + j];
                    TileMap.inlineYOffset = yOff - '4';
                    TileMap.stringFlags[index] |= 0x20;
                    break;
                }
                case '\u00aa': {
                    ++j;
                    final int fontIndex = TileMap.textChars[TileMap.stringOffsets[index] + j] - '0';
                    if (fontIndex >= TileMap.fonts.length) {
                        currentFont = TileMap.fonts[0];
                    }
                    else {
                        currentFont = TileMap.fonts[fontIndex];
                    }
                    height = currentFont.getHeight();
                    // A font switch at the very start, with its argument at j == 1, fixes the
                    // string's font. The flags become that index plus 0x10, so later width queries
                    // do not lay it out again for another font.
                    if (j == 1) {
                        TileMap.stringFlags[index] = (byte)(fontIndex | 0x10);
                        break;
                    }
                    TileMap.stringFlags[index] |= 0x20;
                    break;
                }
                default: {
                    width += currentFont.charWidth(ch);
                    break;
                }
            }
        }
        if (TileMap.stringWidths[index] < width) {
            TileMap.stringWidths[index] = width;
        }
        // widthPadding comes off after the widest line is found.
        TileMap.stringWidths[index] -= TileMap.widthPadding;
        // Every line gets the height in effect at the end, so a 10-pixel font over three lines
        // stores 30; the short cast wraps values above 32767.
        TileMap.stringHeights[index] = (short)(height * cnt);
        if (cnt == 1) {
            TileMap.stringFlags[index] |= 0x80;
        }
    }

    /**
     * Breaks string srcIndex into lines no wider than maxwidth and returns the line count. With
     * bit 0 of method set, all lines go into dstIndex, separated by '|'; otherwise line k goes to
     * dstIndex + k. Bit 1 makes each '|' in the source a forced break, and a method below 2 turns
     * a '|' inside a line into a space. Spaces, '~' and non-forced '|' are break points, and a
     * break at '~' adds '-'.
     */
    public static int wrapText(final int method, int dstIndex, final int srcIndex, final int maxwidth) {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return 0;
        }
        int cnt = 0;
        // The extra '|' makes the end of the text a final break point.
        final String text = getString(srcIndex) + '|';
        String joined = "";
        int width = 0;
        int i = 0;
        int wb = -1;
        int wh = -1;
        final int length = text.length();
        int start = 0;
        BitmapFont basefont = TileMap.fonts[TileMap.currentFont];
        TileMap.inlineYOffset = 0;
        while (i < length) {
            final char ch = text.charAt(i);
            switch (ch & 0xFF) {
                case '|': {
                    // A width of 9999 exceeds any maxwidth, so the line ends at this '|'; wb -1
                    // makes it a hard cut just after it.
                    if ((method & 0x2) != 0x0) {
                        wb = -1;
                        width = 9999;
                        break;
                    }
                    wb = i;
                    width += basefont.charWidth(' ');
                    break;
                }
                case '\u00ac': {
                    ++i;
                    TileMap.inlineYOffset = text.charAt(i) - '4';
                    break;
                }
                case '\u00aa': {
                    ++i;
                    final int font = text.charAt(i) - '0';
                    if (font >= 0 && font < TileMap.fonts.length) {
                        basefont = TileMap.fonts[font];
                    }
                    break;
                }
                case '\u00a4': {
                    ++i;
                    break;
                }
                case '~': {
                    wb = i;
                    wh = i;
                    break;
                }
                // Falls through to default so the space is measured too.
                case ' ': {
                    wb = i;
                }
                default: {
                    width += basefont.charWidth(ch);
                    break;
                }
            }
            ++i;
            int nWidth = width;
            // When the last break point is a '~', room is counted for the '-' it would add.
            if (wh != -1 && wh == wb) {
                nWidth += basefont.charWidth('-');
            }
            if (nWidth <= maxwidth && i < length) {
                continue;
            }
            int end;
            // Cuts after the current char when the text ended within the width, or when the line
            // overflows with no break point.
            if (nWidth <= maxwidth || wb == -1) {
                end = i;
                // The next line starts at i. A '|' that ends this line is left out of both.
                wb = end - 1;
                if (text.charAt(end - 1) == '|') {
                    --end;
                }
            }
            else {
                // Otherwise the cut falls at the last break point, which the next line skips. With
                // 6-pixel chars, maxwidth 30 and 'AB CD EF', the width reaches 36 at the second
                // space, so the lines are 'AB CD' and 'EF', and 2 is returned.
                end = wb;
            }
            String line = text.substring(start, end);
            if (method < 2) {
                line = line.replace('|', ' ');
            }
            // '~' marks a possible hyphenation point and is never shown itself
            final StringBuffer refine = new StringBuffer(line);
            for (int j = 0; j < refine.length(); ++j) {
                if (refine.charAt(j) == '~') {
                    refine.deleteCharAt(j);
                    --j;
                }
            }
            if (wb == wh) {
                refine.append('-');
            }
            refine.append('|');
            if ((method & 0x1) != 0x0) {
                joined += refine.toString();
            }
            else {
                setString(dstIndex, refine.toString());
                ++dstIndex;
            }
            i = wb + 1;
            start = i;
            wh = -1;
            wb = -1;
            width = 0;
            ++cnt;
        }
        if ((method & 0x1) != 0x0) {
            // setString adds the closing '|' again, so the last separator is dropped first.
            if (joined.endsWith("|")) {
                joined = joined.substring(0, joined.length() - 1);
            }
            setString(dstIndex, joined);
        }
        return cnt;
    }

    /**
     * Sets string strIndex to a given visible length. If it is not longer and padChar is set, it
     * gets spaces up to desiredLength, then padChar and '|', so 'AB' with 4 and ':' becomes 'AB
     * :|'. If longer with padChar set, the char at desiredLength becomes padChar; if longer with
     * '\0', that char is removed by shifting the rest of the slot left by one. A shorter string
     * with '\0', or a negative length, leaves it unchanged.
     */
    public static void padString(final int strIndex, final int desiredLength, final char padChar) {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return;
        }
        if (desiredLength < 0) {
            return;
        }
        final int off = TileMap.stringOffsets[strIndex];
        final int end = TileMap.stringOffsets[strIndex + 1];
        int currentLength = getStringLength(strIndex);
        if (currentLength <= desiredLength) {
            if (padChar == '\0') {
                return;
            }
            while (currentLength < desiredLength) {
                TileMap.textChars[off + currentLength++] = ' ';
            }
            TileMap.textChars[off + currentLength++] = padChar;
            TileMap.textChars[off + currentLength++] = '|';
            if (off + currentLength < end) {
                TileMap.textChars[off + currentLength] = '\0';
            }
        }
        else if (padChar != '\0') {
            TileMap.textChars[off + desiredLength] = padChar;
        }
        else {
            int i;
            for (i = desiredLength + off; i < end - 1; ++i) {
                TileMap.textChars[i] = TileMap.textChars[i + 1];
            }
            TileMap.textChars[i] = '\0';
        }
        TileMap.stringWidths[strIndex] = -1;
    }

    /**
     * Creates the 900-word command buffer and writes into list 1 a filled rectangle over the whole
     * canvas in the current color.
     */
    public static void startEncoding() {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return;
        }
        TileMap.bitBuffer = new int[900];
        beginWrite(1);
        writeEntry(false, 7, 0, 0, CGame.canvas.getWidth(), CGame.canvas.getHeight());
        finishEncoding();
    }

    // the bit buffer holds three command lists of 300 words each
    public static void beginWrite(final int frame) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return;
        }
        // Each list starts on a 300-word boundary, with the bit cursor at the lowest bit of an
        // empty word.
        TileMap.writeIndex = 300 * frame;
        TileMap.writeBitPos = 0;
        TileMap.writeBuffer = 0;
    }

    // starts this tick's command list in the buffer that is not being shown
    public static void resetCommands() {
        beginWrite(ScriptActor.slotB);
    }

    /**
     * Places the read cursor at the start of list frame and preloads its first word.
     */
    public static void beginRead(final int frame) {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return;
        }
        TileMap.readIndex = 300 * frame;
        TileMap.readBitPos = 0;
        TileMap.readBuffer = TileMap.bitBuffer[TileMap.readIndex];
    }

    /**
     * Appends the low bits of value, lowest bit first, from writeBitPos on; a word goes into
     * bitBuffer once all 32 of its bits are filled.
     */
    public static void writeBits(final int value, final int bits) {
        if (GuardTable.keys[13] != TileMap.integrityKey13) {
            return;
        }
        final int masked = value & (1 << bits) - 1;
        final int v = masked << TileMap.writeBitPos;
        TileMap.writeBuffer |= v;
        TileMap.writeBitPos += bits;
        // Bits past bit 31 start the next word. At writeBitPos 28, an 8-bit 0xAB puts 0xB in bits
        // 28..31, stores the word, and leaves 0xA as the new buffer with writeBitPos 4. bits must
        // stay at or below 31, since 1 << 32 is 1 in Java.
        if (TileMap.writeBitPos > 31) {
            TileMap.bitBuffer[TileMap.writeIndex] = TileMap.writeBuffer;
            ++TileMap.writeIndex;
            TileMap.writeBitPos -= 32;
            TileMap.writeBuffer = masked >>> bits - TileMap.writeBitPos;
        }
    }

    /**
     * Mirrors writeBits: takes bits from the current word at readBitPos, and when they run past
     * bit 31, loads the next word and ORs its low bits in above them. So 0xB at the top of one
     * word and 0xA at the bottom of the next read back as 0xAB.
     */
    public static int readBits(int bits) {
        if (GuardTable.keys[11] != TileMap.integrityKey11) {
            return 0;
        }
        int value = TileMap.readBuffer >>> TileMap.readBitPos & (1 << bits) - 1;
        TileMap.readBitPos += bits;
        if (TileMap.readBitPos > 31) {
            ++TileMap.readIndex;
            TileMap.readBitPos -= 32;
            TileMap.readBuffer = TileMap.bitBuffer[TileMap.readIndex];
            final int mask = (1 << TileMap.readBitPos) - 1;
            value |= (TileMap.readBuffer & mask) << bits - TileMap.readBitPos;
        }
        return value;
    }

    /**
     * Writes the layout renderCommands reads for op 1: the 5-bit opcode, the absolute flag, 12-bit
     * x and y, and a 16-bit value.
     */
    public static void writeCompact(final boolean absolute, final int value, final int x, final int y) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return;
        }
        writeBits(1, 5);
        writeBits((absolute ?1: 0), 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(value, 16);
    }

    /**
     * Writes the layout read by ops 3 to 5: the common header, then 2-bit horizontal and vertical
     * alignment, the 4-bit current font, a 16-bit value and a 31-bit param.
     */
    public static void writeFull(final boolean absolute, final int op, final int x, final int y, final int hmode, final int vmode, final int value, final int param) {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
        writeBits(op, 5);
        writeBits((absolute ? 1 : 0), 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(hmode, 2);
        writeBits(vmode, 2);
        writeBits(TileMap.currentFont, 4);
        writeBits(value, 16);
        writeBits(param, 31);
    }

    /**
     * Writes the layout read by ops 6 to 11: the common header and two 11-bit extents, followed
     * for ops 6, 7 and 11 by colorR, colorG and colorB at 8 bits each.
     */
    public static void writeEntry(final boolean flag, final int op, final int x, final int y, final int val1, final int val2) {
        if (GuardTable.keys[8] != TileMap.integrityKey8) {
            return;
        }
        writeBits(op, 5);
        writeBits((flag ? 1 : 0), 1);
        writeBits(x, 12);
        writeBits(y, 12);
        writeBits(val1, 11);
        writeBits(val2, 11);
        if (op == 6 || op == 7 || op == 11) {
            writeBits(TileMap.colorR, 8);
            writeBits(TileMap.colorG, 8);
            writeBits(TileMap.colorB, 8);
        }
    }

    /**
     * Reads commands from the position set by beginRead until a zero opcode and draws each on g,
     * with script drawing ops 1 and 2. Every field is read in the order writeCompact, writeFull
     * and writeEntry write it, so the two sides must change together.
     */
    public static void renderCommands(final Graphics g, final Command script) {
        if (GuardTable.keys[9] != TileMap.integrityKey9) {
            return;
        }
        while (true) {
            final int opcode = readBits(5);
            if (opcode == 0) {
                break;
            }
            if (opcode > 12) {
                continue;
            }
            Command.absolutePosition = (readBits(1) != 0);
            // Twelve bits give -2048..2047 after the shifts below, so 4095 reads back as -1.
            int x = readBits(12);
            int y = readBits(12);
            // sign-extend the 12-bit coordinates
            x = (x << 20 >> 20);
            y = (y << 20 >> 20);
            // Except for ops 1 to 5 and 10, positions not flagged absolute count from the
            // viewport's top-left margin corner.
            if (opcode != 1 && opcode != 2 && opcode != 3 && opcode != 4 && opcode != 5 && opcode != 10 && !Command.absolutePosition) {
                x += TileMap.marginLeft;
                y += TileMap.marginTop;
            }
            switch (opcode) {
                case 1: {
                    script.draw(g, readBits(16), x, y, false);
                    break;
                }
                case 2: {
                    script.draw(g, readBits(16), x, y, true);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    final int align_x = readBits(2);
                    final int align_y = readBits(2);
                    final int font = readBits(4);
                    final int value_id = readBits(16);
                    // The shift pair sign-extends from bit 30, so -5 written through
                    // writeBits(param, 31) reads back as -5.
                    final int param = readBits(31) << 1 >> 1;
                    switch (opcode) {
                        case 3: {
                            drawLabel(g, font, x, y, align_x, align_y, value_id, -999999);
                            break;
                        }
                        case 4: {
                            drawLabel(g, font, x, y, align_x, align_y, value_id, param);
                            break;
                        }
                        case 5: {
                            // value_id packs the digit count in its low 4 bits and the pad flag
                            // above them, so 0x15 draws 5 digits padded with '0'.
                            drawNumber(g, font, x, y, align_x, align_y, param, value_id & 0xF, value_id >> 4);
                            break;
                        }
                    }
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    final int vx = readBits(11);
                    final int vy = readBits(11);
                    switch (opcode) {
                        case 6:
                        case 7: {
                            // Java evaluates arguments left to right, so the three reads take red,
                            // green and blue in the order writeEntry wrote them.
                            g.setColor(readBits(8), readBits(8), readBits(8));
                            if (opcode == 7) {
                                // Ops 6 and 7 reset the clip to the whole view, replacing the
                                // viewport clip that drawBackdrop leaves on g.
                                g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
                                g.fillRect(x, y, vx, vy);
                                break;
                            }
                            g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
                            g.drawRect(x, y, vx, vy);
                            break;
                        }
                        case 9: {
                            // Op 9 sets ScriptActor's rectangle to x..x+vx by y..y+vy. A
                            // zero width or height clears all four values to 0.
                            if (vx != 0 && vy != 0) {
                                ScriptActor.rectX = x;
                                ScriptActor.rectW = x + vx;
                                ScriptActor.rectY = y;
                                ScriptActor.rectH = y + vy;
                                break;
                            }
                            ScriptActor.rectH = 0;
                            ScriptActor.rectY = 0;
                            ScriptActor.rectW = 0;
                            ScriptActor.rectX = 0;
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    final int vx = readBits(11);
                    final int vy = readBits(11);
                    // sign-extend the 11-bit extents
                    final int width = vx << 21 >> 21;
                    final int height = vy << 21 >> 21;
                    final int colorR = readBits(8);
                    final int colorG = readBits(8);
                    final int colorB = readBits(8);
                    g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
                    g.setColor(colorR, colorG, colorB);
                    System.err.println("x " + x + " y " + y + " w " + width + " h " + height);
                    // The line runs from (x, y) to (x + width, y + height), and either extent may
                    // be negative.
                    g.drawLine(x, y, x + width, y + height);
                    break;
                }
            }
        }
    }

    public static void finishEncoding() {
        if (GuardTable.keys[10] != TileMap.integrityKey10) {
            return;
        }
    }
}
