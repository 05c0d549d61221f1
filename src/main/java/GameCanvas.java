/*
 * Runs a tunnel shooter on a 96x65 full-screen canvas, with one worker thread, started by
 * startThread, executing run(). That thread shows the splash and title screens, loads images and
 * the level's spawn script, then runs a game loop of about 100 ms per tick. Each tick it reads due
 * spawn records, applies input, updates aim, shots, enemies and enemy shots, and depth-sorts the
 * draw list. It then calls repaint and busy-waits until paint sets frameDone, so updates and
 * painting take turns. Both threads share the sprites array (slots 0-9 enemies and bonuses, 10-29
 * player bullets, 30-49 enemy bullets), the spriteIndex draw list in which 50 marks a freed entry,
 * and flags such as frameDone, paintingActive and pausePainting. Key callbacks only record the key
 * and movement flags, which the loop reads on its next tick.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same object is both the painted surface and the body of the game thread, so fields written
 * in run() are read by paint() on the UI thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * True while paint is drawing a game frame; before swapping screenImage or releasing images,
	 * run busy-waits until it drops back to false.
	 */
	static volatile boolean paintingActive;
	/**
	 * While true, paint returns at once without drawing; run sets it around the replacement of
	 * screenImage on the end screens.
	 */
	static boolean pausePainting;

	/**
	 * When true at the end of a pass of run's outer loop, images are released, a fixed end image
	 * is loaded and a repaint is requested; keyPressed clears it on the final-level path.
	 */
	public static boolean gameOverPending = false;
	/**
	 * While true, run repaints every 80 ms and paint scrolls the message box; keyPressed clears it
	 * on key 5 or -5, which ends that loop.
	 */
	public static boolean titleShowing = false;

	/**
	 * Set by the constructor; the static initMessages uses it for resource lookup, and run and
	 * paint read its introShowing, highScore and menu methods.
	 */
	static Tunnel tunnel;

	/**
	 * Event loop thread
	 */
	private boolean running = false;
	/**
	 * Set by keyPressed and keyRepeated and cleared by keyReleased; handleKey ignores keyCode
	 * while false, and run also uses it to skip splash waits and the end timer.
	 */
	public boolean keyDown;
	/**
	 * handleKey does nothing while this is true; keyPressed clears it, keyRepeated does not.
	 */
	public boolean locked;
	/**
	 * Selects the branch of run: true runs the gameplay loop, false the intro, loading or menu
	 * branch.
	 */
	public boolean inGame = false;
	/**
	 * Set by key -6 in handleKey; it ends the gameplay loop and makes run open the pause menu
	 * instead of the main menu.
	 */
	public boolean exitRequested = false;
	/**
	 * run loads a new level only while this is true; otherwise it hands control to a menu and
	 * stops the thread. loadLevel clears it.
	 */
	public boolean levelLoading = false;
	/**
	 * Set before loadImages or releaseImages and cleared by them; since both run on the game
	 * thread, the busy-waits on it in run exit at once.
	 */
	public boolean imagesPending = false;
	/**
	 * Beam shot requested for this tick: updateShots applies its damage, paint draws the beam and
	 * clears it, and run clears it again after the frame.
	 */
	public boolean shooting = false;
	/**
	 * Set when the beam hit a sprite; paint then ends the beam at targetX/targetY and clears the
	 * flag.
	 */
	public boolean targetLocked;
	public boolean levelComplete = false;
	/**
	 * Set in updateAim once lives run out; it stops wave reading and starts the end timer in run.
	 */
	public boolean gameOver = false;

	/**
	 * Last key code pressed or repeated. It is not cleared on release, so handleKey's keyDown
	 * check is what stops a released key from acting.
	 */
	public int keyCode;
	/**
	 * 0 fires single bullets, 2 fires a pair from the double-cannon bonus (type 6), 1 fires the
	 * beam from the laser bonus (type 7); it falls back to 0 whenever the player's health drops to
	 * zero.
	 */
	public int weaponType;
	public int angleIndex;
	/**
	 * Screen position of the sprite the beam hit this tick, copied from its projected
	 * screenX/screenY.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Slot of the beam's hit sprite, or 10 when nothing was hit; paint then uses the player's own
	 * position as the reference for draw ordering.
	 */
	public int targetIndex;
	/**
	 * Count of live star sprites (type 5); run reads no new wave records while it is above zero.
	 */
	public int starCount;

	// countdown after level complete or game over
	public int endTimer = 0;

	/**
	 * 1241 bytes read from resource.bin and used as lookup tables at fixed offsets: an aim grid of
	 * 12 entries per row starting at 0, 64-entry path rows starting at 144, spin offsets at 464,
	 * ship image indices at 1168, shot frame offsets at 1183 and 1188, per-type score bases at
	 * 1193 and per-depth size classes at 1198 and 1206.
	 */
	public byte[] resourceData;

	/**
	 * 166 little-endian shorts. Entries 15 + (distance >> 3) are perspective factors in 1/256
	 * units, so a sprite at distance 127 uses entry 30. Frame offsets sit at 38 + 16*(type-1) +
	 * sizeLevel and widths at 46 + the same index, which puts them in interleaved blocks of 8.
	 * Player frame offsets are read from the start of the table by aim frame.
	 */
	public short[] scaleTable;

	/**
	 * 32 little-endian ints, passed whole to scroller.recolorFrame along with the zero-based level
	 * number.
	 */
	public int[] tunnelColors;

	/**
	 * One-based level number; 6 means the last level is done, and loadLevel then returns without
	 * reading data.
	 */
	public static int level;

	/**
	 * Five 90x12 off-screen strips that together form the scrolling message box; each is redrawn
	 * with a new line when it scrolls off the top.
	 */
	static Image[] textImages = new Image[5];

	/**
	 * Graphics of the matching strip in textImages, kept so drawMessages can redraw a strip
	 * without calling getGraphics each time.
	 */
	static Graphics[] textGraphics = new Graphics[5];

	/**
	 * Current y of each strip on screen; drawMessages moves every strip up one pixel per call.
	 */
	static int[] textScroll = new int[5];

	/**
	 * Last message index
	 */
	static int messageIndex;
	/**
	 * Index the message list wraps back to when a "$" entry is reached.
	 */
	static int messageStart;
	/**
	 * Lines for the current level read from br.all; the first character of each is a digit
	 * selecting a colour from messageColors, and the rest is the text.
	 */
	static String[] messages;

	/**
	 * Message color palette
	 */
	static final int[] messageColors = { 1044480, 16242176, 4361463, 5426696,
											16223430, 15703287, 16777215 };

	/**
	 * While true and screenImage is set, paint draws only that image (plus messages during the
	 * title) and skips all gameplay drawing.
	 */
	boolean showingEndScreen;
	/**
	 * World position of the locked target, or of the player itself when nothing is locked;
	 * updateAim projects it into crosshairX/Y.
	 */
	int lockX;
	int lockY;
	/**
	 * Distance of the locked target; 127 means no lock, which also makes paint draw the small
	 * dotted crosshair instead of corner brackets.
	 */
	int lockDist;
	int crosshairX;
	int crosshairY;
	int crosshairColor;
	/**
	 * Handshake between threads: run clears it and calls repaint, paint sets it at the end of a
	 * full frame, and run spins until it is true.
	 */
	private volatile boolean frameDone;

	int fadeTicks = 0;

	/**
	 * The four moving flags are set by the move methods and cleared by keyReleased; while all are
	 * false, updatePlayer lets the velocity decay.
	 */
	private boolean movingLeft;

	private boolean movingRight;

	private boolean movingDown;

	private boolean movingUp;

	/**
	 * Added to scroller.offsetY each tick while moving; positive values raise the ship because
	 * updateAim places it at 65 - 1.5*offsetY.
	 */
	private int velocityY;

	/**
	 * Added to scroller.offsetX each tick while moving; positive values move the ship left,
	 * because its screenX is 124 - 1.5*offsetX.
	 */
	private int velocityX;

	/**
	 * Counts ticks so the tunnel animation advances one frame every second tick.
	 */
	private int scrollTick;

	/**
	 * Set when run starts; paint draws the tunnel, sprites and crosshair only once it is true.
	 */
	private boolean gameReady;

	private Actor player;

	/**
	 * 51 slots: 0-9 enemies and bonuses, 10-29 player bullets, 30-49 enemy bullets, and 50 a
	 * sentinel with distance -1 that freed draw-list entries point at.
	 */
	private Actor[] sprites;

	/**
	 * Draw list of sprite slot numbers, sorted by sortSprites from far to near; entries for
	 * removed sprites are set to 50 and trimmed after sorting.
	 */
	private byte[] spriteIndex;

	/**
	 * Live sprites in slots 0-9; the spawner stops at 10.
	 */
	private int activeCount = 0;
	/**
	 * Live player bullets in slots 10-29; fireWeapon caps it at 20.
	 */
	private int bulletCount = 0;
	/**
	 * Live enemy bullets in slots 30-49; enemy fire is capped at 20.
	 */
	private int enemyBulletCount = 0;
	/**
	 * Length of the draw list, capped at 50.
	 */
	private int spriteCount = 0;

	/**
	 * Tunnel background; its offsetX/offsetY double as the camera, that is the screen point all
	 * perspective projections are centred on.
	 */
	private SpriteSheet scroller;

	public static DirectGraphics directGraphics;

	/**
	 * Graphics of the current paint call, kept static so the static drawMessages can draw with it.
	 */
	public static Graphics screenGraphics;

	/**
	 * Ends the gameplay loop in run; set on game over, on level complete and on the final-level
	 * key path.
	 */
	private boolean levelEnded;

	/**
	 * Three ship images; updateAim picks one per tick from resourceData[1168 + frame].
	 */
	private Image[] shipImages;

	private Image droidImage;

	private Image dustImage;

	private Image mineImage;

	private Image fighterImage;

	private Image starImage;

	private Image bonusAImage;

	private Image bonusLImage;

	private Image bonusRImage;

	private Image shootImage;

	private Image shipShootImage;

	private Image enemyShootImage;

	private Image lifeBarBack;

	private Image lifeBarFill;

	private Image lifeImage;

	private Image digitsImage;

	public Image explosionSmallImage;

	public Image explosionImage;

	public Image minaExplImage;

	/**
	 * Full-screen image drawn under everything else: splash, title and end screens.
	 */
	public Image screenImage;

	private InputStream levelStream = null;

	/**
	 * Current level's spawn script: the two-byte tick of the first wave, then wave records, each
	 * followed by the tick of the next one.
	 */
	public byte[] levelData;
	private int levelDataLength;

	/**
	 * Read position in levelData; it only moves forward as records are consumed.
	 */
	private int levelDataPos;

	/**
	 * Incremented once per game tick; used for shot spacing, animation rates and the
	 * every-fifth-frame wave step.
	 */
	private int frameCounter = 0;
	/**
	 * Wave steps taken so far; a step happens every fifth frame while no stars are alive, and 330
	 * steps complete the level.
	 */
	private int waveCounter = 0;
	/**
	 * Wave step at which the next record becomes due; 999 once the script is exhausted.
	 */
	private short nextWaveTick;
	/**
	 * Five pending spawn records for this tick, filled by run from levelData and consumed by
	 * updateSprites; a type of 0 or less is an empty slot.
	 */
	private int[] spawnType;
	private int[] spawnX;
	private int[] spawnY;

	private int[] spawnHealth;

	private int[] spawnFlip;

	private int[] spawnPower;

	private int[] spawnSpeed;

	private int[] spawnRange;

	// spawn attributes for enemies
	private int[] spriteFlags;

	/**
	 * Star path stage: row number into the path table, moved one step every 30 frames between
	 * spriteOrigin and spriteRange.
	 */
	private int[] spriteStage;

	// score multiplier
	private int[] spriteMultiplier;

	// score increase value (base)
	private int[] spriteValue;

	// hits needed to kill sprite
	private int[] spriteHits;

	/**
	 * For droids, the base coordinate the path offset is added to; for stars, the lower bound of
	 * the stage.
	 */
	private int[] spriteOrigin;

	/**
	 * For droids, the one-based path row (0 means no offset); for stars, the upper bound of the
	 * stage.
	 */
	private int[] spriteRange;

	/**
	 * Phases 0-63 into a 64-entry path row, used along X and Y.
	 */
	private int[] spriteAnimX;

	private int[] spriteAnimY;

	/**
	 * Phase 0-63 into the spin table, which sets a star's distance once it is orbiting.
	 */
	private int[] spriteSpin;

	public boolean paused;

	public int score = 0;

	private SoundPlayer soundPlayer;

	private Random random;

	/**
	 * Per-tick step of each enemy bullet, indexed by sprite slot minus 30.
	 */
	private int[] bulletDX;

	private int[] bulletDY;

	/**
	 * Health from 0 to 100; drawHud scales the life bar from it, and reaching 0 starts the death
	 * sequence.
	 */
	public int playerHealth;

	public int lives;

	/**
	 * Twenty entries, alternating; drawIntro draws the ship only on true entries, so it blinks for
	 * 20 frames after a respawn.
	 */
	private boolean[] introFlashPattern = { true, false, true, false, true,
		false, true, false,
		true, false, true, false,
		true, false, true, false,
		true, false, true, false };

	/**
	 * Index into introFlashPattern; 20 or more means the ship is drawn every frame. loadLevel sets
	 * 20, so the ship does not blink at level start, and a respawn sets 0.
	 */
	private int introFrame;

	/**
	 * Frame of the last shot; set to -5 by loadLevel so that at frame 0 autofire's test 0 - (-5)
	 * >= 5 already holds.
	 */
	private int lastFireTick;
	/**
	 * Set to 3 before each tick's updates; each of the three update methods takes one off.
	 */
	private int cooldown;
	/**
	 * Recursion depth of sortSprites, reset by run before each sort.
	 */
	private int sortDepth;

	private boolean busy;

	/**
	 * Set by key 5 and by each fire attempt; fireWeapon clears it only when a shot was actually
	 * spawned.
	 */
	private boolean fired;

	/**
	 * Makes paint fill the screen once after a mine reaches the player, then clear the flag.
	 */
	private boolean flashScreen;

	/**
	 * Two-byte scratch buffer that readShort parses level lengths and wave ticks from.
	 */
	private byte[] tempBytes;

	/**
	 * Drops the message list and all five strips so the heap can reclaim them; the loop runs i
	 * from 4 down to 0.
	 */
	static void releaseTextImages() {
		messages = null;
		int i = 4;
		do {
			textImages[i] = null;
			textGraphics[i] = null;
		} while (--i >= 0);
		System.gc();
	}

	/**
	 * Loads this level's message lines and resets the five strips. br.all opens with a table of
	 * two-byte little-endian offsets, one per level; the offset read is skipped from the point
	 * after those two bytes, then a count byte and that many UTF strings follow. Any read failure
	 * is swallowed, so messages may stay null or partly filled, but the strips are still created.
	 */
	static void initMessages(int start) {
		try {
			DataInputStream stream = new DataInputStream(tunnel.getClass().getResourceAsStream("/br.all"));
			// Shift binds looser than subtraction, so this skips (level - 1) * 2 bytes; for level
			// 3 it skips 4 bytes to reach that level's table entry.
			stream.skip(level - 1 << 1);
			// The two reads form a little-endian offset: bytes 10 and 1 skip 10 + 256 = 266 bytes
			// to the start of the level's block.
			stream.skip(stream.read() + (stream.read() << 8));
			int count = stream.read();
			messages = new String[count];
			for (int i = 0; i < count; i++) {
				messages[i] = DataInputStream.readUTF(stream);
			}
			stream.close();
		} catch (Exception e) {
		}
		// Scrolling starts at the first line, and a "$" entry later wraps back to this same start.
		messageIndex = start;
		messageStart = start;
		// Strips are stacked 12 px apart: i = 4 starts at y -9, then 3, 15, 27 and 39 for i = 0.
		// The strip at -9 is the first to be filled when drawMessages runs.
		int i = 4;
		int y = -9;
		do {
			textScroll[i] = y;
			// Each strip is created blank with a black fill, so a strip with no text yet scrolls
			// through as an empty band.
			textImages[i] = Image.createImage(90, 12);
			textGraphics[i] = textImages[i].getGraphics();
			textGraphics[i].setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			textGraphics[i].setColor(0);
			textGraphics[i].fillRect(0, 0, 90, 12);
			y += 12;
		} while (--i >= 0);
	}

	/**
	 * Scrolls the message box up one pixel per call. Any strip that has reached y -9 is moved to y
	 * 51, just below the box, cleared and given the next line. Five strips 12 px apart make a 60
	 * px cycle for a 48 px tall box, so one strip is always hidden while it is refilled.
	 */
	static void drawMessages() {
		int i = 4;
		screenGraphics.setColor(16777215);
		screenGraphics.drawRect(2, 2, 91, 49);
		// The clip keeps strips inside the frame drawn just before; it is restored to the full
		// screen at the end.
		screenGraphics.setClip(3, 3, 90, 48);
		do {
			// With one-pixel steps a strip reaches exactly -9, so it is refilled once per 60
			// calls.
			if (textScroll[i] <= -9) {
				textScroll[i] = 51;
				textGraphics[i].setColor(0);
				textGraphics[i].fillRect(0, 0, 90, 12);
				textGraphics[i].setColor(16777215);
				// A null line leaves the strip blank, but messageIndex still advances.
				if (messages[messageIndex] != null) {
					// "$" restarts the message list
					if (messages[messageIndex].compareTo("$") == 0) {
						// The restart index is then used for this same strip, so the entry at
						// messageStart is shown in place of the "$" marker.
						messageIndex = messageStart;
					}
					// the first character selects the color
					textGraphics[i].setColor(messageColors[messages[messageIndex].charAt(0) - 48]);
					// Drops the colour digit and centres the text at x 45, using anchor HCENTER |
					// TOP (1 + 16).
					textGraphics[i].drawString(messages[messageIndex].substring(1, messages[messageIndex].length()), 45, 0, 17);
				}
				// Advances once per refilled strip, not once per call.
				messageIndex++;
			}
			textScroll[i]--;
			screenGraphics.drawImage(textImages[i], 3, textScroll[i], 0);
		} while (--i >= 0);
		// Restores the full-screen clip for whatever paint draws next.
		screenGraphics.setClip(0, 0, 96, 65);
	}

	/**
	 * Stores the shared statics, allocates the fixed-size arrays and reads the tables from
	 * resource.bin. Actor.canvas must be set before any Actor is created or used.
	 */
	public GameCanvas(Tunnel tunnel) {
		GameCanvas.tunnel = tunnel;
		Actor.canvas = this;
		System.gc();
		this.gameReady = false;
		this.tempBytes = new byte[2];

		// Tunnel sheet with 10 frames; loadLevel walks the same 10 frameLengths when recolouring.
		this.scroller = new SpriteSheet("t", 10, 64, 64);
		System.gc();
		// Spawn arrays have one entry per pending record (5); the sprite* arrays have one per
		// enemy slot (10).
		this.spawnType = new int[5];
		this.spawnX = new int[5];
		this.spawnY = new int[5];
		this.spawnHealth = new int[5];
		this.spawnPower = new int[5];
		this.spawnFlip = new int[5];
		this.spawnSpeed = new int[5];
		this.spawnRange = new int[5];
		this.spriteAnimX = new int[10];
		this.spriteAnimY = new int[10];
		this.spriteSpin = new int[10];
		this.spriteStage = new int[10];
		this.spriteMultiplier = new int[10];
		this.spriteHits = new int[10];
		this.spriteValue = new int[10];
		this.spriteFlags = new int[10];
		this.spriteOrigin = new int[10];
		this.spriteRange = new int[10];
		this.random = new Random();
		this.bulletDX = new int[20];
		this.bulletDY = new int[20];
		this.soundPlayer = new SoundPlayer();
		// Sizes must match the file layout: 1241 table bytes, then 460 raw bytes holding 166
		// shorts (332 bytes) and 32 ints (128 bytes).
		this.resourceData = new byte[1241];
		this.scaleTable = new short[166];
		this.tunnelColors = new int[32];
		byte[] raw = new byte[460];
		int offset = 0;

		try {
			// On any read failure the exception is swallowed and the tables stay zero, so the game
			// still runs but with zero scales and paths.
			InputStream resourceStream = this.getClass().getResourceAsStream(
					"/resource.bin");

			new DataInputStream(resourceStream).readFully(this.resourceData);

			// A second wrapper over the same stream continues where the first readFully stopped,
			// so the read order must follow the file order.
			new DataInputStream(resourceStream).readFully(raw);
			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception e) {
		}

		// Shorts are little-endian pairs read with readShort; offset ends at 332, where the colour
		// ints begin.
		for (int i = 0; i < 166; i++) {
			this.scaleTable[i] = readShort(raw, offset);
			offset += 2;
		}

		for (int i = 0; i < 32; i++) {
			// Little-endian assembly, low byte first: bytes 1, 2, 0, 0 give 1 + 512 = 513.
			this.tunnelColors[i] = (raw[offset++] & 0xff) + ((raw[offset++] & 0xff) << 8)
									+ ((raw[offset++] & 0xff) << 16)
									+ ((raw[offset++] & 0xff) << 24);
		}
		raw = null;
		System.gc();
	}

	/**
	 * Loads every gameplay image and also creates the player and the sprites array, so it must run
	 * before loadLevel, which resets both. If any image fails, the rest of the block is skipped,
	 * but imagesPending is still cleared.
	 */
	public void loadImages() {
		try {
			this.explosionImage = Image.createImage("/expl1.png");
			this.explosionSmallImage = Image.createImage("/ehpl_sm.png");
			this.minaExplImage = Image.createImage("/mina_expl.png");
			System.gc();

			/**
			 * Player
			 */
			this.player = new Actor(34, 21);
			// The player's box half-sizes below are used by the lock search, the collision tests
			// and the plane test in updateSprites.
			this.shipImages = new Image[3];
			System.gc();
			this.shipImages[0] = Image.createImage("/ship34x17_1.png");
			this.shipImages[1] = Image.createImage("/ship34x17_2.png");
			this.shipImages[2] = Image.createImage("/ship34x17_3.png");
			System.gc();
			this.player.halfDepth = 8;
			this.player.halfWidth = 17;
			this.player.halfHeight = 10;
			// spriteIndex values are bytes; 50 is both the freed marker and the sentinel slot,
			// whose distance of -1 makes sortSprites move freed entries to the end of the list.
			this.sprites = new Actor[51];
			this.spriteIndex = new byte[50];
			this.sprites[50] = new Actor(0, 0);
			this.sprites[50].distance = -1;

			this.dustImage = Image.createImage("/dust2.png");
			System.gc();

			this.droidImage = Image.createImage("/droid.png");
			System.gc();

			this.shootImage = Image.createImage("/shoot_5f.png");
			System.gc();

			this.shipShootImage = Image.createImage("/ship_shoot_10x6.png");
			System.gc();

			this.enemyShootImage = Image.createImage("/enemies_shoot_5f.png");
			System.gc();

			this.mineImage = Image.createImage("/mina.png");
			System.gc();

			this.fighterImage = Image.createImage("/fighter.png");
			System.gc();

			this.starImage = Image.createImage("/star.png");
			System.gc();

			this.bonusAImage = Image.createImage("/bonus_A.png");
			System.gc();

			this.bonusLImage = Image.createImage("/bonus_L.png");
			System.gc();

			this.bonusRImage = Image.createImage("/bonus_R.png");
			System.gc();

			this.lifeBarBack = Image.createImage("/lifebar1.png");
			System.gc();

			this.lifeBarFill = Image.createImage("/lifebar2.png");
			System.gc();

			this.lifeImage = Image.createImage("/life.png");
			System.gc();

			this.digitsImage = Image.createImage("/digits.png");
			System.gc();

		} catch (Exception oOM) {
			// Partial loads leave the remaining fields null, and later drawing with them would
			// fail.
			System.err.println("Could not load some image(s)");
		}

		// Cleared on both success and failure so the caller's wait loop ends.
		this.imagesPending = false;
	}

	/**
	 * Drops all gameplay images together with the player and the sprites arrays, so loadImages
	 * must run again before loadLevel or any update or paint that touches them.
	 */
	public void releaseImages() {

		/**
		 * Release internal images
		 */
		this.explosionImage = null;
		this.explosionSmallImage = null;
		this.minaExplImage = null;
		// The player and sprite arrays go too, so nothing may touch sprites between this and the
		// next loadImages.
		this.player = null;
		this.shipImages = null;
		this.sprites = null;
		this.spriteIndex = null;
		this.dustImage = null;
		this.droidImage = null;
		this.shootImage = null;
		this.enemyShootImage = null;
		this.mineImage = null;
		this.fighterImage = null;
		this.starImage = null;
		this.bonusAImage = null;
		this.bonusLImage = null;
		this.bonusRImage = null;
		this.lifeBarBack = null;
		this.lifeBarFill = null;
		this.lifeImage = null;
		this.digitsImage = null;
		System.gc();
		this.imagesPending = false;
	}

	/**
	 * Reads the level's spawn script from lev.all, recolours the tunnel for levels 1-4, then
	 * resets sprites, counters, movement and the player for a fresh start. lev.all uses the same
	 * two-byte per-level offset table as br.all. Errors are printed and the reset still runs.
	 */
	public void loadLevel() {
		// load initial data and save stream for future reading
		try {
			// The previous script is dropped before the new one is allocated, so both are never
			// held at once.
			this.levelData = null;
			System.gc();

			// This return leaves the whole method, so the resets below are skipped and
			// levelLoading is not cleared here.
			if (level == 6) {
				return;
			}

			// A name with no leading slash resolves against the class's package, which for a class
			// in the default package is the root.
			this.levelStream = this.getClass().getResourceAsStream("lev.all");
			// Skips to this level's table entry, (level - 1) * 2 bytes in; the next line skips by
			// the little-endian offset stored there.
			this.levelStream.skip((level - 1) << 1);
			this.levelStream.skip(levelStream.read() + (levelStream.read() << 8));

			int start = 0;

			// Level 5 keeps the frames as they were last recoloured.
			if (level < 5) {
				for (int frame = 0; frame < 10; frame++) {
					// start is the running byte offset of each frame, built from the sum of the
					// lengths of the frames before it.
					scroller.recolorFrame(tunnelColors, level - 1, start);

					start += scroller.frameLengths[frame];
				}
			}
			// The block begins with a two-byte little-endian length, then that many bytes of
			// script.
			new DataInputStream(this.levelStream).readFully(this.tempBytes, 0, 2);
			this.levelDataLength = readShort(this.tempBytes, 0);
			this.levelData = new byte[this.levelDataLength];
			new DataInputStream(this.levelStream).readFully(this.levelData);
			this.levelStream.close();
			this.levelStream = null;
			// The first two script bytes give the wave step at which the first record is due;
			// records begin at position 2.
			this.tempBytes[0] = this.levelData[0];
			this.tempBytes[1] = this.levelData[1];
			this.nextWaveTick = readShort(this.tempBytes, 0);
			this.levelDataPos = 2;
			// 20 is past the blink pattern, so the ship is drawn steadily from the first frame.
			this.introFrame = 20;
			// Lets autofire shoot on frame 0, since 0 - (-5) = 5.
			this.lastFireTick = -5;
			this.fired = false;
			this.flashScreen = false;
			this.shooting = false;
			this.targetLocked = false;
		} catch (Exception e) {
			System.err.println("Could not load level data." + e);
		}

		// Frees slots 0-49 but keeps the sentinel in slot 50.
		for (int i = 0; i < 50; i++) {
			this.sprites[i] = null;
		}

		// Counts must match the emptied arrays, since the spawner and the fire limits rely on
		// them.
		activeCount = 0;
		starCount = 0;
		bulletCount = 0;
		enemyBulletCount = 0;
		spriteCount = 0;
		frameCounter = 0;
		waveCounter = 0;
		levelEnded = false;
		this.keyDown = false;
		this.scrollTick = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		this.movingLeft = false;
		this.movingRight = false;
		this.movingDown = false;
		this.movingUp = false;
		// Reset player
		this.player.screenX = 48;
		// These placements are overwritten by updateAim on the first tick; the camera starts at
		// (48, 32).
		this.player.screenY = 32;
		this.player.flipped = false;
		this.player.image = this.shipImages[1];
		this.player.frameOffset = 0;
		this.player.worldX = 0;
		this.player.worldY = 0;
		this.player.distance = 0;
		this.player.dying = 0;
		this.player.hitTimer = 0;
		this.scroller.offsetX = 48;
		this.scroller.offsetY = 32;

		// Empty spawn slots with a health of 1.
		for (int i = 0; i < 5; ++i) {
			spawnType[i] = 0;
			spawnX[i] = 0;
			spawnY[i] = 0;
			spawnHealth[i] = 1;
		}

		// Ends the wait loop in run that follows loadLevel.
		this.levelLoading = false;
	}

	/**
	 * Records a key for the game loop. On the title screen, key 5 or -5 closes the title; after
	 * the final level (level 6) it goes straight to the end image and game-over state. Otherwise
	 * the key also falls through and is recorded like any other.
	 */
	public void keyPressed(int keyCode) {
		// Clearing titleShowing ends run's 80 ms title repaint loop.
		if (titleShowing && (keyCode == Canvas.KEY_NUM5 || keyCode == -5)) {
			releaseTextImages();
			titleShowing = false;

			// Sets levelEnded and gameOver so that, once run reaches its end checks, it keeps the
			// final image rather than loading another level.
			if (level == 6) {
				this.levelLoading = false;
				this.inGame = true;
				this.levelEnded = true;
				gameOverPending = false;
				this.gameOver = true;

				try {
					this.screenImage = null;
					this.screenImage = Image.createImage("/wd3510.png");
					this.repaint();
				} catch (Exception e) {
				}

				// The key that closed the final screen is not recorded.
				return;
			}
		}

		// A key press clears locked; key repeats do not.
		this.keyCode = keyCode;
		this.keyDown = true;
		this.locked = false;
	}

	/**
	 * Auto-repeat keeps keyDown true, so a held key acts every tick, and manual fire can repeat
	 * after run clears keyCode.
	 */
	public void keyRepeated(int keyCode) {
		this.keyCode = keyCode;
		this.keyDown = true;
	}

	/**
	 * Clearing all moving flags lets updatePlayer decay the velocity; keyCode is kept but ignored
	 * while keyDown is false.
	 */
	public void keyReleased(int keyCode) {
		this.keyDown = false;
		this.movingLeft = false;
		this.movingRight = false;
		this.movingDown = false;
		this.movingUp = false;
	}

	/**
	 * Draws the vertical life bar, the life icon and a lives digit. The bar is 46 px tall: the
	 * full back image is drawn first, then the fill image is clipped to the empty band from the
	 * top. At health 50 the band is 46 - 23 = 23 px, and at 100 it is 0.
	 */
	private void drawHud(Graphics gc) {
		int emptyHeight = 46 - 46 * this.playerHealth / 100;
		gc.drawImage(this.lifeBarBack, 0, 8, 0);
		gc.setClip(0, 8, 4, emptyHeight);
		gc.drawImage(this.lifeBarFill, 0, 8, 0);
		gc.setClip(0, 0, 96, 65);
		gc.drawImage(this.lifeImage, 0, 57, 0);
		// Digits are 4 px wide glyphs in one strip, so a digit is shown by clipping a 4 px window
		// and shifting the strip left by 4 per digit value.
		gc.setClip(11, 57, 4, 7);
		gc.drawImage(this.digitsImage, -29, 57, 0);
		gc.setClip(15, 57, 4, 7);
		// For 3 lives the strip is placed at 15 - 12 = 3, so the window at x 15 shows the glyph
		// starting 12 px in, which is digit 3.
		gc.drawImage(this.digitsImage, 15 - this.lives * 4, 57,
						0);
		gc.setClip(0, 0, 96, 65);
	}

	/**
	 * Draws the lowest five decimal digits of the score right to left, ending at x 90; higher
	 * digits are not shown, so 123456 appears as 23456.
	 */
	private void drawScore(Graphics gc) {
		int offset = 90;
		int current = this.score;

		for (int i = 0; i < 5; i++) {
			// For score 1234 the first pass takes digit 4 and draws the strip at 90 - 16 = 74,
			// placing glyph 4 in the window at 90.
			int v = 4 * (current % 10);
			gc.setClip(offset, 0, 4, 7);
			gc.drawImage(this.digitsImage, offset - v, 0, 0);
			current /= 10;
			offset -= 4;
		}

		gc.setClip(0, 0, 96, 65);
	}

	/**
	 * Draws the player, blinking by introFlashPattern for the 20 frames after introFrame is reset,
	 * then steadily.
	 */
	private void drawIntro(Graphics gc) {
		if (this.introFrame < 20) {
			// Negative values are clamped before they are used as an array index.
			if (this.introFrame < 0) {
				this.introFrame = 0;
			}

			if (this.introFlashPattern[this.introFrame]) {
				this.player.draw(gc, 0, 0);
			}

			this.introFrame += 1;
		} else {
			this.player.draw(gc, 0, 0);
		}
	}

	/**
	 * Paints one frame. End screens show only screenImage. pausePainting draws nothing. Otherwise
	 * it draws the background image, then either the title messages or the game: tunnel, sprites
	 * with the beam, crosshair, player, HUD and status text. paintingActive and frameDone tell run
	 * when painting is under way and when a frame is done.
	 */
	public void paint(Graphics g) {
		if (g == null) {
			return;
		}

		directGraphics = DirectUtils.getDirectGraphics(g);

		// The end-screen path returns before frameDone is set; run only waits on paintingActive
		// here, not on frameDone.
		if (this.showingEndScreen && (this.screenImage != null)) {
			g.setClip(0, 0, 96, 65);
			g.drawImage(this.screenImage, 0, 0, 0);

			if (titleShowing) {
				drawMessages();
			}

			paintingActive = false;

			return;
		}

		// Lets run swap screenImage and release images without this thread drawing them
		// half-freed.
		if (pausePainting) {
			paintingActive = false;

			return;
		}

		// Raised only on the full drawing path, which is the one run waits on before freeing
		// images.
		paintingActive = true;
		screenGraphics = g;

		if (this.screenImage != null) {
			g.drawImage(this.screenImage, 0, 0, 0);
		}

		// During the title only the messages are drawn, and the method returns without setting
		// frameDone; the title loop in run sleeps rather than waiting on it. Splash screens fall
		// through and do set frameDone.
		if (tunnel.introShowing) {
			if (titleShowing) {
				drawMessages();
				paintingActive = false;

				return;
			}
		} else {
			if (this.gameReady) {
				this.scroller.draw();
				// The fill covers more than the 96x65 screen and lasts exactly one frame, because
				// the flag is cleared here.
				if (flashScreen) {
					g.setColor(0, 255, 0);
					g.fillRect(0, 0, 128, 128);
					flashScreen = false;
				}

				// Draws the beam between the sprites so that sprites beyond the beam's reference
				// point are covered by it and nearer ones cover it. Each pass keeps spriteIndex
				// order, which is far to near.
				if (shooting) {
					// Because updateAim sets worldX = screenX - offsetX, origin equals the
					// player's screen position.
					int originX = scroller.offsetX + player.worldX;
					int originY = scroller.offsetY + player.worldY;
					int endX;
					int endY;

					if (targetLocked) {
						endX = targetX;
						endY = targetY;
						targetLocked = false;
					} else {
						// With no hit, the beam aims a quarter of the way from the camera centre
						// to the player: offset 48 and worldX 20 give origin 68 and end 53.
						endX = scroller.offsetX + player.worldX / 4;
						endY = scroller.offsetY + player.worldY / 4;
					}

					int refX;
					int refY;

					// Slot numbers below 10 are enemies; 10 means no hit, and the player's own
					// position is then the reference.
					if (targetIndex < 10 && sprites[targetIndex] != null) {
						refX = sprites[targetIndex].worldX;
						refY = sprites[targetIndex].worldY;
					} else {
						refX = player.worldX;
						refY = player.worldY;
					}

					// sprites on the far side of the beam are drawn first, the rest over it
					if (refX >= 0) {
						// The reference's quadrant decides the test: for a point in +X and +Y,
						// sprites with worldX >= refX and worldY >= refY (further out on both
						// axes) go under the beam, and all others over it. The three other
						// branches mirror this for the other quadrants.
						if (refY >= 0) {
							for (int n = 0; n < spriteCount; n++) {
								if (spriteIndex[n] < 50) {
									Actor sprite = sprites[spriteIndex[n]];
									if (sprite != null && sprite.worldX >= refX && sprite.worldY >= refY) {
										sprite.draw(g, scroller.offsetX, scroller.offsetY);
									}
								}
							}

							g.setColor(65280);
							g.setClip(0, 0, 96, 65);
							// Two lines one pixel either side of the origin give the beam a 3 px
							// width at the ship, narrowing to a point at the end.
							g.drawLine(originX - 1, originY, endX, endY);
							g.drawLine(originX + 1, originY, endX, endY);

							for (int n = 0; n < spriteCount; n++) {
								if (spriteIndex[n] < 50) {
									Actor sprite = sprites[spriteIndex[n]];
									if (sprite != null && (sprite.worldX < refX || sprite.worldY < refY)) {
										sprite.draw(g, scroller.offsetX, scroller.offsetY);
									}
								}
							}
						} else {
							for (int n = 0; n < spriteCount; n++) {
								if (spriteIndex[n] < 50) {
									Actor sprite = sprites[spriteIndex[n]];
									if (sprite != null && sprite.worldX >= refX && sprite.worldY < refY) {
										sprite.draw(g, scroller.offsetX, scroller.offsetY);
									}
								}
							}

							g.setColor(65280);
							g.setClip(0, 0, 96, 65);
							g.drawLine(originX - 1, originY, endX, endY);
							g.drawLine(originX + 1, originY, endX, endY);

							for (int n = 0; n < spriteCount; n++) {
								if (spriteIndex[n] < 50) {
									Actor sprite = sprites[spriteIndex[n]];
									if (sprite != null && (sprite.worldX < refX || sprite.worldY >= refY)) {
										sprite.draw(g, scroller.offsetX, scroller.offsetY);
									}
								}
							}
						}
					} else if (refY >= 0) {
						for (int n = 0; n < spriteCount; n++) {
							if (spriteIndex[n] < 50) {
								Actor sprite = sprites[spriteIndex[n]];
								if (sprite != null && sprite.worldX < refX && sprite.worldY >= refY) {
									sprite.draw(g, scroller.offsetX, scroller.offsetY);
								}
							}
						}

						g.setColor(65280);
						g.setClip(0, 0, 96, 65);
						g.drawLine(originX - 1, originY, endX, endY);
						g.drawLine(originX + 1, originY, endX, endY);

						for (int n = 0; n < spriteCount; n++) {
							if (spriteIndex[n] < 50) {
								Actor sprite = sprites[spriteIndex[n]];
								if (sprite != null && (sprite.worldX >= refX || sprite.worldY < refY)) {
									sprite.draw(g, scroller.offsetX, scroller.offsetY);
								}
							}
						}
					} else {
						// Quadrant with refX < 0 and refY < 0: sprites further out in both
						// negative directions are drawn under the beam.
						for (int n = 0; n < spriteCount; n++) {
							if (spriteIndex[n] < 50) {
								Actor sprite = sprites[spriteIndex[n]];
								if (sprite != null && sprite.worldX < refX && sprite.worldY < refY) {
									sprite.draw(g, scroller.offsetX, scroller.offsetY);
								}
							}
						}

						g.setColor(65280);
						g.setClip(0, 0, 96, 65);
						g.drawLine(originX - 1, originY, endX, endY);
						g.drawLine(originX + 1, originY, endX, endY);

						for (int n = 0; n < spriteCount; n++) {
							if (spriteIndex[n] < 50) {
								Actor sprite = sprites[spriteIndex[n]];
								if (sprite != null && (sprite.worldX >= refX || sprite.worldY >= refY)) {
									sprite.draw(g, scroller.offsetX, scroller.offsetY);
								}
							}
						}
					}

					// Cleared after drawing so each beam request is drawn once.
					shooting = false;
				} else {
					// Without a beam, all listed sprites are drawn in sorted order; freed entries
					// (50) are skipped.
					for (int i = 0; i < spriteCount; i++) {
						if (spriteIndex[i] >= 50) {
							continue;
						}

						Actor sprite = sprites[spriteIndex[i]];
						if (sprite != null) {
							sprite.draw(g, scroller.offsetX,
											scroller.offsetY);
						}
					}

				}

				// The crosshair is hidden while the player is dying.
				if (player.dying == 0) {
					g.setColor(crosshairColor);

					// 127 means no lock, so four diagonal dots are drawn; with a lock, eight short
					// lines form corner brackets 3 px out from the centre.
					if (this.lockDist == 127) {
						g.drawLine(this.crosshairX - 1,
										this.crosshairY - 1, this.crosshairX - 1,
										this.crosshairY - 1);
						g.drawLine(this.crosshairX + 1,
										this.crosshairY + 1, this.crosshairX + 1,
										this.crosshairY + 1);
						g.drawLine(this.crosshairX - 1,
										this.crosshairY + 1, this.crosshairX - 1,
										this.crosshairY + 1);
						g.drawLine(this.crosshairX + 1,
										this.crosshairY - 1, this.crosshairX + 1,
										this.crosshairY - 1);
					} else {
						g.drawLine(this.crosshairX - 3,
										this.crosshairY - 3, this.crosshairX - 1,
										this.crosshairY - 3);
						g.drawLine(this.crosshairX - 3,
										this.crosshairY - 3, this.crosshairX - 3,
										this.crosshairY - 1);
						g.drawLine(this.crosshairX - 3,
										this.crosshairY + 3, this.crosshairX - 1,
										this.crosshairY + 3);
						g.drawLine(this.crosshairX - 3,
										this.crosshairY + 3, this.crosshairX - 3,
										this.crosshairY + 1);
						g.drawLine(this.crosshairX + 3,
										this.crosshairY - 3, this.crosshairX + 1,
										this.crosshairY - 3);
						g.drawLine(this.crosshairX + 3,
										this.crosshairY - 3, this.crosshairX + 3,
										this.crosshairY - 1);
						g.drawLine(this.crosshairX + 3,
										this.crosshairY + 3, this.crosshairX + 1,
										this.crosshairY + 3);
						g.drawLine(this.crosshairX + 3,
										this.crosshairY + 3, this.crosshairX + 3,
										this.crosshairY + 1);
					}
				}

				// The ship stays drawn for death frames 1 to 6; updateAim handles the life loss
				// once dying passes 6.
				if (player.dying <= 6) {
					drawIntro(g);
				}
			}

			// The HUD and score are drawn whether or not gameReady is set.
			drawHud(g);
			drawScore(g);

			// Each banner draws four offset copies in an outline colour and then one centred copy
			// in the fill colour, for a 1 px outline.
			if (levelComplete) {
				g.setColor(-16777216);
				g.drawString("Level complete", 47, 30, 17);
				g.drawString("Level complete", 49, 30, 17);
				g.drawString("Level complete", 48, 29, 17);
				g.drawString("Level complete", 48, 31, 17);
				g.setColor(-65281);
				g.drawString("Level complete", 48, 30, 17);
			} else if (gameOver) {
				g.setColor(-16777216);
				g.drawString("Game over", 47, 20, 17);
				g.drawString("Game over", 49, 20, 17);
				g.drawString("Game over", 48, 19, 17);
				g.drawString("Game over", 48, 21, 17);
				g.setColor(-65281);
				g.drawString("Game over", 48, 20, 17);
			} else if (this.waveCounter < 5) {
				// The level banner shows for the first five wave steps, about 25 ticks.
				g.setColor(-16777216);
				g.drawString("Level " + level, 47, 15, 17);
				g.drawString("Level " + level, 49, 15, 17);
				g.drawString("Level " + level, 47, 14, 17);
				g.drawString("Level " + level, 49, 16, 17);
				g.setColor(-16711936);
				g.drawString("Level " + level, 48, 15, 17);
			}
		}

		// Releases run's busy-wait for this frame.
		this.frameDone = true;
		paintingActive = false;
	}

	/**
	 * Moves the camera by the current velocity and clamps it, then steps the tunnel animation.
	 * While no direction is held, velocity decays by 2 per tick toward zero and keeps moving the
	 * camera: a vertical velocity of 5 applies 3, then 1, then stops, since values of ±1 set no
	 * flag and are left as they are.
	 */
	private void updatePlayer() {
		int flagUp = 0;
		int flagDown = 0;
		int flagLeft = 0;
		int flagRight = 0;

		if (!movingLeft && !movingRight && !movingUp && !movingDown) {
			if (velocityY > 1) {
				flagUp = 1;
				velocityY -= 2;
			} else if (velocityY < -1) {
				flagDown = 1;
				velocityY += 2;
			}

			if (velocityX > 1) {
				flagLeft = 1;
				velocityX -= 2;
			} else if (velocityX < -1) {
				flagRight = 1;
				velocityX += 2;
			}
		}

		// move camera vertically
		if (movingDown || (flagDown != 0) || movingUp || (flagUp != 0)) {
			// Velocity is changed before it is applied, so the decaying case never applies the
			// larger value.
			scroller.offsetY += velocityY;
		}

		// Vertical camera range is 0-38, which puts the ship's screenY between 65 and 8; hitting a
		// limit zeroes the velocity.
		if (scroller.offsetY < 0) {
			scroller.offsetY = 0;
			velocityY = 0;
		}

		if (scroller.offsetY > 38) {
			scroller.offsetY = 38;
			velocityY = 0;
		}

		// move camera horizontally
		if (movingRight || (flagRight != 0) || movingLeft || (flagLeft != 0)) {
			scroller.offsetX += velocityX;
		}

		// Horizontal range is 32-72, screenX 76 to 16; unlike the vertical case, velocityX keeps
		// its value at the limits.
		if (scroller.offsetX < 32) {
			scroller.offsetX = 32;
		}

		if (scroller.offsetX > 72) {
			scroller.offsetX = 72;
		}

		// Advances the tunnel one frame every second tick.
		this.scrollTick++;
		if (this.scrollTick >= 2) {
			this.scrollTick = 0;
			this.scroller.advanceFrame(1);
		}
	}

	/**
	 * Applies the held key once per tick; run calls it after updatePlayer, so new velocity takes
	 * effect on the next tick. Nothing happens while no key is down, while locked, or while the
	 * player is dying.
	 */
	private void handleKey(int key) {
		if (!keyDown || locked || player.dying != 0) {
			return;
		}
		switch (key) {
		// Ends the gameplay loop; run then opens the pause menu because exitRequested is set.
		case -6:
			inGame = false;
			exitRequested = true;
			break;
		case -4:
			moveRight();
			break;
		case -3:
			moveLeft();
			break;
		case -2:
			moveDown();
			break;
		case -1:
			moveUp();
			break;
		case Canvas.KEY_NUM1:
			moveLeft();
			moveUp();
			break;
		case Canvas.KEY_NUM2:
			moveUp();
			break;
		case Canvas.KEY_NUM3:
			moveRight();
			moveUp();
			break;
		case Canvas.KEY_NUM4:
			moveLeft();
			break;
		// Key 5 only marks the intent; whether a shot is fired is decided in run by the fire-rate
		// test.
		case Canvas.KEY_NUM5:
			// start firing
			fired = true;
			break;
		case Canvas.KEY_NUM6:
			moveRight();
			break;
		case Canvas.KEY_NUM7:
			moveLeft();
			moveDown();
			break;
		case Canvas.KEY_NUM8:
			moveDown();
			break;
		case Canvas.KEY_NUM9:
			moveRight();
			moveDown();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds 3 while the velocity is below 4, so it tops out at 6: from 0 it goes 3 then 6, and from
	 * -6 it goes -3, 0, 3, 6 while held.
	 */
	private void moveUp() {
		movingUp = true;
		movingDown = false;
		if (velocityY < 4) {
			velocityY += 3;
		}
	}

	/**
	 * Subtracts 3 while the velocity is above -4, so it bottoms out at -6; moveRight and moveLeft
	 * follow the same rule on the X axis.
	 */
	private void moveDown() {
		movingUp = false;
		movingDown = true;
		if (velocityY + 4 > 0) {
			velocityY -= 3;
		}
	}

	private void moveRight() {
		movingRight = true;
		movingLeft = false;
		if (velocityX + 4 > 0) {
			velocityX -= 3;
		}
	}

	private void moveLeft() {
		movingLeft = true;
		movingRight = false;
		if (velocityX < 4) {
			velocityX += 3;
		}
	}

	/**
	 * Adds a player bullet at the player's position plus (x, y) in the first free slot from 10 on.
	 * Callers check bulletCount below 20 first, so a free slot exists within 10-29. It starts at
	 * the player's halfDepth (8), and updateShots adds 8 per tick.
	 */
	private void spawnBullet(int x,
			int y, Image bulletImage) {
		int i = 10;

		while (sprites[i] != null) {
			i++;
		}

		sprites[i] = new Actor(9, 9);
		sprites[i].type = 9;
		sprites[i].halfDepth = 2;
		sprites[i].halfWidth = 8;
		sprites[i].halfHeight = 8;
		sprites[i].worldX = player.worldX + x;
		sprites[i].worldY = player.worldY + y;
		sprites[i].distance = player.halfDepth;
		sprites[i].screenX = player.screenX + x;
		sprites[i].screenY = player.screenY + y;
		sprites[i].image = bulletImage;
		sprites[i].frameOffset = 0;
		// Both counts must rise together; the removal paths in updateShots undo both.
		bulletCount++;
		spriteIndex[spriteCount] = (byte) i;
		spriteCount++;
	}

	/**
	 * Spawns one bullet, or two for the double cannon, and sets lastFireTick only when something
	 * was spawned. Beam shots never come here.
	 */
	private void fireWeapon() {
		// The pair needs room for two entries, so its limits are one lower: 19 bullets and 49 list
		// entries.
		if (weaponType == 0 && bulletCount < 20 && spriteCount < 50) {
			spawnBullet(0, 0, shootImage);
			soundPlayer.play(1, 128, false);
			lastFireTick = frameCounter;
			fired = false;
		} else if (weaponType == 2 && bulletCount < 19 && spriteCount < 49) {
			// bonus has two cannons
			spawnBullet(-12, 0, shipShootImage);
			// Cannons sit 12 units either side of the ship's centre.
			spawnBullet(12, 0, shipShootImage);
			soundPlayer.play(3, 128, false);
			lastFireTick = frameCounter;
			fired = false;
		}
	}

	/**
	 * Places the ship from the camera, advances the death sequence, picks the ship frame from the
	 * aim grid and finds the nearest target under the crosshair. It must run after updatePlayer
	 * has moved the camera and before shots and sprites, which read the player's world position.
	 */
	private void updateAim() {
		if (player == null) {
			return;
		}

		// The ship mirrors the camera around the screen: offsetX 48 gives screenX 124 - 72 = 52
		// and worldX 4; offsetY 32 gives screenY 17 and worldY -15.
		player.screenX = 124 - ((3 * scroller.offsetX) >> 1);
		player.screenY = 65 - ((3 * scroller.offsetY) >> 1);
		player.worldX = player.screenX - scroller.offsetX;
		player.worldY = player.screenY - scroller.offsetY;
		// Once started, dying grows by 1 per tick; when it passes 6, one life is lost.
		if (player.dying > 0) {
			player.dying++;
			// Game over freezes dying above 6, so paint stops drawing the ship and this branch
			// does not repeat.
			if (player.dying > 6 && !gameOver) {
				lives--;
				if (lives <= 0) {
					gameOver = true;
					keyDown = false;
				} else {
					// A respawn restores full health and restarts the 20-frame blink.
					player.dying = 0;
					playerHealth = 100;
					introFrame = 0;
				}
			}
		}

		// The ship's top-left corner selects a cell of a grid of 7 px columns and 4 px layers:
		// screen (52, 17) gives x 33, y 7, column 4, layer 1 and entry 16.
		int x = player.screenX - 19;
		int y = player.screenY - 10;
		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}

		int layer = y / 4;
		int column = x / 7;
		if (layer > 11) {
			layer = 11;
		}

		// A negative entry means the mirrored frame; its absolute value indexes both the frame
		// offset and the ship image table.
		int frame = resourceData[layer * 12 + column];

		if (frame < 0) {
			player.flipped = true;
			frame = -frame;
		} else {
			player.flipped = false;
		}

		player.frameOffset = scaleTable[frame];
		player.image = shipImages[resourceData[1168 + frame]];

		// Default lock is the player's own position with distance 127 and the default crosshair
		// colour; the loop keeps the nearest match.
		lockX = player.worldX;
		lockY = player.worldY;
		lockDist = 127;
		crosshairColor = 16777215;
		for (int i = 0; i < 10; i++) {
			if (sprites[i] == null) {
				continue;
			}
			// A sprite qualifies when it is nearer than the current best and its centre is within
			// halfWidth + 4 and halfHeight + 4 of the ship's centre on both axes.
			if (sprites[i].distance >= lockDist
					|| Math.abs((player.worldX + player.halfWidth)
					- (sprites[i].worldX + sprites[i].halfWidth)) >= sprites[i].halfWidth + 4
					|| Math.abs((player.worldY + player.halfHeight)
					- (sprites[i].worldY + sprites[i].halfHeight)) >= sprites[i].halfHeight + 4) {
				continue;
			}

			// Bonuses (type 6 and up) and sprites flashing from a hit are not locked.
			if (sprites[i].type >= 6 || sprites[i].hitTimer != 0) {
				continue;
			}

			lockX = sprites[i].worldX;
			lockY = sprites[i].worldY;
			lockDist = sprites[i].distance;
			crosshairColor = 16711680;
		}

		// Projection: screen = offset + world * scaleTable[15 + distance / 8] / 256. With no lock,
		// distance 127 selects entry 30, the same factor used for newly spawned sprites.
		int index = lockDist >> 3;
		this.crosshairX = scroller.offsetX
							+ (((lockX * scaleTable[15 + index])) >> 8);
		this.crosshairY = scroller.offsetY
							+ (((lockY * scaleTable[15 + index])) >> 8);
	}

	/**
	 * Maps a depth to a size class from 0 to 7 using the thresholds 12, 18, 25, 36, 51, 71 and 98;
	 * distance 40 passes four of them and gives 4, and anything above 98 gives 7.
	 */
	private int distanceLevel(int distance) {
		int level = 0;
		if (distance > 12) {
			level += 1;
			if (distance > 18) {
				level += 1;
				if (distance > 25) {
					level += 1;
					if (distance > 36) {
						level += 1;
						if (distance > 51) {
							level += 1;
							if (distance > 71) {
								level += 1;
								if (distance > 98) {
									level += 1;
								}
							}
						}
					}
				}
			}
		}
		return level;
	}

	/**
	 * Moves each enemy and bonus in slots 0-9, advances hit and death timers, removes finished or
	 * passed sprites, resolves contact at the player's plane, reprojects the rest and lets some
	 * fire back. Then it creates new sprites from this tick's spawn records.
	 */
	private void updateSprites() {
		for (int i = 0; i < 10; i++) {
			if (this.sprites[i] == null) {
				continue;
			}

			// Dying sprites stop moving but keep their animation timers and projection.
			if (this.sprites[i].dying == 0) {
				switch (sprites[i].type) {
				case 1: // dust

					this.sprites[i].distance -= 1;

					break;
				case 2: // droid
					// Droid flag 0 sways along X, anything else along Y; the phase steps 2 per
					// tick, so a 64-entry row repeats every 32 ticks.
					if (this.spriteFlags[i] == 0) {
						this.spriteAnimX[i] += 2;
						if (this.spriteAnimX[i] >= 64) {
							this.spriteAnimX[i] = 0;
						}

						this.sprites[i].worldX = this.spriteOrigin[i];

						// Range 0 keeps the droid on its origin; range r reads row r - 1, 64 bytes
						// each, starting at 144.
						if (this.spriteRange[i] > 0) {
							this.sprites[i].worldX += this.resourceData[144
												+ ((this.spriteRange[i] - 1) << 6)
												+ this.spriteAnimX[i]];
						}

						this.sprites[i].distance -= 1;
					} else {
						this.spriteAnimY[i] += 2;
						if (this.spriteAnimY[i] >= 64) {
							this.spriteAnimY[i] = 0;
						}

						this.sprites[i].worldY = this.spriteOrigin[i];
						if (this.spriteRange[i] > 0) {
							this.sprites[i].worldY += this.resourceData[144
												+ ((this.spriteRange[i] - 1) << 6)
												+ this.spriteAnimY[i]];
						}

						this.sprites[i].distance -= 1;
					}

					break;
				case 3: // mine

					this.sprites[i].distance -= 1;

					break;
				case 4: // fighter
					// Fighter flag 0 moves along X, anything else along Y: 2 units per tick toward
					// negative when the phase is 1, otherwise toward positive.
					if (this.spriteFlags[i] == 0) {
						if (this.frameCounter % 2 == 0) {
							if (this.spriteAnimX[i] == 1) {
								this.sprites[i].worldX += -2;
							} else {
								this.sprites[i].worldX += 2;
							}
						} else {
							if (this.spriteAnimX[i] == 1) {
								this.sprites[i].worldX += -2;
							} else {
								this.sprites[i].worldX += 2;
							}
						}

					} else {
						if (this.frameCounter % 2 == 0) {
							if (this.spriteAnimY[i] == 1) {
								this.sprites[i].worldY += -2;
							} else {
								this.sprites[i].worldY += 2;
							}
						} else {
							if (this.spriteAnimY[i] == 1) {
								this.sprites[i].worldY += -2;
							} else {
								this.sprites[i].worldY += 2;
							}
						}
					}

					// Fighters approach twice as fast as other enemies.
					this.sprites[i].distance -= 2;

					break;
				case 5: // star

					// X and Y read the same path row at phases that start 16 apart; Y gains one
					// extra step every tenth frame, so the two phases slowly drift.
					this.spriteAnimX[i] += 1;
					if (this.spriteAnimX[i] >= 64) {
						this.spriteAnimX[i] = 0;
					}

					this.spriteAnimY[i] += 1;

					if (this.frameCounter % 10 == 0) {
						this.spriteAnimY[i] += 1;
					}

					if (this.spriteAnimY[i] >= 64) {
						this.spriteAnimY[i] = 0;
					}

					// Stage 0 pins the star to the centre; otherwise stage s reads row s - 1.
					if (this.spriteStage[i] == 0) {
						this.sprites[i].worldX = 0;
						this.sprites[i].worldY = 0;
					} else {
						int point = 144 + 64 * (this.spriteStage[i] - 1);

						this.sprites[i].worldY = this.resourceData[point
											+ this.spriteAnimY[i]];

						byte pathX = this.resourceData[point + this.spriteAnimX[i]];

						// Flag bit 4 mirrors the path on X.
						if ((this.spriteFlags[i] & 4) == 0) {
							sprites[i].worldX = pathX;
						} else {
							sprites[i].worldX = -pathX;
						}

					}

					// Every 30 frames the stage moves one row: up while bit 2 is set until it
					// reaches spriteRange, then down until spriteOrigin, toggling bit 2 at each
					// end.
					if (this.frameCounter % 30 == 0) {

						if ((this.spriteFlags[i] & 2) == 2) {
							this.spriteStage[i] += 1;
							if (this.spriteStage[i] >= this.spriteRange[i]) {
								this.spriteStage[i] = this.spriteRange[i];
								this.spriteFlags[i] -= 2;
							}
						} else {
							this.spriteStage[i] -= 1;
							if (this.spriteStage[i] <= this.spriteOrigin[i]) {
								this.spriteStage[i] = this.spriteOrigin[i];
								this.spriteFlags[i] += 2;
							}
						}
					}

					// Bit 1 clear: approach 3 per tick from 127, which reaches 64 after 21 ticks
					// (127 - 63). After that bit 1 is set and the distance follows 64 plus the
					// spin table.
					if ((this.spriteFlags[i] & 1) == 0) {
						this.sprites[i].distance -= 3;
						if (this.sprites[i].distance <= 64) {
							this.spriteFlags[i] += 1;
						}
					} else {
						this.spriteSpin[i] += 1;
						if (this.spriteSpin[i] >= 64) {
							this.spriteSpin[i] = 0;
						}

						this.sprites[i].distance = 64 + this.resourceData[464
											+ this.spriteSpin[i]];
					}

					break;
				case 6:
					this.sprites[i].distance -= 1;

					break;
				case 7:
					this.sprites[i].distance -= 1;

					break;
				case 8:
					this.sprites[i].distance -= 1;

					break;
				default:
					break;
				}
			}

			// Death timer: values up to 10 count up by one per tick. A droid whose timer passes 7
			// minus its depth's size value jumps by 8, and values above 10 count down and skip
			// from 10 to 8.
			if (this.sprites[i].dying > 0) {
				if (this.sprites[i].dying > 10) {
					this.sprites[i].dying -= 1;
					if (this.sprites[i].dying == 10) {
						this.sprites[i].dying = 8;
					}
				} else {
					this.sprites[i].dying += 1;
					if ((this.sprites[i].type == 2)
										&& (this.sprites[i].dying > (7 - this.resourceData[1198 + (this.sprites[i].distance >> 4)]))) {
						this.sprites[i].dying += 8;
					}
				}
			} else if (this.sprites[i].hitTimer > 0) {
				// A hit flash runs from 1 through 2 to 3, then resets to 0, so it lasts three
				// ticks.
				this.sprites[i].hitTimer += 1;

				if (this.sprites[i].hitTimer > 2) {
					this.sprites[i].hitTimer = 0;
				}
			}

			// Mines get one more explosion frame than other sprites.
			int limit;
			if (this.sprites[i].type == 3) {
				limit = 7;
			} else {
				limit = 6;
			}

			// The explosion is over once the timer's last digit exceeds the limit minus the size
			// class for the sprite's depth (distance / 16).
			if ((this.sprites[i].dying % 10) > (limit
								- this.resourceData[1198 + (this.sprites[i].distance >> 4)])) {
				// explosion finished
				if (this.sprites[i].type == 5) {
					this.starCount -= 1;
				}

				// Each removal frees the slot, lowers activeCount and marks the draw-list entry
				// 50; the linear search assumes the slot is listed.
				this.sprites[i] = null;
				this.activeCount -= 1;
				int index = 0;
				while (this.spriteIndex[index] != i) {
					index++;
				}
				this.spriteIndex[index] = 50;
			} else if (this.sprites[i].dying == 0
								&& this.sprites[i].distance <= this.player.halfDepth) {
				// sprite reached the player's plane
				if (this.sprites[i].type == 3) {
					// A mine reaching the player's plane always hurts, with no overlap test, for
					// 10 times its flag value.
					this.flashScreen = true;
					soundPlayer.play(6, 255, false);
					soundPlayer.vibrate(50, 300L);
					// Any drop to 0 or below starts the death sequence and resets the weapon.
					this.playerHealth -= 10 * this.spriteFlags[i];
					if (this.playerHealth <= 0) {
						this.player.dying = 1;
						soundPlayer.vibrate(50, 1000L);
						this.weaponType = 0;
					}

					this.sprites[i].dying = 1;
				} else if (this.sprites[i].dying == 0
									&& this.player.worldX + this.player.halfWidth >= this.sprites[i].worldX - this.sprites[i].halfWidth
									&& this.sprites[i].worldX + this.sprites[i].halfWidth >= this.player.worldX - this.player.halfWidth
									&& this.player.worldY + this.player.halfHeight >= this.sprites[i].worldY - this.sprites[i].halfHeight
									&& this.sprites[i].worldY + this.sprites[i].halfHeight >= this.player.worldY - this.player.halfHeight) {
					// Bonuses vanish at once when touched, with no explosion.
					if (sprites[i].type == 6) {
						soundPlayer.play(8, 255, false);
						this.weaponType = 2; // double cannon
						this.sprites[i] = null;
						this.activeCount -= 1;
						int index = 0;
						while (this.spriteIndex[index] != i) {
							index++;
						}
						this.spriteIndex[index] = 50;
					} else if (sprites[i].type == 7) {
						soundPlayer.play(8, 255, false);
						this.weaponType = 1; // laser
						this.shooting = false;
						this.targetLocked = false;
						this.sprites[i] = null;
						this.activeCount -= 1;
						int index = 0;
						while (this.spriteIndex[index] != i) {
							index++;
						}
						this.spriteIndex[index] = 50;
					} else if (sprites[i].type == 8) {
						soundPlayer.play(7, 255, false);
						this.playerHealth = 100; // health refill
						this.sprites[i] = null;
						this.activeCount -= 1;
						int index = 0;
						while (this.spriteIndex[index] != i) {
							index++;
						}
						this.spriteIndex[index] = 50;
					} else {
						soundPlayer.play(5, 255, false);
						soundPlayer.vibrate(50, 300L);
						// Ramming an enemy costs 25 health but still destroys it and scores as if
						// it had been shot.
						this.playerHealth -= 25;
						if (this.playerHealth <= 0) {
							this.player.dying = 1;
							soundPlayer.vibrate(50, 1000L);
							this.weaponType = 0;
						}

						this.sprites[i].dying = 1;

						// Points are the type's base value times spriteValue, times
						// spriteMultiplier when that is nonzero: base 3, value 2 and multiplier 4
						// give 24. Dust and mines have a multiplier of 0, so they score base times
						// value.
						int points = resourceData[1193
												+ this.sprites[i].type
																	- 1]
											* this.spriteValue[i];
						if (this.spriteMultiplier[i] != 0) {
							points *= this.spriteMultiplier[i];
						}

						score += points;

						if (score > tunnel.highScore) {
							tunnel.highScore = score;
						}

						soundPlayer.play(4, 255, false);
					}
				} else {
					// passed by the player
					if (this.sprites[i].type == 5) {
						// Sprites that reach the plane without touching the ship are removed
						// without effect; the star count must follow.
						this.starCount -= 1;
					}

					this.sprites[i] = null;
					this.activeCount -= 1;
					int index = 0;
					while (this.spriteIndex[index] != i) {
						index++;
					}
					this.spriteIndex[index] = 50;
				}
			} else {
				// Still in flight: reproject, and choose the frame from the size class for this
				// depth.
				int depthIndex = this.sprites[i].distance >> 3;
				this.sprites[i].screenX = (scroller.offsetX)
									+ (((this.sprites[i].worldX * scaleTable[15 + depthIndex])) >> 8);
				this.sprites[i].screenY = (scroller.offsetY)
									+ (((this.sprites[i].worldY * scaleTable[15 + depthIndex])) >> 8);
				this.sprites[i].sizeLevel = distanceLevel(this.sprites[i].distance);

				// Type 2 at size class 3 gives index 19, so the frame offset comes from
				// scaleTable[57] and the width from scaleTable[65].
				int frameIndex = 16 * (this.sprites[i].type - 1) + this.sprites[i].sizeLevel;
				this.sprites[i].frameOffset = scaleTable[38 + frameIndex];
				this.sprites[i].width = scaleTable[46 + frameIndex];

				// enemies may shoot back
				if (this.spriteCount < 50 && this.enemyBulletCount < 20
									&& this.sprites[i].type < 6 && this.sprites[i].type != 1
									&& this.sprites[i].type != 3
									&& (random.nextInt() >> 28) + 8 < this.spriteMultiplier[i]) {
					// Only droids, fighters and stars fire. nextInt() >> 28 is -8 to 7, so the
					// test value runs from 0 to 15 and a multiplier of 4 fires in 4 of 16 cases
					// per tick. The counts guarantee a free slot within 30-49.
					byte shot;
					for (shot = 30; this.sprites[shot] != null; shot++) {
					}

					this.sprites[shot] = new Actor(8, 8);
					this.sprites[shot].type = 10;
					this.sprites[shot].halfDepth = 2;
					this.sprites[shot].halfWidth = 4;
					this.sprites[shot].halfHeight = 4;
					this.sprites[shot].worldX = this.sprites[i].worldX;
					this.sprites[shot].worldY = this.sprites[i].worldY;
					// The shot starts just in front of its shooter.
					this.sprites[shot].distance = this.sprites[i].distance - this.sprites[i].halfDepth;
					this.sprites[shot].screenX = this.sprites[i].screenX;
					this.sprites[shot].screenY = this.sprites[i].screenY;
					this.sprites[shot].image = this.enemyShootImage;

					// Fighters and stars aim: a step of 8 * dx / distance per tick, while the
					// distance drops by 8, brings the shot to the player's current position as it
					// arrives. dx 40 at distance 80 gives 4 per tick over 10 ticks. Droids fire
					// straight ahead.
					if (this.sprites[i].type >= 4 && this.sprites[i].distance > 0) {
						this.bulletDX[shot - 30] = 8 * (this.player.worldX - this.sprites[i].worldX) / this.sprites[i].distance;
						this.bulletDY[shot - 30] = 8 * (this.player.worldY - this.sprites[i].worldY) / this.sprites[i].distance;
					} else {
						this.bulletDX[shot - 30] = 0;
						this.bulletDY[shot - 30] = 0;
					}

					this.sprites[shot].frameOffset = 0;
					// New entries are appended unsorted; run's sort after the updates puts them in
					// order.
					this.spriteIndex[this.spriteCount] = shot;
					this.enemyBulletCount += 1;
					this.spriteCount += 1;
				}
			}
		}

		// Spawns the records read this tick into free slots 0-9. run clears spawnType on every
		// tick that reads nothing, so a record that finds no room here is dropped.
		if ((this.activeCount < 10) && (this.spriteCount < 50)) {
			for (int i = 0; i < 5; i++) {
				if ((this.spawnType[i] <= 0) || (this.activeCount >= 10)
									|| (this.spriteCount >= 50)) {
					continue;
				}

				int var = 0;

				// activeCount below 10 ensures a free slot among 0-9.
				while (this.sprites[var] != null) {
					var++;
				}

				switch (this.spawnType[i]) {
				case 1: // dust
					// Dust halves the record's coordinates: 2x/4.
					this.sprites[var] = new Actor(11, 32);
					this.sprites[var].type = 1;
					this.sprites[var].image = this.dustImage;

					sprites[var].worldX = (spawnX[i] << 1) / 4;
					sprites[var].worldY = (spawnY[i] << 1) / 4;

					this.sprites[var].halfDepth = 8;
					this.sprites[var].halfWidth = 19;
					this.sprites[var].halfHeight = 19;

					// spriteValue feeds scoring and spriteHits counts down with each hit; both
					// start from the record's health.
					this.spriteValue[var] = this.spawnHealth[i];
					this.spriteHits[var] = this.spawnHealth[i];
					this.spriteMultiplier[var] = 0;

					break;
				case 2: // droid
					this.sprites[var] = new Actor(8, 27);
					this.sprites[var].type = 2;
					this.sprites[var].image = this.droidImage;
					this.sprites[var].halfDepth = 8;
					this.sprites[var].halfWidth = 16;
					this.sprites[var].halfHeight = 13;

					this.spriteValue[var] = this.spawnHealth[i];
					this.spriteHits[var] = this.spawnHealth[i];
					this.spriteMultiplier[var] = this.spawnPower[i];

					// Horizontal droid: origin 5 * speed * 3/4, so speed 4 gives 15; the record's
					// X becomes a negated vertical position and its Y a phase in steps of 4.
					if (this.spawnFlip[i] == 0) {
						this.spriteOrigin[var] = 5 * this.spawnSpeed[i] * 3 / 4;
						this.spriteRange[var] = ((this.spawnRange[i] * 3) / 4);

						this.spriteAnimX[var] = 4 * this.spawnY[i];

						this.sprites[var].worldX = this.spriteOrigin[var];

						if (this.spriteRange[var] > 0) {
							this.sprites[var].worldX += this.resourceData[144
												+ ((this.spriteRange[var] - 1) << 6)
												+ this.spriteAnimX[var]];
						}

						this.sprites[var].worldY = -((this.spawnX[i] * 3) / 4);
					} else {
						// Vertical droid: origin -5 * speed, scaled by 3/4 into worldY; worldX is
						// two thirds of the record's X.
						this.spriteOrigin[var] = -5 * this.spawnSpeed[i];

						this.spriteRange[var] = this.spawnRange[i];

						this.spriteAnimY[var] = 4 * this.spawnY[i];
						this.sprites[var].worldX = this.spawnX[i];
						this.sprites[var].worldX -= this.spawnX[i] / 3;

						this.sprites[var].worldY = ((this.spriteOrigin[var] * 3) / 4);

						if (this.spriteRange[var] > 0) {
							this.sprites[var].worldY += this.resourceData[144
												+ ((this.spriteRange[var] - 1) << 6)
												+ this.spriteAnimY[var]];
						}
					}

					this.spriteFlags[var] = this.spawnFlip[i];

					break;
				case 3: // mine
					// Mines scale Y by 2/5 rather than 2/4.
					this.sprites[var] = new Actor(9, 24);
					this.sprites[var].type = 3;
					this.sprites[var].image = this.mineImage;
					sprites[var].worldX = (spawnX[i] << 1) / 4;
					sprites[var].worldY = (spawnY[i] << 1) / 5;
					this.sprites[var].halfDepth = 8;
					this.sprites[var].halfWidth = 14;
					this.sprites[var].halfHeight = 11;

					this.spriteValue[var] = this.spawnHealth[i];
					this.spriteHits[var] = this.spawnHealth[i];
					this.spriteMultiplier[var] = 0;

					// For mines this flag becomes the damage factor at the player's plane: 10
					// health per unit.
					this.spriteFlags[var] = this.spawnFlip[i];

					break;
				case 4: { // fighter
					this.sprites[var] = new Actor(7, 16);
					this.sprites[var].type = 4;
					this.sprites[var].image = this.fighterImage;
					this.sprites[var].halfDepth = 8;
					this.sprites[var].halfWidth = 16;
					this.sprites[var].halfHeight = 8;

					this.spriteValue[var] = this.spawnHealth[i];
					this.spriteHits[var] = this.spawnHealth[i];

					this.spriteMultiplier[var] = this.spawnPower[i];

					// Fighters enter from one side at ±80 (X) or ±70 (Y), the side chosen by
					// whether the record's Y is 1, and then move back across.
					if (this.spawnFlip[i] == 0) {
						this.spriteAnimX[var] = this.spawnY[i];
						this.sprites[var].worldY = -((this.spawnX[i] * 3) / 4);

						if (this.spriteAnimX[var] == 1) {
							this.sprites[var].worldX = 80;
						} else {
							this.sprites[var].worldX = -80;
						}

					} else {
						this.spriteAnimY[var] = this.spawnY[i];
						this.sprites[var].worldX = this.spawnX[i];
						this.sprites[var].worldX -= this.spawnX[i] / 4;

						if (this.spriteAnimY[var] == 1) {
							this.sprites[var].worldY = 70;
						} else {
							this.sprites[var].worldY = -70;
						}
					}

					this.spriteFlags[var] = this.spawnFlip[i];
					break;
				}
				case 5: // star
					// Stars take their start stage from the record's X and their stage bounds from
					// speed and range, each scaled by 3/4.
					this.sprites[var] = new Actor(6, 21);
					this.sprites[var].type = 5;
					this.sprites[var].image = this.starImage;
					this.sprites[var].halfDepth = 8;
					this.sprites[var].halfWidth = 11;
					this.sprites[var].halfHeight = 9;

					this.spriteSpin[var] = 0;
					this.spriteValue[var] = this.spawnHealth[i];
					this.spriteHits[var] = this.spawnHealth[i];

					this.spriteMultiplier[var] = this.spawnPower[i];

					// spawnFlip 1 sets the mirror bit 4.
					this.spriteFlags[var] = 4 * this.spawnFlip[i];

					this.spriteStage[var] = this.spawnX[i];
					this.spriteOrigin[var] = ((this.spawnSpeed[i] * 3) / 4);

					this.spriteRange[var] = ((this.spawnRange[i] * 3) / 4);

					this.spriteAnimY[var] = this.spawnY[i];

					// The X phase starts a quarter row (16) ahead of Y, wrapping at 64: Y phase 50
					// gives X phase 2.
					this.spriteAnimX[var] = this.spawnY[i] + 16;
					if (this.spriteAnimX[var] >= 64) {
						this.spriteAnimX[var] -= 64;
					}

					if (this.spriteStage[var] == 0) {
						this.sprites[var].worldX = 0;
						this.sprites[var].worldY = 0;
					} else {
						int point = 144 + 64 * (this.spriteStage[var] - 1);
						byte pathX = this.resourceData[point
											+ this.spriteAnimX[var]];

						if ((this.spriteFlags[var] & 4) == 0) {
							this.sprites[var].worldX = pathX;
						} else {
							this.sprites[var].worldX = -pathX;
						}

						this.sprites[var].worldY = this.resourceData[point
											+ this.spriteAnimY[var]];

					}

					// Stars starting at stage 8 or below begin with their stage rising.
					if (this.spriteStage[var] <= 8) {
						this.spriteFlags[var] += 2;
					}

					// Every star spawned here is counted, and the removal paths take the count
					// back down.
					this.starCount += 1;

					break;
				case 6: // bonus (double cannon)
					this.sprites[var] = new Actor(5, 18);
					this.sprites[var].type = 6;
					this.sprites[var].image = this.bonusAImage;
					this.sprites[var].worldX = (spawnX[i] << 1) / 4;
					this.sprites[var].worldY = (spawnY[i] << 1) / 4;
					sprites[var].halfDepth = 4;
					sprites[var].halfWidth = 18;
					sprites[var].halfHeight = 18;

					break;
				case 7: // bonus (laser)
					this.sprites[var] = new Actor(5, 18);
					this.sprites[var].type = 7;
					this.sprites[var].image = this.bonusLImage;

					sprites[var].worldX = (spawnX[i] << 1) / 4;
					sprites[var].worldY = (spawnY[i] << 1) / 4;
					sprites[var].halfDepth = 4;
					sprites[var].halfWidth = 18;
					sprites[var].halfHeight = 18;

					break;
				case 8: // bonus (health refill)
					this.sprites[var] = new Actor(5, 18);
					this.sprites[var].type = 8;
					this.sprites[var].image = this.bonusRImage;

					sprites[var].worldX = (spawnX[i] << 1) / 4;
					sprites[var].worldY = (spawnY[i] << 1) / 4;
					sprites[var].halfDepth = 4;
					sprites[var].halfWidth = 18;
					sprites[var].halfHeight = 18;

					break;
				default:
					break;
				}

				// New sprites sit at distance 127, size class 7, so the index is 16*(type-1) + 7:
				// type 3 gives 39.
				int frameIndex = 16 * this.sprites[var].type - 9;

				this.sprites[var].frameOffset = scaleTable[38 + frameIndex];
				this.sprites[var].width = scaleTable[46 + frameIndex];
				// Entry 30 is the perspective factor for distance 127 (15 + 127/8).
				this.sprites[var].screenX = (scroller.offsetX)
									+ (((this.sprites[var].worldX * scaleTable[30])) >> 8);
				this.sprites[var].screenY = (scroller.offsetY)
									+ (((this.sprites[var].worldY * scaleTable[30])) >> 8);

				this.sprites[var].flipped = false;
				this.sprites[var].distance = 127;
				this.sprites[var].dying = 0;
				this.sprites[var].hitTimer = 0;
				this.sprites[var].sizeLevel = 7;
				// activeCount and the draw list grow together; removals undo both.
				this.activeCount += 1;

				this.spriteIndex[this.spriteCount] = (byte) var;
				this.spriteCount += 1;
			}
		}

		this.cooldown -= 1;
	}

	/**
	 * Resolves this tick's beam shot and moves player bullets, applying damage and scoring kills.
	 * Beam shots hit the nearest qualifying enemy within a 16-unit box around the ship for 2
	 * damage; bullets fly 8 units deeper per tick and hit for 1.
	 */
	protected void updateShots() {
		if (shooting) {
			// 10 means no hit unless a sprite is found below.
			targetIndex = 10;
			if (activeCount > 0) {
				// The list is sorted far to near, so scanning from the end tries the nearest
				// sprite first and the break keeps only one hit.
				for (int i = spriteCount - 1; i >= 0; i--) {
					byte j = spriteIndex[i];
					if (j >= 50) {
						continue;
					}

					Actor sprite = sprites[j];
					if (sprite == null) {
						continue;
					}

					// Bonuses and sprites already dying cannot be hit.
					if (sprite.type >= 6 || sprite.dying != 0) {
						continue;
					}

					if (player.worldX + 16 < sprite.worldX - sprite.halfWidth
							|| sprite.worldX + sprite.halfWidth < player.worldX - 16
							|| player.worldY + 16 < sprite.worldY - sprite.halfHeight
							|| sprite.worldY + sprite.halfHeight < player.worldY - 16) {
						continue;
					} else {
						targetLocked = true;
						angleIndex = sprites[j].distance >> 3;
						targetX = sprites[j].screenX;
						targetY = sprites[j].screenY;
						targetIndex = j;
						// Two beam hits equal four bullet hits.
						spriteHits[j] -= 2;

						if (spriteHits[j] <= 0) {
							sprites[j].dying = 1;
							if (sprites[j].type == 3) {
								soundPlayer.play(6, 255, false);
							} else {
								soundPlayer.play(5, 255, false);
							}
							int points = resourceData[1193 + sprites[j].type - 1] * spriteValue[j];
							if (spriteMultiplier[j] != 0) {
								points *= spriteMultiplier[j];
							}
							score += points;

							if (score > tunnel.highScore) {
								tunnel.highScore = score;
							}
						} else {
							sprites[j].hitX = targetX - scroller.offsetX;
							sprites[j].hitY = targetY - scroller.offsetY;
							sprites[j].hitTimer = 1;
							soundPlayer.play(4, 255, false);
						}

						// Volume falls with distance: 128 at the player's plane, 1 at distance
						// 127.
						soundPlayer.play(2, 128 - sprites[j].distance, false);
						break;
					}
				}
			}
		}

		// Bullets travel outward: starting at 8 and adding 8 per tick, a bullet reaches 128 after
		// 15 ticks and is removed there.
		if (bulletCount > 0) {
			for (int i = 10; i < 30; i++) {
				if (sprites[i] == null) {
					continue;
				}

				sprites[i].distance += 8;

				if (sprites[i].distance < 128) {
					for (int j = 0; j < 10; j++) {
						if (sprites[j] == null) {
							continue;
						}

						if (sprites[j].dying != 0) {
							continue;
						}

						if (sprites[j].type >= 6) {
							continue;
						}

						// A bullet stops at the first enemy in slot order that it collides with.
						if (sprites[i].collidesWith(sprites[j])) {
							spriteHits[j] -= 1;

							if (spriteHits[j] <= 0) {
								sprites[j].dying = 1;
								if (sprites[j].type == 3) {
									soundPlayer.play(6, 255, false);
								} else {
									soundPlayer.play(5, 255, false);
								}

								int points = resourceData[1193 + sprites[j].type - 1] * spriteValue[j];
								if (spriteMultiplier[j] != 0) {
									points *= spriteMultiplier[j];
								}
								score += points;

								if (score > tunnel.highScore) {
									tunnel.highScore = score;
								}
							} else {
								sprites[j].hitX = sprites[i].screenX
												- scroller.offsetX;
								sprites[j].hitY = sprites[i].screenY
												- scroller.offsetY;
								sprites[j].hitTimer = 1;
								soundPlayer.play(4, 255, false);
							}

							sprites[i] = null;
							int index = 0;

							// Lowers bulletCount once, then finds the bullet's draw-list entry.
							for (bulletCount -= 1; spriteIndex[index] != i; index++) {
								;
							}

							spriteIndex[index] = 50;
							break;
						}
					}

				} else {
					sprites[i] = null;
					int index = 0;

					for (bulletCount -= 1; spriteIndex[index] != i; index++) {
						;
					}

					spriteIndex[index] = 50;
				}

				// Removed bullets skip projection.
				if (sprites[i] == null) {
					continue;
				}
				int depthIndex = sprites[i].distance >> 3;
				sprites[i].screenX = (scroller.offsetX)
									+ (((sprites[i].worldX * scaleTable[15 + depthIndex])) >> 8);
				sprites[i].screenY = (scroller.offsetY)
									+ (((sprites[i].worldY * scaleTable[15 + depthIndex])) >> 8);
				// distance / 16 picks the size class, which then picks the bullet frame.
				sprites[i].frameOffset = resourceData[1183 + resourceData[1198 + (depthIndex >> 1)]];
			}
		}

		cooldown--;
	}

	/**
	 * Moves enemy bullets toward the player by their step, 8 units nearer per tick, removing them
	 * once past the player's plane or on hitting the ship for 10 damage. A shot fired at distance
	 * 52 is removed on its seventh tick, when it reaches -4.
	 */
	protected void updateEnemyShots() {
		for (int i = 30; i < 50; i++) {
			if (this.sprites[i] == null) {
				continue;
			}

			this.sprites[i].worldX += this.bulletDX[i - 30];
			this.sprites[i].worldY += this.bulletDY[i - 30];
			this.sprites[i].distance -= 8;

			// The hit test runs only while the distance is still zero or more.
			if (this.sprites[i].distance < 0) {
				this.sprites[i] = null;
				this.enemyBulletCount -= 1;

				int index = 0;
				while (this.spriteIndex[index] != i) {
					index++;
				}

				this.spriteIndex[index] = 50;
			} else if ((this.player.dying == 0)
								&& (this.player.collidesWith(this.sprites[i]))) {
				// Each enemy bullet hit costs 10 health; at 0 or below the death sequence starts.
				this.playerHealth -= 10;

				if (this.playerHealth <= 0) {
					this.player.dying = 1;
					soundPlayer.play(5, 255, false);
					soundPlayer.vibrate(50, 1000L);
					// player self-destruction
					this.weaponType = 0;
				}

				this.sprites[i] = null;
				this.enemyBulletCount -= 1;
				int index = 0;

				while (this.spriteIndex[index] != i) {
					index++;
				}

				this.spriteIndex[index] = 50;
			}

			if (this.sprites[i] == null) {
				continue;
			}

			int depthIndex = this.sprites[i].distance >> 3;

			this.sprites[i].screenX = (scroller.offsetX)
								+ (((this.sprites[i].worldX * scaleTable[15 + depthIndex])) >> 8);
			this.sprites[i].screenY = (scroller.offsetY)
								+ (((this.sprites[i].worldY * scaleTable[15 + depthIndex])) >> 8);

			// Same size-class lookup as player bullets, using the enemy-shot tables.
			this.sprites[i].frameOffset = resourceData[1188 + resourceData[1206 + (depthIndex >> 1)]];
		}

		this.cooldown -= 1;
	}

	/**
	 * Quicksorts spriteIndex[left..right], both bounds inclusive, by descending distance so
	 * drawing in list order paints near sprites over far ones. Freed entries point at the sentinel
	 * with distance -1, so they collect at the end where run trims them.
	 */
	private void sortSprites(int left,
			int right) {
		this.sortDepth += 1;
		int l = left;
		int r = right;

		// Every index must map to a non-null actor, including the sentinel, since distance is read
		// without a null check.
		int pivot = this.sprites[this.spriteIndex[(left + right) / 2]].distance;

		// Hoare partition: l skips entries farther than the pivot, r skips nearer ones, and the
		// pair is swapped and both step inward.
		while (l <= r) {
			while ((l < right)
								&& (this.sprites[this.spriteIndex[l]].distance > pivot)) {
				l++;
			}

			while ((r > left)
								&& (this.sprites[this.spriteIndex[r]].distance < pivot)) {
				r--;
			}

			if (l <= r) {
				byte tmp = this.spriteIndex[l];
				this.spriteIndex[l] = this.spriteIndex[r];
				this.spriteIndex[r] = tmp;
				l++;
				r--;
			}
		}

		// Recurses into each side that still has at least two entries.
		if (left < r) {
			sortSprites(left, r);
		}

		if (l < right) {
			sortSprites(l, right);
		}

		this.sortDepth -= 1;
	}

	/**
	 * Must run after loadImages has created the player and sprites if inGame is already true;
	 * otherwise the intro branch runs first.
	 */
	public void startThread() {
		this.running = true;
		new Thread(this).start();
	}

	/**
	 * Reads a little-endian 16-bit value. A negative low byte becomes 128 + (b & 127), which
	 * equals b & 255: bytes 44 and 1 give 44 + 256 = 300. The compound assignment keeps the result
	 * a short, so values of 32768 and above come back negative.
	 */
	private short readShort(byte[] data,
			int offset) {
		short result;
		if (data[offset] < 0) {
			result = (short) (128 + ((data[offset]) & 127)
					);
		} else {
			result = data[offset];
		}

		if (data[offset + 1] < 0) {
			result |= ((data[offset + 1]) & 255) << 8;
		} else {
			result |= (data[offset + 1]) << 8;
		}

		return result;
	}

	/**
	 * Same as readShort for four bytes, low byte first.
	 */
	private int readInt(byte[] data,
			int offset) {
		int result;

		if (data[offset] < 0) {
			result = 128 + ((data[offset]) & 127);
		} else {
			result = data[offset];
		}

		for (int i = 1; i < 4; i++) {
			if (data[offset + i] < 0) {
				result |= ((data[offset + i]) & 255) << (8 * i);
			} else {
				result |= (data[offset + i]) << (8 * i);
			}
		}

		return result;
	}

	/**
	 * Game thread. Each pass of the outer loop either shows the splash and title (introShowing),
	 * loads a level after the message screen (levelLoading), hands off to a menu and stops, or
	 * runs the gameplay loop until the level ends or the player exits. After gameplay it handles
	 * level-end and final-screen states.
	 */
	public void run() {
		while (this.running) {
			this.gameReady = true;
			// Outside gameplay: intro screens, level loading, or return to a menu.
			if (!this.inGame) {
				if (tunnel.introShowing) {
					soundPlayer.play(0, 255, false);

					try {
						// The splash timer starts only after paint has drawn it, which the
						// frameDone handshake guarantees.
						this.screenImage = Image.createImage("/vendor.png");
						this.frameDone = false;
						repaint();

						while (!this.frameDone) {
							;
						}

						long now;
						long start = now = System.currentTimeMillis();

						// Each splash stays up to 2000 ms or until a key is down.
						while (!this.keyDown && now - start < 2000) {
							now = System.currentTimeMillis();
							Thread.yield();
						}

						this.screenImage = null;
						System.gc();
					} catch (Exception oom) {
					}

					try {
						// The key that skipped the first screen must not skip the title as well.
						this.keyDown = false;
						this.screenImage = null;
						System.gc();
						this.keyDown = false;

						this.screenImage = Image.createImage("/title.png");
						this.frameDone = false;
						repaint();

						while (!this.frameDone) {
							;
						}

						long now;
						long start = now = System.currentTimeMillis();

						while (!this.keyDown && now - start < 2000) {
							now = System.currentTimeMillis();
							Thread.yield();
						}

						this.screenImage = null;
						System.gc();
					} catch (Exception oom) {
					}

					// The next pass goes to the level-loading branch.
					tunnel.introShowing = false;
				} else {
					// Without a pending level, control goes to a menu and the thread ends.
					if (!this.levelLoading) {
						if (this.exitRequested) {
							tunnel.showPauseMenu();
						} else {
							tunnel.showMainMenu();
						}

						// running false makes continue end the outer loop, so the thread returns.
						this.running = false;
						Thread.yield();

						continue;
					}

					// introShowing makes paint draw only the messages over the title image.
					tunnel.introShowing = true;
					this.imagesPending = true;
					// Gameplay images are freed while the title and message strips are held, then
					// loaded again below.
					releaseImages();

					while (this.imagesPending) {
						;
					}

					try {
						this.screenImage = Image.createImage("/title.png");
						this.frameDone = false;
						// Must be set before initMessages and the repaint loop; keyPressed clears
						// it to end this loop.
						titleShowing = true;
						initMessages(0);

						do {
							repaint();
							try {
								Thread.sleep(80L);
							} catch (Exception e) {
							}
						} while (titleShowing);
					} catch (Exception e) {
					}

					this.screenImage = null;
					releaseTextImages();
					System.gc();
					this.imagesPending = true;
					// loadImages creates the player and sprites that loadLevel resets, so the
					// order matters.
					loadImages();

					while (this.imagesPending) {
						;
					}

					loadLevel();

					while (this.levelLoading) {
						;
					}

					// The next pass runs the gameplay loop.
					this.inGame = true;
					this.exitRequested = false;
					tunnel.introShowing = false;
				}
			} else {
				// One tick per pass, paced to about 100 ms.
				while ((!levelEnded) && (!exitRequested)) {
					long frameStartTime = System.currentTimeMillis();
					frameCounter += 1;

					// Wave steps happen every fifth frame, only while the level is running and no
					// stars are alive. At 100 ms per tick, 330 steps take at least 165 s.
					if (!levelComplete && !gameOver && (starCount == 0) && (frameCounter % 5) == 0) {
						int i;

						// Up to five records whose due step has been reached are read into spawn
						// slots 0-4 on this step; any others wait for the next step.
						for (i = 0; (this.waveCounter >= this.nextWaveTick) && (i < 5); i++) {
							byte wavetype = this.levelData[this.levelDataPos];
							this.levelDataPos++;

							// Record layout: type, X, Y, then for types below 6 a flip byte
							// (except dust), a health byte, a power byte (except dust and mines)
							// and, for droids and stars, speed and range. Dust takes 4 bytes,
							// mines 5, fighters 6, droids and stars 8, and bonuses only 3.
							this.spawnX[i] = this.levelData[this.levelDataPos];
							this.levelDataPos++;

							this.spawnY[i] = this.levelData[this.levelDataPos];
							this.levelDataPos++;

							if (wavetype < 6) {
								if (wavetype != 1) {
									this.spawnFlip[i] = this.levelData[this.levelDataPos];
									this.levelDataPos++;
								}

								this.spawnHealth[i] = this.levelData[this.levelDataPos];
								this.levelDataPos++;

								if (wavetype != 1 && wavetype != 3) {
									this.spawnPower[i] = this.levelData[this.levelDataPos];
									this.levelDataPos++;
								}

								// droid and star
								if (wavetype == 2 || wavetype == 5) {
									this.spawnSpeed[i] = this.levelData[this.levelDataPos];
									this.levelDataPos++;

									this.spawnRange[i] = this.levelData[this.levelDataPos];
									this.levelDataPos++;
								}
							}

							this.spawnType[i] = wavetype;

							// Each record is followed by the step at which the next one is due; at
							// the end of the script 999 is stored, which is never reached before
							// step 330 ends the level.
							if (this.levelDataPos < this.levelDataLength) {
								this.tempBytes[0] = this.levelData[this.levelDataPos];
								this.tempBytes[1] = this.levelData[(this.levelDataPos + 1)];
								this.nextWaveTick = readShort(this.tempBytes, 0);
								this.levelDataPos += 2;
							} else {
								this.nextWaveTick = 999;
							}
						}

						// Slots not filled this step are emptied so nothing spawns twice.
						for (; i < 5; i++) {
							this.spawnType[i] = 0;
						}

						this.waveCounter += 1;

						// Step 330 ends the level whether or not enemies remain.
						if (this.waveCounter >= 330) {
							this.levelComplete = true;
							this.keyDown = false;
						}
					} else if (!levelComplete && !gameOver) {
						// Off-step ticks clear every slot, so each record spawns only on the tick
						// it was read.
						for (int i = 0; i < 5; i++) {
							this.spawnType[i] = 0;
						}
					} else {
						// After a level end or game over, the screen holds for at least 10 ticks,
						// then moves on at a key press or after 30 ticks.
						this.endTimer += 1;

						if ((this.endTimer >= 10)
											&& (this.keyDown || (this.endTimer >= 30))) {
							this.endTimer = 0;

							// Game over: wait out any paint in progress, block painting while the
							// image is swapped, show the end image for 3 s, then return to the
							// main menu and end the thread.
							if (gameOver) {
								levelEnded = true;

								try {
									while (paintingActive) {
										;
									}

									// Painting stays blocked only while images are freed and the
									// new one is created.
									pausePainting = true;
									this.screenImage = null;
									releaseImages();
									System.gc();
									this.screenImage = Image.createImage("/go3510.png");
									pausePainting = false;
									this.showingEndScreen = true;
									repaint();
									Thread.sleep(3000L);

									while (paintingActive) {
										;
									}

									this.screenImage = null;
									// The return below ends the thread; running is cleared as
									// well.
									this.running = false;
									this.showingEndScreen = false;
									System.gc();
									this.inGame = false;
									tunnel.showMainMenu();
									return;
								} catch (Exception e) {
								}
							} else {
								// prepare for next level
								this.levelComplete = false;
								// Level complete: advance the level, and let the outer loop load
								// it through the levelLoading branch.
								level += 1;
								this.inGame = false;
								this.levelLoading = true;
								this.levelEnded = true;

								// Past the last level: show the end image for 3 s, then the final
								// message scroll until a key, then the main menu.
								if (level == 6) {
									try {
										while (paintingActive) {
											;
										}

										pausePainting = true;
										this.screenImage = null;
										releaseImages();
										System.gc();

										this.screenImage = Image.createImage("/wd3510.png");
										pausePainting = false;
										this.showingEndScreen = true;
										repaint();
										Thread.sleep(3000L);

										while (paintingActive) {
											;
										}

										try {
											// level is set to 6 again so initMessages reads the
											// final level's lines and keyPressed takes its level-6
											// path.
											level = 6;
											titleShowing = true;
											initMessages(0);

											do {
												repaint();
												try {
													Thread.sleep(80L);
												} catch (Exception e) {
												}
											} while (titleShowing);
										} catch (Exception e) {
										}

										releaseTextImages();
										this.screenImage = null;
										this.running = false;
										this.showingEndScreen = false;
										tunnel.showMainMenu();
										return;
									} catch (Exception e) {
									}
								}
							}
						}
					}

					// Order per tick: the camera moves, the key is applied, firing is decided,
					// then aim (which needs the new camera), player shots, enemies, enemy shots
					// and the sort.
					this.updatePlayer();
					handleKey(this.keyCode);

					// Autofire (options[3]) fires every 5 ticks; otherwise a held key 5 fires with
					// at least 2 ticks between shots. Nothing fires while dying.
					if ((this.player.dying == 0)
										&& (((Tunnel.options[3]) && (this.frameCounter
																- this.lastFireTick >= 5)) || (!Tunnel.options[3]
																							&& (this.keyCode == Canvas.KEY_NUM5) && ((this.frameCounter
																							- this.lastFireTick)) >= 2))) {
						// The beam only sets a request; updateShots resolves the hit later in the
						// same tick.
						if (this.weaponType == 1) {
							this.shooting = true;
							soundPlayer.play(2, 255, false);
							this.lastFireTick = this.frameCounter;
						} else {
							this.fired = true;
							fireWeapon();
						}

						// Manual fire consumes the key, so another shot needs a new press or a key
						// repeat.
						if (!Tunnel.options[3]) {
							this.keyCode = 0;
						}
					}

					// Each of the three update methods lowers this by one.
					this.cooldown = 3;
					updateAim();
					updateShots();
					updateSprites();
					updateEnemyShots();

					// The count becomes the last index for the inclusive sort, trailing freed
					// entries (50) are dropped, and it is turned back into a count: 6 entries with
					// 2 freed leave 4.
					if (this.spriteCount > 0) {
						this.spriteCount -= 1;

						if (this.spriteCount > 0) {
							this.sortDepth = 0;
							// A single entry needs no sort.
							sortSprites(0, this.spriteCount);
						}

						while ((this.spriteCount >= 0)
											&& (this.spriteIndex[this.spriteCount] == 50)) {
							this.spriteCount -= 1;
						}

						this.spriteCount += 1;
					}

					// Waits until paint has drawn this tick's state before the next tick changes
					// it.
					this.frameDone = false;
					repaint();

					while (!this.frameDone) {
						;
					}

					// Cleared even if paint did not run its beam branch, so a beam never carries
					// over.
					this.shooting = false;

					// Sleeps the rest of a 100 ms tick: a tick that took 30 ms sleeps 70 ms, and
					// an overrun does not sleep.
					long remaining = 100 - System.currentTimeMillis() + frameStartTime;

					if (remaining > 1) {
						try {
							System.gc();
							Thread.sleep(remaining);
						} catch (Exception e) {
						}
					}
				}
			}

			// After a level end, gameplay images are freed; when the final level ended by key on
			// the title (game over at level 6), the final image is loaded.
			if (this.levelEnded) {
				releaseImages();

				if (this.fadeTicks > 0) {
					this.fadeTicks -= 1;
				}
				if (gameOver) {
					try {
						if (level == 6) {
							this.screenImage = Image.createImage("/wd7210.png");
						}
					} catch (Exception e) {
					}
				} else {
					this.screenImage = null;
				}
			}

			// Each pass with this flag set frees images, loads the end image and asks for a
			// repaint.
			if (gameOverPending) {
				releaseImages();

				if (this.fadeTicks > 0) {
					this.fadeTicks -= 1;
				}

				try {
					this.screenImage = null;
					this.screenImage = Image.createImage("/wd7210.png");
				} catch (Exception e) {
				}

				repaint();
			}
		}
	}
}
