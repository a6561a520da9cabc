/*
 * Runs a touch-and-key game on one full-screen canvas. The loop in run calls update once for each
 * 80 ms of elapsed time, then repaints if any update ran. Key and pointer callbacks only queue
 * events; update drains them, maps touches onto a table of rectangles with command numbers, and
 * sends each key by screenState (splash, menu, play, credits pages). In menus, menuState indexes
 * both the title string and the item table, and a ten-record stack of menu, flags and list
 * position lets the back key return. Assets load in groups behind a painted progress bar and are
 * dropped when their screen is left, and three storage records hold save slots, high scores and a
 * help flag.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.SoundManager;
import game.Trig;
import z.playw.InsultBox.Mid;

/**
 * Most state is held in static fields, shared with the static helpers such as drawSoftKeys,
 * findButton and addObject.
 */
public final class MainCanvas extends Canvas {

	/**
	 * Fixed simulation step: run calls update once per 80 ms collected, and update adds the same
	 * 80 to gameTime, so gameTime counts simulated steps, not wall time.
	 */
	private static final int FRAME_DELAY_MS = 80;
	/**
	 * Cap on the time taken per loop pass: after a 2000 ms stall elapsedFrameTime returns 160, so
	 * only two catch-up updates run instead of twenty-five.
	 */
	private static final int FRAME_DELTA_MAX = 160;

	// Touch areas: 15 entries of 11 ints (x, y, width, height, command, enabled, five arguments)
	public static int[] objectTable = new int[165];
	/**
	 * Copy of the last enabled touch area hit; index 4 is its command, and -1 there means nothing
	 * is pending.
	 */
	public static int[] selectedObject = new int[11];
	/**
	 * Height of the bottom soft-key touch areas in the 360x640 layout; their top is 640 - 48 =
	 * 592.
	 */
	public static int buttonSize = 48;
	/**
	 * While non-null, paintScreen draws only this popup, and drawSoftKeys and handleCommand change
	 * their behaviour.
	 */
	public static GameScreen popup = null;
	/**
	 * 0 splash, 1 menu, 2 play, 3 info pages; exitGame sets -1, for which paintScreen and update
	 * do nothing.
	 */
	public static byte screenState = 0;
	/**
	 * Index into menuItemTable and into strings for the menu title; 4 is the language list, 14 the
	 * save-slot list.
	 */
	public static byte menuState = 0;
	/**
	 * Step of the play screen: 0 to 5 are drawn scenes, 6, 7 and 8 show a list (end, pause and
	 * save slots).
	 */
	public static byte subState = 0;
	/**
	 * Play step that resuming from the pause list (7) or the save list (8) goes back to.
	 */
	public static byte savedSubState;
	public static Image splashImage;
	public static int splashX;
	public static int splashY;
	public static int splashHeight;
	/**
	 * gameTime when stepIndex last advanced; splash step 1 waits 3000 ms of gameTime after it.
	 */
	public static long stateTimestamp;
	/**
	 * Splash progress: 0 loads the splash image, 1 shows it, 2 loads everything else and enters a
	 * menu. Any key jumps straight to 2.
	 */
	public static int stepIndex = 0;
	public static String[] strings;
	/**
	 * pressKey and releaseKey feed this decoder, and processKeys drains it. handleCommand pushes
	 * characters 0 to 6 and tab into it, so touch areas reach the same handlers as keys.
	 */
	public static MultiTapInput keyInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	/**
	 * Pointer events queued by the callbacks; processPointer reads their value field 0, 1 or 2.
	 */
	public static EventQueue pointerInput = new EventQueue();
	public static BitmapFont fontMain;
	public static BitmapFont fontTitle;
	public static BitmapFont fontMedium;
	public static BitmapFont fontLarge;
	public static Image menuBackground;
	public static Image splashLogo;
	public Animation splashAnim;
	/**
	 * Handles from SoundManager.load for the three tunes, passed to playMid.
	 */
	public static int menuMidId;
	public static int indirectMidId;
	public static int insaneMidId;
	/**
	 * paintLoading draws loadProgress * 350 / loadTotal pixels of bar; every loader sets loadTotal
	 * above zero before its first refresh.
	 */
	public static int loadProgress = 0;
	public static int loadTotal = 0;
	/**
	 * While true, paintScreen shows only the bar, refreshScreen repaints, and processPointer
	 * ignores touches.
	 */
	public static boolean loading = false;
	/**
	 * Soft-key mask for drawSoftKeys: bit 1 or 16 picks the left label, the first set of bits 2,
	 * 4, 8, 32 and 64 picks the right one, and -1 hides both. Bit 4 also makes changeState push
	 * the previous menu.
	 */
	public static byte hintFlags = 0;
	/**
	 * One row per menuState, holding string indices that serve as labels and as ids for
	 * handleMenuItem. Rows 4 and 14 are replaced in loadItems, and the score list (10) takes its
	 * size from highScores.
	 */
	public static short[][] menuItemTable = {
		{ 1, 2, 14, 3, 19, 6, 20, 21 }, new short[0], { 23, 22 }, { 5, 4 }, Mid.languageItems, { 25, 26 }, { 27, 28 }, {
			8, 9, 10
		}, new short[0], new short[0], new short[0], { 32, 5, 33 }, { 58, 59 }, { 77, 76 }, {
			16, 17, 18
		}, new short[0], new short[0], new short[0]
	};
	/**
	 * Items of the current list, set by loadItems; the selected id is
	 * currentItems[itemList.currentIndex].
	 */
	public static short[] currentItems;
	/**
	 * Ten records of 10 bytes each: menuState, hintFlags, then currentIndex and offset as 4-byte
	 * big-endian ints.
	 */
	public byte[] savedStateBuffer = new byte[100];
	/**
	 * Index of the top record in savedStateBuffer; -1 means the stack is empty.
	 */
	public int savedStateCount = -1;
	/**
	 * x, y, width and height of the list area, set for each menuState by loadItems.
	 */
	public int[] listBounds = new int[4];
	public WordTable textData;
	public static Image buttonLeft;
	public static Image buttonRight;
	public Animation iconAnim;
	public boolean menuLoaded = false;
	public PagedList itemList;
	public Image bgImage1;
	public Animation fireAnim;
	public Animation headNextAnim;
	public Animation headAnim;
	public TimedRender headRender;
	public Image bgImage3;
	public Animation talkAnim;
	public TimedRender talkRender;
	public Animation ballAnim;
	public TimedRender ballRender;
	public Animation flyAnim;
	public Animation talk2Anim;
	public boolean gameLoaded = false;
	public Random random;
	public int randomIndex;
	/**
	 * advanceHead runs before each load, so starting at 8 gives 10, which wraps to 1; the heads
	 * then cycle 1, 3, 5, 7.
	 */
	public int headIndex = 8;
	/**
	 * String shown in the first play step, 83 or 84, chosen by advanceHead.
	 */
	public int titleIndex;
	/**
	 * Twenty slot texts; record "sg_box" stores each as a length byte followed by UTF-8 bytes.
	 */
	public String[] saveSlots = new String[20];
	public int[] highScores;
	/**
	 * Set when landscape stops the music on splash or menu; the next portrait update restarts the
	 * menu tune.
	 */
	public static boolean pendingRestart = false;
	/**
	 * -1 until the first paint; paint treats a gap over 2000 ms since this time as a pause.
	 */
	public static long lastPaintTime = -1L;
	/**
	 * paintSplash sets this after drawing, and updateStart's 3000 ms splash wait needs it.
	 */
	public boolean introReady = false;
	public static CreditEntry[] credits = null;
	public static int creditIndex = 0;
	public static String footerText = "";
	/**
	 * Horizontal offset of the selected save-slot text while it scrolls.
	 */
	public static int textScroll = 0;
	public int choiceX;
	/**
	 * x of the ball; it moves ballStep pixels on each paint, not on each update.
	 */
	public static int ballX;
	public static int ballStep = 3;
	/**
	 * Wall-clock start of the current play step; it drives the choice reveal, the blinking prompt
	 * and the 5 s fire step.
	 */
	public long sequenceTime = -1L;
	public int flyX;
	public int flyY;
	/**
	 * Fifty lines for the fire step: start and end points, angle in degrees, signed length and a
	 * colour choice of 0 or 1.
	 */
	public int[][] fireStart = new int[50][2];
	public int[][] fireEnd = new int[50][2];
	public int[] fireAngle = new int[50];
	public int[] fireSpeed = new int[50];
	public byte[] fireKind = new byte[50];
	/**
	 * Per-line scratch flag in paintFire, cleared again once the line is respawned.
	 */
	public boolean fireOut = false;
	/**
	 * Scroll offsets of the two copies of each choice text that is too wide for its box.
	 */
	public int[] choiceScrollA = new int[4];
	public int[] choiceScrollB = new int[4];
	/**
	 * Set once paintChoices has shown every line; leaving the choice step needs it.
	 */
	public static boolean allShown = false;
	public static long gameTime = 0L;
	public static int lastPointerY = 0;
	/**
	 * Count of value-2 pointer events since the last value-1 event; a value-1 event after eight or
	 * more runs no command.
	 */
	public static int tapCount = 0;
	/**
	 * When set, the next menu update sets the list's scroll mode to 1 and its direction to -1.
	 */
	public static boolean pendingAdvance = false;
	public static int modeEasy = 0;
	public static int modeHard = 1;
	public static int gameMode = modeEasy;
	/**
	 * checkIntro acts only while this is true, so its popups open once per run.
	 */
	public static boolean firstRun = true;
	/**
	 * Persisted in record "sgs_box"; 0 means the help popup has not been shown yet.
	 */
	public static byte helpShown = 0;
	/**
	 * Set by returnToMenu so that the next back key in a menu goes to the main menu instead of
	 * popping a stale record.
	 */
	public boolean restartPending = false;
	/**
	 * First of four string indices for this round, 60, 64, 68 or 72; steps 1 to 4 show base, +1,
	 * +2 and +3, with 60, 61, 68, 69 and 70 replaced by 85 to 89.
	 */
	public int choiceBase;
	/**
	 * 0 draws the ball in play step 0, 1 the flyer; runLane is the ball's sequence while it sits
	 * at the centre, flyDirection 0 means moving right.
	 */
	public int runKind;
	public int runLane;
	public int flyDirection;
	/**
	 * Up to four words taken from one row, or from several rows, of textData by pickChoices.
	 */
	public String[] choiceTexts = new String[4];
	/**
	 * Position in secretCode of the next key expected by checkSecretCode.
	 */
	public int secretIndex = 0;
	public boolean secretUnlocked = false;
	public char[] secretCode = { '9', '7', '1', '0', '3' };
	/**
	 * Loop flag for run; while false, paintScreen fills the screen black.
	 */
	public static boolean running = false;
	/**
	 * True when the current loop pass ran at least one update, so a repaint is needed.
	 */
	public static boolean frameDirty = false;
	public static long totalElapsed = 0L;
	/**
	 * Milliseconds collected toward the next 80 ms step; frameStartTime also drives the arrow
	 * blink.
	 */
	public static int frameAccumulator;
	public static long frameStartTime;

	static {
		// No touch area selected at start.
		selectedObject[4] = -1;
		// Mark every slot free, the same state clearObjects leaves.
		for (int i = 0; i < objectTable.length; i++) {
			objectTable[i] = -1;
		}
	}

	/**
	 * Rebuilds the touch areas for the current screen; update calls it only for play steps 0 to 5
	 * and for the info pages.
	 */
	private static void setupButtons() {
		clearObjects();
		switch (screenState) {
		case 1:
			return;

		case 2:
			setupIntroButtons();
			return;

		case 3:
			setupCreditsButtons();
			break;

		default:
			break;
		}
	}

	/**
	 * Left and right halves of the bottom edge send commands 0 and 1, and 60-pixel strips at the
	 * left and right of the middle third (y 213 to 426) send 3 and 4, which page back and forth.
	 */
	private static void setupCreditsButtons() {
		clearObjects();
		addObject(0, 640 - buttonSize, 180, buttonSize, 0, 1, -1, -1, -1, -1, -1);
		addObject(180, 640 - buttonSize, 180, buttonSize, 1, 1, -1, -1, -1, -1, -1);
		addObject(0, 213, 60, 213, 3, 1, -1, -1, -1, -1, -1);
		addObject(300, 213, 60, 213, 4, 1, -1, -1, -1, -1, -1);
	}

