/*
 * Runs a small bytecode script for each actor and turns what the actors draw into a command stream
 * for TileMap. startGame builds the first actor and the asset caches. enterLevel loads one level's
 * script, reloads only the images, layers and data whose name hashes differ from stateCache, and
 * then resets the actor table. Each tick, updateActors walks activeOrder, skips actors that are
 * off screen, and runs executeStep until the actor yields. It then bubble-sorts the run order and
 * rotates the three command buffer slots that paint reads from. Operand decoding goes through the
 * shared static opcode and argMode. Variables live in the global varTable, in each actor's
 * localVars, or in the locals of the actor that ownerIndex points at.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Each instance is one actor slot with its own program counter, locals, position and bounds. The
 * statics hold the shared script bytes, the slot table and the cached level asset state. Camera,
 * tile size, call stack and command-buffer state are inherited members that the methods here use
 * without qualification.
 */
class ScriptActor extends TileMap {
    private int cachedInt = -1;

    /**
     * Index into the shared script where this actor resumes. executeStep continues from it and
     * leaves it just past the instruction that made the actor yield.
     */
    public int pc;
    /**
     * Shared by all actors, because only one executeStep runs at a time. It is reused for the
     * sub-opcode byte of the extended op 63.
     */
    private static int opcode;
    /**
     * One bit per operand, lowest bit first. readByte, readShort and readInt test bit 0 and then
     * shift it away. -1 marks every operand as a variable id, because an arithmetic shift keeps
     * -1. Example: a mask of 5 (binary 101) decodes the first and third operands as variables and
     * leaves the second as a literal.
     */
    private static int argMode;
    /**
     * Number of slots handed out so far. spawnActor reuses a free slot below this count, or grows
     * it up to 34.
     */
    public static int actorCount;
    /**
     * Indexed by slot number. An entry whose index is -1 is free and is neither run nor sorted.
     */
    public static ScriptActor[] actors;
    /**
     * Number of valid entries at the front of activeOrder. enqueueActor compacts the array and
     * appends to it.
     */
    public static int activeCount;
    /**
     * Run order for updateActors, holding slot numbers. Entries equal to -9999 are skipped.
     */
    public static int[] activeOrder;
    /**
     * Maximum number of bubble-sort passes at the end of updateActors. It is reset to 0 every tick
     * and raised by spawning or by op 63/73.
     */
    public static int sortPasses;
    /**
     * Position of updateActors in activeOrder. enqueueActor moves it back when it removes an
     * earlier entry, so the walk neither skips nor repeats an actor.
     */
    public static int activePos;
    /**
     * Set when the camera jumps. At the end of updateActors it triggers TileMap.refreshCells when
     * the map is not in smooth-scroll mode.
     */
    public static boolean mapMoved;
    private int linkIndex;
    /**
     * Position saved by op 22; op 13 jumps back to it, which forms a loop.
     */
    private int labelPos;
    /**
     * Holds the result of comparisons, arithmetic and queries. Branch ops 1, 2, 63/18 and 63/19
     * test it.
     */
    private int accumulator;
    /**
     * Offset from the start frame within the running animation. It moves by frameStep when
     * frameDelay runs out.
     */
    private int frameCounter;
    /**
     * Ticks left before frameCounter advances. A value of 0 or less makes the next playAnimation
     * call reload it from the script.
     */
    private int frameDelay;
    /**
     * Set to 1 only when the last isVisible call passed. Op 63/75 copies it into the accumulator.
     */
    private int visibleFlag;
    /**
     * 0 places the actor in world space relative to the camera. Any other value places it on the
     * screen, using the cell layout and offsets chosen by op 63/1.
     */
    private int anchorMode;
    /**
     * spawnActor starts it at 0. Switching to a non-zero anchorMode sets it to -1, so actors drawn
     * on the screen are never culled.
     */
    public int cullMargin;
    /**
     * Start frame of the previous playAnimation call. A change restarts the counter.
     */
    private int lastFrame;
    /**
     * Target of the most recent jump or call. pushReturn moves the called actor's pc here.
     */
    private int jumpAddr;
    /**
     * -1 means no frame is set. updateActors does not cull such an actor.
     */
    private int frameIndex;
    public int worldX;
    public int worldY;
    /**
     * Sort key weight. Ops 49 and 63/86 shift it left by 16, so it outweighs any normal worldX in
     * the priority + worldX order.
     */
    public int priority;
    /**
     * left, right, top and bottom form the actor's pixel box. setFrame, drawSprite, drawSpriteAt
     * and playAnimation set it, and moveBy shifts it.
     */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /**
     * Screen position worked out by isVisible and passed to the TileMap write calls.
     */
    private int drawX;
    private int drawY;
    /**
     * Position with 7 fractional bits: worldX is fixedX >> 7, so 128 fixed units make one pixel.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Cell coordinates. Op 34 sets them, and setPosition and op 35 derive them from the world
     * position.
     */
    private int cellX;
    private int cellY;
    /**
     * Pixel size of one grid cell for this actor. scaleX and scaleY measure script units against
     * it, 64 units to a cell.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Per-actor variables, reached through variable ids from 60 upward (see decodeVar). spawnActor
     * zeroes them.
     */
    private int[] localVars;
    /**
     * Slot whose locals ids 128 and up address. spawnActor points it at the new slot, op 63/45
     * sets it from a variable, and op 63/27 marks that slot dead.
     */
    private int ownerIndex;
    /**
     * Slot of the actor that spawned this one.
     */
    private int parentIndex;
    /**
     * This actor's slot number, or -1 when the slot is free. updateActors sets -1 when the actor
     * ends or was marked dead.
     */
    public int index;
    /**
     * Current direction of a ping-pong animation. Each time the counter passes an end, it toggles.
     */
    private boolean flipped;
    private boolean lastFlipped;
    /**
     * Screen offset used when anchorMode is non-zero. setPosition subtracts it and isVisible adds
     * it back.
     */
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    /**
     * Set by another actor through op 63/27. On its next visit, updateActors frees the slot
     * without running it.
     */
    public boolean dead;
    /**
     * Script bytes shared by all actors. Ops 39 and 169 also write table entries into it, so such
     * changes are visible to every actor until the next load.
     */
    public static byte[] script;
    /**
     * Frame offsets and sizes used by setFrame and by paint. enterLevel rebuilds it when the data
     * or text name hash changes and otherwise reloads it.
     */
    public static Command dataFile;
    /**
     * Set by enterLevel. The first camera follow (op 63/15) after a level load jumps the camera
     * straight to the target instead of scrolling.
     */
    private static boolean reloadPending;
    /**
     * The asset names below are set by script string ops. enterLevel compares their hashes with
     * stateCache to decide what to reload, so they must be set before op 63/11 changes the level.
     */
    public static String textName;
    public static String imageName;
    public static String overlayName;
    public static String dataName;
    public static String altImageName;
    public static String layerName;
    public static String sceneName;
    public static String sceneSuffix;
    /**
     * Ten hash and state entries; -1 means nothing is loaded. 0 image, 1 overlay, 2 data and 9
     * text name hashes; 5 scene and 6 scene-suffix hashes; 7 level number; 8 alternate-image key.
     */
    public static int[] stateCache;
    /**
     * The three command buffer slots rotate so that one slot is written while another is read.
     * updateActors swaps A with B and writes into B. paint swaps C with A and reads C.
     */
    public static int slotA;
    public static int slotB;
    public static int slotC;
    /**
     * Slot that runs next inside the updateActors inner loop. executeStep sets it to -1, and a
     * call into another actor sets it to that actor's slot.
     */
    public static int currentActor;
    /**
     * Clip rectangle set by op 63/158, which also turns TileMap.clipEnabled on.
     */
    public static int rectX;
    public static int rectY;
    public static int rectW;
    public static int rectH;
    /**
     * First two bytes of the script resource, read on every loadScript.
     */
    public static int dataHeaderA;
    public static int dataHeaderB;
    /**
     * 68 global variables. Ids 0 to 59 map to entries 0 to 59, and ids 120 to 127 map to entries
     * 60 to 67.
     */
    public static int[] varTable;
    /**
     * Persistent 16-bit values. Op 63/2 stores and op 63/3 loads a little-endian value at byte
     * offset slot*2, so the 10120 bytes hold 5060 values.
     */
    public static byte[] saveBuffer;
    public static Random rng;
    public static int extraCounter;
    /**
     * First string index and number of strings that saveState and loadState persist after
     * saveBuffer, set by op 63/50.
     */
    private static int saveBase;
    private static int saveCount;
    // Each method returns early unless its key matches GuardTable.keys.
    public static int integrityKey0 = 43876;
    public static int integrityKey1 = 49182;
    public static int integrityKey2 = 57933;
    public static int integrityKey3 = 49182;
    public static int integrityKey4 = 34889;
    public static int integrityKey5 = 30466;
    public static int integrityKey6 = 36697;
    public static int integrityKey7 = 52439;

    static {
        textName = "text.txt";
        // 60 ordinary globals plus 8 more reached through ids 120 to 127.
        varTable = new int[68];
        saveBuffer = new byte[10120];
        rng = new Random();
        saveBase = 0;
        saveCount = 0;
    }

