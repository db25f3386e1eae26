/*
 * Runs a MIDP game on a canvas whose run method queues itself again through Display.callSerially,
 * pacing each loop to about frameDelay milliseconds. Inside each loop, paint rolls the key
 * bitmasks, measures the elapsed time and calls the subclass's renderFrame hook. Key events become
 * bit positions through two hashtables, and the static query methods read them on the following
 * frame. Static helpers share a single open resource stream, with an index header, a per-chunk
 * offset table and an object decoder that loads lookup tables, raw entries and string tables.
 * Further helpers handle fixed-point angles, random numbers, clipped pixel drawing and a
 * one-record RecordStore save. Every field except lastTickTime is static and the constructor
 * stores itself in instance, so a second canvas would share and overwrite the same state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply renderFrame, called from paint, and update, called from run after each repaint
 * request. Constructing an instance attaches it to the display and queues the first loop step.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/**
	 * Graphics from the most recent paint; drawOutline draws on it, and drawPixels reads its clip
	 * and fills it in when it is still null.
	 */
	public static Graphics screenGraphics = null;

	/**
	 * Also set in paint; drawPixels uses it only when screenGraphics is null and no Graphics is
	 * passed in.
	 */
	private static Graphics defaultGraphics = null;

	/**
	 * Set by pause through hideNotify and cleared by resume. While it is true, paint returns at
	 * once and run only idles for a millisecond before queuing itself again.
	 */
	static boolean paused;
	/**
	 * Negative means not started, or stopped after an exception; start moves it to 0, and run ends
	 * the MIDlet once it is negative.
	 */
	static int gameState;

	private static long lastFrameTime;
	/**
	 * Raised by resume and cleared in run after the first update that follows, so update can tell
	 * it runs right after a resume.
	 */
	static boolean justResumed;

	/* Screen dimensions */
	static int screenWidth = 176;
	/**
	 * drawPixels clips against these two values rather than against the Graphics size; sizeChanged
	 * replaces them and start resets them.
	 */
	static int screenHeight = 220;

	private static Display display;

	/**
	 * Blocks paint: it is true while a paint is in progress, and from construction until the first
	 * run clears it at its top.
	 */
	private static boolean isRunning;
	
	private static MIDlet midlet;

	// Target frame time in milliseconds
	private static int frameDelay = 62;
	/**
	 * Time at which run last woke up; run sleeps frameDelay minus the time spent since then, so a
	 * 62 ms target with 20 ms of work sleeps 42 ms.
	 */
	private long lastTickTime;

	private static int lastKey = -1;
	
	
	private static Image sourceImage = null;
	private static Graphics cachedGraphics = null;

	private static boolean enabled = true;

	/**
	 * Milliseconds between the last two paints, clamped to 0..1000 in paint; it is also the amount
	 * timerMs counts down per frame.
	 */
	static int frameDeltaMs;
	/**
	 * Time of the previous paint; resume resets it so time spent paused is not counted as a frame.
	 */
	private static long lastTimeMark;
	/**
	 * Running sum of frameDeltaMs; as an int it wraps after about 24 days of accumulated play.
	 */
	private static int accumulatedTime;
	/**
	 * Incremented once per paint that gets past the paused and in-progress checks.
	 */
	static int frameCount;
	static GameCanvas instance;

	// Key state bit masks
	// pressed holds the keys pressed this frame
	// held holds the keys currently held down
	private static int prevPressedBits;
	/**
	 * Each key is the bit 1 << mapping. keyPressed and keyReleased update the current fields, and
	 * paint copies pressed and held into the prev fields at the start of a frame, so the query
	 * methods report the frame before.
	 */
	private static int prevHeldBits;
	private static int heldBits;
	private static int pressedBits;
	private static int releasedBits;

	private static int noKey = -9999;

	/**
	 * While positive, each paint subtracts frameDeltaMs and wipes all key state, so input is
	 * ignored until it runs out; Integer.MAX_VALUE keeps input blocked without counting down.
	 */
	static int timerMs;
	/**
	 * Maps a key code's absolute value to a bit index and is consulted before defaultKeyMap;
	 * initKeyMaps fills it with indexes 6..19 and mapKey can add more.
	 */
	private static Hashtable keyMap;
	private static Hashtable defaultKeyMap;

	private static int lookupSize = 256;

	private static Random random;
	// cosineTable and alphaTable are loaded from a resource, atanTable is built on demand
	private static int[] cosineTable;
	/**
	 * Loaded from entry 1 of the tables resource; drawGlow indexes it with values below 256 after
	 * scaling.
	 */
	private static int[] alphaTable;
	private static int[] atanTable; // For atan2 and angle finding

	private static int angleScale = 256;

	// Angle units: a full turn is 256
	private static int quarterTurn = 64;
	private static int halfTurn = 128;
	private static int threeQuarterTurn = 192;
	private static int fullTurn = 256;

	private static int tableLimit = 804;

	// Only one resource stream is open at a time
	private static String resourcePath;
	/**
	 * Together with resourcePath naming the file, streamPos counts the bytes consumed so readFrame
	 * can skip forward or reopen the file to seek back.
	 */
	private static InputStream resourceStream;
	private static int streamPos;

	/**
	 * Header of the first file: dataLength is the total number of entries, entryCount the number
	 * of chunk files, and entryOffsets[i] the first entry index stored in chunk i.
	 */
	private static short dataLength;
	/**
	 * Byte offsets of each entry in the current chunk file, with one extra trailing value so
	 * offset[i+1] minus offset[i] gives entry i's length.
	 */
	private static int[] currentChunkData;
	private static short entryCount;
	private static short[] entryOffsets;
	private static int chunkIndex;
	/**
	 * readFrame consumes the first byte of each entry into this field, so callers read only the
	 * remainder.
	 */
	static int lastReadByte;
	
	private static boolean needsSeek;
	/**
	 * 256-byte scratch array for skipBytes, allocated on first use and kept.
	 */
	private static byte[] skipBuffer;
	
	private static byte[][] textureCache;

	/**
	 * Bytes consumed by readObjectFrom through readByteCounted and readFullyFrom; readIndexed adds
	 * it to streamPos afterwards.
	 */
	private static int readCount = 0;

	/**
	 * getString uses decodeUtf8 when this is "UTF-8" and the String constructor with this charset
	 * name otherwise.
	 */
	static String textEncoding = "UTF-8";

	/**
	 * stringOffsets holds stringCount+1 values starting at 0, and string i spans stringOffsets[i]
	 * to stringOffsets[i+1] in stringBytes.
	 */
	private static int stringCount;
	private static byte[] stringBytes;
	private static int[] stringOffsets;

	// Represents the cached string values
	private static String[] stringCache;

	/**
	 * Opened and closed again within each read or write.
	 */
	private static RecordStore recordStore;

	/**
	 * Evaluated once when the class loads: true when that system property is defined.
	 */
	private static boolean emulatorTracing = System.getProperty("EMU://EndNamedEvent") != null;

	// Controls the colour to be used for solid colour blitting
	private static int solidColor;
	/**
	 * One-pixel ARGB buffer filled by setSolidColor and drawn by fillSolidRect.
	 */
	private static int[] solidColorBuffer;
	private static boolean busyFlag = false;
	static final boolean disabledFlag = false;

	private static boolean initialized = false;

	/**
	 * Bit 0x0100 is toggled by enableStateBit and disableStateBit; initTileCache resets all bits.
	 */
	static int stateFlags = 0;

	static int[][] rowCache = null;

	private static Image spareImage = null;
	private static Graphics spareGraphics = null;

	private static int cacheIndex = 0;
	private static int cacheCount = 0;

	/**
	 * Both references arrive as Object and are cast, so anything other than a MIDlet and a Display
	 * throws ClassCastException. instance and gameState are set before start so its one-time setup
	 * runs, and isRunning stays true so paint does nothing until the first run clears it.
	 */
	public GameCanvas(Object midletRef, Object displayRef) {
		instance = this;
		gameState = -1;
		isRunning = true;
		midlet = (MIDlet) midletRef;
		display = (Display) displayRef;
		
		attachDisplay();
		
		initKeyMaps();

		lastTimeMark = System.currentTimeMillis();
		lastTickTime = lastTimeMark;
		start();
	}

	/**
	 * Runs only while gameState is negative, so a second call does nothing; it resets the screen
	 * size, seeds the generator from the clock and queues the first run. With a null display the
	 * loop is never scheduled.
	 */
	protected final void start() {
		if (gameState < 0)
		{
			screenWidth = 176;
			screenHeight = 220;

			seedRandom(System.currentTimeMillis());
			gameState = 0;

			if (display != null) 
				display.callSerially(this);
		}
	}

	// Methods to be implemented by each game
	void renderFrame()
	{
	}

	/**
	 * Called from run once per loop, after repaint has been requested; the base version does
	 * nothing.
	 */
	public void update()
	{
	}
	
	/**
	 * Called by the platform; the new size replaces the bounds drawPixels clips against.
	 */
	public void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Only sets the flag; run keeps queuing itself and idles while it is set.
	 */
	protected void pause() {
		if (!paused) {
			paused = true;
		}
	}

	/**
	 * Resets all three time marks to now, so the first frame after a pause gets a near-zero
	 * frameDeltaMs rather than the whole pause. It then re-attaches the canvas and clears key
	 * state so keys held across the pause do not stick.
	 */
	protected void resume() {
		if (!paused)
			return;

		lastTickTime = System.currentTimeMillis();; 
		lastFrameTime = lastTickTime;
		lastTimeMark = lastTickTime;
		paused = false;
		attachDisplay();

		justResumed = true;

		if (!isRunning)
			repaint();

		clearKeyState();
	}
	
	public void showNotify() {
		resume();
	}

	public void hideNotify() {
		pause();
	}

	/**
	 * Makes this canvas current if it is not already, then switches it to full-screen mode.
	 */
	private void attachDisplay() {

		if (display != null && display.getCurrent() != this)
			display.setCurrent(this);
		setFullScreenMode(true);
	}

	/**
	 * Number keys 0-9 map to bits 6-15, star to 16 and pound to 17, while codes 6 and 7 map to 18
	 * and 19. Codes 1-5 keep their own value through defaultKeyMap. Since getKeyMapping takes the
	 * absolute value, a key code of -6 also lands on bit 18.
	 */
	public static void initKeyMaps() {
		defaultKeyMap = new Hashtable();
		keyMap = new Hashtable();

		keyMap.put(new Integer(Canvas.KEY_NUM0), new Integer(6));
		keyMap.put(new Integer(Canvas.KEY_NUM1), new Integer(7));
		keyMap.put(new Integer(Canvas.KEY_NUM2), new Integer(8));
		keyMap.put(new Integer(Canvas.KEY_NUM3), new Integer(9));
		keyMap.put(new Integer(Canvas.KEY_NUM4), new Integer(10));
		keyMap.put(new Integer(Canvas.KEY_NUM5), new Integer(11));
		keyMap.put(new Integer(Canvas.KEY_NUM6), new Integer(12));
		keyMap.put(new Integer(Canvas.KEY_NUM7), new Integer(13));
		keyMap.put(new Integer(Canvas.KEY_NUM8), new Integer(14));
		keyMap.put(new Integer(Canvas.KEY_NUM9), new Integer(15));
		
		keyMap.put(new Integer(Canvas.KEY_POUND), new Integer(17)); 
		keyMap.put(new Integer(Canvas.KEY_STAR), new Integer(16));
		
		keyMap.put(new Integer(6), new Integer(18));
		keyMap.put(new Integer(7), new Integer(19));

		defaultKeyMap.put(new Integer(5), new Integer(5));
		defaultKeyMap.put(new Integer(1), new Integer(1));
		defaultKeyMap.put(new Integer(2), new Integer(2));
		defaultKeyMap.put(new Integer(3), new Integer(3));
		defaultKeyMap.put(new Integer(4), new Integer(4));
	}

	/**
	 * Each call is one loop step: it requests a repaint, runs update, sleeps out the rest of the
	 * frame and queues itself again with callSerially, so steps never overlap on the event thread.
	 * Any exception, or a negative gameState, falls through to the shutdown steps at the end.
	 */
	public void run() {
		try {
			// Cleared so the paint requested below is let through.
			isRunning = false;
			if (gameState >= 0) {
				if (!paused) {
					repaint();

					update();
				
					justResumed = false;

					long waitval = System.currentTimeMillis();
					// Sanity check
					lastTickTime = Math.min(lastTickTime, waitval);
					// Example: with frameDelay 62 and 50 ms spent since the last tick, the loop
					// sleeps 12 ms; after 70 ms of work the difference is negative and is clamped
					// to 1 ms, so the event thread still yields.
					waitval = Math.max(1, frameDelay - (waitval - lastTickTime));
					Thread.sleep(waitval);

					lastTickTime = System.currentTimeMillis();

				} else {
					// While paused, this keeps the tick mark from lying in the future and polls
					// once per millisecond.
					lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
					Thread.sleep(1);
				}
				display.callSerially(this);

				return;
			}
		} catch (Exception e) {
			new StringBuffer().append("!!FATAL ERROR!! in cGame.run().")
					.append(e);
			e.printStackTrace();
			gameState = -1;
		}
		// Reached only when the loop stops: it drops the cache, requests garbage collection and
		// tells the MIDlet it is destroyed.
		textureCache = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	/**
	 * Returns at once while paused or while another paint is running. Otherwise it rolls the key
	 * bitmasks, advances the timer, measures frameDeltaMs and calls renderFrame with g published
	 * in screenGraphics.
	 */
	public void paint(Graphics g)
	{

		if ( paused || isRunning )
			return;
		
		isRunning = true;
		
		// Update key state
		prevPressedBits = pressedBits;
		prevHeldBits = heldBits;
		// Clearing pressedBits here means a press that arrives during renderFrame is reported on
		// the next frame through prevPressedBits.
		pressedBits = 0;
		releasedBits = 0;

		// Update timer
		if ( timerMs > 0 )
		{
			if ( timerMs != Integer.MAX_VALUE )
				timerMs -= frameDeltaMs;
			
			// Input is discarded for every frame the timer runs, including the frame in which it
			// reaches zero; this also wipes the prev bits just copied.
			clearKeyState();
		}
		
		// Calculate the elapsed time
		lastFrameTime = System.currentTimeMillis();;
		
		// Example: last paint at 1000 ms and now 1070 gives 70; a clock that goes backwards gives
		// 0, and a gap longer than a second is capped at 1000.
		frameDeltaMs = (int) (lastFrameTime - lastTimeMark);
		
		if( frameDeltaMs < 0 )
			frameDeltaMs = 0;

		if( frameDeltaMs > 1000 )
		{
			// Clamp long pauses between calls
			frameDeltaMs = 1000;
		}

		lastTimeMark = lastFrameTime;
		
		accumulatedTime += frameDeltaMs;
		
		frameCount++;
		
		try
		{
			defaultGraphics = g;
			screenGraphics = g;
			renderFrame();
		} 
		catch (Exception e)
		{
			new StringBuffer().append("!!FATAL ERROR!! in Game_paint().")
					.append(e);

			e.printStackTrace();
			// A failed frame marks the game as stopped; the next run sees the negative state and
			// ends the MIDlet.
			gameState = -1;
		}
		
		isRunning = false;
	}

	protected void keyPressed(int keyCode) {
		// Unmapped keys give index 0, so they set bit 0 rather than being dropped.
		int keyBit = 1 << getKeyMapping(keyCode);

		pressedBits |= keyBit;
		heldBits |= keyBit;
	}

	protected void keyReleased(int keyCode) {
		// Only the held bit is cleared, so a press and release within one frame still leaves that
		// frame's pressed bit set.
		int keyBit = 1 << getKeyMapping(keyCode);

		releasedBits |= keyBit;
		heldBits &= ~keyBit;
	}

	/**
	 * The new value replaces any existing entry. getKeyMapping looks keys up by absolute value, so
	 * negative platform codes must be mapped by their positive value, and keyMap must exist, which
	 * initKeyMaps ensures.
	 */
	public static void mapKey(boolean mapNative, int keyCode, int map) {
		Integer key = new Integer(keyCode);
		Integer old = (Integer) keyMap.get(key);

		if (old != null)
			keyMap.remove(key);

		keyMap.put(key, new Integer(map));
	}

	/**
	 * Checks keyMap first, then defaultKeyMap, and returns 0 when neither holds the code or the
	 * maps are not built yet; callers shift 1 by the result, so only 0..31 give distinct bits.
	 */
	public static byte getKeyMapping(int keyCode) {
		// Negative key codes are looked up by their absolute value
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		Integer key = new Integer(keyCode);
		// If the keymap hasn't been initialized, return no key at this point.
		if (keyMap == null) {
			return 0;
		}

		Integer mapping;

		if ((mapping = (Integer) keyMap.get(key)) != null) {
			return mapping.byteValue();
		}

		if ((mapping = (Integer) defaultKeyMap.get(key)) != null) {
			return mapping.byteValue();
		}
		
		return 0;
	}
	
	public static void clearKeyState() {
		prevPressedBits = 0;
		prevHeldBits = 0;
		heldBits = 0;
		pressedBits = 0;
		releasedBits = 0;
	}

	/**
	 * key is a bit index from the key maps, not a platform key code.
	 */
	public static boolean wasKeyHeld(int key) {
		// Returns whether the key was held down in the last frame
		return (prevHeldBits & (1 << key)) != 0;
	}

	public static int getLastPressedKey() {
		// Example: with keys 8 and 15 pressed last frame the scan returns 15; bits 24 and above
		// are never reported.
		if (prevPressedBits == 0)
			return -1;

		// Return the highest-numbered key pressed in the last frame
		int i = 24;
		while(--i >= 0) {
			if((prevPressedBits & (1 << i)) != 0) {
				return i;
			}
		}

		return -1;
	}

	public static boolean isKeyPressed(int key) {
		// Returns whether the key was pressed in the last frame
		return (prevPressedBits & (1 << key)) != 0;
	}

	/**
	 * Reads entry 0 into cosineTable and entry 1 into alphaTable, then closes the stream; cosine,
	 * computeAngle and drawGlow need this to have run first.
	 */
	static void loadTables(String tmsFile, int version, int flags) {
		// Load the lookup tables
		loadResource(tmsFile);
		cosineTable = (int[]) readIndexed(0);
		alphaTable = (int[]) readIndexed(1);
		closeStream();
	}
	
	/**
	 * Converts a value with 8 fractional bits to an integer, rounding halves upward: 0x180 (1.5)
	 * gives 2, 0x17F gives 1, and -0x180 gives -1.
	 */
	static final int roundFixed(int value)
	{
		return ((value + 0x80) >> 8);
	}

	/**
	 * Floor of the base-2 logarithm: 256 and 300 both give 8, and any value of 1 or less gives 0.
	 */
	static final int log2(int arg) {
		int i = 0;
		for(i = 0; arg >> i > 1; i++);
		return i;
	}

	static final void seedRandom(long seed) {
		// If a new PRNG has not been created, return a new one with this seed
		if (random == null) {
			random = new Random(seed);
			return;
		}

		// Otherwise, we'll reseed it
		random.setSeed(seed);
	}

	/**
	 * For high above low the result lies in low..high-1; equal bounds return that value. Example:
	 * low 3, high 7 and nextInt 10 give 3 + 10 % 4 = 5.
	 */
	static int randomRange(int low, int high) {
		if (high == low)
			return high;

		int rand = random.nextInt();
		if (rand < 0)
			rand = -rand;

		low += rand % (high - low);
		return low;
	}

	static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Angles are in 256ths of a turn, and the table covers only the first quadrant, 0..64
	 * inclusive; other angles fold onto it with a sign. Example: 100 reads -table[28], 150 reads
	 * -table[22] and 200 reads +table[56]; negative angles are negated first because cosine is
	 * even.
	 */
	private static int cosine(int angle) {
		int sign = 1;
		
		if (angle < 0)
			angle = -angle;
		
		angle &= fullTurn - 1;

		if (angle > quarterTurn) {
			// Use symmetry to map onto the first quadrant
			if (angle < halfTurn) {
				sign = -1;
				angle = halfTurn - angle;
			} else if (angle <= threeQuarterTurn) {
				sign = -1;
				angle -= halfTurn;
			} else {
				angle = fullTurn - angle;
			}
		}
		return sign * cosineTable[angle];
	}

	/**
	 * The sine is taken as the cosine of a quarter turn minus the angle. The sine is shifted left
	 * 8 before dividing so the result keeps 8 fractional bits, and a zero cosine returns
	 * Integer.MAX_VALUE in place of infinity.
	 */
	private static int tangent(int angle) {
		int cos = cosine(angle);
		if (cos == 0)
			return Integer.MAX_VALUE;

		return (cosine(quarterTurn - angle) << 8) / cos;
	}

	/**
	 * Linear scan for the step whose tangent bracket holds tan. When none matches, it returns a
	 * quarter or three-quarter turn if either bound is one, and 0 otherwise.
	 */
	private static int searchAngle(int start, int end, int tan) {
		for (int i = start; i < end; i++) {
			if (tangent(i) <= tan && tan < tangent(i + 1))
				return i;
		}

		if (start == quarterTurn || end == quarterTurn)
			return quarterTurn;

		if (start == threeQuarterTurn || end == threeQuarterTurn)
			return threeQuarterTurn;

		return 0;
	}
	
	/**
	 * Returns the direction of (x, y) in 256ths of a turn, measured from +x toward +y. The first
	 * call fills atanTable with 257 angles for tangent ratios i/256, i from 0 to 256, each within
	 * 0..64. Each octant then divides the smaller coordinate by the larger, times 256, so the
	 * index never exceeds 256. Example: (-10, 5) lands in the second quadrant and returns halfTurn
	 * minus atanTable[128].
	 */
	static int computeAngle(int x, int y) {
		if (atanTable == null) {
			atanTable = new int[1 + (1 << 8)];
			for (int i = 0; i <= 1 << 8; i++) {
				atanTable[i] = i > 0 ? searchAngle(0, quarterTurn, (i << 8) / 256) : 0;
			}
		}

		if (x == 0) {
			if (y > 0)
				return quarterTurn;
			else if (y == 0)
				return 0;
			else
				return threeQuarterTurn;
		}

		if (x > 0) {
			// First quadrant
			if (y >= 0) {
				if (x >= y) {
					// primary arc
					return atanTable[(y << 8) / x];
				} else {
					// secondary arc
					return quarterTurn - atanTable[(x << 8) / y];
				}
			}

			// Fourth quadrant
			y = -y;
			if (x >= y) {
				// Mirrors the first quadrant: (10, -5) becomes y 5 and returns fullTurn minus
				// atanTable[128].
				return fullTurn - atanTable[(y << 8) / x];
			} else {
				return threeQuarterTurn + atanTable[(x << 8) / y];
			}
		}

		// Fix the sign of x
		x = -x;

		if (y >= 0) {
			// Second quadrant
			if (x >= y) {
				return halfTurn - atanTable[(y << 8) / x];
			} else {
				return quarterTurn + atanTable[(x << 8) / y];
			}
		}

		// Fix the sign of y
		y = -y;

		// Third quadrant
		if (x >= y)
			return halfTurn + atanTable[(y << 8) / x];
		else
			return threeQuarterTurn - atanTable[(x << 8) / y];
	}
	
	/**
	 * Edges are inclusive: rectangles that only share a boundary, such as xMax1 == xMin2, count as
	 * overlapping.
	 */
	static boolean rectOverlap(int xMin1, int yMin1, int xMax1, int yMax1,
			int xMin2, int yMin2, int xMax2, int yMax2) {

		if (xMax1 < xMin2) {
			return false;
		}

		if (xMin1 > xMax2) {
			return false;
		}

		if (yMax1 < yMin2) {
			return false;
		}

		if (yMin1 > yMax2) {
			return false;
		}

		return true;
	}

	/**
	 * Applies the same inclusive edge test as rectOverlap.
	 */
	static boolean boxesOverlap(int[] box1, int[] box2) {
		// Each collision box is defined as an array of 4
		// elements [minX, minY, maxX, maxY]
		if (box1[2] < box2[0]) {
			return false;
		}

		if (box1[0] > box2[2]) {
			return false;
		}

		if (box1[3] < box2[1]) {
			return false;
		}

		if (box1[1] > box2[3]) {
			return false;
		}

		return true;
	}

	/**
	 * Resolves names through the String class, so names need a leading slash to be looked up from
	 * the root of the JAR; a missing resource gives null.
	 */
	public static InputStream openResource(String resourceName) {
		return "".getClass().getResourceAsStream(resourceName);
	}

	/**
	 * Does nothing if resourceId is already the open file. Otherwise it closes the current stream,
	 * opens the new one and reads the header as little-endian shorts: total entries, chunk count,
	 * then one start index per chunk. It then loads chunk 0's offset table, leaving the stream
	 * just past it.
	 */
	static void loadResource(String resourceId) {

		// If this file's already open, don't reload it
		if ( resourcePath == null || resourceId.compareTo(resourcePath) != 0) {

			closeStream();

			resourcePath = resourceId;
			resourceStream = openResource(resourceId);

			dataLength = (short) readUnsignedShort();
			entryCount = (short) readUnsignedShort();

			entryOffsets = new short[entryCount];

			short index = 0;
			while (index < entryCount) {
				entryOffsets[index] = (short) readUnsignedShort();

				index++;
			}

			chunkIndex = 0;
			loadChunk();
		}
	}

	/**
	 * Reads chunkLength+1 little-endian ints, where chunkLength is the number of entries in this
	 * chunk. Example: chunk start indexes 0 and 40 with 100 entries give 40 entries for chunk 0
	 * and 60 for chunk 1, read as 41 and 61 offsets.
	 */
	private static void loadChunk()
	{
		int chunkLength;
		
		if( chunkIndex == entryCount-1 )
		{
			chunkLength = dataLength - (int) entryOffsets[chunkIndex];
		}
		else
		{
			chunkLength = (int) (entryOffsets[chunkIndex+1] - entryOffsets[chunkIndex]);
		}
		
		currentChunkData = new int[chunkLength+1];
		
		int index = 0;
		
		while(index < chunkLength+1)
		{
			int value = readUnsignedByte() & 0xFF;
			value |= (readUnsignedByte() & 0xFF) << 8;
			value |= (readUnsignedByte() & 0xFF) << 16;
			value |= (readUnsignedByte() & 0xFF) << 24;
			
			currentChunkData[index++] = value;
		}
	}

	/**
	 * Resets streamPos to 0 even when no stream was open, and keeps resourcePath and the offset
	 * tables so readFrame can reopen the same file later.
	 */
	static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ignore) {
			}
			resourceStream = null;
		}
		streamPos = 0;
		System.gc();
	}
	
	/**
	 * Positions the stream at entry index, counted across all chunks, and returns its length minus
	 * the one byte read into lastReadByte. Chunk 0 lives in the named file; chunk n lives in the
	 * same name with any .png suffix removed and _n.png appended, so x.png chunk 2 is x_2.png.
	 */
	private static int readFrame(int index)
	{
		int startchunk = chunkIndex;
		
		// Find the chunk holding this entry
		chunkIndex = entryCount - 1;
		while(true)
		{
			// Stops at the last chunk whose start index is not above index.
			if(chunkIndex < 0 || entryOffsets[chunkIndex] <= index)
				break;
			chunkIndex--;
		}
		
		// Switching chunks reopens from scratch: chunk 0 goes through loadResource, with
		// resourcePath nulled to get past its already-open check, and other chunks open the
		// numbered file and read its offset table.
		if( startchunk != chunkIndex)
		{
			startchunk = chunkIndex;
			closeStream();
			
			String fName = resourcePath;
			
			if( chunkIndex == 0 )
			{
				resourcePath = null;
				loadResource(fName);
			}
			else
			{
				if (fName.endsWith(".png"))
		        {
					fName = fName.substring(0, fName.length() - (".png").length());
		        }
				fName+='_'; fName+=chunkIndex; fName+=".png";
				resourceStream = openResource(fName);
				loadChunk();
			}
		}
		else if( resourceStream == null)
		{
			// Same chunk but the stream was closed, for example by loadTables; for chunks other
			// than 0 the offset table still in memory is reused and not read again.
			if( chunkIndex == 0 )
			{
				String rpath = resourcePath;
				resourcePath = null;
				loadResource(rpath);
			}
			else
			{
				String fName = resourcePath;
				
				if (fName.endsWith(".png"))
		        {
					fName = fName.substring(0, fName.length() - (".png").length());
		        }
				fName+='_'; fName+=chunkIndex; fName+=".png";
				resourceStream = openResource(fName);
			}
		}
		
		index -= (int) entryOffsets[chunkIndex]; //chunk relative index
		int offset = currentChunkData[index]; //get offset
		// The next offset gives the length, which is why loadChunk reads one extra value.
		int available = currentChunkData[index+1] - offset;
		
		// If the stream is already past the offset we have to close
		// the stream and open it again
		if( streamPos != offset )
		{
			if( streamPos > offset )
			{
				// After closeStream streamPos is 0, so the full offset is skipped below.
				closeStream();
				
				if( chunkIndex == 0 )
				{
					String rpath = resourcePath;
					resourceStream = openResource(rpath);
				}
				else
				{
					String fName = resourcePath;
					
					if ( fName.endsWith(".png"))
			        {
						fName = fName.substring(0, fName.length() - (".png").length());
			        }
					fName+='_'; fName+=chunkIndex; fName+=".png";
					resourceStream = openResource(fName);
				}
				if(resourceStream==null) {} //error
			}
			else
			{
				// Forward seek skips only the gap: streamPos 120 and offset 200 skip 80 bytes.
				offset -= streamPos;
			}
			
			skipBytes(offset);
		}
		
		needsSeek = false;
		
		// Read the first byte of the entry
		if( available > 0)
		{
			lastReadByte = readUnsignedByte() & 0xFF;
			available--;
		}
		
		return available;
	}
	
	// Reads the requested entry as a byte array
	static byte[] readBytes(int index) {
		
		// The returned array excludes the entry's first byte, which readFrame leaves in
		// lastReadByte, so an entry of length 1 yields an empty array.
		int length = readFrame(index);
		byte[] data = new byte[length];
		
		readFullyFromResource(data, 0, data.length);
		
		return data;
	}

	/**
	 * Skips by reading into skipBuffer in blocks of 256, so streamPos advances through
	 * readFullyFromResource. Example: 600 bytes are read as 256, 256, then 88.
	 */
	private static void skipBytes(int total)
	{
		if( total == 0)
			return;

		if( skipBuffer == null) skipBuffer = new byte[256];
		int i = total;
		while(i > 256)
		{
			readFullyFromResource(skipBuffer, 0, 256);
			
			i -= 256;
		}
		
		// Skip remainder
		if( i > 0)
		{
			readFullyFromResource(skipBuffer, 0, i);
		}
	}

	/**
	 * Counts every call in streamPos, even when the read fails; an exception leaves 0, end of
	 * stream gives -1, and callers mask with 0xFF.
	 */
	private static int readUnsignedByte() {
		int val = 0;

		try {
			val = resourceStream.read();
		} catch (Exception e) {

		}

		streamPos++;

		return val;
	}

	/**
	 * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readUnsignedShort() {
		return (readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8);
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; streamPos grows by len.
	 */
	private static int readFullyFromResource(byte[] dat, int off, int len) {
		int read = 0;
		int toRead = len;

		int bytesRead = 0;

		try {
			while (toRead > 0) {
				bytesRead = resourceStream.read(dat, read, toRead);
				toRead -= bytesRead;
				read += bytesRead;
			}
		} catch (Exception e) {
		}
		
		streamPos += len;
		return len;
	}

	/**
	 * readFrame consumes the entry's first byte, then readObjectFrom decodes straight from the
	 * stream; its byte count is added afterwards because it does not go through readUnsignedByte.
	 */
	private static Object readIndexed(int index) {
		readFrame(index);
		readCount = 0;
		Object result = readObjectFrom(resourceStream);
		streamPos += readCount;
		return result;
	}
	
	/**
	 * This and the next five methods pass straight through to the same Graphics calls.
	 */
	static final int getClipX2(Graphics g)
    {
        return g.getClipX();
    }

    static final int getClipY2(Graphics g)
    {
        return g.getClipY();
    }

    static final int getClipWidth2(Graphics g)
    {
        return g.getClipWidth();
    }

    static final int getClipHeight2(Graphics g)
    {
        return g.getClipHeight();
    }

    static final void clipRect(Graphics g, int x, int y, int w, int h)
    {
        g.clipRect(x, y, w, h);
    }

    static final void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static final boolean isGraphicsReady(Graphics g)
    {
        return g != null;
    }

    // Fills the given rectangle on the target graphics object
    static final void fillArea(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws on screenGraphics, so paint must have set it first; drawRect covers w+1 by h+1 pixels.
     */
    static final void drawOutline(int x, int y, int w, int h)
    {
        screenGraphics.drawRect(x, y, w, h);
    }
    
    // Creates an image from ARGB pixel data
    static final Image createImageFromArgb(int[] rgb, int width, int height, boolean alpha)
    {
        Image returnImage = null;

        returnImage = Image.createRGBImage(rgb, width, height, alpha);

        return returnImage;
    }
     
     // Draw the specified pixel data within the area described to a target graphics object,
     // cropped to the screen
     static final void drawPixels(Graphics g, int[] pixels, int targetOffset, int targetWidth, int x, int y, int width, int height, boolean useAlpha, boolean highQuality, int transform)
     {
    	 
    	// The transformed copy replaces pixels, and the stride is reset to the new width only in
    	// the swapping case.
    	if ( transform != 0 )
    	{
    		// Bit 4 swaps width and height
    		if ( (transform & 4) != 0 )
    		{
    			int swap = width;
    			width = height;
    			height = swap;
    			targetWidth = width;
    		}

    		pixels = Sprite.transformPixels(pixels, width, height, transform);
    	}
    	 
        // Splitting targetOffset into column and row against the stride and rebuilding it gives
        // back targetOffset for non-negative values; the clipping below then moves this start
        // index.
        int originx = targetOffset % targetWidth;
        int originy = targetOffset / targetWidth;

        int pixorigin = originx + originy * targetWidth;
        
        // Are we within boundaries
        if ( x >= screenWidth
                || x + width <= 0
                || y >= screenHeight
                || y + height <= 0 )
        {
            return;
        }
        
        // Falls back on the passed Graphics, or on the last paint's, when screenGraphics is still
        // null.
        if ( screenGraphics == null )
        {
            if ( g == null )
                screenGraphics = defaultGraphics;
            else
                screenGraphics = g;
        }
        
        // Check explicitly the clip is onscreen
        int oldClipX = screenGraphics.getClipX();
        int oldClipY = screenGraphics.getClipY();
        int oldClipW = screenGraphics.getClipWidth();
        int oldClipH = screenGraphics.getClipHeight();
        
        // It's not going to be drawn
        if ( oldClipX >= screenWidth
                || oldClipX + oldClipW <= 0
                || oldClipY >= screenHeight
                || oldClipY + oldClipH <= 0 )
        {
            return;
        }

        // Left clip: x -5 with width 20 moves the start 5 pixels into the row, leaving width 15 at
        // x 0.
        if ( x <= 0 )
        {
            pixorigin -= x;
            width += x;
            x = 0;
        }
        
        // Example: screenWidth 176, x 170 and width 20 give width 6.
        if ( x + width >= screenWidth )
        {
            width = screenWidth - x;
        }
        
        if ( y + height >= screenHeight )
        {
            height = screenHeight - y;
        }

        // The top clip skips whole rows by advancing the start one stride per row cut off.
        if ( y <= 0 )
        {
            pixorigin -= y * targetWidth;
            height += y;
            y = 0;
        }

        // Draws on g; the checks above only reject areas that lie entirely off the screen.
        g.drawRGB(pixels, pixorigin, targetWidth, x, y, width,
                height, useAlpha);


    }

	// Little-endian ordering
	static short readShortAt(byte[] bytes, int offset) {
		// Example: the bytes 0xFE, 0xFF give (short) 0xFFFE, which is -2.
		short value = (short) (bytes[offset++] & 0xFF);
		value |= (bytes[offset] & 0xFF) << 8;
		return value;
	}
	
	// This is a recursive method deep-scanning nodes and allocating arrays
	private static Object readObjectFrom(InputStream in_) {
		Object node = null;
		try {
			// The header byte packs the element type in the high nibble, a two-byte-length flag in
			// bit 3 and the shape in the low three bits. Shapes 0-2 are flat byte, short and int
			// arrays, and higher values are arrays of child nodes decoded recursively. Example:
			// header 0x12 followed by length 3 reads three little-endian shorts into an int[3].
			int typeNOccurance = readByteCounted(in_);
			int type = typeNOccurance >> 4;
			int occurance = (typeNOccurance & 7);
			
			int length;
			
			if ( ( typeNOccurance & 8 ) != 0 )
			{
				// two-byte length
				length = readShortFrom(in_);
			}
			else
				length = readByteCounted(in_); // one-byte length
			
			
			switch (occurance)
			{
				case 0: // byte array
				{
					byte[] dat = new byte[length];
					for (int i = 0; i < length; i++)
						dat[i] = (byte) readByteCounted(in_);
					node = dat;
					break;
				}
					
				case 1: // short array
				{
					short[] dat = new short[length];
					if (type == 0) {
						// Type 0 stores bytes, which are sign-extended into the shorts.
						for (int i = 0; i < length; i++)
							dat[i] = (byte) readByteCounted(in_);
					} else {
						for (int i = 0; i < length; i++)
							dat[i] = (short) readShortFrom(in_);
					}
					node = dat;
					break;
				}
				
				case 2: // int array
				{
					int[] dat = new int[length];
					if (type == 0) {
                       //byte
						for (int i = 0; i < length; i++)
							dat[i] = (byte) readByteCounted(in_);
					} else if (type == 1) {
                       //short
						for (int i = 0; i < length; i++)
							dat[i] = (short) readShortFrom(in_);
					} else {
                       //int
						for (int i = 0; i < length; i++)
							dat[i] = (int) readIntFrom(in_);
					}
					node = dat;
					break;
				}

				default: //N level array 
				{
					Object children;

					// For nested nodes, shape & 3 picks the element kind and type 2 makes an array
					// of 1-D arrays, while any other type makes an array of 2-D arrays.
					switch (occurance & 3)
					{
						case 0: //byte[] children;
						{
							if (type == 2)
								children = new byte[length][];
							else
								children = new byte[length][][];
							break;
						}
						case 1: //short[] children;
						{
							if (type == 2)
								children = new short[length][];
							else
								children = new short[length][][];
							break;
						}
						default: //int[] children;
						{
							if (type == 2)
								children = new int[length][];
							else
								children = new int[length][][];
							break;
						}
					}

					// load all children
					for (int i = 0; i < length; i++) 
						((Object[])children)[i] = readObjectFrom(in_);
					node = children;
					break;
				}
			
			}
		}
		catch (Exception e) {
		}
		// An exception while decoding this node leaves node null; a failing child is stored as
		// null in its parent, and decoding continues with the next child.
		return node;
	}

     /**
      * Counts only bytes actually read; end of stream returns -1 without being counted.
      */
     private static int readByteCounted(InputStream in_) throws IOException {
		int result;
		result = (in_.read());
		if (result >= 0) {
			readCount += 1;
		}
		return result;
	}
     
	/**
	 * Little-endian and unsigned, so the result lies in 0..65535.
	 */
	private static int readShortFrom(InputStream in_) throws IOException {
		int lsb = (readByteCounted(in_) & 0xFF);
		int msb = (readByteCounted(in_) & 0xFF) << 8;
		return (msb | lsb);
	}

	private static int readIntFrom(InputStream in_) throws IOException {
		int i1 = readByteCounted(in_) & 0xFF;
		int i2 = (readByteCounted(in_) & 0xFF) << 8;
		int i3 = ((readByteCounted(in_) & 0xFF) << 16)
				| ((readByteCounted(in_) & 0xFF) << 24);

		return (i1 | i2 | i3);
	}
	
	/**
	 * Adds len to readCount however many bytes arrived.
	 */
	private static int readFullyFrom(InputStream in_, byte[] dat, int off, int len) {
		int read = 0;
		int toRead = len;

		int bytesRead = 0;

		try {
			while (toRead > 0) {
				bytesRead = in_.read(dat, read, toRead);
				toRead -= bytesRead;
				read += bytesRead;
			}
		} catch (Exception e) {
		}
		readCount += len;
		return len;
	}
	
	/**
	 * The format is an int count, then count ints giving each string's end offset, with
	 * stringOffsets[0] left at 0, then the bytes. The return value is the bytes consumed: 3
	 * strings with 10 bytes of text give (3+1)*4 + 10 = 26.
	 */
	private static int readStringTable(InputStream in_) {
		try {
			int count = readIntFrom(in_);
			stringCount = count;
			stringOffsets = new int[count + 1];
			for (int i = 1; i < count + 1; i++) {
				stringOffsets[i] = readIntFrom(in_);
			}

			stringBytes = new byte[stringOffsets[count]];
			readFullyFrom(in_, stringBytes, 0, stringBytes.length);
		} catch (Exception e) {
		}
		return (stringCount + 1 << 2) + stringBytes.length;
	}
	
	/**
	 * Replaces the current table with entry 0 of the resource, then closes the stream and converts
	 * everything into stringCache, which frees the raw bytes.
	 */
	static void loadStringTable(String resourceId, int offset) {
		clearStringTable();
		loadResource(resourceId);
		readFrame(0);
		readStringTable(resourceStream);
		closeStream();
		buildStringCache();
	}
	
	/**
	 * Reads entry 0 and entry index, shifts the second table's offsets by the first table's byte
	 * length and concatenates both tables. Example: a first table of 5 strings in 200 bytes puts
	 * the second table's first string at index 5, starting at byte 200.
	 */
	static void appendStringTable(String resourceId, int offset, int index)
	{
		clearStringTable();
		loadResource(resourceId);
		readFrame(0);
		// streamPos is advanced by hand because readStringTable reads the stream directly, and
		// readFrame needs it to seek to the second entry.
		streamPos += readStringTable(resourceStream);
		
		int count1 = stringCount;
		int[] offsets1 = stringOffsets;
		byte[] bytes1 = stringBytes;
		
		// clearStringTable drops only the static references; the locals keep the first table.
		clearStringTable();
		readFrame(index);
		streamPos += readStringTable(resourceStream);
		
		int count2 = stringCount;
		int[] offsets2 = stringOffsets;
		byte[] bytes2 = stringBytes;
		
		// Fix the offsets
		for (int i = 1; i < count2 + 1; i++) {
			offsets2[i] += offsets1[count1];
		}
			
		clearStringTable();
		closeStream();
		
		stringOffsets = new int[(stringCount = count1 + count2) + 1];
		
		// The first table keeps its leading 0 and the second table's leading 0 is dropped, giving
		// count1 + count2 + 1 offsets.
		System.arraycopy(offsets1, 0, stringOffsets, 0, offsets1.length);
		System.arraycopy(offsets2, 1, stringOffsets, offsets1.length, offsets2.length - 1);
		stringBytes = new byte[(stringOffsets[stringCount])];
		
		System.arraycopy(bytes1, 0, stringBytes, 0, bytes1.length);
		System.arraycopy(bytes2, 0, stringBytes, bytes1.length, bytes2.length);
		buildStringCache();
	}
	
	/**
	 * Handles 1-, 2- and 3-byte sequences, testing the 3-byte pattern first; any byte that fits
	 * none of them makes the whole result empty. Example: C3 A9 fails the 3-byte test and decodes
	 * as (0x03 << 6) | 0x29 = 0xE9.
	 */
	private static String decodeUtf8(byte[] bytes, int offset, int length)
    {
        // Create space for our result
        char[] result = new char[length];
        int index = 0;

        for (int c = offset, end = offset + length; c < end; )
        {
            if ((bytes[c] & 0x80) == 0)
            {
                result[index++] = (char) bytes[c++];
            }
            else if ((bytes[c] & 0xE0) == 0xE0 &&
                    c + 2 < end &&
                    (bytes[c + 1] & 0xC0) == 0x80 &&
                    (bytes[c + 2] & 0xC0) == 0x80)
            {
                result[index++] = (char)
                    ((bytes[c    ] & 0x0F) << 12 |
                    (bytes[c + 1] & 0x3F) <<  6 |
                    (bytes[c + 2] & 0x3F));
                c += 3;
            }
            else if ((bytes[c] & 0xC0) == 0xC0 &&
                    c + 1 < end &&
                    (bytes[c + 1] & 0xC0) == 0x80)
            {
                result[index++] = (char)
                    ((bytes[c    ] & 0x1F) <<  6 |
                    (bytes[c + 1] & 0x3F));
                c += 2;
            }
            else
            {
                // Shouldn't happen in a valid file
                return "";
            }
        }
        return new String(result, 0, index);
    }

    /**
     * Once buildStringCache has run, strings come from the cache, where an out-of-range index
     * throws. Before that each call decodes from the raw bytes, and a zero-length string or a
     * decoding failure gives null.
     */
    static String getString(int stringIndex) {
        if (stringCache != null)
        {
            return stringCache[stringIndex];
        }
        else
        {
            try
            {
    			int length = stringOffsets[stringIndex + 1]
    					- stringOffsets[stringIndex];
                if( length == 0) return null;
                if (!textEncoding.equals("UTF-8"))
                        return new String(stringBytes, stringOffsets[stringIndex], length, textEncoding);
                else
                    return decodeUtf8(stringBytes, stringOffsets[stringIndex], length);
            }
            catch(Exception e)
            {
            	new StringBuffer().append("Text_GetString.unable to create string, might try another encoding.")
    						.append(e);
            }
        }
        return null;
    }

	/**
	 * Must run while stringOffsets and stringBytes are set, because getString decodes from them
	 * only while stringCache is null; the raw data is dropped afterwards. The size check counts 2
	 * bytes per char against 15 KB: 8000 chars use 16000 bytes, over the 15360 limit.
	 */
	private static void buildStringCache() {
		int totalChars = 0;
		String[] cache = new String[stringCount];
		for (int s = 0; s < stringCount; s++) {
			cache[s] = getString(s);
			if (cache[s]!=null)
				totalChars += cache[s].length();
		}

		stringCache = cache;
		stringOffsets = null;
		stringBytes = null;
		System.gc();

		// Java chars take 2 bytes
		int memUsed = totalChars << 1;

		if (memUsed > 15 << 10) {
				new StringBuffer().append("you are caching ").append(stringCount)
				.append(" string, this comsume ").append(memUsed)
				.append(" byte of memory, you may consider dividing your text in smaller text package");
		}

	}

	private static void clearStringTable() {
		if (stringCache != null) {
			for (int s = 0; s < stringCount; s++) {
				stringCache[s] = null;
			}
			stringCache = null;
		}

		stringOffsets = null;
		stringBytes = null;
		stringCount = 0;
	}

	/**
	 * Only the pattern %s0 is replaced, since args holds one value, and each match consumes three
	 * characters; other % sequences, including %s1, are copied unchanged. Example: "Score %s0!"
	 * with "42" gives "Score 42!".
	 */
	public static final String replaceArg(String input, String value) {
        String[] args = {value};
        int i = 0;
        int end = 0;
        int start = 0;
        String result = "";
        
        if(input.indexOf('%') < 0)
            return input;
        
        while(true)
        {
            end = input.indexOf('%', end);

            // A trailing % ends the scan, and the text since the last match is appended unchanged.
            if(end < 0 || end == input.length() - 1)
            {                	
                result+= input.substring(start);                    
                end = -1;
                break;
            }
            
            if(input.charAt(end + 1) == 's')
            {
                i = -1;                    
                if((end + 2) < input.length())
                {
                    // The digit after %s is the argument index; a missing digit leaves -1.
                    i = ((int) input.charAt(end + 2)) - 48;
                }
                
                
                if(i < 0 || i >= args.length)
                {                    
                    new StringBuffer().append("Invalid string format pattern '").append(input).append("'");
                    end++;     
                    continue;
                }
                 
                result += (input.substring(start, end) + args[i]);
                
                end += 3;
                start = end;
            }
            else
                end++;
        }
        
        return result;
    }
	
	private static void closeRecordStore() {
		if (recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed closing RMS: ")
					.append(e);
		}

		recordStore = null;
	}

	private static void openRecordStore(String recordId) throws RecordStoreException {
		new StringBuffer().append(" Open recordstore : ").append(recordId);
		// The second argument creates the store when it does not exist yet.
		recordStore = RecordStore.openRecordStore(recordId, true);
	}
	
	static byte[] readRecord(String recordId) {
		return readRecordBytes(recordId);
	}
	
	/**
	 * Only record 1 is read; an empty store or a RecordStoreException gives null, and the store is
	 * closed afterwards.
	 */
	private static byte[] readRecordBytes(String recordId) {
		byte[] recorddata = null;

		try {
			openRecordStore(recordId);
			if (recordStore.getNumRecords() > 0) {
				recorddata = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ")
					.append(e);
			recorddata = null;
		}

		closeRecordStore();

		return recorddata;
	}

	/**
	 * Stores the data as record 1, replacing it when present; the first record added to a new
	 * store gets id 1, so reads and writes meet on the same record.
	 */
	static void writeRecord(String recordId, byte[] recordData) {
		int length = recordData.length;

		try {
			openRecordStore(recordId);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, recordData, 0, length);
			} else {
				recordStore.addRecord(recordData, 0, length);
			}
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed writing into RMS: ")
					.append(e);
		}

		closeRecordStore();
	}
	
	static void traceBeginEvent(String trace) {
		if (emulatorTracing) {
			new StringBuffer()
					.append("EMU://BeginNamedEvent:")
					.append(trace);
		}
	}

	static void doNothing() {
		return;
	}

	/**
	 * Skips the work when the colour and buffer are unchanged; the value is used as ARGB as given,
	 * so its top byte is the alpha drawPixels applies.
	 */
	public static void setSolidColor(int colour) {
		if (colour == solidColor && solidColorBuffer != null)
			return;
		solidColor = colour;
		if (solidColorBuffer == null) {
			solidColorBuffer = new int[1];
		}
		for (int i = 1; i > 0; i--) {
			solidColorBuffer[i - 1] = colour;
		}
	}
	
	/**
	 * Intersects the rectangle with the current clip, sets the clip to the overlap, draws one
	 * pixel per point and restores the old clip; setSolidColor must have run first. Example: clip
	 * 0,0,176,220 and rectangle -10,5,30,4 give x1 0, width 20 and height 4, so 80 single-pixel
	 * draws.
	 */
	public static void fillSolidRect(Graphics g, int x, int y, int width, int height) {
		int ox, oy, ow, oh, x1, y1, x2, y2;
		ox = g.getClipX();
		oy = g.getClipY();
		ow = g.getClipWidth();
		oh = g.getClipHeight();
		x1 = (x > ox ? x : ox);
		y1 = (y > oy ? y : oy);
		x2 = ((x + width < ox + ow) ? x + width : ox + ow);
		y2 = ((y + height < oy + oh) ? y + height : oy + oh);
		width = x2 - x1;
		height = y2 - y1;
		// Draws the rectangle pixel by pixel within the clipped area
		if (width > 0 && height > 0) {
			setClip(g, x1, y1, width, height);

			if (width * height > 0) {
				x2 = x1 + width;
				y2 = y1 + height;
				for (x = x1; x < x2; x++) {
					for (y = y1; y < y2; y++) {
						drawPixels(g, solidColorBuffer, 0, 1, x, y, 1, 1, true, true, 0);
					}
				}
			} else {
				drawPixels(g, solidColorBuffer, 0, width, x1, y1, width, height, true, true, 0);
			}

			setClip(g, ox, oy, ow, oh);
		}
	}
	
	/**
	 * Sets bit 0x0100 whatever x and refresh are.
	 */
	static final void enableStateBit(int x, boolean refresh) {
		stateFlags |= 0x0100;
	}

	static final void disableStateBit(int x, boolean refresh) {
		stateFlags &= ~(0x0100);
	}

	/**
	 * Resets the state flags and allocates 12 row slots, which stay null here.
	 */
	static final void initTileCache() {

		stateFlags = 0;

		rowCache = new int[12][];

		cacheIndex = 0;

		initialized = true;
	}
	
	// Draws an anti-aliased circle outline; the vertical centre is fixed at 89
	static void drawGlow(Graphics screen, int x, int y, int radius, int colour) {
		// Walks one octant with yy rising from 1. x1 starts at the radius and steps inward
		// whenever the alpha drops below the previous step's. Each step draws eight two-pixel
		// spans whose alphas sum to 255 across the edge. It needs alphaTable from loadTables and a
		// pixel buffer of at least two ints.
		int oldA = 0;
		int newA = 0;
		int edgeA = 0;

		int dTravel = radius * radius;

		int r1;

		int x1 = radius;

		int yy = 0;

		int[] pixel = null;

		pixel = Sprite.getPixelBuffer(pixel);

		pixel[0] = 0xFF000000 | colour;

		drawPixels(screen, pixel, 0, 1, x + radius, 89, 1, 1, true, true, 0);
		drawPixels(screen, pixel, 0, 1, x - radius, 89, 1, 1, true, true, 0);
		drawPixels(screen, pixel, 0, 1, x, radius + 89, 1, 1, true, true, 0);
		drawPixels(screen, pixel, 0, 1, x, 89 - radius, 1, 1, true, true, 0);

		while (x1 > yy + 1) {
			yy += 1;

			// r1 is radius squared minus yy squared, shifted 16 bits left; subtraction binds
			// tighter than the shift, so the whole difference is shifted.
			r1 = dTravel - yy * yy << 16;

			// Square root lookup scaled by the magnitude of r1
			if (r1 >= 1 << 16) {
				// Each branch shifts r1 to an index below 256 and rescales the entry. Example:
				// radius 10 and yy 3 give r1 = 91 << 16, which takes the 1 << 22 branch and reads
				// alphaTable[91] << 4.
				if (r1 >= 1 << 24) {
					if (r1 >= 1 << 28) {
						if (r1 >= 1 << 30) {
							newA = alphaTable[r1 >> 24] << 8;
						} else {
							newA = alphaTable[r1 >> 22] << 7;
						}
					} else {
						if (r1 >= 1 << 26) {
							newA = alphaTable[r1 >> 20] << 6;
						} else {
							newA = alphaTable[r1 >> 18] << 5;
						}
					}
				} else {
					if (r1 >= 1 << 20) {
						if (r1 >= 1 << 22) {
							newA = alphaTable[r1 >> 16] << 4;
						} else {
							newA = alphaTable[r1 >> 14] << 3;
						}
					} else {
						if (r1 >= 1 << 18) {
							newA = alphaTable[r1 >> 12] << 2;
						} else {
							newA = alphaTable[r1 >> 10] << 1;
						}
					}
				}
			} else {
				if (r1 >= 1 << 8) {
					if (r1 >= 1 << 12) {
						if (r1 >= 1 << 14) {
							newA = alphaTable[r1 >> 8];
						} else {
							newA = alphaTable[r1 >> 6] >> 1;
						}
					} else {
						if (r1 >= 1 << 10) {
							newA = alphaTable[r1 >> 4] >> 2;
						} else {
							newA = alphaTable[r1 >> 2] >> 3;
						}
					}
				} else {
					if (r1 >= 0) {
						newA = alphaTable[r1] >> 4;
					}else
						newA = 0;
				}
			}

			// Only the low byte of the scaled value is used, inverted into 0..255.
			newA = 255 - (newA & 0xFF);

			// A lower alpha than on the previous row moves the span one pixel inward.
			if (newA < oldA) {
				x1 -= 1;
			}

			edgeA = 255 - newA;

			pixel[0] = newA << 24 | colour;
			pixel[1] = edgeA << 24 | colour;

			drawPixels(screen, pixel, 0, 2, x + x1 - 1, yy + 89, 2, 1, true, true, 0);
			drawPixels(screen, pixel, 0, 2, x + x1 - 1, 89 - yy, 2, 1, true, true, 0);
			drawPixels(screen, pixel, 0, 1, x + yy, x1 + 89 - 1, 1, 2, true, true, 0);
			drawPixels(screen, pixel, 0, 1, x - yy, x1 + 89 - 1, 1, 2, true, true, 0);

			// Opposite sides use the reversed alpha pair
			pixel[0] = edgeA << 24 | colour;
			pixel[1] = newA << 24 | colour;

			drawPixels(screen, pixel, 0, 2, x - x1, yy + 89, 2, 1, true, true, 0);
			drawPixels(screen, pixel, 0, 2, x - x1, 89 - yy, 2, 1, true, true, 0);
			drawPixels(screen, pixel, 0, 1, x + yy, 89 - x1, 1, 2, true, true, 0);
			drawPixels(screen, pixel, 0, 1, x - yy, 89 - x1, 1, 2, true, true, 0);

			oldA = newA;
		}

	}
	
	// Read methods
	   public static int readUnsignedByteAt(byte[] data_, int index) {
	       // Returns 0..255, unlike readByteAt, which keeps the sign.
	       return data_[index] & 0xFF;
	   }
	   
	   public static byte readByteAt(byte[] data_, int index) {
	       return data_[index];
	   }

	   public static short readInt16(byte[] data_, int index) {
	       // Same little-endian layout as readShortAt: 0x10, 0x27 give 10000.
	       return (short) ((data_[index++] & 0xFF) + ((data_[index] & 0xFF) << 8));
	   }
	   	   
	   public static boolean readBooleanAt(byte[] data_, int index) {
	       return data_[index]!=0;
	   }
	
}