	/**
	 * For play steps 0 to 5: two bottom soft keys and a full-screen area with command 2, which
	 * advances the step. The soft keys take the first slots, and findButton returns the first
	 * match, so a tap at bottom left runs command 0, not 2.
	 */
	private static void setupIntroButtons() {
		clearObjects();
		switch (subState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			addObject(0, 640 - buttonSize, 162, buttonSize, 0, 1, -1, -1, -1, -1, -1);
			addObject(198, 640 - buttonSize, 162, buttonSize, 1, 1, -1, -1, -1, -1, -1);
			addObject(0, 0, 360, 640, 2, 1, -1, -1, -1, -1, -1);
			break;

		default:
			break;
		}
	}

	/**
	 * Starts on the splash at step 0 in full-screen mode; run must be called to start the loop.
	 */
	public MainCanvas() {
		setFullScreen(true);
		stepIndex = 0;
		subState = 0;
		screenState = 0;
		menuState = 0;
	}

	private void setFullScreen(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	/**
	 * Works only while loading: forces a synchronous repaint so the bar shows between blocking
	 * loads, and counts one progress step. Updating lastPaintTime keeps paint from treating a long
	 * load as a pause.
	 */
	private void refreshScreen() {
		if (loading) {
			repaint();
			serviceRepaints();
			loadProgress++;
			lastPaintTime = System.currentTimeMillis();
		}
	}

	/**
	 * loadTotal 2 matches its two refreshes. The image is centred: a 200-pixel-wide image gives
	 * splashX = 180 - 100 = 80.
	 */
	private void loadSplash() {
		loading = true;
		loadTotal = 2;
		loadProgress = 0;
		refreshScreen();
		splashImage = Resources.loadImage("zed.png");
		splashHeight = splashImage.getHeight();
		splashX = 180 - (splashImage.getWidth() >> 1);
		splashY = 320 - (splashHeight >> 1);
		refreshScreen();
		loading = false;
	}

	private static void releaseSplash() {
		splashImage = null;
		System.gc();
	}

	/**
	 * Loads slots, tunes, buttons, the main font and images behind the bar. Progress is forced to
	 * loadTotal before the last refresh, so the bar ends full.
	 */
	private void loadGameResources() {
		loading = true;
		loadTotal = 11;
		loadProgress = 0;
		refreshScreen();
		loadSaveSlots();
		refreshScreen();
		refreshScreen();
		menuMidId = SoundManager.getInstance().load("menu.mid");
		refreshScreen();
		indirectMidId = SoundManager.getInstance().load("indirect.mid");
		refreshScreen();
		insaneMidId = SoundManager.getInstance().load("insane.mid");
		refreshScreen();
		buttonLeft = Resources.loadImage("button_left.png");
		refreshScreen();
		buttonRight = Resources.loadImage("button_right.png");
		refreshScreen();
		fontMain = new BitmapFont(Resources.getInstance().loadBytes("DDerby_big.ajo"), 0, "DDerby_big");
		refreshScreen();
		splashLogo = Resources.loadImage("splash.png");
		refreshScreen();

		Resources.loadImage("n3.png");
		refreshScreen();

		Resources.loadImage("n4.png");
		refreshScreen();

		Resources.loadImage("n9.png");
		refreshScreen();

		// randomInt returns -1 until this Random exists.
		random = new Random();
		loadProgress = loadTotal;
		refreshScreen();
		loading = false;
	}

	public static void releaseMainFont() {
		fontMain = null;
		System.gc();
	}

	/**
	 * Skipped once menuLoaded is set, so going back to a menu twice does not reload it;
	 * releaseMenuImages clears the flag.
	 */
	private void loadMenuResources() {
		if (menuLoaded) {
			return;
		}
		loading = true;
		loadTotal = 8;
		loadProgress = 0;
		refreshScreen();
		refreshScreen();
		iconAnim = new Animation(Resources.getInstance().loadBytes("icon.ajo"), 0, true);
		refreshScreen();
		menuBackground = Resources.loadImage("m_bg.png");
		refreshScreen();
		fontTitle = new BitmapFont(Resources.getInstance().loadBytes("DDerby_bigfont240.ajo"), 0, "DDerby_bigfont240");
		refreshScreen();
		fontMedium = new BitmapFont(Resources.getInstance().loadBytes("DDerby_mediumfont240.ajo"), 0, "DDerby_mediumfont240");
		refreshScreen();
		loadSplashAnim();
		refreshScreen();
		// Right bottom soft-key area with command 1.
		addObject(180, 640 - buttonSize, 180, buttonSize, 1, 1, -1, -1, -1, -1, -1);
		itemList = new PagedList();
		loadProgress = loadTotal;
		refreshScreen();
		menuLoaded = true;
		loading = false;
	}

	/**
	 * Drops the menu fonts and images before the play assets load, and clears menuLoaded so
	 * loadMenuResources runs again on return.
	 */
	public final void releaseMenuImages() {
		fontTitle = null;
		menuBackground = null;
		fontMedium = null;
		splashLogo = null;
		splashAnim = null;
		System.gc();
		menuLoaded = false;
	}

	/**
	 * With headsOnly, only the two head animations are swapped, in 5 steps; otherwise all play
	 * assets load, in 15. gameLoaded makes it a no-op, so nextRound clears it first. For headIndex
	 * 1 it loads head2.ajo as the next head and head1.ajo as the current.
	 */
	private void loadHeadScreen(boolean headsOnly) {
		if (gameLoaded) {
			return;
		}
		loading = true;
		loadTotal = headsOnly ? 5 : 15;
		loadProgress = 0;
		refreshScreen();
		if (headsOnly) {
			// The old head animations are dropped before the new ones load, so the two sets are
			// not referenced together.
			headNextAnim = null;
			headAnim = null;
			headRender = null;
			System.gc();
			refreshScreen();
		}
		// Moving the index first makes the loaded pair match titleIndex.
		advanceHead();
		byte[] nextHeadBytes = Resources.getInstance().loadBytes((new StringBuffer()).append("head").append(headIndex + 1).append(".ajo").toString());
		headNextAnim = new Animation(nextHeadBytes, 0, true);
		refreshScreen();
		byte[] headBytes = Resources.getInstance().loadBytes((new StringBuffer()).append("head").append(headIndex).append(".ajo").toString());
		headAnim = new Animation(headBytes, 0, true);
		headRender = new TimedRender(headAnim);
		refreshScreen();
		if (!headsOnly) {
			loadWordTable();
			refreshScreen();
			bgImage1 = Resources.loadImage("BG1.png");
			refreshScreen();
			fireAnim = new Animation(Resources.getInstance().loadBytes("fire.ajo"), 0, true);
			refreshScreen();
			bgImage3 = Resources.loadImage("BG3.png");
			refreshScreen();
			talk2Anim = new Animation(Resources.getInstance().loadBytes("talk2.ajo"), 0, true);
			refreshScreen();
			Resources.loadImage("n1.png");
			refreshScreen();

			Resources.loadImage("n2.png");
			refreshScreen();

			Resources.loadImage("n8.png");
			refreshScreen();

			talkAnim = new Animation(Resources.getInstance().loadBytes("talk1.ajo"), 0, true);
			talkRender = new TimedRender(talkAnim);
			refreshScreen();
			ballAnim = new Animation(Resources.getInstance().loadBytes("ball.ajo"), 0, true);
			ballRender = new TimedRender(ballAnim);
			refreshScreen();
			flyAnim = new Animation(Resources.getInstance().loadBytes("fly.ajo"), 0, true);
			refreshScreen();
			fontLarge = new BitmapFont(Resources.getInstance().loadBytes("bigfont240.ajo"), 0, "bigfont240");
			refreshScreen();

			new Animation(Resources.getInstance().loadBytes("n7.ajo"), 0, true);
			refreshScreen();
		}
		loadProgress = loadTotal;
		refreshScreen();
		gameLoaded = true;
		loading = false;
	}

	private void loadWordTable() {
		textData = new WordTable();
	}

	/**
	 * nextInt can be negative and % keeps the sign, so abs gives 0 to range-1: nextInt -7 with
	 * range 4 gives -3, then 3. Without Random it returns -1, which callers' switches treat as no
	 * match.
	 */
	private int randomInt(int range) {
		if (random != null) {
			return Math.abs(random.nextInt() % range);
		} else {
			return -1;
		}
	}

	/**
	 * Drops all play assets and clears gameLoaded so the next startGame loads everything again.
	 */
	public final void releaseGameResources() {
		ballAnim = null;
		ballRender = null;
		talkAnim = null;
		talkRender = null;
		flyAnim = null;
		bgImage3 = null;
		talk2Anim = null;
		headNextAnim = null;
		fireAnim = null;
		bgImage1 = null;
		headAnim = null;
		headRender = null;
		textData = null;
		fontLarge = null;
		System.gc();
		gameLoaded = false;
	}

	/**
	 * Mid.language is set first because prepareLanguage and the file name read it. The language's
	 * splash animation is reloaded so the menu title matches.
	 */
	private void loadLanguage(int language) {
		Mid.language = language;
		loading = true;
		loadTotal = 5;
		loadProgress = 0;
		refreshScreen();
		Mid.prepareLanguage();
		refreshScreen();
		strings = loadStrings((new StringBuffer()).append("lang").append(Mid.languageCodes[Mid.language]).append(".dat").toString());
		refreshScreen();
		loadSplashAnim();
		loadProgress = loadTotal;
		refreshScreen();
		loading = false;
	}

	/**
	 * For language -1 no file is loaded and splashAnim keeps its old value.
	 */
	private void loadSplashAnim() {
		if (Mid.language != -1) {
			byte[] splashBytes = Resources.getInstance().loadBytes((new StringBuffer()).append("splash").append(Mid.languageCodes[Mid.language]).append(".ajo").toString());
			splashAnim = new Animation(splashBytes, 0, true);
		}
	}

	/**
	 * Splits the file after each LF byte, which is safe for UTF-8 since that byte never occurs
	 * inside a multibyte character. It then drops a trailing CR LF and turns each '^' into a
	 * newline: "A^B\r\n" gives "A\nB". Any failure returns null.
	 */
	private static String[] loadStrings(String fileName) {
		try {
			byte[] fileBytes = Resources.getInstance().loadBytes(fileName);
			Vector vector = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(fileBytes);
			ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
			int read;
			// Split the file into lines, keeping the line feed
			while ((read = input.read()) != -1) {
				lineBytes.write(read);
				if (read == 10) {
					vector.addElement(new String(lineBytes.toByteArray(), "UTF-8"));
					lineBytes.reset();
				}
			}
			// Last line when the file does not end in LF.
			if (lineBytes.size() > 0) {
				vector.addElement(new String(lineBytes.toByteArray(), "UTF-8"));
			}
			String lines[] = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				lines[i] = (String) vector.elementAt(i);
				// A line ending in LF alone keeps that LF.
				if (lines[i].endsWith("\r\n")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 2);
				}
				lines[i] = replaceAll(lines[i], "^", "\n");
			}

			return lines;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Writes twenty zero-length entries, which loadSaveSlots reads back as twenty empty slots, and
	 * empties the array to match.
	 */
	private void clearSaveSlots() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (int i = 0; i < saveSlots.length; i++) {
				dataOutputStream.writeByte(0);
				dataOutputStream.write("".getBytes());
				saveSlots[i] = "";
			}
			Mid.saveRecord("sg_box", byteArrayOutputStream);
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Each entry is an unsigned length byte (0 to 255) plus that many UTF-8 bytes, and 0 leaves
	 * the slot empty. On any exception, such as a record with fewer than twenty entries, the
	 * record is rewritten empty.
	 */
	private void loadSaveSlots() {
		DataInputStream dataInputStream = Mid.openRecord("sg_box");
		try {
			// Cleared first so a read that stops partway leaves no text from before.
			for (int i = 0; i < saveSlots.length; i++) {
				saveSlots[i] = "";
			}

			int saveLen;
			for (int i = 0; i < saveSlots.length; i++) {
				if ((saveLen = dataInputStream.readUnsignedByte()) > 0) {
					byte saveSlot[] = new byte[saveLen];
					dataInputStream.read(saveSlot, 0, saveLen);
					saveSlots[i] = new String(saveSlot, "UTF-8");
				}
			}

			dataInputStream.close();
		} catch (Exception exception) {
			clearSaveSlots();
		}
	}

	/**
	 * Any exception while reading leaves helpShown at 0, so the help popup opens again.
	 */
	private static void loadHelpShown() {
		DataInputStream dataInputStream = Mid.openRecord("sgs_box");
		try {
			helpShown = dataInputStream.readByte();
			dataInputStream.close();
		} catch (Exception exception) {
			helpShown = 0;
		}
	}

	private static void saveHelpShown() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeByte(helpShown);
			Mid.saveRecord("sgs_box", byteArrayOutputStream);
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Stores the current choices into the given save slot
	private void recordChoice(int slot) {
		// When GameScreen.open returns 2 nothing is changed. Otherwise the slot is rebuilt from
		// the round's words, four words each followed by a space for languages 0 and 2 and three
		// words for 1, 3 and 4, and all twenty slots are rewritten.
		if (GameScreen.open(1, 0, strings[100].toCharArray(), null, fontMain, this, 3) == 2) {
			return;
		}
		saveSlots[slot] = "";
		switch (Mid.language) {
		case 0:
		case 2:
			for (int idx = 0; idx < 4; idx++) {
				saveSlots[slot] = saveSlots[slot] + choiceTexts[idx] + " ";
			}
			break;

		case 1:
		case 3:
		case 4:
			saveSlots[slot] = saveSlots[slot] + choiceTexts[0] + " " + choiceTexts[1] + " " + choiceTexts[2];
			break;

		// Other language values leave the slot empty.
		default:
			break;
		}

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (int i = 0; i < saveSlots.length; i++) {
				byte slotBytes[] = saveSlots[i].getBytes("UTF-8");
				// The length byte is the format loadSaveSlots reads back.
				dataOutputStream.writeByte(slotBytes.length);
				dataOutputStream.write(slotBytes);
			}
			Mid.saveRecord("sg_box", byteArrayOutputStream);
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Inserts the score into the stored top five and writes the list back
	private void recordScore(int score) {
		// One pass carries the displaced value down. With 50, 40, 30, 20, 10 and score 35, slot 2
		// takes 35 and carries 30, slot 3 takes 30 and carries 20, slot 4 takes 20, and 10 drops
		// out. showHighScores passes -1, which displaces no score of 0 or more, so the list is
		// only read.
		highScores = new int[5];
		try {
			DataInputStream dataInputStream = Mid.openRecord("sr_box");
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Without a stream, highScores stays all zeros and no record is written.
			if (dataInputStream != null) {
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = dataInputStream.readInt();
					if (score > highScores[i]) {
						int lower = highScores[i];
						highScores[i] = score;
						score = lower;
					}
					dataOutputStream.writeInt(highScores[i]);
				}
				dataInputStream.close();

				Mid.saveRecord("sr_box", byteArrayOutputStream);
			}
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * On return to the foreground: stops list motion, restarts the menu tune unless on the
	 * language list or loading, and drops queued input so stale presses don't fire.
	 */
	@Override
	public final void showNotify() {
		if (itemList != null) {
			itemList.direction = -1;
		}
		if (Mid.soundOn && screenState == 1 && menuState != 4 && !loading) {
			playMid(menuMidId, -1);
		}
		keyInput.reset();
		GameScreen.pendingScroll = -1;
		pointerInput.reset();
	}

	/**
	 * Stops the music. During play steps 0 to 5 it saves the step and opens the pause list (menu
	 * 11); steps 6, 7 and 8 are already lists and are left alone.
	 */
	@Override
	public final void hideNotify() {
		if (itemList != null) {
			itemList.direction = -1;
		}
		if (Mid.soundOn) {
			stopMid();
		}
		if (screenState == 2 && subState != 6 && subState != 7 && subState != 8) {
			savedSubState = subState;
			subState = 7;
			changeState((byte) 11, (byte) -1, 0);
		}
		GameScreen.pendingScroll = -1;
		keyInput.reset();
		pointerInput.reset();
	}

	/**
	 * Landscape test; paint and update both freeze the game while it holds.
	 */
	public static boolean isWider(int width, int height) {
		return width > height;
	}

	/**
	 * In landscape only strings[43] on black is drawn, once font and strings exist. If more than
	 * 2000 ms passed since the last paint, not counting the first paint or loading, a hide and
	 * show pair pauses play and restarts the music.
	 */
	public final void paint(Graphics g) {
		if (isWider(this.getWidth(), this.getHeight())) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (fontMain != null && strings != null) {
				fontMain.drawText(g, strings[43], 10, 10, this.getWidth() - 10, this.getHeight() - 10, 0);
			}
			return;
		}
		if (System.currentTimeMillis() - lastPaintTime > 2000L && lastPaintTime != -1L && !loading) {
			// Painting was stalled for a while: treat it as a pause and resume
			hideNotify();
			showNotify();
		}

		lastPaintTime = System.currentTimeMillis();
		paintScreen(g);
	}

	/**
	 * Order matters: the stopped loop, then the progress bar, then a popup each hide everything
	 * else.
	 */
	private void paintScreen(Graphics g) {
		if (!running) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 360, 640);
			return;
		}
		if (loading) {
			paintLoading(g);
			// Touch areas are cleared while loading, so taps made during the load find nothing.
			clearObjects();
			return;
		}
		if (popup != null) {
			popup.paint(g);
			return;
		}
		switch (screenState) {
		case 0:
			paintSplash(g);
			return;

		case 1:
			paintMenu(g);
			return;

		case 2:
			paintGameState(g);
			return;

		case 3:
			paintCredits(g);
			break;

		default:
			break;
		}
	}