    /**
     * Level 0's script is loaded first; initActors then replaces the one-slot array with 35 slots,
     * with slot 0 starting at pc 0. Every stateCache entry starts at -1, so the first enterLevel
     * finds every asset hash changed. Slots 0, 1 and 2 start distinct so the command buffer
     * rotation begins with three separate buffers. Returns false when the guard check or the
     * script load fails.
     */
    public static boolean startGame() {
        if (integrityKey3 != GuardTable.keys[3]) {
            return false;
        }
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, 0);
        // The return value is ignored here, so a failed load leaves script as it was.
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        initActors();
        stateCache = new int[10];
        for (int i = 0; i < 10; i++) {
            stateCache[i] = -1;
        }
        TileMap.startEncoding();
        slotA = 0;
        slotB = 1;
        slotC = 2;
        TileMap.hasOverlay = true;
        initScene();
        return true;
    }

    /**
     * Reads one script out of a packed resource. After two header bytes comes a table of 3-byte
     * little-endian offsets, and entry number offset gives the script's position counted from just
     * after the header. Example: offset 1 with entry value 300; the entry is read from bytes 5 to
     * 7, the stream skips 300-3-3 = 294 bytes, and it lands at byte 302 = 2+300. A 16-bit length
     * and one skipped byte come before the script bytes. Returns false on an IOException.
     */
    public static boolean loadScript(int offset, int extra) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        InputStream stream = TileMap.openResource("/allscripts1.bin");
        try {
            dataHeaderA = stream.read();
            dataHeaderB = stream.read();
            stream.skip((offset * 3));
            int size0 = (stream.read() & 0xff);
            int size1 = (stream.read() & 0xff);
            int size2 = (stream.read() & 0xff);
            // The stream already sits 3 + offset*3 bytes past the header, so that amount is
            // subtracted to reach the absolute position.
            stream.skip((size0 | (size1 << 8) | (size2 << 16)) - 3 - (offset * 3));
            int length = TileMap.readUShort(stream);
            stream.skip(1);
            script = new byte[length];
            TileMap.readFully(stream, script, 0, length);
            stream.close();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Slot 0 runs from pc 0. Slots 1 to 34 are created free (index -1) and wait for spawnActor.
     * The constructor copies the current tileW and tileH, so calling this after the tile size is
     * set gives every slot the new cell size.
     */
    public static void initActors() {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        activeOrder = new int[35];
        activeCount = 1;
        actorCount = 1;
        actors = new ScriptActor[35];
        actors[0] = new ScriptActor(0, 0);
        activeOrder[0] = 0;
        for (int i = 1; i < 35; i++) {
            actors[i] = new ScriptActor(0, -1);
        }
    }

    /**
     * The black surface is created only while SceneState.surface is null. enterLevel clears it
     * first, so each level gets a surface sized to the current view.
     */
    private static void initScene() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        if (SceneState.surface == null) {
            SceneState.surface = new Graphics(TileMap.viewWidth, TileMap.viewHeight);
            SceneState.surface.setColor(0, 0, 0);
            SceneState.surface.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
        }
    }

    /**
     * Loads level level's script and reloads its assets, reusing any cached image, data or layer
     * whose name hash has not changed. Afterwards, actors restart from slot 0 at pc 0 of the new
     * script. When the script fails to load, the method returns before anything else is reset.
     */
    public void enterLevel(int level, int extra) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        TileMap.marginLeft = 0;
        TileMap.marginRight = 0;
        TileMap.marginTop = 0;
        TileMap.marginBottom = 0;
        smoothScroll = false;
        if (!loadScript(level, 0)) {
            return;
        }
        // Entry 7 records the level number. Nothing else here reads it.
        stateCache[7] = level;
        SceneState.surface = null;
        SceneState.state = 2;
        actorCount = 0;
        // A one-slot placeholder keeps actors valid while assets load; initActors replaces it near
        // the end.
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, 0);
        activeOrder = null;
        TileMap.mapBuffer = null;
        if (dataName != null) {
            int dataHash = dataName.hashCode();
            int textHash = textName.hashCode();
            // Data is rebuilt when either the data name or the text name changed. The second
            // Command argument is true when only the text changed.
            if ((dataHash != stateCache[2])
                    || (textHash != stateCache[9])) {
                dataFile = null;
                dataFile = new Command(dataName, (dataHash == stateCache[2]));
                if ((fonts != null) && (fonts.length > 0)) {
                    TileMap.loadText(textName);
                }
                stateCache[2] = dataHash;
                stateCache[9] = textHash;
            } else {
                // Both hashes match, so the existing data object is reloaded in place instead of
                // rebuilt.
                dataFile.reload();
            }
        }
        reloadPending = true;
        if (hasLayer1) {
            int sceneHash = sceneName.hashCode();
            int suffixHash = -1;
            // A missing suffix or "*" counts as no suffix and is cached as -1.
            if ((sceneSuffix != null) && (!sceneSuffix.equals("*"))) {
                suffixHash = sceneSuffix.hashCode();
            }
            if ((sceneHash != stateCache[5])
                    || (suffixHash != stateCache[6])) {
                overlayRenderer = ImageLoader.load("/" + sceneName + ".bmp", true);
            }
            stateCache[5] = sceneHash;
            stateCache[6] = suffixHash;
            loadLayer(layerName, 1, 0);
        } else {
            overlayRenderer = null;
            stateCache[5] = -1;
            stateCache[6] = -1;
        }
        int imageHash = -1;
        int overlayHash = -1;
        // altImageKey stays -1, so stateCache[8] only ever holds -1 after this runs.
        int altImageKey = -1;
        String layerFile;
        // The alternate image name, unless it is missing or "*", replaces imageName as the map
        // layer file.
        if ((altImageName != null) && (!altImageName.equals("*"))) {
            layerFile = altImageName;
        } else {
            layerFile = imageName;
        }
        // With no image, or "*", smooth-scroll mode is on and the map uses the fixed grid set up
        // below.
        if ((imageName != null) && (!imageName.equals("*"))) {
            imageHash = imageName.hashCode();
            smoothScroll = false;
        } else {
            smoothScroll = true;
        }
        if (overlayName != null) {
            overlayHash = overlayName.hashCode();
        }
        // imageReloaded records that the main image was reloaded. The overlay is then reloaded
        // too, even when its name did not change.
        boolean imageReloaded = false;
        if ((imageHash != stateCache[0])
                || (altImageKey != stateCache[8])) {
            alternateRenderer = null;
            if (!smoothScroll) {
                alternateRenderer = ImageLoader.load("/" + imageName + ".bmp", true);
            }
            stateCache[0] = imageHash;
            stateCache[8] = altImageKey;
            imageReloaded = true;
        }
        // In tiled mode, the layout is updated only when the layer file loads. Smooth-scroll mode
        // uses a 100 by 100 grid of 16-pixel tiles.
        if (!smoothScroll) {
            if (loadLayer(layerFile, 0, 0)) {
                updateLayout();
            }
        } else {
            tileW = 16;
            tileH = tileW;
            mapCols = 100;
            mapRows = mapCols;
            mapColsCached = mapCols;
            mapRowsCached = mapCols;
            updateLayout();
        }
        // splitX takes the overlay image's width; with no overlay or "*", it drops to 0. The
        // overlay is reloaded when its name changed or the main image was reloaded.
        if ((overlayName != null) && (!overlayName.equals("*"))) {
            if ((overlayHash != stateCache[1])
                    || imageReloaded) {
                standardRenderer = ImageLoader.load("/" + overlayName + ".bmp", true);
                splitX = standardRenderer.getWidth();
            }
        } else {
            splitX = 0;
        }
        stateCache[1] = overlayHash;
        // A zero-width image is treated as no image.
        if ((alternateRenderer != null)
                && (alternateRenderer.getWidth() == 0)) {
            alternateRenderer = null;
        }
        // New buffers are allocated when none exist; otherwise they are resized for the new
        // layout.
        if (TileMap.mapBuffer == null) {
            TileMap.allocateBuffers();
        } else {
            TileMap.resizeBuffers();
        }
        initActors();
        // -1 turns off culling, so the root actor in slot 0 always runs.
        actors[0].cullMargin = -1;
        followTarget = false;
        needsRedraw = false;
        initScene();
        TileMap.alphaMask = 65535;
        // Clearing the name means that, unless a script sets it again before the next level
        // change, that change finds no image and switches to smooth-scroll mode.
        imageName = null;
        // Keys are ignored for the first 200 ms of the new level.
        SceneState.inputBlockUntil = (System.currentTimeMillis() + 200);
        SceneState.repaintScreen(false);
    }

    /**
     * tileW and tileH are copied as they are now; spawnActor and op 63/1 can change them later.
     * ownerIndex starts at -1, so owner-variable reads return 0 until an owner is set.
     */
    ScriptActor(int startPc, int actorIndex) {
        pc = startPc;
        localVars = new int[49];
        cellWidth = tileW;
        cellHeight = tileH;
        ownerIndex = -1;
        linkIndex = -1;
        index = actorIndex;
    }

    /**
     * Runs one tick. The command stream is reset, each actor in activeOrder runs until it yields,
     * the order is sorted, and the finished command buffer is handed over. It returns early when
     * CGame.running goes false, because executeStep sets that on a fatal script error.
     */
    public static void updateActors() {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        int first = 0;
        int second = 0;
        TileMap.resetCommands();
        sortPasses = 0;
        mapMoved = false;
        TileMap.frameCount++;
        activePos = 0;
        while (activePos < activeCount) {
            int slot = activeOrder[activePos];
            if (slot != -9999) {
                if (!CGame.running) {
                    return;
                }
                if (actors[slot].index != -1) {
                    // A dead actor's slot is freed without running it. The sort and enqueueActor
                    // then drop it.
                    if (actors[slot].dead) {
                        actors[slot].index = -1;
                    } else {
                        int margin = actors[slot].cullMargin;
                        // cullMargin -1 turns off culling. A positive cullMargin widens the
                        // viewport by that many tiles on each side before an off-screen actor is
                        // skipped.
                        if (margin != -1) {
                            // An actor whose position (worldX -1) or frame (-1) is not set yet is
                            // never culled. Example: margin 2 with 16-pixel tiles widens the
                            // viewport by 32 px on each side.
                            if ((actors[slot].worldX != -1)
                                    && (actors[slot].frameIndex != -1)) {
                                int marginY = 0;
                                int marginX = 0;
                                if (actors[slot].cullMargin > 0) {
                                    marginX = (margin * tileW);
                                    marginY = (margin * tileH);
                                }
                                // Skip actors that lie outside the viewport plus their margin
                                if ((((actors[slot].right < (cameraX - marginX))
                                        || (actors[slot].left > (cameraX + viewportW + marginX)))
                                        || (actors[slot].top > (cameraY + viewportH + marginY)))
                                        || (actors[slot].bottom < (cameraY - marginY))) {
                                    ++activePos;
                                    continue;
                                }

                            }
                        }
                        // The do-loop keeps running while executeStep hands control to another
                        // actor through a call or a return, so a cross-actor call finishes within
                        // the same tick.
                        currentActor = slot;
                        do {
                            boolean freed = actors[currentActor].executeStep(currentActor);
                            if (!CGame.running) {
                                return;
                            }
                            // executeStep returns true for op 50, for op 63/24 and after an
                            // exception. The slot that started this loop is the one freed, even
                            // when control had passed to another actor.
                            if (freed) {
                                actors[slot].index = -1;
                            }
                        } while (currentActor != -1);
                        // The shared call stack is emptied after each actor's turn, so no call
                        // frame carries over to the next actor.
                        callDepth = 0;
                    }
                }
            }
            ++activePos;
        }
        // Spawning sets sortPasses to 1000, so anything above 99 becomes 9999, which sorts
        // completely.
        if (sortPasses > 99) {
            sortPasses = 9999;
        }
        // Bubble sort the active actors by priority plus x position
        boolean sorted = false;
        // Each pass compares neighbouring live entries and skips free slots through j and k. It
        // stops early on a pass with no swap. Example: an actor with priority 1<<16 at worldX 10
        // has key 65546, so it sorts after a priority-0 actor at worldX 500.
        for (int i = 0; (i < sortPasses) && !sorted; ++i) {
            sorted = true;
            int last = activeCount - 1;
            int pos = 0;
            while (pos < last) {
                int j = pos;
                boolean next;
                do {
                    next = false;
                    // j moves forward over free slots until it finds a live actor or runs past the
                    // last entry, which ends the pass.
                    if (j > last) {
                        break;
                    }
                    first = activeOrder[j];
                    if (actors[first].index == -1) {
                        next = true;
                        ++j;
                        ++pos;
                    }
                } while (next);
                if (j > last) {
                    break;
                }
                // k finds the next live entry after j, so both sides of the comparison are live
                // actors.
                int k = j + 1;
                do {
                    next = false;
                    if (k > last) {
                        break;
                    }
                    second = activeOrder[k];
                    if (actors[second].index == -1) {
                        next = true;
                        ++k;
                        ++pos;
                    }
                } while (next);
                if (k > last) {
                    break;
                }
                if ((actors[first].priority + actors[first].worldX) > (actors[second].priority + actors[second].worldX)) {
                    activeOrder[j] = second;
                    activeOrder[k] = first;
                    sorted = false;
                }
                ++pos;
            }
        }
        // In tiled mode, a camera jump makes the visible cells refresh, and clearing reloadPending
        // ends the first-follow snap.
        if (!smoothScroll) {
            if (mapMoved) {
                reloadPending = false;
                TileMap.refreshCells();
            }
        }
        // slotA now names the buffer that was just filled, which paint reads. The old slotA
        // becomes the new write target slotB.
        int reused = slotA;
        slotA = slotB;
        slotB = reused;
        ++updateCounter;
        TileMap.writeBits(0, 31);
        TileMap.writeBits(0, 31);
        TileMap.beginWrite(slotB);
    }

    /**
     * Reads a zero-terminated string from the script at pc and leaves pc just after the
     * terminator. Each byte is cast to a char as it is, with sign extension. Example: bytes
     * 'A','B',0 give "AB" and move pc by 3.
     */
    public String readString() {
        if (integrityKey3 != GuardTable.keys[3]) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        while (script[pc] != 0) {
            buffer.append((char) script[pc++]);
        }
        ++pc;
        return buffer.toString();
    }

    /**
     * Reads one signed byte and consumes one bit of argMode. When that bit is set, the byte is a
     * variable id and its value is returned instead. Example: byte 5 with bit 0 clear gives 5;
     * with bit 0 set it gives varTable[5].
     */
    private int readByte() {
        if (integrityKey7 != GuardTable.keys[7]) {
            return 0;
        }
        int i = script[pc++];
        if ((argMode & 1) != 0) {
            i = decodeVar(i);
        }
        argMode >>= 1;
        return i;
    }

    /**
     * Reads a signed 16-bit little-endian value and consumes one argMode bit. Example: bytes 0x34,
     * 0x12 give 0x1234, and 0xFF, 0xFF give -1.
     */
    private int readShort() {
        if (integrityKey7 != GuardTable.keys[7]) {
            return 0;
        }
        int i = script[pc + 1] << 8 | script[pc] & 0xff;
        pc += 2;
        if ((argMode & 1) != 0) {
            i = decodeVar(i);
        }
        argMode >>= 1;
        return i;
    }

    /**
     * Reads a 32-bit little-endian value and consumes one argMode bit. Only the low 8 bits pick a
     * variable when that bit is set.
     */
    private int readInt() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return 0;
        }
        int n = (((script[pc + 3] << 8 | script[pc + 2] & 0xff) << 8
                | script[pc + 1] & 0xff) << 8 | script[pc] & 0xff);
        pc += 4;
        if ((argMode & 1) != 0) {
            n = decodeVar(n);
        }
        argMode >>= 1;
        return n;
    }

    /**
     * Masks readShort to 0..65535 for script addresses. A value decoded from a variable is masked
     * the same way.
     */
    private int readUShort() {
        if (integrityKey3 != GuardTable.keys[3]) {
            return 0;
        }
        return readShort() & 0xffff;
    }

    // Ids 0-59 and 120-127 address the global table, 60-119 this actor's
    // locals, 128 and up the locals of the owner actor.
    private int decodeVar(int raw) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return 0;
        }
        int sel = (raw & 0xff);
        if (sel < (2 * 30)) {
            return varTable[sel];
        }
        if (sel < (4 * 30)) {
            return localVars[sel - (2 * 30)];
        }
        if (sel < ((4 * 30) + 8)) {
            return varTable[sel - (4 * 30) + (2 * 30)];
        }
        try {
            return actors[ownerIndex].localVars[sel - ((4 * 30) + 8)];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Uses the same id mapping as decodeVar. A write to the owner's locals that throws is dropped
     * without notice.
     */
    private void writeVar(int id, int value) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        int sel = (id & 0xff);
        if (sel < (2 * 30)) {
            varTable[sel] = value;
            return;
        }
        if (sel < (4 * 30)) {
            localVars[sel - (2 * 30)] = value;
            return;
        }
        if (sel < ((4 * 30) + 8)) {
            varTable[sel - (4 * 30) + (2 * 30)] = value;
            return;
        }
        try {
            actors[ownerIndex].localVars[sel - ((4 * 30) + 8)] = value;
        } catch (Exception ex) {
        }
    }

    /**
     * Turns script units into fixed-point pixels, 64 units to a cell. Example: 32 units with
     * cellWidth 16 give 32*16*2 = 1024, which is 8 px after >> 7.
     */
    public int scaleX(int v) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return 0;
        }
        return ((v * this.cellWidth) << 1);
    }

    /**
     * Same as scaleX, but uses cellHeight.
     */
    public int scaleY(int v) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return 0;
        }
        return ((v * this.cellHeight) << 1);
    }

    /**
     * Inverse of scaleX. Example: 1024 with cellWidth 16 gives 512/16 = 32 units.
     */
    public int unscaleX(int v) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return 0;
        }
        return ((v >> 1) / (this.cellWidth));
    }

    /**
     * The bounds come from the frame's offset and size in dataFile, measured from the world
     * position. A frame at offset (-8,-16) of size 16x16 on (100,50) gives left 92, top 34, right
     * 108, bottom 50.
     */
    private void setFrame(int frame) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        this.frameIndex = frame;
        left = worldX + (dataFile.frameX(frameIndex));
        top = worldY + (dataFile.frameY(frameIndex));
        right = left + (dataFile.frameWidth(frameIndex));
        bottom = top + (dataFile.frameHeight(frameIndex));
    }

    /**
     * Always returns false while followTarget is off, so nothing is drawn until a camera op has
     * run. In world mode, drawX and drawY are worked out relative to the camera, and a box wholly
     * outside the viewport is rejected. In screen mode, the position plus the offset is used and
     * nothing is rejected. visibleFlag records the result.
     */
    private boolean isVisible() {
        if (integrityKey2 != GuardTable.keys[2]) {
            return false;
        }
        visibleFlag = 0;
        if (!followTarget) {
            return false;
        }
        if (anchorMode == 0) {
            int wx = this.worldX;
            int curLeft = left;
            int curRight = right;
            drawX = (wx - cameraX);
            drawY = worldY - cameraY;
            if (curLeft > (cameraX + viewportW)) {
                return false;
            }
            if (top > (cameraY + viewportH)) {
                return false;
            }
            if ((curLeft < cameraX) && (curRight < cameraX)) {
                return false;
            }
            if ((top < cameraY) && (bottom < cameraY)) {
                return false;
            }
        } else {
            drawX = worldX + offsetX;
            drawY = worldY + offsetY;
        }
        visibleFlag = 1;
        return true;
    }

    private void drawFrame() {
        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        // The anchor flag tells the command stream whether the coordinates are screen-relative.
        TileMap.writeCompact((anchorMode != 0), frameIndex, drawX, drawY);
        needsRedraw = true;
    }

    /**
     * kind 3 and 4 are text boxes. Their size comes from string strIndex. dirX and dirY set the
     * anchor: 0 start, 1 center, 2 end.
     */
    private void drawSprite(int kind, int dirX, int dirY, int strIndex, int value) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        // For kinds other than 3 and 4, the box shrinks to the actor's position point.
        left = worldX;
        right = worldX;
        top = worldY;
        bottom = worldY;
        if ((kind == 4)
                || ((kind == 3))) {
            int stepX = TileMap.getStringPixelWidth(strIndex);
            switch (dirX) {
                case 0:
                    right += stepX;
                case 1:
                    left -= (stepX >> 1);
                    right += (stepX >> 1);
                    break;
                case 2:
                    left -= stepX;
                    break;
                default:
                    break;
            }
            int stepY = TileMap.getStringHeight(strIndex);
            switch (dirY) {
                case 0:
                    bottom += stepY;
                    top -= (stepY >> 1);
                    bottom += (stepY >> 1);
                    break;
                case 1:
                    top -= (stepY >> 1);
                    bottom += (stepY >> 1);
                    break;
                case 2:
                    top -= stepY;
                    break;
                default:
                    break;
            }
        }
        if (!isVisible()) {
            return;
        }
        TileMap.writeFull((anchorMode != 0), kind, drawX, drawY, dirX, dirY, strIndex, value);
        needsRedraw = true;
    }

    /**
     * Draws a width by height box whose anchor point is the actor's position. Example: width 20
     * with alignX 1 at worldX 100 gives left 90 and right 110. Kind -1 is skipped while
     * TileMap.isEnabled is set.
     */
    private void drawSpriteAt(int kind, int width, int height, int alignX, int alignY) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        if ((kind == -1) && TileMap.isEnabled) {
            return;
        }
        int oldX = this.worldX;
        int oldY = this.worldY;
        left = (right = this.worldX);
        top = (bottom = this.worldY);
        if (alignX == 1) {
            left -= (width >> 1);
        } else if (alignX == 2) {
            left -= width;
        }
        right = left + width;
        if (alignY == 1) {
            top -= (height >> 1);
        } else if (alignY == 2) {
            top -= height;
        }
        bottom = top + height;
        // worldX and worldY move to the top-left corner so that isVisible works out drawX and
        // drawY for the corner, and are restored right after.
        this.worldX = left;
        this.worldY = top;
        boolean visible = isVisible();
        this.worldX = oldX;
        this.worldY = oldY;
        if (!visible) {
            return;
        }
        TileMap.writeEntry((anchorMode != 0), kind, drawX, drawY, width, height);
        needsRedraw = true;
    }

    /**
     * Normally C and A swap, so the buffer that updateActors just finished is read. Example: after
     * an update leaves A=1, paint makes C=1 and reads it. With flip true, C stays the same and the
     * previous buffer is read again.
     */
    public static void paint(Graphics surface, boolean flip) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        if (!flip) {
            int s = slotC;
            slotC = slotA;
            slotA = s;
        }
        TileMap.beginRead(slotC);
        TileMap.renderCommands(surface, dataFile);
    }

    /**
     * dx and dy are in script units. Only the whole-pixel change is applied to the bounds, so
     * sub-pixel motion builds up in fixedX and fixedY. Example: dx 32 with cellWidth 16 adds 1024
     * fixed, which moves worldX and the box right by 8 px.
     */
    void moveBy(int dx, int dy) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        if (dx != 0) {
            fixedX += scaleX(dx);
        }
        if (dy != 0) {
            fixedY += scaleY(dy);
        }
        int oldX = this.worldX;
        this.worldX = fixedX >> 7;
        int deltaX = oldX - this.worldX;
        left -= deltaX;
        right -= deltaX;
        int oldY = this.worldY;
        this.worldY = fixedY >> 7;
        int deltaY = oldY - this.worldY;
        top -= deltaY;
        bottom -= deltaY;
    }

    /**
     * Reads record 1: 10120 bytes into saveBuffer, then saveCount strings of 14 bytes each into
     * strings starting at saveBase. saveBase and saveCount must match their values at save time,
     * because the record has no header. Returns false when the store is missing, empty or
     * unreadable.
     */
    public static boolean loadState() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        int numRecords = 0;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("Elocom", false);
            numRecords = rms.getNumRecords();
        } catch (Exception ex) {
            return false;
        }
        try {
            if (numRecords == 0) {
                try {
                    rms.closeRecordStore();
                } catch (Exception ex) {
                }
                return false;
            }
            byte[] data = rms.getRecord(1);
            for (int i = 0; i < 10120; i++) {
                saveBuffer[i] = data[i];
            }
            // Each saved string takes 14 bytes, the last one holding its length
            for (int j = 0; j < saveCount; j++) {
                // The length byte is read unsigned, and each byte becomes a char via the cast.
                int len = (data[10120 + (j * 14) + 14 - 1] & 0xff);
                StringBuffer buf = new StringBuffer();
                buf.setLength(len);
                for (int k = 0; k < len; k++) {
                    buf.setCharAt(k, (char) data[10120 + (j * 14) + k]);
                }
                TileMap.setString(saveBase + j, buf.toString());
            }
        } catch (Exception ex) {
            try {
                rms.closeRecordStore();
            } catch (Exception ex2) {
            }
            return false;
        }
        try {
            if (rms != null) {
                rms.closeRecordStore();
                rms = null;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Deletes and recreates the store, so the record is always written fresh. The layout is
     * saveBuffer followed by 14-byte string slots. Returns true only when the store writes
     * finished without an exception.
     */
    public static boolean saveState() {
        if (integrityKey7 != GuardTable.keys[7]) {
            return false;
        }
        RecordStore rms = null;
        boolean saved;
        try {
            try {
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception ex) {
            }
            rms = RecordStore.openRecordStore("Elocom", true);
            int numRecords = rms.getNumRecords();
            byte[] recData = new byte[10120 + (saveCount * 14)];
            for (int i = 0; i < 10120; i++) {
                recData[i] = saveBuffer[i];
            }
            for (int j = 0; j < saveCount; j++) {
                int len = TileMap.getStringLength(saveBase + j);
                // At most 13 characters are kept, because the 14th byte stores the length.
                // Example: a 20-character string keeps 13 characters and stores 13.
                if (len >= 14) {
                    len = (14 - 1);
                }
                for (int k = 0; k < len; k++) {
                    recData[10120 + (j * 14) + k] = (byte) TileMap.textChars[TileMap.stringOffsets[saveBase + j] + k];
                }
                recData[10120 + (j * 14) + 14 - 1] = (byte) len;
            }
            // After the delete above, the new store normally holds no records, so addRecord is the
            // usual path.
            if (numRecords > 0) {
                rms.setRecord(1, recData, 0, recData.length);
            } else {
                rms.addRecord(recData, 0, recData.length);
            }
            System.err.println("rmssize: " + saveBuffer.length);
            saved = true;
        } catch (Exception ex) {
            saved = false;
        }
        if (rms != null) {
            try {
                rms.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return saved;
    }

    /**
     * Moves to the horizontal centre of cell cellX and clears the frame. Example: cellX 3 with
     * cellWidth 16 gives worldX 56.
     */
    private void initCellX() {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        frameIndex = -1;
        worldX = cellX * cellWidth + (cellWidth >> 1);
        fixedX = worldX << 7;
    }

    private void initCellY() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        frameIndex = -1;
        worldY = cellY * cellHeight + (cellHeight >> 1);
        fixedY = worldY << 7;
    }

    /**
     * Each frame holds three entries: the caller slot, then the high and low bytes of the saved
     * pc. The saved pc goes back into this actor. Returns true, and makes the caller the current
     * actor, when the caller is a different slot. Example: a stack of [2, 0x01, 0x2C] restores pc
     * 300 and hands control to slot 2.
     */
    boolean popReturn() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        --callDepth;
        // The two reads decrement callDepth in order. The low byte sits on top of the stack and
        // the high byte below it.
        int targetPc = (callStack[callDepth--] & 0xff) | ((callStack[callDepth--] & 0xff) << 8);
        int actor = callStack[callDepth];
        actors[index].pc = (targetPc & 0xffff);
        if (actor == index) {
            return false;
        }
        currentActor = actor;
        return true;
    }

    /**
     * Saves the target's current pc, not the caller's, and sends the target to jumpAddr. With
     * target equal to index this is a plain subroutine call. Otherwise it returns true and makes
     * the target current, so the caller's executeStep must yield. The low byte is stored unmasked;
     * popReturn masks it.
     */
    boolean pushReturn(int target) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return false;
        }
        callStack[callDepth++] = index;
        int savedPc = actors[target].pc;
        callStack[callDepth++] = savedPc >> 8;
        callStack[callDepth++] = savedPc;
        actors[target].pc = jumpAddr;
        if (target == index) {
            return false;
        }
        currentActor = target;
        return true;
    }

    /**
     * Finds a free slot below actorCount (the highest free one, since the loop does not stop
     * early), or appends a new one while fewer than 34 are in use. The spawner's ownerIndex then
     * names the new slot, so the spawner can reach the new actor's locals through ids 128 and up.
     * When the table is full, ownerIndex stays -1 and no actor is created.
     */
    public void spawnActor(int startPc, int priority) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        ownerIndex = -1;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].index == -1) {
                ownerIndex = i;
            }
        }
        if (ownerIndex == -1) {
            if (actorCount >= 34) {
                return;
            }
            ownerIndex = actorCount;
            activeOrder[ownerIndex] = ownerIndex;
            actorCount++;
        }
        actors[ownerIndex].index = ownerIndex;
        actors[ownerIndex].pc = startPc;
        for (int j = 0; j < actors[ownerIndex].localVars.length; j++) {
            actors[ownerIndex].localVars[j] = 0;
        }
        actors[ownerIndex].accumulator = 0;
        actors[ownerIndex].frameCounter = 0;
        actors[ownerIndex].frameIndex = 0;
        actors[ownerIndex].dead = false;
        actors[ownerIndex].ownerIndex = -1;
        actors[ownerIndex].cullMargin = 0;
        actors[ownerIndex].worldX = 0;
        actors[ownerIndex].worldY = 0;
        actors[ownerIndex].cellWidth = tileW;
        actors[ownerIndex].cellHeight = tileH;
        actors[ownerIndex].offsetX = 0;
        actors[ownerIndex].offsetY = 0;
        actors[ownerIndex].offsetZ = 0;
        actors[ownerIndex].linkIndex = -1;
        actors[ownerIndex].left = 0;
        actors[ownerIndex].right = 0;
        actors[ownerIndex].top = 0;
        actors[ownerIndex].bottom = 0;
        actors[ownerIndex].anchorMode = 0;
        // worldX -1 marks the actor as not placed yet, which keeps updateActors from culling it.
        actors[ownerIndex].worldX = -1;
        actors[ownerIndex].parentIndex = index;
        actors[ownerIndex].priority = priority;
        enqueueActor(ownerIndex);
    }

    /**
     * Removes any existing entry for actor and every entry whose slot is free, then appends actor
     * at the end. Because updateActors loops while activePos < activeCount, an actor added during
     * a tick still runs later in that same tick.
     */
    void enqueueActor(int actor) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        for (int i = 0; i < activeCount; i++) {
            int entry = activeOrder[i];
            if ((entry == actor)
                    || ((entry >= 0) && (actors[entry].index == -1))) {
                int remaining = activeCount - i - 1;
                System.arraycopy(activeOrder, i + 1, activeOrder, i, remaining);
                activeOrder[--activeCount] = 0;
                if (activePos > i) {
                    --activePos;
                }
                // Steps back so that the entry just shifted into position i is checked too.
                --i;
            }
        }
        activeOrder[activeCount++] = actor;
    }

    /**
     * Bits 0-1 pick the horizontal anchor: 1 centre, 2 or 3 the right edge. Bits 2-3 do the same
     * vertically. In world mode, the camera is added, so px and py act as screen offsets. Example:
     * mode 5 in world mode puts the actor at camera + half the viewport on both axes. The offsets
     * are subtracted, and the cell coordinates are updated when the cell size is positive.
     */
    private void setPosition(int px, int py, int mode) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        switch (mode & 3) {
            case 1:
                if (anchorMode == 0) {
                    px += viewportW >> 1;
                    break;
                } else {
                    px += viewWidth >> 1;
                    break;
                }
            case 2:
            case 3:
                if (anchorMode == 0) {
                    px += viewportW;
                    break;
                } else {
                    px += viewWidth;
                    break;
                }
            default:
                break;
        }
        switch (mode & 12) {
            case 4:
                if (anchorMode == 0) {
                    py += viewportH >> 1;
                    break;
                } else {
                    py += viewHeight >> 1;
                    break;
                }
            case 8:
            case 12:
                if (anchorMode == 0) {
                    py += viewportH;
                    break;
                } else {
                    py += viewHeight;
                    break;
                }
            default:
                break;
        }
        if (anchorMode == 0) {
            px += cameraX;
            py += cameraY;
        }
        int ox = px - offsetX;
        int oy = py - offsetY;
        worldX = ox;
        worldY = oy;
        fixedX = worldX << 7;
        fixedY = worldY << 7;
        if ((cellWidth > 0)
                && (cellHeight > 0)) {
            cellX = worldX / cellWidth;
            cellY = worldY / cellHeight;
        }
    }

    /**
     * Operands: start frame, frame count, frame step, delay ticks and a part mask. A negative
     * delay runs backwards. With pingPong, the direction follows flipped and toggles at each end.
     * Example: start 10, count 4, step 2, delay 3 shows frames 10, 12, 14 and 16 for three ticks
     * each, then wraps back to 10.
     */
    void playAnimation(boolean pingPong) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        int bLeft = 0;
        int bRight = 0;
        int bTop = 0;
        int bBottom = 0;
        int frameStart = readByte();
        int frameTotal = readByte();
        int frameStep = readByte();
        int frameNo;
        int started = 0;
        boolean reverse = false;
        int delayTicks = readByte();
        if (delayTicks < 0) {
            reverse = true;
            delayTicks = -delayTicks;
        }
        if (pingPong) {
            reverse = flipped;
        }
        // The counter restarts only when the start frame or the direction changed. The delay
        // reloads whenever it has run out.
        if ((frameStart != lastFrame)
                || (lastFlipped != reverse)
                || (frameDelay <= 0)) {
            frameDelay = delayTicks;
            if ((frameStart != lastFrame)
                    || (lastFlipped != reverse)) {
                frameCounter = (reverse ? ((short) ((frameTotal - 1) * frameStep)) : 0);
            }
        }
        lastFlipped = reverse;
        int mask = readByte();
        lastFrame = frameStart;
        frameNo = frameCounter + frameStart;
        frameDelay--;
        if (frameDelay == 0) {
            if (reverse) {
                frameCounter -= frameStep;
            } else {
                frameCounter += frameStep;
            }
        }
        // Past the end, a looping animation wraps to 0, and a ping-pong one turns around at the
        // last frame. Example: count 4 and step 2 wrap when the counter reaches 8.
        if (frameCounter >= (frameTotal * frameStep)) {
            if (pingPong) {
                flipped = !flipped;
                frameCounter = ((frameTotal - 1) * frameStep);
            } else {
                frameCounter = 0;
            }
        }
        if (frameCounter < 0) {
            if (pingPong) {
                flipped = !flipped;
                frameCounter = frameStep;
            } else {
                frameCounter = ((frameTotal - 1) * frameStep);
            }
        }
        // Up to frameStep consecutive frames are drawn, one for each set mask bit. Their boxes
        // merge into the actor's bounds. Example: step 2 with mask 3 draws frameNo and frameNo+1.
        // With no bit set, the bounds become all zeros.
        for (int row = 0; row < frameStep; row++) {
            if ((mask & 1) == 1) {
                setFrame(frameNo);
                drawFrame();
                if (started == 0) {
                    bLeft = left;
                    bRight = right;
                    bTop = top;
                    bBottom = bottom;
                    started = 1;
                } else {
                    if (bLeft > left) {
                        bLeft = left;
                    }
                    if (bRight < right) {
                        bRight = right;
                    }
                    if (bTop > top) {
                        bTop = top;
                    }
                    if (bBottom < bottom) {
                        bBottom = bottom;
                    }
                }
            }
            frameNo++;
            mask >>>= 1;
        }
        left = bLeft;
        right = bRight;
        top = bTop;
        bottom = bBottom;
    }

    /**
     * Interprets instructions from pc until one of them yields. Returns false when the actor
     * yields and keeps its slot, and true when the slot should be freed (op 50, op 63/24, or any
     * exception, which also stops the game). The local cellW and cellH copies are refreshed when
     * op 63/1 changes the layout.
     */
    public boolean executeStep(int activeSlot) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        try {
            int cellW = this.cellWidth;
            int cellH = this.cellHeight;
            currentActor = -1;
            while (true) {
                // The top two bits of an opcode select how its operands are decoded
                opcode = script[pc++];
                // 0 means all operands are literals, 1 becomes -1 (all variables), 2 reads an
                // explicit mask byte, and 3 marks the first two operands as variables. Example:
                // byte 0x48 is op 8 with mode 1, so the accumulator is loaded from a variable.
                argMode = (opcode & 192) >> 6;
                opcode &= 63;
                if (argMode == 1) {
                    argMode = -1;
                } else if (argMode == 2) {
                    argMode = script[pc++] & 255;
                }
                switch (opcode) {
                    case 0:
                        // Sets a variable. Forms that read script[pc++] directly test the whole
                        // argMode instead of taking a bit from it.
                        writeVar(
                                script[pc++],
                                ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                        );
                        break;
                    // Branches when the accumulator equals the operand. The signed offset byte is
                    // relative to its own position. Example: offset byte at 50 holding 10 jumps to
                    // 60. When not taken, pc moves past the offset byte.
                    case 1:
                        int operand;
                        int offset;
                        operand = script[pc++];
                        if (argMode != 0) {
                            operand = decodeVar(operand);
                        }
                        offset = script[pc];
                        if (accumulator == operand) {
                            pc += offset;
                            jumpAddr = pc;
                        } else {
                            ++pc;
                        }
                        break;
                    // Same as op 1, but branches when the accumulator differs.
                    case 2:
                        operand = script[pc++];
                        if (argMode != 0) {
                            operand = decodeVar(operand);
                        }
                        offset = script[pc];
                        if (accumulator != operand) {
                            pc += offset;
                            jumpAddr = pc;
                        } else {
                            ++pc;
                        }
                        break;
                    // Sets a variable to a 16-bit literal, or to a decoded operand.
                    case 3:
                        writeVar(script[pc++], readShort());
                        break;
                    // Unconditional relative jump of 0 to 255 bytes, measured from the offset
                    // byte. It goes backwards when argMode is non-zero. Example: byte 20 at pc 100
                    // goes to 120.
                    case 4:
                        int offset2 = script[pc] & 255;
                        if (argMode != 0) {
                            offset2 = -offset2;
                        }
                        pc += offset2;
                        jumpAddr = pc;
                        break;
                    // Absolute jump to a 16-bit script address.
                    case 5:
                        jumpAddr = readUShort();
                        pc = jumpAddr;
                        break;
                    // Ops 6, 14 and 16 compare a variable with an operand and leave 1 or 0 in the
                    // accumulator.
                    case 6:
                        if (
                                decodeVar(script[pc++])
                                        == ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                                ) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    // readUShort has already moved pc past the address, so the saved return point
                    // is the next instruction.
                    case 7:
                        jumpAddr = readUShort();
                        pushReturn(index);
                        break;
                    case 8:
                        accumulator = script[pc++];
                        if (argMode != 0) {
                            accumulator = decodeVar(accumulator);
                        }
                        break;
                    case 9:
                        int dx = readByte();
                        int dy = readByte();
                        moveBy(dx, dy);
                        break;
                    // Ops 10, 11, 12, 20, 23, 24, 30 and 31 update the variable in place. The
                    // first four also leave the result in the accumulator.
                    case 10:
                        int varId = script[pc++];
                        accumulator = decodeVar(varId)
                                + ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++]);
                        writeVar(varId, accumulator);
                        break;
                    case 11:
                        varId = script[pc++];
                        accumulator = decodeVar(varId) + 1;
                        writeVar(varId, accumulator);
                        break;
                    case 12:
                        varId = script[pc++];
                        accumulator = decodeVar(varId)
                                - ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++]);
                        writeVar(varId, accumulator);
                        break;
                    case 13:
                        pc = labelPos;
                        break;
                    case 14:
                        if (
                                decodeVar(script[pc++])
                                        < ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                                ) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    // A return that passes control to another actor ends this actor's turn; its pc
                    // was already restored.
                    case 15:
                        if (popReturn()) {
                            return false;
                        }
                        break;
                    case 16:
                        if (
                                decodeVar(script[pc++])
                                        > ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                                ) {
                            accumulator = 1;
                        } else {
                            accumulator = 0;
                        }
                        break;
                    // Yields until the next tick, resuming after this op.
                    case 17:
                        return false;
                    case 18:
                        int px = readByte();
                        int py = readByte();
                        int mode = readByte() & 255;
                        setPosition(px, py, mode);
                        break;
                    // A positive slot jumps when the key was pressed and clears the press. A
                    // negative slot jumps when slot -n was not pressed, and leaves it as it is.
                    case 19:
                        int flagIdx = readByte();
                        jumpAddr = readUShort();
                        if (flagIdx < 0) {
                            if (
                                    SceneState.slotPressed[-flagIdx]
                                            == 0
                                    ) {
                                pc = jumpAddr;
                            }
                        } else if (
                                SceneState.slotPressed[flagIdx]
                                        != 0
                                ) {
                            pc = jumpAddr;
                            SceneState.slotPressed[flagIdx] = 0;
                        }
                        break;
                    case 20:
                        varId = script[pc++];
                        accumulator = decodeVar(varId) - 1;
                        writeVar(varId, accumulator);
                        break;
                    case 21:
                        varId = script[pc++];
                        writeVar(varId, accumulator);
                        break;
                    case 22:
                        labelPos = pc;
                        break;
                    case 23:
                        varId = script[pc++];
                        writeVar(
                                varId,
                                decodeVar(varId)
                                        * ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                        );
                        break;
                    case 24:
                        varId = script[pc++];
                        operand = script[pc++];
                        if (argMode != 0) {
                            operand = decodeVar(operand);
                        }
                        // Division by zero is skipped and the variable is left unchanged.
                        if (operand != 0) {
                            writeVar(varId, decodeVar(varId) / operand);
                        }
                        break;
                    // Op 25 draws a frame and goes on; op 26 draws it and yields.
                    case 25:
                    case 26:
                        int frm = argMode != 0 ? decodeVar(script[pc++]) : script[pc++];
                        setFrame(frm);
                        drawFrame();
                        if (opcode == 26) {
                            return false;
                        }
                        break;
                    // Text box from string index operand, anchored by dirX and dirY. The value
                    // -32768 is passed as the number argument.
                    case 27:
                        operand = readByte() - 2;
                        int dirX = readByte();
                        int dirY = readByte();
                        drawSprite(3, dirX, dirY, operand, -32768);
                        break;
                    // Reads 16-bit entry row of a script table at address operand. Example: table
                    // at 400, row 3 reads bytes 406 and 407, low byte first.
                    case 28:
                        varId = script[pc++];
                        operand = readUShort();
                        int rowOffset = readByte() << 1;

                        writeVar(
                                varId,
                                (script[operand + rowOffset] & 255) + (script[operand + rowOffset + 1] << 8)
                        );
                        break;
                    case 30:
                        varId = script[pc++];
                        writeVar(
                                varId,
                                decodeVar(varId)
                                        << ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                        );
                        break;
                    case 31:
                        varId = script[pc++];
                        writeVar(
                                varId,
                                decodeVar(varId)
                                        >> ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                        );
                        break;
                    case 32:
                        colorR = readByte() & 255;
                        colorG = readByte() & 255;
                        colorB = readByte() & 255;
                        break;
                    // Draws a box sized in script units and converted to pixels, with at least 1
                    // px when the raw size is positive. A zero outline gives kind 7, anything else
                    // kind 6.
                    case 33:
                        int outline = readShort();
                        int rawWidth = readShort();
                        int drawW = scaleX(rawWidth) >> 7;
                        if (drawW == 0 && rawWidth > 0) {
                            drawW = 1;
                        }
                        int rawHeight = readShort();
                        int drawH = scaleY(rawHeight) >> 7;
                        if (drawH == 0 && rawHeight > 0) {
                            drawH = 1;
                        }
                        int alignX = readShort();
                        int alignY = readShort();
                        int kind = (outline == 0 ? 7 : 6);
                        if (drawH != 0 && drawW != 0) {
                            drawSpriteAt(kind, drawW, drawH, alignX, alignY);
                        }
                        break;
                    // Places the actor at the centre of the given cell.
                    case 34:
                        cellX = readShort();
                        cellY = readShort();
                        initCellX();
                        initCellY();
                        break;
                    // Places the actor at a position given in script units and updates the cell
                    // coordinates from it.
                    case 35:
                        frameIndex = -1;
                        fixedX = scaleX(readShort());
                        fixedY = scaleY(readShort());
                        worldX = (fixedX >> 7);
                        worldY = (fixedY >> 7);
                        cellX = (worldX / cellW);
                        cellY = (worldY / cellH);
                        break;
                    // Writes a 16-bit entry into a script table. The change applies to every
                    // actor, because script is shared.
                    case 39:
                        int value = readByte();
                        operand = readUShort();
                        rowOffset = readByte() << 1;
                        script[operand + rowOffset] = (byte) (value & 255);
                        script[operand + rowOffset + 1] = (byte) (value >> 8);
                        break;
                    // Ops 40 and 41 turn pixels into script units. Example: 8 px with cellHeight
                    // 16 gives 512/16 = 32 units, the inverse of scaleY.
                    case 40:
                        writeVar(script[pc++], (readByte() << 6) / this.cellHeight);
                        break;
                    case 41:
                        writeVar(script[pc++], (readByte() << 6) / this.cellWidth);
                        break;
                    // A 32-bit relative value plus the address of its last byte gives an absolute
                    // script address. Example: dest id at 100 and value 20 in bytes 101-104 give
                    // 124.
                    case 42:
                        writeVar(script[pc++],
                                (script[pc++] & 0xff | (script[pc++] & 0xff) << 8 | (script[pc++] & 0xff) << 16
                                | (script[pc++] & 0xff) << 24) + (pc - 1));
                        break;
                    // Animates once and then yields.
                    case 43:
                        playAnimation(false);
                        return false;
                    case 45:
                        ownerIndex = decodeVar(script[pc++]);
                        break;
                    // Release check. A positive slot jumps and clears the release. A negative slot
                    // jumps when -n was not released, or when its stored value is later than
                    // TileMap.frameCount.
                    case 46:
                        flagIdx = readByte();
                        jumpAddr = readUShort();
                        if (flagIdx < 0) {
                            if ((
                                    SceneState.slotReleased[-flagIdx]
                                            == 0
                            )
                                    || (
                                    SceneState.slotReleased[-flagIdx]
                                            > TileMap.frameCount
                            )) {
                                pc = jumpAddr;
                            }
                        } else if (
                                SceneState.slotReleased[flagIdx]
                                        != 0
                                ) {
                            pc = jumpAddr;
                            SceneState.slotReleased[flagIdx] = 0;
                        }
                        break;
                    case 48:
                        altImageName = readString();
                        break;
                    // Spawns with the priority byte shifted into the high bits. sortPasses of 1000
                    // forces a full sort this tick.
                    case 49:
                        int spawnPriority = readByte();
                        spawnPriority <<= 16;
                        spawnActor(readUShort(), spawnPriority);
                        sortPasses = 1000;
                        break;
                    case 50:
                        return true;
                    case 51:
                        imageName = readString();
                        needsRedraw = true;
                        break;
                    case 52:
                        SceneState.repaintScreen(false);
                        break;
                    // Spawns at priority 0 without forcing a full sort.
                    case 53:
                        spawnActor(readUShort(), 0);
                        break;
                    // Extended ops: a second byte selects the operation.
                    case 63:
                        opcode = script[pc++] & 0xff;
                        switch (opcode) {
                            case 0:
                                overlayName = readString();
                                needsRedraw = true;
                                break;
                            case 1:
                                // Layouts 1 to 3 split the view into an 8, 16 or 15-cell grid and
                                // centre it with the leftover pixels. Example: viewWidth 180 in
                                // layout 1 gives 22-pixel cells and offsetX (180-176)/2 = 2.
                                // Layouts 4 to 6 keep the tile size and centre one tile
                                // horizontally.
                                anchorMode = readByte();
                                if (anchorMode != 0) {
                                    cullMargin = -1;
                                }
                                switch (anchorMode) {
                                    case 0:
                                        this.cellWidth = tileW;
                                        this.cellHeight = tileH;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        this.cellWidth = viewWidth >> 3;
                                        this.cellHeight = viewHeight >> 3;
                                        offsetX = (viewWidth - (this.cellWidth << 3)) >> 1;
                                        offsetY = (viewHeight - (this.cellHeight << 3)) >> 1;
                                        break;
                                    case 2:
                                        this.cellWidth = viewWidth >> 4;
                                        this.cellHeight = viewHeight >> 4;
                                        offsetX = (viewWidth - (this.cellWidth << 4)) >> 1;
                                        offsetY = (viewHeight - (this.cellHeight << 4)) >> 1;
                                        break;
                                    case 3:
                                        this.cellWidth = viewWidth / 15;
                                        this.cellHeight = viewHeight / 15;
                                        offsetX = (viewWidth - (this.cellWidth * 15)) >> 1;
                                        offsetY = (viewHeight - (this.cellHeight * 15)) >> 1;
                                        break;
                                    case 4:
                                        this.cellWidth = tileW;
                                        this.cellHeight = tileH;
                                        offsetX = (viewWidth - tileW) >> 1;
                                        offsetY = (-tileH) >> 1;
                                        break;
                                    case 5:
                                        this.cellWidth = tileW;
                                        this.cellHeight = tileH;
                                        offsetX = (viewWidth - tileW) >> 1;
                                        offsetY = (viewHeight - tileH) >> 1;
                                        break;
                                    case 6:
                                        this.cellWidth = tileW;
                                        this.cellHeight = tileH;
                                        offsetX = (viewWidth - tileW) >> 1;
                                        offsetY = (viewHeight - (tileH >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                // The local copies are refreshed so that a later op 35 in the same
                                // step uses the new cell size.
                                cellW = this.cellWidth;
                                cellH = this.cellHeight;
                                break;
                            // Stores the low 16 bits of value, little-endian, at
                            // saveBuffer[slot*2].
                            case 2:
                                value = readByte();
                                int slot = readByte() * 2;
                                saveBuffer[slot++] = (byte) value;
                                saveBuffer[slot] = (byte) (value >> 8);
                                break;
                            // Loads a signed 16-bit value from saveBuffer, with the high byte
                            // sign-extended.
                            case 3:
                                varId = script[pc++];
                                slot = readByte() * 2;
                                writeVar(varId, (saveBuffer[slot] & 0xff) + (saveBuffer[slot + 1] << 8));
                                break;
                            case 4:
                                cullMargin = readByte();
                                break;
                            // Sound requests are dropped while sound is off. The player is created
                            // the first time sound is needed.
                            case 5:
                                value = readByte();
                                if (!(CGame.soundOn)) {
                                    break;
                                }
                                if (
                                        CGame.audio
                                                == null
                                        ) {
                                    CGame.audio = new AudioPlayer();
                                }
                                CGame.audio.play(value);
                                break;
                            // Ops 63/6, 7 and 8 are logical OR, NOT and AND. They write 1 or 0
                            // back to the variable and to the accumulator.
                            case 6:
                                varId = script[pc++];
                                accumulator = ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                                        == 0
                                        && decodeVar(varId) == 0 ? 0 : 1;
                                writeVar(varId, accumulator);
                                break;
                            case 7:
                                varId = script[pc++];
                                accumulator = decodeVar(varId) == 0 ? 1 : 0;
                                writeVar(varId, accumulator);
                                break;
                            case 8:
                                varId = script[pc++];
                                accumulator = ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])
                                        != 0
                                        && decodeVar(varId) != 0 ? 1 : 0;
                                writeVar(varId, accumulator);
                                break;
                            // Clearing the sign bit keeps the remainder in 0 to n-1.
                            case 9:
                                writeVar(script[pc++], (rng.nextInt() & 0x7fffffff) % readByte());
                                break;
                            // A remainder of 0 occurs for multiples of n, about one time in n, and
                            // sets the accumulator to 1.
                            case 10:
                                if (
                                        (rng.nextInt()
                                                % readByte())
                                                == 0
                                        ) {
                                    accumulator = 1;
                                } else {
                                    accumulator = 0;
                                }
                                break;
                            // Loads the new level and yields. enterLevel has already replaced the
                            // actor table.
                            case 11:
                                int level = readByte();
                                enterLevel(level, index);
                                return false;
                            // Appends the second string to the first and makes sure the result
                            // ends in "|".
                            case 13:
                                int firstStr = readByte() - 2;
                                int secondStr = readByte() - 2;
                                StringBuffer buf = new StringBuffer(TileMap.getString(firstStr));
                                String suffix = TileMap.getString(secondStr);
                                if (!suffix.equals("|")) {
                                    suffix += "|";
                                }
                                buf.append(suffix);
                                TileMap.setString(firstStr, buf.toString());
                                break;
                            case 14:
                                TileMap.currentFont = (argMode != 0 ? decodeVar(script[pc++]) : script[pc++]);
                                break;
                            // The camera follows this actor. The target is set in fixed units and
                            // clamped. In states 1 and 5, a jump larger than one aligned tile span
                            // asks for a full redraw. The first follow after a level load snaps
                            // the camera instead of scrolling.
                            case 15:
                                targetX = worldX;
                                targetY = worldY;
                                targetX <<= 7;
                                targetY <<= 7;
                                clampTarget();
                                if ((state == 1)
                                        || (state == 5)) {
                                    if ((Math.abs(scrollX - targetX) > (tileAlignedW << 7))
                                            || (Math.abs(scrollY - targetY) > (tileAlignedH << 7))
                                            || needsRedraw) {
                                        needsRedraw = true;
                                    }
                                    if (reloadPending) {
                                        cameraX = (targetX - centerScrollX) >> 7;
                                        cameraY = (targetY - centerScrollY) >> 7;
                                        mapMoved = true;
                                        reloadPending = false;
                                    }
                                    scrollX = targetX;
                                    scrollY = targetY;
                                }
                                followTarget = true;
                                break;
                            case 16:
                                dataName = readString();
                                break;
                            // Ops 63/18 and 63/19 branch to an absolute address on equal or
                            // unequal accumulator.
                            case 18:
                                operand = readByte();
                                int branchPc = readUShort();
                                if (accumulator == operand) {
                                    pc = branchPc;
                                    jumpAddr = pc;
                                }
                                break;
                            case 19:
                                operand = readByte();
                                branchPc = readUShort();
                                if (accumulator != operand) {
                                    pc = branchPc;
                                    jumpAddr = pc;
                                }
                                break;
                            case 21:
                                writeVar(script[pc++], readInt());
                                break;
                            case 24:
                                System.exit(0);
                                CGame.running = false;
                                return true;
                            // Marks the owner slot dead. updateActors frees it on its next visit.
                            case 27:
                                if (
                                        (ownerIndex >= 0)
                                                && (ownerIndex
                                                < actorCount)
                                                && (
                                                actors[ownerIndex]
                                                        != null)) {
                                    actors[ownerIndex].dead = true;
                                }
                                break;
                            case 30:
                                state = script[pc++];
                                break;
                            // Text box kind 4 that also carries a number operand.
                            case 31:
                                int textStr = readByte() - 2;
                                int number = readByte();
                                drawSprite(4, readByte(), readByte(), textStr, number);
                                break;
                            case 35:
                                value = readByte();
                                SceneState.loadKeyMap(value);
                                break;
                            // Exposes the slot made by the last spawn, so a script can keep it in
                            // a variable.
                            case 36:
                                writeVar(script[pc++], ownerIndex);
                                break;
                            // Ops 63/38 and 63/39 put 1 in the accumulator on success and 0 on
                            // failure.
                            case 38:
                                accumulator = saveState() ? 1 : 0;
                                break;
                            case 39:
                                accumulator = loadState() ? 1 : 0;
                                break;
                            case 50:
                                saveBase = readByte() - 2;
                                saveCount = readByte();
                                break;
                            // Reads character slot of a string, or 0 when slot is out of range.
                            case 52:
                                varId = script[pc++];
                                operand = readByte() - 2;
                                slot = readByte();
                                if ((
                                        TileMap.getStringLength(operand)
                                ) > slot && slot >= 0) {
                                    writeVar(
                                            varId,
                                            TileMap.textChars[
                                                    TileMap.stringOffsets[operand] + slot
                                                    ]
                                    );
                                } else {
                                    writeVar(varId, 0);
                                }
                                break;
                            case 53:
                                char fillChar = (char) readByte();
                                TileMap.padString(readByte() - 2, readByte(), fillChar);
                                break;
                            // Moves the camera to tile (tx, ty). Op 62 shifts by 7 to get fixed
                            // units, and op 178 shifts by only 1. Example: tx 5 with tileW 16
                            // gives 80 << 7. Scroll deltas are cleared and mapMoved makes the
                            // cells refresh.
                            case 62:
                            case 178:
                                int tx = readByte();
                                int ty = readByte();
                                int multiplier = 7;
                                if (opcode == 178) {
                                    multiplier = 1;
                                }
                                targetX = ((tx * tileW) << multiplier);
                                targetY = ((ty * tileH) << multiplier);
                                clampTarget();
                                scrollX = targetX;
                                scrollY = targetY;
                                deltaX = 0;
                                deltaY = 0;
                                cameraX = ((scrollX - centerScrollX) >> 7);
                                cameraY = ((scrollY - centerScrollY) >> 7);
                                followTarget = true;
                                mapMoved = true;
                                break;
                            // Reads 32-bit entry row of a script table, four bytes a row,
                            // little-endian.
                            case 66:
                                varId = script[pc++];
                                operand = readUShort();
                                rowOffset = readByte();
                                rowOffset <<= 2;

                                writeVar(
                                        varId,
                                        (script[operand + rowOffset] & 0xff)
                                                + ((script[operand + rowOffset + 1] & 0xff) << 8)
                                                + ((script[operand + rowOffset + 2] & 0xff) << 16)
                                                + (script[operand + rowOffset + 3]
                                                << 24)
                                );
                                break;
                            case 68:
                                varId = script[pc++];
                                accumulator = decodeVar(varId)
                                        & ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++]);
                                writeVar(varId, accumulator);
                                break;
                            // Adds to the sort passes allowed this tick.
                            case 73:
                                sortPasses += script[pc++] & 255;
                                break;
                            case 75:
                                accumulator = visibleFlag;
                                break;
                            case 76:
                                varId = script[pc++];
                                writeVar(varId, Math.abs(decodeVar(varId)));
                                break;
                            // Makes the string empty by putting "|" first and a zero after it when
                            // room allows. A width of -1 marks the cached pixel width for
                            // recomputation.
                            case 79:
                                slot = readByte() - 2;
                                int charPos = TileMap.stringOffsets[slot];
                                TileMap.textChars[charPos] = '|';
                                charPos++;
                                if (charPos < TileMap.stringOffsets[slot + 1]) {
                                    TileMap.textChars[charPos] = '\0';
                                }
                                TileMap.stringWidths[slot] = -1;
                                break;
                            // Copies characters until the source ends or a zero character is
                            // reached, ends the destination with a zero when room allows, and
                            // clears its cached width.
                            case 80:
                                int dstStr = readByte() - 2;
                                int srcStr = readByte() - 2;
                                int end = TileMap.stringOffsets[srcStr + 1];
                                charPos = TileMap.stringOffsets[dstStr];
                                for (int srcPos = TileMap.stringOffsets[srcStr];
                                     srcPos < end && TileMap.textChars[srcPos] != '\0';
                                     srcPos++) {
                                    TileMap.textChars[charPos] = TileMap.textChars[srcPos];
                                    charPos++;
                                }
                                if (charPos < TileMap.stringOffsets[dstStr + 1]) {
                                    TileMap.textChars[charPos] = '\0';
                                }
                                TileMap.stringWidths[dstStr] = -1;
                                break;
                            // String width in script units. Example: 40 px with cellWidth 16 gives
                            // (5120 >> 1)/16 = 160.
                            case 83:
                                writeVar(
                                        script[pc++],
                                        unscaleX(TileMap.getStringPixelWidth(readByte() - 2) << 7)
                                );
                                break;
                            case 84:
                                accumulator = SceneState.lastKeyCode;
                                writeVar(script[pc++], accumulator);
                                break;
                            // Cross-actor call. Sends the target to jumpAddr and yields when
                            // control passes to it.
                            case 85:
                                int target = readByte();
                                jumpAddr = readUShort();
                                if (pushReturn(target)) {
                                    return false;
                                }
                                break;
                            case 86:
                                priority = (readByte() << 16);
                                break;
                            // Ops 63/87 and 63/95 write the map size in cells and the view size in
                            // pixels to two variables.
                            case 87:
                                varId = script[pc++];
                                operand = script[pc++];
                                writeVar(varId, mapColsCached);
                                writeVar(operand, mapRowsCached);
                                break;
                            case 95:
                                varId = script[pc++];
                                operand = script[pc++];
                                writeVar(varId, viewWidth);
                                writeVar(operand, viewHeight);
                                break;
                            // Modulo by a literal or a variable. A divisor of 0 is skipped.
                            case 97:
                                varId = script[pc++];
                                operand = readByte();
                                if (operand == 0) {
                                    break;
                                }
                                writeVar(varId, decodeVar(varId) % operand);
                                break;
                            // Unlike op 43, the ping-pong animation does not yield.
                            case 101:
                                playAnimation(true);
                                break;
                            case 117:
                                TileMap.widthPadding = readByte();
                                break;
                            case 118:
                                frameCounter = readByte();
                                break;
                            // Inserts insertVal as decimal text at insertPos. An out-of-range
                            // position appends it at the end.
                            case 119:
                                int dstIdx = readByte() - 2;
                                int insertPos = readByte();
                                int insertVal = readByte();
                                boolean insertAsInt = readByte() != 0;

                                buf = new StringBuffer(TileMap.getString(dstIdx));
                                if (insertPos < 0 || insertPos > buf.length()) {
                                    insertPos = buf.length();
                                }
                                if (insertAsInt) {
                                    buf.insert(insertPos, String.valueOf(insertVal));
                                } else {
                                    buf.insert(insertPos, String.valueOf(insertVal & ~0L));
                                }
                                TileMap.setString(dstIdx, buf.toString());
                                break;
                            // Leaves String.compareTo's sign in the accumulator: negative, zero or
                            // positive.
                            case 127:
                                int str1 = readByte() - 2;
                                int str2 = readByte() - 2;
                                accumulator = TileMap.getString(str1).compareTo(TileMap.getString(str2));
                                break;
                            case 142:
                                int outStr = readByte() - 2;
                                String numStr = Integer.toString(readByte());
                                TileMap.setString(outStr, numStr);
                                break;
                            case 146:
                                int strIdx = readShort() - 2;
                                TileMap.stringWidths[strIdx] = -1;
                                break;
                            // The wrap width is given in cells and multiplied by cellWidth into
                            // pixels.
                            case 147:
                                int wrapMethod = readByte();
                                int wrapDst = readByte() - 2;
                                int wrapSrc = readByte() - 2;
                                int maxPixelWidth = readByte() * cellWidth;
                                accumulator = TileMap.wrapText(wrapMethod, wrapDst, wrapSrc, maxPixelWidth);
                                break;
                            case 158:
                                rectX = readByte();
                                rectY = readByte();
                                rectW = readByte();
                                rectH = readByte();
                                TileMap.clipEnabled = true;
                                break;
                            case 165:
                                accumulator = SceneState.activeKey;
                                break;
                            // Leaves the bit's own value, not 1. Example: var 6 and bit 2 give 4.
                            case 167:
                                accumulator = (decodeVar(script[pc++])
                                        & (1 << ((argMode != 0) ? decodeVar(script[pc++]) : script[pc++])));
                                break;
                            // Writes a 32-bit entry into a script table, four bytes a row,
                            // little-endian.
                            case 169:
                                value = readByte();
                                operand = readUShort();
                                rowOffset = readByte() << 2;
                                script[operand + rowOffset] = (byte) (value & 255);
                                script[operand + rowOffset + 1] = (byte) ((value >> 8) & 255);
                                script[operand + rowOffset + 2] = (byte) ((value >> 16) & 255);
                                script[operand + rowOffset + 3] = (byte) ((value >> 24) & 255);
                                break;
                            // Turns script units into pixels. Example: 32 units with cellWidth 16
                            // give 8.
                            case 170:
                                varId = script[pc++];
                                writeVar(varId, (readByte() * cellWidth) >> 6);
                                break;
                            // Values 0 and 1 set the loop count to 1; any other value sets -1.
                            case 172:
                                int dir = readByte();
                                if (dir == 0) {
                                    dir = 1;
                                }
                                if (dir != 1) {
                                    dir = -1;
                                }
                                AudioPlayer.loopCount = dir;
                                break;
                            case 176:
                                drawSpriteAt(9, scaleX(readShort()) >> 7, scaleY(readShort()) >> 7, readShort(), readShort());
                                break;
                            case 177:
                                varId = script[pc++];
                                slot = readByte();
                                operand = TileMap.getStringLength(slot - 2);
                                writeVar(varId, operand);
                                break;
                            case 194:
                                opcode = script[pc++] & 255;
                                switch (opcode) {
                                    case 0:
                                        if (cachedInt == -1) {
                                            String cfg = readConfigLine(0);
                                            if (cfg.length() == 0) {
                                                cachedInt = 0;
                                            } else {
                                                cachedInt = Integer.parseInt(cfg);
                                            }
                                        }
                                        accumulator = cachedInt;
                                        break;
                                    case 1:
                                        int line = readByte();
                                        int lineStr = readByte() - 2;
                                        String cfg = readConfigLine(line);
                                        accumulator = cfg.length();
                                        TileMap.setString(lineStr, cfg);
                                        break;
                                }
                                break;
                            case 195:
                                pc++;
                                break;
                            case 229:
                                TileMap.alphaMask = readInt();
                                break;
                            // Writes frameCounter to a variable and to the accumulator; op 63/118
                            // sets it.
                            case 238:
                                writeVar(readByte(), frameCounter);
                                accumulator = frameCounter;
                                break;
                            // Reads two lines from a resource. The accumulator becomes 1, and the
                            // second line is copied into the string, only when the first line is
                            // "t" and the second is not "Null".
                            case 239:
                                int urlStr = readByte() - 2;
                                InputStream is = getClass().getResourceAsStream("/gmg");
                                if (is == null) {
                                    System.err.println("no gmg file");
                                    System.err.flush();
                                    accumulator = 0;
                                } else {
                                    String enabled = readLine(is);
                                    String url = readLine(is);
                                    System.err.println("enabled = " + enabled);
                                    System.err.println("url = " + url);
                                    System.err.flush();
                                    accumulator = 0;
                                    if (
                                            enabled.equals("t")
                                                    && !url.equals("Null")) {
                                        TileMap.setString(urlStr, url);
                                        accumulator = 1;
                                    }
                                    is.close();
                                    is = null;
                                }
                                break;
                            // Action 126 stops audio, hands the string to the platform request,
                            // waits a second and then shuts down the app. Errors are ignored.
                            case 240:
                                int action = script[pc++] & 255;
                                switch (action) {
                                    case 126:
                                        String webAddr = TileMap.getString(readByte() - 2);
                                        if (CGame.audio != null) {
                                            CGame.audio.stop();
                                        }
                                        try {
                                            CGame.instance.platformRequest(webAddr);
                                            Thread.sleep(1000);
                                            CGame.instance.destroyApp(true);
                                            CGame.instance.notifyDestroyed();
                                        } catch (Exception ex) {
                                        }
                                        break;
                                }
                                break;
                            // Draws a kind 11 box anchored at its top-left corner, with each
                            // positive size kept at least 1 px.
                            case 251:
                                int rawW = readShort();
                                int drawW3 = scaleX(rawW) >> 7;
                                if (drawW3 == 0 && rawW > 0) {
                                    drawW3 = 1;
                                }
                                int rawH = readShort();
                                int drawH3 = scaleY(rawH) >> 7;
                                if (drawH3 == 0 && rawH > 0) {
                                    drawH3 = 1;
                                }
                                drawSpriteAt(11, drawW3, drawH3, 0, 0);
                                break;
                            case 255:
                                switch (script[pc++] & 255) {
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any runtime error stops the game. The true result frees this actor's slot.
            ex.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Returns line line (0-based) of the config resource, or an empty string when the resource is
     * missing or has fewer lines.
     */
    private String readConfigLine(int line) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return null;
        }
        InputStream stream = CGame.instance.getClass().getResourceAsStream("/ini");
        String found = "";
        if (stream != null) {
            int lineNo = 0;
            while (true) {
                String text = readLine(stream);
                if (text == null) {
                    break;
                }
                if (lineNo == line) {
                    found = text;
                    break;
                }
                lineNo++;
            }
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
        return found;
    }
}