	/**
	 * introReady is false while drawing and true afterwards, so the splash timer runs only once a
	 * frame has been drawn.
	 */
	private void paintSplash(Graphics g) {
		introReady = false;
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		switch (stepIndex) {
		case 0:
			g.setColor(0x111111);
			g.fillRect(0, 0, 360, 640);
			break;

		case 1:
			g.drawImage(splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
			g.setColor(0x111111);
			g.fillRect(0, 0, 360, 640);
			break;

		default:
			break;
		}
		introReady = true;
	}

	/**
	 * The title depends on menuState: language titles from Mid for 4, the animated splash for the
	 * main menu 0, otherwise strings[menuState].
	 */
	private void paintMenu(Graphics g) {
		drawBackground(g);
		g.setClip(0, 0, 360, 640);
		if (menuState == 4) {
			fontTitle.drawText(g, Mid.languageTitles[Mid.language], 0, 45, 360, 40, 3);
		} else if (menuState == 0) {
			splashAnim.paint(g, 0, System.currentTimeMillis(), 180, 0, 0, true);
		} else {
			fontTitle.drawString(g, strings[menuState], 180, 45, 17);
		}
		paintList(g, itemList);
		drawSoftKeys(g, hintFlags);
	}

	public static void drawBackground(Graphics g) {
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * In MIDP an anchor of 0 means top-left.
	 */
	private void drawBgImage(Graphics g) {
		g.drawImage(bgImage1, 0, 0, 0);
	}

	/**
	 * Title at y 64 with the body below it up to the soft keys: a line height of 30 gives a box
	 * from 94 with height 498. With an image, the image is centred at y 243 and the body sits in a
	 * fixed box from 384, 192 high. Arrows show only when there is a page on that side.
	 */
	private void paintCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		fontMain.drawString(g, credits[creditIndex].title.toUpperCase(), 180, 64, 3);
		int textY = 64 + fontMain.lineHeight;
		int textHeight = 640 - textY - 48;
		if (credits[creditIndex].image != null) {
			g.drawImage(credits[creditIndex].image, 180, 243, Graphics.HCENTER | Graphics.VCENTER);
			textY = 384;
			textHeight = 192;
		}
		fontMedium.drawText(g, credits[creditIndex].text.toUpperCase(), 2, textY, 356, textHeight, 17);
		if (Mid.creditsPaged) {
			if (creditIndex > 0) {
				drawArrow(g, 10, 320, 0xffffff, (byte) 1, 5);
			}
			if (creditIndex < credits.length - 1) {
				drawArrow(g, 350, 320, 0xffffff, (byte) 0, 5);
			}
		}
		drawSoftKeys(g, hintFlags);
	}

	// Blinking triangle; direction 1 points left
	private static void drawArrow(Graphics g, int x, int y, int color, byte direction, int arrowRadius) {
		// Draws columns of 2r-1, 2r-3 … 1 pixels, each starting one pixel lower and one column
		// further in the arrow direction, which forms a triangle; radius 5 gives 9, 7, 5, 3 and 1.
		// It shows only while frameStartTime % 1000 is above 500, about half of each second.
		int lineLength = (arrowRadius << 1) - 1;
		int step = 1;
		g.setColor(color);
		g.setClip(0, 0, 360, 640);
		if (direction == 1) {
			step = -1;
		}
		int lineY = y - arrowRadius;
		if (frameStartTime % 1000L > 500L) {
			while (lineLength > 0) {
				g.drawLine(x, lineY, x, (lineY + lineLength) - 1);
				lineLength -= 2;
				lineY++;
				x += step;
			}
		}
	}

	/**
	 * Chooses the right soft-key text from the Mid flags, then builds promoCount + 1 pages. The
	 * last page is the info page built here, and the rest come from Mid.getCreditEntry. loadTotal
	 * grows by the page count only when paging is on, since refreshScreen counts one step per
	 * page.
	 */
	private void loadCredits() {
		String text;
		if (Mid.showInfoOnStart) {
			if (Mid.linksEnabled) {
				text = strings[35];
			} else {
				text = strings[79];
			}
		} else if (Mid.infoOnExit) {
			text = strings[21];
		} else {
			text = strings[36];
		}
		footerText = text;
		loading = true;
		loadProgress = 0;
		loadTotal = 5;
		int entryCount = Mid.promoCount + 1;
		if (Mid.creditsPaged) {
			loadTotal += entryCount;
			refreshScreen();
		}
		credits = new CreditEntry[entryCount];
		credits[entryCount - 1] = new CreditEntry();
		credits[entryCount - 1].title = strings[19];
		if (!Mid.linksEnabled) {
			// Replaces the "$MGINFOURL" token with Mid.infoUrl.
			credits[entryCount - 1].text = replaceAll(strings[38], "$MGINFOURL", Mid.infoUrl);
		} else {
			if (Mid.linkMode.equals("off")) {
				credits[entryCount - 1].text = strings[40];
			} else {
				credits[entryCount - 1].text = strings[39];
			}
			if (!Mid.keepRunningAfterLink) {
				credits[entryCount - 1].text += strings[90];
			}
			credits[entryCount - 1].text += strings[91];
		}
		credits[entryCount - 1].url = Mid.infoUrl;
		refreshScreen();
		for (int idx = 0; idx < entryCount - 1; idx++) {
			credits[idx] = Mid.getCreditEntry(idx);
			refreshScreen();
		}

		creditIndex = 0;
		loading = false;
	}

	private static void clearCredits() {
		credits = null;
	}

	/**
	 * On the info pages the mask is ignored and the labels are fixed. Elsewhere the left key shows
	 * strings[34] for bit 1 (not in a menu without a popup) or strings[78] for bit 16. On the
	 * right the first set of 2, 4, 8, 32 and 64 wins, and bit 8 draws text only, with no button.
	 */
	public static void drawSoftKeys(Graphics g, int mask) {
		if (mask == -1) {
			return;
		}
		g.setClip(0, 0, 360, 640);
		fontMain.setStyle(0);
		if (screenState == 3 && popup == null) {
			if (Mid.linksEnabled) {
				g.drawImage(buttonLeft, 0, 640, Graphics.LEFT | Graphics.BOTTOM);
				fontMain.drawString(g, strings[25], 2 + buttonLeft.getWidth() / 2, 616, 3);
			}
			g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
			fontMain.drawString(g, footerText, 358 - buttonRight.getWidth() / 2, 616, 3);
			return;
		}
		if ((mask & 1) == 1) {
			if (screenState != 1 || popup != null) {
				g.drawImage(buttonLeft, 0, 640, Graphics.LEFT | Graphics.BOTTOM);
				fontMain.drawString(g, strings[34], 2 + buttonLeft.getWidth() / 2, 616, 3);
			}
		} else if ((mask & 16) == 16) {
			g.drawImage(buttonLeft, 0, 640, Graphics.LEFT | Graphics.BOTTOM);
			fontMain.drawString(g, strings[78], buttonLeft.getWidth() / 2, 616, 3);
		}
		if ((mask & 2) == 2) {
			g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
			fontMain.drawString(g, strings[35], 358 - buttonRight.getWidth() / 2, 616, 3);
		} else if ((mask & 4) == 4) {
			g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
			fontMain.drawString(g, strings[36], 358 - buttonRight.getWidth() / 2, 616, 3);
		} else if ((mask & 8) == 8) {
			fontMain.drawString(g, strings[37], 358, 616, 3);
		} else if ((mask & 32) == 32) {
			g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
			fontMain.drawString(g, strings[79], 358 - buttonRight.getWidth() / 2, 616, 3);
		} else if ((mask & 64) == 64) {
			g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
			fontMain.drawString(g, strings[21], 358 - buttonRight.getWidth() / 2, 616, 3);
		}
	}

	/**
	 * Frame 352x4 at y 634 with a black 350x2 inside, filled in proportion: 3 of 8 steps gives 3 *
	 * 350 / 8 = 131 pixels.
	 */
	private static void paintLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		if (fontMain != null && strings != null) {
			fontMain.drawString(g, strings[42], 180, 320, 3);
		}
		g.setColor(0xffff9900);
		g.fillRect(4, 634, 352, 4);
		g.setColor(0xff000000);
		g.fillRect(5, 635, 350, 2);
		g.setColor(0xffff9900);
		g.fillRect(5, 635, loadProgress * 350 / loadTotal, 2);
	}

	/**
	 * Draws rows firstVisible to lastVisible, starting at the list's scroll offset and moving down
	 * by each row's step. The main menu gets a lower, shorter clip for its title animation.
	 */
	private void paintList(Graphics g, PagedList list) {
		int itemPos = list.getScrollOffset();
		for (int idx = list.firstVisible; idx <= list.lastVisible; idx++) {
			if (menuState == 0) {
				g.setClip(PagedList.left, 180 + PagedList.border, PagedList.width, 412 - PagedList.border + 3);
			} else {
				g.setClip(PagedList.left, 40 + PagedList.border + 3, PagedList.width, 552 - PagedList.border + 3);
			}
			// Rows are highlighted only while the list is active.
			paintListItem(g, idx, itemPos, list.active ? idx == list.currentIndex : false);
			itemPos += PagedList.getItemStep(idx);
		}
		list.paint(g);
	}

	/**
	 * Styles 1 and 2 draw no rows; list.paint still draws the list itself.
	 */
	private void paintListItem(Graphics g, int idx, int itemPos, boolean selected) {
		switch (itemList.style) {
		case 0:
			paintSelectableItem(g, idx, itemPos, selected);
			return;

		case 1:
			return;

		case 2:
			return;

		case 3:
			paintScoreItem(g, idx, itemPos);
			return;

		case 4:
			paintHighlightItem(g, idx, itemPos, selected);
			break;

		default:
			break;
		}
	}

	/**
	 * Ticker: the offset grows 5 pixels per paint until the text's right end passes xPos, then
	 * resets to -(360 - xPos) so the text re-enters at the right edge. For xPos 66 that is -294,
	 * placing the text at x 360.
	 */
	private void paintScrollText(Graphics g, int idx, int xPos, int yPos) {
		textScroll = xPos + fontMain.charsWidth(saveSlots[idx].toCharArray()) - textScroll > 0 ? textScroll + 5 : -(360 - xPos);
		g.setClip(xPos, 0, 360 - xPos - 15, 640);
		fontMain.drawString(g, saveSlots[idx], xPos - textScroll, yPos, 20);
	}

	/**
	 * Row number, then the slot text, scrolling when selected, or strings[101] for an empty slot,
	 * then a separator line under the row.
	 */
	private void paintHighlightItem(Graphics g, int idx, int itemPos, boolean selected) {
		g.setClip(0, 0, 360, 640);
		if (selected) {
			g.setColor(0xff9900);
			g.fillRect(0, itemPos - 1, 360, fontMain.lineHeight + 2 + 6);
		}
		fontMain.drawString(g, (new StringBuffer()).append(idx + 1).append(".").toString(), 3, itemPos, 20);
		g.setClip(36, 0, 309, 640);
		if (selected && saveSlots[idx] != "") {
			paintScrollText(g, idx, 66, itemPos);
		} else if (saveSlots[idx] != null && saveSlots[idx] != "") {
			fontMain.drawString(g, saveSlots[idx], 66, itemPos, 20);
		} else {
			fontMain.drawString(g, strings[101], 66, itemPos, 20);
		}
		g.setColor(0x11111111);
		g.drawLine(36, itemPos + PagedList.itemSizes[idx] + 2, 324, itemPos + PagedList.itemSizes[idx] + 2);
	}

	/**
	 * Centred label; a selected row gets an orange bar and the icon left of the label at 180 -
	 * labelWidth/2 - iconWidth - 2. A 100-pixel label with a 20-pixel icon puts it at 108. The
	 * language list takes labels from Mid.languageNames.
	 */
	private void paintSelectableItem(Graphics g, int idx, int itemPos, boolean selected) {
		g.setClip(PagedList.left, PagedList.top, PagedList.width, PagedList.height + 6);

		if (selected) {
			g.setColor(0xff9900);
			g.fillRect(0, itemPos - 1, 360, fontMain.lineHeight + 2 + 6);
			int arrowX = (menuState == 4 ? 180 - fontMain.charsWidth(Mid.languageNames[currentItems[idx]].toCharArray()) / 2
					: 180 - fontMain.charsWidth(strings[currentItems[idx]].toCharArray()) / 2) - iconAnim.getFrameWidth(0) - 2;
			iconAnim.paint(g, 0, System.currentTimeMillis(), arrowX, itemPos + iconAnim.getFrameHeight(0) / 2, 0, true);
		}
		fontMain.setStyle(1);
		if (menuState == 4) {
			fontMain.drawString(g, Mid.languageNames[currentItems[idx]], 180, itemPos, 17);
		} else {
			fontMain.drawString(g, strings[currentItems[idx]], 180, itemPos, 17);
		}
	}

	/**
	 * Rank and score, one row per entry of highScores.
	 */
	private void paintScoreItem(Graphics g, int idx, int itemPos) {
		fontMain.drawString(g, (new StringBuffer()).append(idx + 1).append(".   ").append(highScores[idx]).toString(), 36, itemPos, 20);
		g.setColor(0x11111111);
		g.drawLine(36, itemPos + PagedList.itemSizes[idx] + 2, 324, itemPos + PagedList.itemSizes[idx] + 2);
	}

	private static void drawPauseButton(Graphics g) {
		g.drawImage(buttonRight, 360, 640, Graphics.RIGHT | Graphics.BOTTOM);
		fontMain.drawString(g, strings[11], 358 - buttonRight.getWidth() / 2, 616, 3);
	}

	/**
	 * Steps 0 to 5 draw a scene and return. Steps 6, 7 and 8 draw a heading, then fall through to
	 * the list and soft keys.
	 */
	private void paintGameState(Graphics g) {
		switch (subState) {
		case 0:
			drawBgImage(g);
			paintRun(g);
			headAnim.paint(g, 0, System.currentTimeMillis(), 90, 431, 0, true);
			talk2Anim.paint(g, 0, System.currentTimeMillis(), 180, 640 - buttonRight.getHeight() - 2, 0, true);
			fontMain.drawText(g, strings[titleIndex], 30, 640 - talk2Anim.getFrameHeight(0) - buttonRight.getHeight(), 300, talk2Anim.getFrameHeight(0), 3);
			drawPauseButton(g);
			return;

		case 1:
			drawBgImage(g);
			// While the talk render is unfinished, the head plays sequence 1, and the talk bubble
			// is drawn only on paints where the head's paintFrames returns -1. The text appears
			// once the talk render has finished.
			if (!talkRender.isFinished()) {
				if (-1 == headRender.paintFrames(g, 1, System.currentTimeMillis(), 90, 431, 0, false)) {
					talkRender.paint(g, 0, System.currentTimeMillis(), 84, 400, false);
				}
			} else {
				headAnim.paint(g, 3, System.currentTimeMillis(), 90, 431, 0, true);
				talkRender.paint(g, 0, System.currentTimeMillis(), 84, 400, false);
				if (choiceBase == 60) {
					fontMain.drawText(g, strings[85], 149, 75, 172, 300, 3);
				} else if (choiceBase == 68) {
					fontMain.drawText(g, strings[87], 149, 75, 172, 300, 3);
				} else {
					fontMain.drawText(g, strings[choiceBase], 149, 75, 172, 300, 3);
				}
			}
			drawPauseButton(g);
			return;

		case 2:
			drawBgImage(g);
			headAnim.paint(g, 4, System.currentTimeMillis(), 90, 431, 0, true);
			talkRender.paint(g, 0, System.currentTimeMillis(), 84, 400, false);
			if (choiceBase + 1 == 61) {
				fontMain.drawText(g, strings[86], 145, 75, 180, 300, 3);
			} else if (choiceBase + 1 == 69) {
				fontMain.drawText(g, strings[88], 145, 75, 180, 300, 3);
			} else {
				fontMain.drawText(g, strings[choiceBase + 1], 145, 75, 180, 300, 3);
			}
			drawPauseButton(g);
			return;

		case 3:
			drawBgImage(g);
			headAnim.paint(g, 5, System.currentTimeMillis(), 90, 431, 0, true);
			talkRender.paint(g, 0, System.currentTimeMillis(), 84, 400, false);
			if (choiceBase + 2 == 70) {
				fontMain.drawText(g, strings[89], 145, 75, 180, 300, 3);
			} else {
				fontMain.drawText(g, strings[choiceBase + 2], 145, 75, 180, 300, 3);
			}
			drawPauseButton(g);
			return;

		case 4:
			g.drawImage(bgImage3, 180, 640, Graphics.BOTTOM | Graphics.HCENTER);
			paintFire(g);
			fireAnim.paint(g, 0, System.currentTimeMillis(), 180, 640, 0, true);
			headNextAnim.paint(g, 0, System.currentTimeMillis(), 180, 640, 0, true);
			fontLarge.drawText(g, strings[choiceBase + 3], 0, 0, 360, 320, 3);
			paintBlink(g);
			return;

		case 5:
			// Easy mode draws talk sequence 2 straight from talkAnim instead of the timed render.
			if (gameMode == modeEasy) {
				drawBgImage(g);
				headAnim.paint(g, 6, System.currentTimeMillis(), 90, 431, 0, true);
				talkAnim.paint(g, 2, System.currentTimeMillis(), 84, 400, 0, false);
				fontMain.drawText(g, strings[57], 145, 80, 180, fontMain.lineHeight * 2 + fontMain.lineGap * 2, 3);
				paintChoices(g);
				drawPauseButton(g);
				return;
			}
			drawBgImage(g);
			headAnim.paint(g, 6, System.currentTimeMillis(), 90, 431, 0, true);
			talkRender.paint(g, 0, System.currentTimeMillis(), 84, 400, false);
			fontMain.drawText(g, strings[57], 145, 80, 180, fontMain.lineHeight * 2 + fontMain.lineGap * 2, 3);
			paintChoices(g);
			drawPauseButton(g);
			return;

		case 6:
			g.setColor(0);
			g.fillRect(0, 0, 360, 640);
			fontMain.drawText(g, strings[55], 0, 0, 360, 320, 3);
			break;

		case 7:
			g.setColor(0x111111);
			g.fillRect(0, 0, 360, 640);
			clearScreen(g);
			fontMain.drawText(g, strings[menuState], 0, 0, 360, 40, 3);
			break;

		case 8:
			g.setColor(0x111111);
			g.fillRect(0, 0, 360, 640);
			fontMain.drawText(g, strings[menuState], 0, 0, 360, 40, 3);
			break;

		default:
			return;
		}
		paintList(g, itemList);
		drawSoftKeys(g, hintFlags);
	}

	private void paintRun(Graphics g) {
		if (runKind == 0) {
			paintBall(g);
			return;
		}
		if (runKind == 1) {
			paintFlyer(g);
		}
	}

	/**
	 * Callers divide the result by 10000 and add 100 to get the flyer's y.
	 */
	private static int sineValue(int angle) {
		return 40 * Trig.sin(angle + 200);
	}

	/**
	 * Moves 5 pixels per paint. Once wholly past the far edge it picks a new path, which may be
	 * the ball. Moving left uses a phase shifted by 200 and sequence 1.
	 */
	private void paintFlyer(Graphics g) {
		if (flyDirection == 0) {
			if (flyX > 360 + flyAnim.getFrameWidth(0)) {
				pickBallPath();
				return;
			}
			flyX += 5;
			flyY = sineValue(flyX) / 10000 + 100;
			flyAnim.paint(g, 0, System.currentTimeMillis(), flyX, flyY, 0, true);
			return;
		}
		if (flyX < 0 - flyAnim.getFrameWidth(0)) {
			pickBallPath();
			return;
		}
		flyX -= 5;
		flyY = sineValue(flyX + 200) / 10000 + 100;
		flyAnim.paint(g, 1, System.currentTimeMillis(), flyX, flyY, 0, true);
	}

	// The ball rolls in to the centre, plays its animation there, then rolls out to the right
	private void paintBall(Graphics g) {
		// Rolling in, it draws sequence 3 and clamps x to 180. At 180 it plays the runLane
		// sequence, and when paintFrames returns -1 x moves to 177, so that sequence is not
		// started again. Once the render is finished it rolls right with sequence 4 until past 360
		// plus its width.
		if (ballRender.isFinished()) {
			ballX += ballStep;
			ballAnim.paint(g, 4, System.currentTimeMillis(), ballX, 402, 0, true);
			if (ballX > 360 + ballAnim.getFrameWidth(0)) {
				pickBallPath();
				return;
			}
		} else {
			if (ballX > 180) {
				ballAnim.paint(g, 3, System.currentTimeMillis(), ballX, 402, 0, true);
				ballX -= ballStep;
				if (ballX < 180) {
					ballX = 180;
				}
			} else if (ballX == 180
					&& -1 == ballRender.paintFrames(g, runLane, System.currentTimeMillis(), ballX, 402, 0, false)) {
				ballX = ballX - ballStep;
			}
		}
	}

	/**
	 * Angles 0 to 359. Quadrants 1 and 3 (90 to 179, 270 to 359) get length -50 and the others 50,
	 * and each start point lies within 50 pixels of (180, 480).
	 */
	private void initFireArrays() {
		for (int idx = 0; idx < 50; idx++) {
			fireAngle[idx] = randomInt(360);
			if (fireAngle[idx] / 90 != 1 && fireAngle[idx] / 90 != 3) {
				fireSpeed[idx] = 50;
			} else {
				fireSpeed[idx] = -50;
			}
			fireKind[idx] = (byte) randomInt(2);
			fireStart[idx] = Trig.offsetPoint(180, 480, fireAngle[idx], randomInt(50));
		}
	}

	/**
	 * Each paint draws every line from its start over its current length, then moves the start 20
	 * pixels along its angle (-20 in quadrants 1 and 3) and grows the length by 10 in the same
	 * sign. When the start passes the screen edge tested for its quadrant, it respawns 50 pixels
	 * from (180, 480) with length -50.
	 */
	private void paintFire(Graphics g) {
		for (int idx = 0; idx < 50; idx++) {
			fireEnd[idx] = Trig.offsetPoint(fireStart[idx][0], fireStart[idx][1], fireAngle[idx], fireSpeed[idx]);
			if (fireKind[idx] == 0) {
				g.setColor(0x2f5f7f);
			} else {
				g.setColor(0x1e3d51);
			}
			g.drawLine(fireStart[idx][0], fireStart[idx][1], fireEnd[idx][0], fireEnd[idx][1]);
			if (fireAngle[idx] / 90 != 1 && fireAngle[idx] / 90 != 3) {
				fireStart[idx] = Trig.offsetPoint(fireStart[idx][0], fireStart[idx][1], fireAngle[idx], 20);
				fireSpeed[idx] += 10;
			} else {
				fireStart[idx] = Trig.offsetPoint(fireStart[idx][0], fireStart[idx][1], fireAngle[idx], -20);
				fireSpeed[idx] -= 10;
			}
			switch (fireAngle[idx] / 90) {
			case 0:
				if (fireStart[idx][0] > 360 || fireStart[idx][1] < 0) {
					fireOut = true;
				}
				break;

			case 1:
				if (fireStart[idx][0] < 0 || fireStart[idx][1] < 0) {
					fireOut = true;
				}
				break;

			case 2:
				if (fireStart[idx][0] < 0 || fireStart[idx][1] > 640) {
					fireOut = true;
				}
				break;

			case 3:
				if (fireStart[idx][0] > 360 || fireStart[idx][1] > 640) {
					fireOut = true;
				}
				break;

			default:
				break;
			}
			if (fireOut) {
				fireStart[idx] = Trig.offsetPoint(180, 480, fireAngle[idx], 50);
				fireSpeed[idx] = -50;
				fireOut = false;
			}
		}
	}

	// Texts wider than the box scroll as two copies following each other
	private void drawChoiceText(Graphics g, int idx, int xPos, int yPos) {
		// Text that fits in 172 pixels is centred on xPos (choiceX 235 is the middle of the box
		// from 149 to 321). Wider text moves left 4 pixels per paint, and copy A restarts at
		// offset 90 once its right end passes 145 - width/2 - 6 spacings. Copy B follows one width
		// plus a six-spacing gap behind.
		int txtWidth;
		if ((txtWidth = fontMain.charsWidth(choiceTexts[idx].toCharArray())) > 172) {
			g.setClip(149, 75, 172, 300);
			if (xPos + txtWidth + choiceScrollA[idx] < 145 - txtWidth / 2 - fontMain.charSpacing * 6) {
				choiceScrollA[idx] = 90;
			} else {
				choiceScrollA[idx] = choiceScrollA[idx] - 4;
			}
			fontMain.drawString(g, choiceTexts[idx], xPos + choiceScrollA[idx], yPos, 20);
			if (xPos + txtWidth + choiceScrollB[idx] + txtWidth + fontMain.charSpacing * 6 < 145 - txtWidth / 2 - fontMain.charSpacing * 6) {
				choiceScrollB[idx] = 90 - txtWidth - fontMain.charSpacing * 6;
			} else {
				choiceScrollB[idx] = choiceScrollB[idx] - 4;
			}
			fontMain.drawString(g, choiceTexts[idx], xPos + choiceScrollB[idx] + txtWidth + fontMain.charSpacing * 6, yPos, 20);
			g.setClip(0, 0, 360, 640);
			return;
		}
		fontMain.drawString(g, choiceTexts[idx], xPos, yPos, 17);
	}

	// Reveals one choice line every half second
	private void paintChoices(Graphics g) {
		// Row n sits at 140 + n * (lineHeight + lineGap). Languages 0 and 2 show four rows and 1,
		// 3 and 4 show three; half a second after the last row the prompt, left soft key and
		// allShown follow. Other language values draw nothing and never set allShown.
		int yOffset = fontMain.lineHeight + fontMain.lineGap;
		switch (Mid.language) {
		case 0:
		case 2:
			if (System.currentTimeMillis() - sequenceTime > 500L) {
				drawChoiceText(g, 0, choiceX, 140 + yOffset);
			}
			if (System.currentTimeMillis() - sequenceTime > 1000L) {
				drawChoiceText(g, 1, choiceX, 140 + yOffset * 2);
			}
			if (System.currentTimeMillis() - sequenceTime > 1500L) {
				drawChoiceText(g, 2, choiceX, 140 + yOffset * 3);
			}
			if (System.currentTimeMillis() - sequenceTime > 2000L) {
				drawChoiceText(g, 3, choiceX, 140 + yOffset * 4);
			}
			if (System.currentTimeMillis() - sequenceTime > 2500L) {
				break;
			}
			return;

		case 1:
		case 3:
		case 4:
			if (System.currentTimeMillis() - sequenceTime > 500L) {
				drawChoiceText(g, 0, choiceX, 140 + yOffset);
			}
			if (System.currentTimeMillis() - sequenceTime > 1000L) {
				drawChoiceText(g, 1, choiceX, 140 + yOffset * 2);
			}
			if (System.currentTimeMillis() - sequenceTime > 1500L) {
				drawChoiceText(g, 2, choiceX, 140 + yOffset * 3);
			}
			if (System.currentTimeMillis() - sequenceTime > 2000L) {
				break;
			}
			return;

		default:
			return;
		}
		paintChoicesBlink(g);
		allShown = true;
	}

	private void paintBlink(Graphics g) {
		// strings[46] shows during the second half of each second since sequenceTime.
		if ((System.currentTimeMillis() - sequenceTime) % 1000L >= 500L) {
			fontMain.drawString(g, strings[46], 180, 6, 17);
		}
	}

	private void paintChoicesBlink(Graphics g) {
		// Mask 16 is the left key with strings[78].
		drawSoftKeys(g, 16);
		paintBlink(g);
	}

	public static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
	}

	/**
	 * Advances gameTime even in landscape. There it only makes sure strings and the main font
	 * exist for the landscape message, pauses play and stops the splash or menu tune. Language -1
	 * is set to 0 just long enough to load strings, so the language list still appears later.
	 */
	private void update() {
		gameTime += FRAME_DELAY_MS;
		if (isWider(this.getWidth(), this.getHeight())) {
			if (strings == null) {
				if (Mid.language == -1) {
					Mid.language = 0;
					loadLanguage(Mid.language);
					Mid.language = -1;
				} else {
					loadLanguage(Mid.language);
				}
			}
			if (fontMain == null) {
				fontMain = new BitmapFont(Resources.getInstance().loadBytes("DDerby_big.ajo"), 0, "DDerby_big");
			}
			if (screenState == 2) {
				// Runs on every landscape update during play, but acts only once because the step
				// becomes 7.
				hideNotify();
			}
			if (screenState == 1 || screenState == 0) {
				SoundManager.getInstance().stop();
				pendingRestart = true;
			}
			return;
		}
		// Input is handled before the screen logic, so a tap acts in the same step.
		processPointer();
		processKeys();
		switch (screenState) {
		case 0:
			updateStart();
			if (pendingRestart) {
				playMid(menuMidId, -1);
				pendingRestart = false;
			}
			return;

		case 1:
			updateList();
			if (pendingAdvance) {
				itemList.scrollMode = 1;
				pendingAdvance = false;
				itemList.direction = -1;
			}
			if (pendingRestart) {
				playMid(menuMidId, -1);
				pendingRestart = false;
			}
			return;

		case 2:
			switch (subState) {
			case 4:
				// The fire step moves on to the choice step by itself after 5000 ms and stops its
				// tune.
				if (System.currentTimeMillis() - sequenceTime > 5000L) {
					sequenceTime = System.currentTimeMillis();
					subState++;
					stopMid();
				}
				break;

			default:
				break;
			}
			// List steps 6, 7 and 8, like the splash and menu, return here and do not rebuild
			// touch areas.
			if (subState != 7 && subState != 8 && subState != 6) {
				break;
			}
			return;

		case 3:
			break;

		default:
			return;
		}
		setupButtons();
	}

	private static void advanceStep(int steps) {
		stateTimestamp = gameTime;
		stepIndex += steps;
	}

	/**
	 * Step 1 waits until the splash has been drawn and 3000 ms of gameTime have passed. Step 2
	 * loads everything and opens the language list (4) when no language is set, otherwise menu 5,
	 * whose items 25 and 26 turn sound on or off.
	 */
	private void updateStart() {
		switch (stepIndex) {
		case 0:
			loadSplash();
			advanceStep(1);
			return;

		case 1:
			if (introReady && gameTime - stateTimestamp > 3000L) {
				advanceStep(1);
				return;
			}
			break;

		case 2:
			releaseSplash();
			loadGameResources();
			loadMenuResources();
			byte firstMenu;
			if (Mid.language != -1) {
				loadLanguage(Mid.language);
				firstMenu = 5;
			} else {
				// A language is needed to load strings; the language list is still shown.
				Mid.language = 0;
				loadLanguage(Mid.language);
				firstMenu = 4;
			}
			changeState(firstMenu, (byte) 1, 0);
			screenState = 1;
			break;

		default:
			break;
		}
	}

	private void updateList() {
		itemList.tick(gameTime);
	}

	private static void setScreenState(byte state) {
		screenState = state;
	}

	// Starts the step's timed drawing on the System.currentTimeMillis clock that it reads; time is
	// on the gameTime clock and is not used
	private void setSubState(byte state, long time) {
		// The first play step therefore starts its timers from the moment of this call.
		subState = state;
		sequenceTime = System.currentTimeMillis();
	}

	private void changeState(byte state, byte flags, int style) {
		changeState(state, flags, style, false);
	}

	/**
	 * Pushes the current menu when the new state differs and the new flags have bit 4, or when
	 * forced. In play, entering 11, 12 or 14 pushes nothing, and going to menu 0 empties the
	 * stack. Rows are lineHeight tall, except that row 5 of a seven-row style-1 list is a
	 * quarter-height spacer. Style 4 always has 20 rows, one per save slot.
	 */
	private void changeState(byte newState, byte newFlags, int style, boolean force) {
		if (newState == 0) {
			savedStateCount = -1;
		}
		if (force || newState != menuState && (newFlags & 4) == 4 && (screenState != 2 || newState != 11 && newState != 14 && newState != 12)) {
			saveState();
		}
		menuState = newState;
		hintFlags = newFlags;
		int itemCount;
		if (style == 4) {
			loadItems();
			itemCount = 20;
		} else {
			loadItems();
			// The score list (style 3) has a row for each high score, its item table none
			itemCount = style == 3 ? highScores.length : currentItems.length;
		}
		int pixelInc = fontMain.lineHeight;
		int itemHeights[] = new int[itemCount];
		for (int idx = 0; idx < itemCount; idx++) {
			if (idx == 5 && itemCount == 7 && style == 1) {
				itemHeights[idx] = pixelInc / 4;
			} else {
				itemHeights[idx] = pixelInc;
			}
		}

		itemList.setup(style, listBounds, itemHeights, 8, true, 1);
	}

	/**
	 * Pops the top record and rebuilds the list with its saved selection and offset; callers check
	 * savedStateCount >= 0 first. With toMainMenu it goes to menu 0 instead, which empties the
	 * stack.
	 */
	private void restoreState(int style, boolean toMainMenu) {
		if (!toMainMenu) {
			int index = savedStateCount * 10;
			menuState = savedStateBuffer[index++];
			hintFlags = savedStateBuffer[index++];
			itemList.currentIndex = readInt(savedStateBuffer, index);
			itemList.offset = readInt(savedStateBuffer, index + 4);
			savedStateCount--;
			loadItems();
			itemList.setUniform(style, listBounds, currentItems.length, fontMain.lineHeight, 8, true, 1, itemList.currentIndex, itemList.offset);
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	/**
	 * Menus 4 and 14 build their items; the rest come from menuItemTable. The list area is y 180
	 * to 598 on the main menu, 100 to 572 for save slots, and 40 to 592 elsewhere.
	 */
	private void loadItems() {
		short items[];
		switch (menuState) {
		case 4:
			items = Mid.languageItems;
			break;

		case 14:
			items = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
			break;

		default:
			items = menuItemTable[menuState];
			break;
		}
		currentItems = items;
		switch (menuState) {
		case 0:
			listBounds[0] = 0;
			listBounds[1] = 180;
			listBounds[2] = 360;
			listBounds[3] = 418;
			break;

		case 14:
			listBounds[0] = 0;
			listBounds[1] = 100;
			listBounds[2] = 360;
			listBounds[3] = 472;
			break;

		default:
			listBounds[0] = 0;
			listBounds[1] = 40;
			listBounds[2] = 360;
			listBounds[3] = 552;
			break;
		}
	}

	// Pushes the current menu, flags and list position onto a stack of at most ten entries
	private void saveState() {
		// When all ten records are used the push is dropped, so the ten oldest are kept. The third
		// push writes bytes 20 to 29.
		if (savedStateCount >= 9) {
			return;
		}
		savedStateCount++;

		int idx = savedStateCount * 10;
		savedStateBuffer[idx++] = menuState;
		savedStateBuffer[idx++] = hintFlags;
		writeInt(savedStateBuffer, idx, itemList.currentIndex);
		writeInt(savedStateBuffer, idx + 4, itemList.offset);
	}

	/**
	 * Big-endian: 0x01020304 is stored as 1, 2, 3, 4.
	 */
	private static void writeInt(byte buffer[], int offset, int value) {
		buffer[offset] = (byte) ((value & 0xFF000000) >> 24);
		buffer[offset + 1] = (byte) ((value & 0xFF0000) >> 16);
		buffer[offset + 2] = (byte) ((value & 0xFF00) >> 8);
		buffer[offset + 3] = (byte) (value & 0xFF);
	}

	private static int readInt(byte buffer[], int offset) {
		int value = 0;
		// Masking with 0xFF undoes sign extension, so the byte 0xFF adds 255, not -1.
		value = value | (buffer[offset] & 0xFF) << 24;
		value = value | (buffer[offset + 1] & 0xFF) << 16;
		value = value | (buffer[offset + 2] & 0xFF) << 8;
		value = value | (buffer[offset + 3] & 0xFF);
		return value;
	}

	/**
	 * Always stops the current tune first, so two never overlap; with sound off it stays silent.
	 */
	public final void playMid(int resId, int repeat) {
		stopMid();
		if (Mid.soundOn) {
			SoundManager.getInstance().play(resId, repeat);
		}
	}

	public static void stopMid() {
		SoundManager.getInstance().stop();
	}

	/**
	 * loadHeadScreen must run before resetRound, which resets the ball, head and talk renders it
	 * creates. Easy mode starts at the choice step 5, hard mode at step 0.
	 */
	private void startGame() {
		stopMid();
		releaseMenuImages();
		loadHeadScreen(false);
		setScreenState((byte) 2);
		if (gameMode == modeEasy) {
			setSubState((byte) 5, gameTime);
		} else {
			setSubState((byte) 0, gameTime);
		}
		resetRound();
		playMid(indirectMidId, -1);
	}

	/**
	 * Clearing gameLoaded lets loadHeadScreen(true) swap in the next heads while the other play
	 * assets stay loaded.
	 */
	private void nextRound() {
		gameLoaded = false;
		stopMid();
		loadHeadScreen(true);
		setScreenState((byte) 2);
		if (gameMode == modeEasy) {
			setSubState((byte) 5, gameTime);
		} else {
			setSubState((byte) 0, gameTime);
		}
		resetRound();
		playMid(indirectMidId, -1);
	}

	/**
	 * Key and pointer callbacks only queue input; the loop thread handles it in update.
	 */
	public final void keyPressed(int key) {
		keyInput.pressKey(key);
	}

	public final void keyReleased(int key) {
		keyInput.releaseKey(key);
	}

	public final void pointerPressed(int x, int y) {
		pointerInput.press(x, y);
	}

	public final void pointerReleased(int x, int y) {
		pointerInput.release(x, y);
	}

	/**
	 * Drag events are not queued.
	 */
	public final void pointerDragged(int x, int y) {
	}

	/**
	 * Copies the touch area found for the pointer into selectedObject when it is enabled.
	 */
	public final void handlePointer(int x, int y, boolean pointerEvent, byte pointerType) {
		int object;
		// A disabled area (field 5 not 1) is ignored, so selectedObject keeps its previous
		// contents.
		if ((object = findButton(x, y, pointerEvent, pointerType)) != -1 && objectTable[object + 5] == 1) {
			for (int i = 0; i < selectedObject.length; i++) {
				selectedObject[i] = objectTable[object + i];
			}
		}
	}

	/**
	 * Returns the base index of the first match, or -1. A pointerEvent with type 0 or 1 finds the
	 * first area with command 31 or 32 wherever it lies. Otherwise it hit-tests half-open
	 * rectangles, skipping free slots and 31 and 32: width 162 from x 0 covers x 161 but not 162.
	 */
	private static int findButton(int pX, int pY, boolean pointerEvent, byte pointerType) {
		int object = -1;
		for (int idx = 0; idx < objectTable.length && object == -1; idx += 11) {
			if (pointerEvent && pointerType == 0) {
				object = objectTable[idx + 4] == 31 ? idx : -1;
			} else if (pointerEvent && pointerType == 1) {
				object = objectTable[idx + 4] == 32 ? idx : -1;
			} else {
				object = pX >= objectTable[idx] && pX < objectTable[idx] + objectTable[idx + 2]
						&& pY >= objectTable[idx + 1] && pY < objectTable[idx + 1] + objectTable[idx + 3]
						&& objectTable[idx + 4] != -1 && objectTable[idx + 4] != 31
						&& objectTable[idx + 4] != 32 ? idx : -1;
			}
		}
		return object;
	}

	/**
	 * Stores a touch area in the first free slot of the object table.
	 */
	public static boolean addObject(int x, int y, int width, int height, int command, int enabled, int arg1, int arg2, int arg3,
			int arg4, int arg5) {
		// Returns false when all fifteen slots are taken. Identical areas can be added twice;
		// findButton returns the earlier one.
		boolean created = false;
		for (int idx = 0; idx < objectTable.length && !created; idx += 11) {
			if (objectTable[idx + 4] == -1) {
				created = true;
				objectTable[idx + 0] = x;
				objectTable[idx + 1] = y;
				objectTable[idx + 2] = width;
				objectTable[idx + 3] = height;
				objectTable[idx + 4] = command;
				objectTable[idx + 5] = enabled;
				objectTable[idx + 6] = arg1;
				objectTable[idx + 7] = arg2;
				objectTable[idx + 8] = arg3;
				objectTable[idx + 9] = arg4;
				objectTable[idx + 10] = arg5;
			}
		}
		return created;
	}

	public static void clearObjects() {
		for (int idx = 0; idx < objectTable.length; idx++) {
			objectTable[idx] = -1;
		}
	}

	/**
	 * Commands 0 to 7 push key-down characters 0 to 6 and tab, handled on the next processKeys.
	 * Command 8 opens the menu given in arg1 with flags arg2 and style arg3, and 31 and 32 move
	 * the list or page a scrollable popup. Commands 34 to 53 write save slots 0 to 19 in the save
	 * step only, and 60 and 61 set the popup cursor before selecting.
	 */
	public final void handleCommand(int command, int arg1, int arg2, int arg3, int arg4, int arg5) {
		switch (command) {
		case 0:
			// In a menu without a popup, the left soft key has no label and command 0 does
			// nothing.
			if (screenState == 1 && popup == null) {
				return;
			}
			keyInput.push((byte) 0, '\0');
			itemList.drawItems();
			return;

		case 1:
			keyInput.push((byte) 0, '\001');
			itemList.drawItems();
			return;

		case 2:
			keyInput.push((byte) 0, '\002');
			return;

		case 3:
			keyInput.push((byte) 0, '\003');
			return;

		case 4:
			keyInput.push((byte) 0, '\004');
			return;

		case 5:
			keyInput.push((byte) 0, '\005');
			return;

		case 6:
			keyInput.push((byte) 0, '\006');
			return;

		case 7:
			keyInput.push((byte) 0, '\t');
			return;

		case 8:
			changeState((byte) arg1, (byte) arg2, arg3);
			return;

		case 9:
			enableSound();
			return;

		case 10:
			disableSound();
			return;

		case 11:
			showHelp();
			itemList.drawItems();
			return;

		case 12:
			showWarning();
			itemList.drawItems();
			return;

		case 13:
			showAbout();
			itemList.drawItems();
			return;

		case 16:
			showHighScores();
			itemList.drawItems();
			return;

		case 17:
			switchTo(modeHard);
			return;

		case 18:
			startFromMenu();
			return;

		case 19:
			startFromCommand();
			return;

		case 20:
			resumeSubState();
			return;

		case 21:
			if (GameScreen.open(1, 0, strings[44].toCharArray(), null, fontMain, this, 3) == 1) {
				returnToMenu();
				return;
			}
			return;

		case 22:
			openCredits();
			itemList.drawItems();
			return;

		case 27:
			showExit();
			itemList.drawItems();
			return;

		case 28:
			selectLanguage(arg4);
			return;

		case 31:
			if (popup == null) {
				itemList.advance(gameTime, arg5);
				itemList.advance(gameTime, arg5);
				itemList.advance(gameTime, -1);
				return;
			}
			if (popup.isScrollable) {
				popup.pageUp();
				return;
			}
			return;

		case 32:
			if (popup == null) {
				itemList.advance(gameTime, arg5);
				itemList.advance(gameTime, arg5);
				itemList.advance(gameTime, -1);
				return;
			}
			if (popup.isScrollable) {
				popup.pageDown();
				return;
			}
			return;

		case 33:
			showSaveSlots();
			return;

		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			if (screenState == 2 && subState == 8) {
				recordChoice(command - 34);
				return;
			}
			return;

		case 55:
			nextRound();
			return;

		case 56:
			returnToMenu();
			return;

		case 57:
			startNewGame();
			return;

		case 58:
			startHardGame();
			return;

		case 59:
			switchTo(modeEasy);
			return;

		case 60:
			keyInput.push((byte) 0, '\002');
			if (popup != null) {
				popup.cursor = 0;
			}
			return;

		case 61:
			keyInput.push((byte) 0, '\002');
			if (popup != null) {
				popup.cursor = 1;
			}
			return;

		default:
			return;
		}
	}

	/**
	 * Handles touch events and maps them onto the touch areas.
	 */
	private void processPointer() {
		// Value 0 moves the highlight to the touched row without running it. Value 1 runs the
		// touched area's command unless eight or more value-2 events came first. Value 2, in lists
		// only, highlights, then looks for a 31 or 32 area by whether y grew or shrank since the
		// last event, and runs it.
		if (pointerInput == null || loading) {
			return;
		}
		while (pointerInput.hasEvents) {
			pointerInput.poll();
			int shift = 0;
			// Shifts some mapped rows down by one when Mid.shiftPointerItems is set.
			if (Mid.shiftPointerItems) {
				shift++;
			}
			switch (pointerInput.value) {
			case 0:
				handlePointer(pointerInput.x, pointerInput.y, false, (byte) 2);
				applyMenuCommand(selectedObject[4], shift);
				lastPointerY = pointerInput.y;
				pointerInput.x = -1;
				pointerInput.y = -1;
				break;

			case 1:
				if (tapCount < 8) {
					handlePointer(pointerInput.x, pointerInput.y, false, (byte) 2);
					applyCommand();
				}
				pointerInput.value = -1;
				lastPointerY = pointerInput.y;
				pointerInput.x = -1;
				pointerInput.y = -1;
				tapCount = 0;
				break;

			case 2:
				if (screenState == 1 || subState == 7 || subState == 8) {
					handlePointer(pointerInput.x, pointerInput.y, false, (byte) 2);
					applyMenuCommand(selectedObject[4], shift);
					if (pointerInput.y > lastPointerY) {
						handlePointer(pointerInput.x, pointerInput.y, true, (byte) 1);
					} else if (pointerInput.y < lastPointerY) {
						handlePointer(pointerInput.x, pointerInput.y, true, (byte) 0);
					}
					applyCommand();
					pointerInput.value = -1;
				}
				lastPointerY = pointerInput.y;
				pointerInput.x = -1;
				pointerInput.y = -1;
				tapCount++;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Moves the list selection to the item belonging to the touched command.
	 */
	private void applyMenuCommand(int command, int shift) {
		// Maps a command to the list row that triggers it, so touching highlights that row: 8 by
		// target menu (arg1), 28 by language (arg4), and 34 to 53 to rows 0 to 19.
		// selectedObject[4] is always cleared, so a value-0 event never runs the command.
		int idx = -1;
		switch (command) {
		case 8:
			switch (selectedObject[6]) {
			case 3:
				idx = 3;
				break;

			case 4:
				idx = 1;
				break;

			case 5:
				idx = 0;
				break;

			case 6:
				idx = 4 + shift;
				break;

			case 7:
				idx = 2;
				break;

			case 13:
				idx = 2;
				break;

			default:
				break;
			}
			break;

		case 9:
			idx = 0;
			break;

		case 10:
			idx = 1;
			break;

		case 11:
			idx = 0;
			break;

		case 12:
			idx = 1;
			break;

		case 13:
			idx = 5 + shift;
			break;

		case 14:
			idx = 0;
			break;

		case 15:
			idx = 1;
			break;

		case 16:
			idx = 2;
			break;

		case 17:
			idx = 1;
			break;

		case 18:
			idx = 1;
			break;

		case 19:
			idx = 0;
			break;

		case 20:
			idx = 0;
			break;

		case 21:
			idx = 2;
			break;

		case 22:
			idx = 3 + shift;
			break;

		case 23:
			idx = 3;
			break;

		case 27:
			idx = 6 + shift;
			break;

		case 28:
			switch (selectedObject[9]) {
			case 0:
				idx = 0;
				break;

			case 1:
				idx = 1;
				break;

			case 2:
				idx = 2;
				break;

			case 3:
				idx = 3;
				break;

			case 4:
				idx = 4;
				break;

			default:
				break;
			}
			break;

		case 33:
			idx = 2;
			break;

		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			idx = command - 34;
			break;

		case 55:
			idx = 0;
			break;

		case 56:
			idx = 1;
			break;

		case 57:
			idx = 1;
			break;

		case 58:
			idx = 0;
			break;

		case 59:
			idx = 0;
			break;

		case 60:
			if (popup != null) {
				popup.cursor = 0;
			}
			break;

		case 61:
			if (popup != null) {
				popup.cursor = 1;
			}
			break;

		default:
			break;
		}
		if (idx != -1) {
			itemList.currentIndex = idx;
		}
		selectedObject[4] = -1;
	}

	/**
	 * Runs the command of the selected touch area, if any.
	 */
	private void applyCommand() {
		// The command is cleared before dispatch, so handling it cannot run it a second time.
		if (selectedObject[4] != -1) {
			int command = selectedObject[4];
			selectedObject[4] = -1;
			handleCommand(command, selectedObject[6], selectedObject[7], selectedObject[8], selectedObject[9], selectedObject[10]);
		}
	}

	/**
	 * Type 0 is a key-down, checked against the secret code first; type 1 is a key-up. Other types
	 * are skipped without resetting type.
	 */
	private void processKeys() {
		if (keyInput == null) {
			return;
		}
		while (keyInput.hasChar) {
			char key = keyInput.poll();
			switch (keyInput.type) {
			case 0:
				checkSecretCode(key);
				onKeyDown(key);
				break;

			case 1:
				onKeyUp(key);
				break;

			default:
				continue;
			}
			keyInput.type = -100;
		}
	}

	/**
	 * In a menu, any key release calls itemList.cancel.
	 */
	private void onKeyUp(char key) {
		switch (screenState) {
		case 1:
			itemList.cancel();
			break;

		default:
			break;
		}
	}

	/**
	 * Any key skips the splash. On the info pages, 4 or character 3 goes back a page and 6 or
	 * character 4 goes forward, clamped to the range, while 5, character 0 or character 2 open the
	 * page's link when links are on. Character 1 leaves by a path chosen from the Mid flags.
	 */
	private void onKeyDown(char key) {
		switch (screenState) {
		case 0:
			selectStepTwo();
			return;

		case 1:
			handleMenuKey(key);
			return;

		case 2:
			if (subState != 7 && subState != 6 && subState != 8) {
				handlePlayKey(key);
				return;
			}
			handleMenuKey(key);
			return;

		case 3:
			if (Mid.creditsPaged && (key == '4' || key == '\003')) {
				creditIndex = Math.max(0, creditIndex - 1);
				return;
			}
			if (Mid.creditsPaged && (key == '6' || key == '\004')) {
				creditIndex = Math.min(credits.length - 1, creditIndex + 1);
				return;
			}
			if (key != '5' && key != '\0' && key != '\002') {
				if (key == '\001') {
					if (Mid.infoReturnsToMenu) {
						screenState = 1;
						clearCredits();
						loadMenuResources();
						changeState((byte) 0, (byte) 1, 0, false);
						playMid(menuMidId, -1);
						return;
					}
					if (Mid.infoOnExit) {
						footerText = strings[26];
						// A result of 1 stops the loop.
						if (GameScreen.open(1, 1, strings[41].toCharArray(), null, fontMain, this, 3) == 1) {
							running = false;
							break;
						}
						clearCredits();
						screenState = 1;
						loadMenuResources();
						changeState((byte) 0, (byte) 1, 0, false);
						playMid(menuMidId, -1);
						return;
					}
					if (Mid.showInfoOnStart) {
						clearCredits();
						screenState = 1;
						loadMenuResources();
						// Leaving the first info pages is where the intro popups open.
						checkIntro();
						if (savedStateCount >= 0) {
							restoreState(0, false);
							return;
						}
						changeState((byte) 0, (byte) 1, 0);
					}
				}
				break;
			}
			if (Mid.linksEnabled) {
				try {
					openUrl(credits[creditIndex].url);
					return;
				} catch (Exception exception) {
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	private static void selectStepTwo() {
		stepIndex = 2;
	}

	/**
	 * The list handles navigation first. Back (character 1) pops in a menu, except on the language
	 * and sound lists, and goes to the main menu after returnToMenu. In the save list it returns
	 * to the saved step. Select (character 2 or 5) does nothing on style 1 and 3 lists, saves a
	 * slot on style 4, and otherwise runs the row's id.
	 */
	private void handleMenuKey(char key) {
		itemList.onKey(key, gameTime);
		switch (key) {
		case '\001':
			switch (screenState) {
			case 1:
				if (menuState != 5 && menuState != 4 && savedStateCount >= 0) {
					restoreState(0, restartPending);
					restartPending = false;
				}
				break;

			case 2:
				if (subState == 8) {
					// Easy mode restarts the round tune, which openSaveMenu stopped.
					subState = savedSubState;
					if (gameMode == modeEasy) {
						playMid(indirectMidId, -1);
					}
					break;
				}
				if (savedStateCount >= 0) {
					restoreState(0, false);
				}
				break;

			default:
				break;
			}
			// The next slot ticker starts from the left again.
			textScroll = 0;
			return;

		case '\002':
		case '5':
			if (itemList.style != 1 && itemList.style != 3) {
				if (itemList.style == 4) {
					if (screenState == 2 && subState == 8) {
						recordChoice(itemList.currentIndex);
						return;
					}
					break;
				}
				handleMenuItem(currentItems[itemList.currentIndex]);
			}
			break;

		case '\003':
		case '4':
			return;

		case '\004':
		case '6':
			return;

		case '\005':
		case '2':
			return;

		case '\006':
		case '8':
			return;

		default:
			break;
		}
	}

	/**
	 * On the language list, the row index is the language; afterwards it shows the sound list, or
	 * the saved menu when the stack has one. Other ids are the string indices used as labels.
	 */
	private void handleMenuItem(int id) {
		if (menuState == 4) {
			stopMid();
			loadLanguage(itemList.currentIndex);
			if (savedStateCount < 0) {
				changeState((byte) 5, (byte) 1, 0);
				return;
			}
			restoreState(0, false);
			playMid(menuMidId, -1);
			return;
		}
		switch (id) {
		case 1:
			switchTo(modeEasy);
			return;

		case 2:
			switchTo(modeHard);
			return;

		case 3:
			changeState((byte) 3, (byte) 5, 0);
			return;

		case 4:
			changeState((byte) 4, (byte) -1, 0);
			return;

		case 5:
			changeState((byte) 5, (byte) -1, 0);
			return;

		case 6:
			changeState((byte) 6, (byte) 5, 0);
			return;

		case 7:
			changeState((byte) 7, (byte) 5, 0);
			return;

		case 10:
			showHighScores();
			return;

		case 13:
			changeState((byte) 13, (byte) 5, 0);
			return;

		case 14:
			showSaveSlots();
			return;

		case 19:
			openCredits();
			return;

		case 20:
			showAbout();
			return;

		case 21:
			showExit();
			break;

		case 22:
			startFromMenu();
			return;

		case 23:
			return;

		case 25:
			enableSound();
			return;

		case 26:
			disableSound();
			return;

		case 27:
			showHelp();
			return;

		case 28:
			showWarning();
			return;

		case 32:
			resumeSubState();
			return;

		case 33:
			if (GameScreen.open(1, 0, strings[44].toCharArray(), null, fontMain, this, 3) == 1) {
				returnToMenu();
				return;
			}
			break;

		case 58:
			nextRound();
			return;

		case 59:
			returnToMenu();
			return;

		case 76:
			startNewGame();
			return;

		case 77:
			startHardGame();
			return;

		default:
			break;
		}
	}

	/**
	 * Only sets the mode, then returns to the previous menu or the main menu; the game starts from
	 * handleCommand or switchTo.
	 */
	private void startNewGame() {
		gameMode = modeEasy;
		if (savedStateCount >= 0) {
			restoreState(0, false);
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	private void startHardGame() {
		gameMode = modeHard;
		if (savedStateCount >= 0) {
			restoreState(0, false);
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	/**
	 * Same path as choosing from the language list, reached by a touch area whose arg4 is the
	 * language.
	 */
	private void selectLanguage(int i) {
		loadLanguage(i);
		if (savedStateCount < 0) {
			changeState((byte) 5, (byte) 1, 0);
			return;
		}
		restoreState(0, false);
	}

	/**
	 * With Mid.infoOnExit, the info pages come first. Otherwise a popup result of 1 stops the
	 * loop, and any other result goes back to the main menu.
	 */
	private void showExit() {
		if (Mid.infoOnExit) {
			screenState = 3;
			loadCredits();
			return;
		}
		if (GameScreen.open(1, 1, strings[41].toCharArray(), null, fontMain, this, 3) == 1) {
			running = false;
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	/**
	 * The push lets the back path restore this menu later.
	 */
	private void openCredits() {
		saveState();
		screenState = 3;
		stopMid();
		loadCredits();
	}

	private void startFromMenu() {
		startGame();
	}

	private void startFromCommand() {
		startGame();
	}

	private void switchTo(int mode) {
		gameMode = mode;
		startFromMenu();
	}

	/**
	 * The list's row count comes from highScores, so the record must be read first.
	 */
	private void showHighScores() {
		recordScore(-1);
		changeState((byte) 10, (byte) 4, 3);
	}

	private void showSaveSlots() {
		changeState((byte) 14, (byte) 4, 4);
	}

	private void showAbout() {
		// Leading newlines push the version text down inside the popup.
		GameScreen.open(9, 1, ("\n\n\n\n\n\n" + String.valueOf(strings[0]) + " V." + Mid.version + String.valueOf(strings[31])).toCharArray(), strings[20].toCharArray(),
				fontMedium, this, 4);
	}

	private void showWarning() {
		GameScreen.open(0, 1, strings[30].toCharArray(), strings[28].toCharArray(), fontMedium, this, 4);
	}

	private void showHelp() {
		GameScreen.open(0, 1, strings[103].toCharArray(), strings[27].toCharArray(), fontMedium, this, 4);
	}

	// On the first pass shows the intro popup, and the help popup once per installation
	private void checkIntro() {
		// splashLogo is dropped once the intro popup has been opened.
		if (firstRun) {
			GameScreen.open(6, 3, strings[46].toCharArray(), null, fontMain, this, -1);
			splashLogo = null;
			loadHelpShown();
			if (helpShown == 0) {
				GameScreen.open(8, 1, strings[103].toCharArray(), strings[27].toCharArray(), fontMedium, this, -1);
				helpShown = 1;
				saveHelpShown();
			}
			firstRun = false;
		}
	}

	/**
	 * Sound off and sound on end the same way: the info pages when Mid.showInfoOnStart is set,
	 * otherwise the intro popups, then the saved or main menu.
	 */
	private void disableSound() {
		Mid.soundOn = false;
		stopMid();
		if (Mid.showInfoOnStart) {
			screenState = 3;
			loadCredits();
			return;
		}
		checkIntro();
		if (savedStateCount >= 0) {
			restoreState(0, false);
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	private void enableSound() {
		Mid.soundOn = true;
		if (screenState != 2) {
			playMid(menuMidId, -1);
		}
		if (Mid.showInfoOnStart) {
			screenState = 3;
			loadCredits();
			return;
		}
		checkIntro();
		if (savedStateCount >= 0) {
			restoreState(0, false);
			return;
		}
		changeState((byte) 0, (byte) 1, 0);
	}

	/**
	 * Restarts the round tune in both modes.
	 */
	private void resumeSubState() {
		subState = savedSubState;
		playMid(indirectMidId, -1);
	}

	/**
	 * Play assets are released before menu assets load, so the two groups are not held together.
	 * restartPending and clearing the pointer queue keep stale back presses and taps from acting
	 * in the new menu.
	 */
	private void returnToMenu() {
		releaseGameResources();
		loadMenuResources();
		screenState = 1;
		restartPending = true;
		changeState((byte) 0, (byte) 1, 0);
		pointerInput.reset();
		playMid(menuMidId, -1);
	}

	/**
	 * Select in each step: 0 goes to 5 in easy mode or 1 in hard; 1 moves on only after the talk
	 * ends; 3 to 4 plays the fire tune with repeat 1; 4 to 5 stops it. In step 5, once all choices
	 * show, easy mode starts the next round and hard mode opens the end list.
	 */
	private void advanceSequence() {
		switch (subState) {
		case 0:
			if (gameMode == modeEasy) {
				subState = 5;
				return;
			}
			sequenceTime = System.currentTimeMillis();
			subState++;
			return;

		case 1:
			if (talkRender.isFinished()) {
				sequenceTime = System.currentTimeMillis();
				headRender.reset();
				subState++;
				return;
			}
			break;

		case 2:
			sequenceTime = System.currentTimeMillis();
			subState++;
			return;

		case 3:
			sequenceTime = System.currentTimeMillis();
			subState++;
			playMid(insaneMidId, 1);
			return;

		case 4:
			sequenceTime = System.currentTimeMillis();
			subState++;
			stopMid();
			return;

		case 5:
			if (allShown) {
				if (gameMode == modeEasy) {
					nextRound();
					return;
				}
				finishSequence();
			}
			break;

		case 6:
			return;

		case 7:
			return;

		default:
			break;
		}
	}

	/**
	 * The end list (menu 12) has items 58 and 59, next round and return to menu.
	 */
	private void finishSequence() {
		savedSubState = 0;
		subState = 6;
		changeState((byte) 12, (byte) -1, 0);
	}

	/**
	 * savedSubState 5 makes back return to the choice step.
	 */
	private void openSaveMenu() {
		stopMid();
		savedSubState = 5;
		subState = 8;
		changeState((byte) 14, (byte) 4, 4);
	}

	/**
	 * Needs loadHeadScreen to have run, since pickBallPath and resetRenders reset its renders.
	 * choiceX 235 is the centre of the 149 to 321 text box.
	 */
	private void resetRound() {
		pickChoiceBase();
		pickBallPath();
		resetRenders();
		pickChoices();
		initFireArrays();
		choiceX = 235;
		allShown = false;
	}

	/**
	 * A result of -1 from randomInt keeps the previous base.
	 */
	private void pickChoiceBase() {
		switch (randomInt(4)) {
		case 0:
			choiceBase = 60;
			break;

		case 1:
			choiceBase = 64;
			break;

		case 2:
			choiceBase = 68;
			break;

		case 3:
			choiceBase = 72;
			break;

		default:
			return;
		}
	}

	/**
	 * The ball starts at the right edge, x 360; the flyer starts at the edge it moves away from.
	 */
	private void pickBallPath() {
		runKind = randomInt(2);
		if (runKind == 0) {
			runLane = randomInt(3);
			ballX = 360;
			ballRender.reset();
			return;
		}
		flyDirection = randomInt(2);
		flyX = flyDirection == 0 ? 0 : 360;
		flyY = 100;
	}

	/**
	 * Steps by 2 and wraps past 8 to 1: 7 gives 9, then 1. Heads 1 and 7 use title 83, heads 3 and
	 * 5 title 84.
	 */
	private void advanceHead() {
		headIndex += 2;
		if (headIndex > 8) {
			headIndex = 1;
		}
		if (headIndex == 1 || headIndex == 7) {
			titleIndex = 83;
		} else if (headIndex == 3 || headIndex == 5) {
			titleIndex = 84;
		}
	}

	private void resetRenders() {
		headRender.reset();
		ballRender.reset();
		talkRender.reset();
	}

	/**
	 * Language 0 takes each column from its own random row. Other languages take every column from
	 * one row, so the words belong together. The scroll offsets reset for the new texts.
	 */
	private void pickChoices() {
		if (Mid.language == 0) {
			for (int idx = 0; idx < textData.columnCount; idx++) {
				randomIndex = randomInt(1000);
				choiceTexts[idx] = textData.table[randomIndex][idx];
				choiceScrollA[idx] = 0;
				choiceScrollB[idx] = 0;
			}

			return;
		}
		randomIndex = randomInt(1000);
		for (int idx = 0; idx < textData.columnCount; idx++) {
			choiceTexts[idx] = textData.table[randomIndex][idx];
			choiceScrollA[idx] = 0;
			choiceScrollB[idx] = 0;
		}
	}

	/**
	 * Character 0 opens the save list once all choices show; character 1 pauses into menu 11;
	 * select advances the step; direction keys are ignored.
	 */
	private void handlePlayKey(char key) {
		switch (key) {
		case '\0':
			if (subState == 5 && allShown) {
				openSaveMenu();
				return;
			}
			break;

		case '\001':
			stopMid();
			savedSubState = subState;
			subState = 7;
			changeState((byte) 11, (byte) -1, 0);
			break;

		case '\002':
		case '5':
			advanceSequence();
			return;

		case '\003':
		case '4':
			return;

		case '\004':
		case '6':
			return;

		case '\005':
		case '2':
			return;

		case '\006':
		case '8':
			return;

		default:
			break;
		}
	}

	/**
	 * A wrong key resets progress to 0 and is not tried as a first key. Pressing 9, 7, 1, 0 and 3
	 * in a row unlocks; after that no key is checked.
	 */
	private void checkSecretCode(char key) {
		if (!secretUnlocked && Mid.cheatsEnabled) {
			if (key == secretCode[secretIndex]) {
				secretIndex++;
				if (secretIndex != secretCode.length) {
					return;
				}
				secretUnlocked = true;
			}
			secretIndex = 0;
		}
	}

	/**
	 * Collects elapsed time, runs an update for each full 80 ms, repaints once if any ran, then
	 * sleeps 5 ms. After 170 ms the capped 160 runs two updates and leaves 0. After 50 ms nothing
	 * runs and 50 carries over.
	 */
	public final void run() {
		keyInput.reset();
		pointerInput.reset();
		frameStartTime = System.currentTimeMillis();
		frameAccumulator = 0;
		running = true;
		while (running) {
			frameDirty = false;
			for (frameAccumulator += elapsedFrameTime(); frameAccumulator >= FRAME_DELAY_MS && running; frameAccumulator -= FRAME_DELAY_MS) {
				frameDirty = true;
				update();
			}
			if (frameDirty && running) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
		keyInput.reset();
		pointerInput.reset();
	}

	/**
	 * totalElapsed adds the uncapped gap; only the returned value is capped at 160.
	 */
	public static long elapsedFrameTime() {
		long now = System.currentTimeMillis();
		long delta = now - frameStartTime;
		frameStartTime = now;
		totalElapsed += delta;
		if (delta < FRAME_DELTA_MAX) {
			return delta;
		}
		return FRAME_DELTA_MAX;
	}

	/**
	 * Empty text or an empty pattern returns the text as is. Each pass appends the part before the
	 * match plus the replacement and continues after the match, so the replacement is never
	 * searched again: ("a^b^", "^", "\n") gives "a\nb\n".
	 */
	public static final String replaceAll(String originalString, String lookFor, String replaceTo) {
		if (originalString.length() == 0) {
			return originalString;
		}
		int len;
		if ((len = lookFor.length()) == 0) {
			return originalString;
		}
		StringBuffer splitted = new StringBuffer();
		int matchIndex;
		while ((matchIndex = originalString.indexOf(lookFor)) != -1) {
			if (matchIndex != 0) {
				splitted.append((new StringBuffer()).append(originalString.substring(0, matchIndex - len + lookFor.length())).append(replaceTo).toString());
			} else {
				splitted.append(replaceTo);
			}
			originalString = originalString.substring(matchIndex + len);
		}
		splitted.append(originalString);
		return splitted.toString();
	}

	/**
	 * Empty pieces become null, and n separators give n + 1 entries: "a,,b" with ',' gives "a",
	 * null, "b", and "" gives one null.
	 */
	public static String[] splitString(String source, char endln) {
		Vector substrings = new Vector();
		int startPos = 0;
		String subStr;
		for (int endPos = source.indexOf(endln); endPos >= 0; endPos = source.indexOf(endln, startPos)) {
			if ((subStr = source.substring(startPos, endPos)).equals("")) {
				subStr = null;
			}
			substrings.addElement(subStr);
			startPos = endPos + 1;
		}

		if ((subStr = source.substring(startPos, source.length())).equals("")) {
			subStr = null;
		}
		substrings.addElement(subStr);
		String splitted[] = new String[substrings.size()];
		for (int idx = 0; idx < splitted.length; idx++) {
			splitted[idx] = (String) substrings.elementAt(idx);
		}
		return splitted;
	}

	/**
	 * Exceptions go back to the caller, which ignores them. Without Mid.keepRunningAfterLink the
	 * loop stops and the program quits after the request.
	 */
	private void openUrl(String url) throws Exception {
		Mid.instance.platformRequest(url);
		if (!Mid.keepRunningAfterLink) {
			running = false;
			frameDirty = false;
			exitGame();
			Mid.instance.quit();
		}
	}

	/**
	 * screenState -1 leaves paint and update with nothing to do.
	 */
	private void exitGame() {
		keyInput.reset();
		stopMid();
		releaseMainFont();
		screenState = -1;
	}

	/**
	 * One info page: a title, body text, a link opened by select, and an optional image drawn
	 * above the text.
	 */
	public static class CreditEntry
	{
		public String title;
		public String text;
		public String url;
		public Image image;

		public CreditEntry()
		{
			title = null;
			text = null;
			url = null;
			image = null;
		}
	}
}
