/*
 * Runs the whole game on one canvas. runGameLoop calls tick in fixed 80 ms steps; each tick drains
 * the queued pointer and key events, turns them into commands and advances whatever screenState
 * selects: intro (0), menu (1), the in-game scene (2) or the credits pages (3). paint then draws
 * that state. Within the scene, phase walks through a fixed sequence of steps, and menuItem picks
 * the active menu, whose rows come from itemSets. Touch input goes through the flat spriteTable:
 * findSpriteAt searches it, selectAt copies a hit into spriteSelection, and flushCommand or
 * applyCommand act on that copy. Previous menus sit on a small byte stack in savedState, and
 * record stores hold save slots, a first-run flag and high scores.
 */
package app.dialog;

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

import z.playw.InsultBox.Mid;

/**
 * All game state lives in these fields, split between static and instance fields. paint, tick and
 * the input handlers all read and write them directly, so changing one screen's state can affect
 * how another screen draws or reacts.
 */
public final class GameCanvas
  extends Canvas
{
  // 15 touch regions of 11 ints: x, y, w, h, command, enabled, arg1..arg5
  public static int[] spriteTable = new int[11 * 15];
  
  /**
   * Holds the 11 ints of the touch region most recently picked by selectAt. Slot 4 is the pending
   * command, and -1 there means nothing is pending; the static block sets it to -1 so nothing
   * fires before the first touch.
   */
  public static int[] spriteSelection = new int[11];
  
  /**
   * Height of the soft-button strip. Regions are placed at y = 348 - buttonOffset, so the value 30
   * gives buttons covering y 318 to 347.
   */
  public static int buttonOffset;
  
  /**
   * While non-null, paintCurrent hands the whole frame to this object. The scroll commands 31 and
   * 32 page it instead of moving menuList.
   */
  public static DialogScreen dialog = null;
  
  /**
   * 0 intro, 1 menu, 2 scene, 3 credits. shutdownApp sets -1, which matches no case in
   * paintCurrent or tick.
   */
  public static byte screenState = 0;
  
  /**
   * Index of the active menu. It indexes itemSets through loadItemSet, and it is also used as the
   * string index for the title in paintMenu and in scene phases 7 and 8.
   */
  public static byte menuItem = 0;
  
  /**
   * Scene step while screenState is 2. Steps 0 to 5 are the animated sequence, and 6, 7 and 8 are
   * list screens reached from endGameFlow, a pause, and openSaveList.
   */
  public static byte phase = 0;
  
  /**
   * Phase to return to when leaving a list screen, either through the back key in phase 8 or
   * through resumeSavedGame.
   */
  public static byte savedPhase;
  
  public static Image logoImage;
  
  public static int logoX;
  
  public static int logoY;
  
  public static int logoHeight;
  
  /**
   * elapsedTime captured by advanceStep. Intro step 1 measures its 3000 ms wait from this value.
   */
  public static long stateTimestamp;
  
  /**
   * Intro step: 0 loads the logo, 1 shows it, 2 loads the menu. Any key during the intro jumps
   * straight to 2 through skipIntro.
   */
  public static int stepIndex = 0;
  
  public static String[] strings;
  
  public static KeyInput keyInput;
  
  public static PointerInput pointerInput;
  
  public static BitmapFont mainFont;
  
  public static BitmapFont bigFont;
  
  public static BitmapFont mediumFont;
  
  public static BitmapFont largeFont;
  
  public static Image menuBackground;
  
  public static Image splashImage;
  
  public SpriteAnim splashAnim;
  
  public static int menuMidId;
  
  public static int indirectMidId;
  
  public static int insaneMidId;
  
  /**
   * Progress shown by paintLoading as a share of progressMax. progressMax must be non-zero
   * whenever loading is true, because it is used as the divisor.
   */
  public static int progress;
  
  public static int progressMax;
  
  /**
   * While true, paint draws only the progress bar and clears the touch regions, and
   * handleKeysAndPointer ignores queued pointer events.
   */
  public static boolean loading;
  
  /**
   * Bit mask handed to drawButtons to choose the soft-button labels. -1 hides both buttons.
   */
  public static byte menuFlags;
  
  /**
   * Indexed by menuItem. Each entry lists the string indices shown as rows, and those same values
   * are the item codes that handleMenuItem dispatches on. Empty arrays belong to menus that have
   * no list rows of their own.
   */
  public static short[][] itemSets;
  
  /**
   * Rows of the active menu, set by loadItemSet. The selected row's value is passed to
   * handleMenuItem.
   */
  public static short[] currentItems;
  
  // stack of up to 10 menu states, 10 bytes each
  public byte[] savedState;
  
  /**
   * Index of the top entry of the savedState stack, or -1 when the stack is empty.
   * saveCurrentState never pushes past 9, so at most 10 entries exist.
   */
  public int savedCount;
  
  /**
   * Four ints handed to menuList. loadItemSet fills them with the same y 120 versus y 40 split
   * that paintList uses for its clip.
   */
  public int[] listRegion;
  
  public NameTable nameTable;
  
  public static Image leftButton;
  
  public static Image rightButton;
  
  public SpriteAnim iconAnim;
  
  /**
   * Guards loadMainAssets against loading twice. releaseGameAssets clears it.
   */
  public boolean menuLoaded;
  
  public PagedList menuList;
  
  public Image bgImage1;
  
  public SpriteAnim fireAnim;
  
  public SpriteAnim headBack;
  
  public SpriteAnim headFront;
  
  public SpriteSequencer headSeq;
  
  public Image bgImage3;
  
  public SpriteAnim talkAnim1;
  
  public SpriteSequencer talkSeq;
  
  public SpriteAnim ballAnim;
  
  public SpriteSequencer ballSeq;
  
  public SpriteAnim flyAnim;
  
  public SpriteAnim talkAnim2;
  
  /**
   * Guards loadHeadScreen. restartGame clears it first so that the head pair is actually reloaded.
   */
  public boolean gameLoaded;
  
  public Random random;
  
  /**
   * Row of nameTable.names last drawn by pickRandomText.
   */
  public int textIndex;
  
  /**
   * Starts at 8, so the first advanceHeadIndex call gives 10, which wraps to 1.
   */
  public int headIndex;
  
  /**
   * Used as a string index for the bubble text in scene phase 0. advanceHeadIndex sets it to 83 or
   * 84.
   */
  public int openingTextIndex;
  
  /**
   * Twenty save slots, persisted in the record "sg_box" as one length byte followed by the text
   * bytes for each slot.
   */
  public String[] savedSlots;
  
  /**
   * Five scores read from "sr_box", in the order the stored list keeps them.
   */
  public int[] highScores;
  
  /**
   * Set when a switch to landscape stops the music on the intro or menu. The next portrait tick on
   * those screens restarts the menu track and clears it.
   */
  public static boolean pendingSwitch;
  
  /**
   * -1 until the first paint. A gap of more than 2 s between paints is treated like a hide and
   * show cycle.
   */
  public static long lastPaintTime;
  
  /**
   * Set after paintIntro has drawn at least once, so the logo timer only runs once the logo is on
   * screen.
   */
  public boolean logoShown;
  
  /**
   * Pages for the credits screen. startCredits always builds the last entry as the info page.
   */
  public static Entry[] credits;
  
  public static int creditIndex;
  
  public static String hintText;
  
  /**
   * Horizontal marquee offset for the selected save slot in paintScrollText. It is reset whenever
   * the back key is handled.
   */
  public static int textScroll;
  
  /**
   * Passed to paintChoice as the x position of the answers. resetRound derives it from the talk
   * bubble width.
   */
  public int answerX;
  
  public static int ballX;
  
  /**
   * Pixels the ball moves per frame.
   */
  public static int ballSpeed;
  
  /**
   * Wall-clock start of the current scene phase. Answer reveal, blinking and the phase 4 time-out
   * all measure from it.
   */
  public long phaseStartTime;
  
  public int flyX;
  
  public int flyY;
  
  /**
   * Per-streak state for the 50 lines drawn in scene phase 4: start and end points, angle in
   * degrees, current length, and colour kind.
   */
  public int[][] dotStart;
  
  public int[][] dotEnd;
  
  public int[] dotAngle;
  
  public int[] dotLength;
  
  public byte[] dotKind;
  
  /**
   * Scratch flag set by the bounds check in updateDots and cleared again for each streak.
   */
  public boolean dotOutOfBounds;
  
  /**
   * Per-answer offsets of the two scrolling copies drawn by paintChoice. pickRandomText zeroes
   * them.
   */
  public int[] offsetA;
  
  public int[] offsetB;
  
  /**
   * Set by paintAnswers once every answer has been revealed. Advancing from phase 5, and saving
   * through the left key, both wait for it.
   */
  public static boolean allowContinue;
  
  /**
   * Logic clock that grows by exactly 80 per tick, independent of wall time.
   */
  public static long elapsedTime;
  
  /**
   * y of the previous pointer event. A drag compares against it to choose the scroll direction.
   */
  public static int lastPointerY;
  
  /**
   * Drag events since the last release. A release after 8 or more drags fires no command, so a
   * scroll gesture doesn't also count as a tap.
   */
  public static int dragCount;
  
  public static boolean menuChanged;
  
  public static int modeA;
  
  public static int modeB;
  
  public static int mode;
  
  /**
   * Makes checkIntro run its dialogs only once per launch.
   */
  public static boolean firstRun;
  
  /**
   * Persisted in "sgs_box". 0 means the rules dialog has not yet been shown.
   */
  public static byte storedFlag;
  
  /**
   * Set when returning to the menu from a game. The next back key on the menu then goes to the
   * root menu instead of popping the stack.
   */
  public boolean resumePending;
  
  /**
   * Base string index of the scene texts, one of 60, 64, 68 or 72. Phases 1 to 4 read textBase
   * through textBase + 3.
   */
  public int textBase;
  
  /**
   * 0 shows the ball in phase 0 and 1 the flyer. rollArg offsets the ball's sequence, and rollDir
   * 0 sends the flyer left to right.
   */
  public int rollType;
  
  public int rollArg;
  
  public int rollDir;
  
  /**
   * Up to four words drawn from one or more rows of nameTable. commitSlot joins them into a save
   * slot.
   */
  public String[] answers;
  
  /**
   * Number of cheatCode keys matched so far.
   */
  public int keyIndex;
  
  public boolean cheatDone;
  
  public char[] cheatCode;
  
  public static boolean running;
  
  /**
   * True when at least one tick ran in this loop pass, so a repaint is worth doing.
   */
  public static boolean frameDirty;
  
  public static long totalTime;
  
  public static int accumulator;
  
  /**
   * Wall time of the last frameDelta call. It also drives the blink in drawCreditArrow.
   */
  public static long lastFrameTime;
  
  static
  {
    // No command is pending at start.
    spriteSelection[4] = -1;
    // Every slot starts empty, because addSprite looks for a command value of -1.
    for (int i = 0; i < spriteTable.length; i++) {
      spriteTable[i] = -1;
    }
    buttonOffset = 30;
    screenState = 0;
    menuItem = 0;
    phase = 0;
    stepIndex = 0;
    keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    

    pointerInput = new PointerInput();
    progress = 0;progressMax = 0;
    loading = false;
    menuFlags = 0;
    // Entry 4 shares Mid.languageMenu, and loadItemSet also reads that array directly when
    // menuItem is 4.
    itemSets = new short[][] { { 1, 2, 14, 3, 19, 6, 20, 21 }, new short[0], { 23, 22 }, { 5, 4 }, Mid.languageMenu, { 25, 26 }, { 27, 28 }, { 8, 9, 10 }, new short[0], new short[0], new short[0], { 32, 5, 33 }, { 58, 59 }, { 77, 76 }, { 16, 17, 18 }, new short[0], new short[0], new short[0] };
    
    pendingSwitch = false;
    lastPaintTime = -1L;
    credits = null;
    creditIndex = 0;
    hintText = "";
    textScroll = 0;
    ballSpeed = 3;
    allowContinue = false;
    elapsedTime = 0L;
    lastPointerY = 0;
    dragCount = 0;
    menuChanged = false;
    modeA = 0;modeB = 1;
    // Play starts in modeA, which skips the intro sequence and goes straight to the answers.
    mode = modeA;
    firstRun = true;
    storedFlag = 0;
    running = false;
    frameDirty = false;
    totalTime = 0L;
  }
  
  /**
   * Rebuilds the touch regions from scratch each tick. The menu state leaves the table empty here,
   * while the scene and credits add their own button layouts.
   */
  private static void buildScreenSprites()
  {
    clearSprites();
    switch (screenState)
    {
    case 1: 
      return;
    case 2: 
      buildSceneSprites();
      return;
    case 3: 
      buildCreditsSprites();
    }
  }
  
  /**
   * Credits layout: the two soft buttons post commands 0 and 1, and strips down the left and right
   * edges post commands 3 and 4, which handleGameKey reads as previous and next page.
   */
  private static void buildCreditsSprites()
  {
    clearSprites();
    
    GameCanvas.addSprite(0, 348 - buttonOffset, 120, buttonOffset, 0, 1, -1, -1, -1, -1, -1);
    
    GameCanvas.addSprite(120, 348 - buttonOffset, 120, buttonOffset, 1, 1, -1, -1, -1, -1, -1);
    
    GameCanvas.addSprite(0, 116, 40, 116, 3, 1, -1, -1, -1, -1, -1);
    
    GameCanvas.addSprite(200, 116, 40, 116, 4, 1, -1, -1, -1, -1, -1);
  }
  
  /**
   * Scene layout for phases 0 to 5. The buttons are added before the full-screen region, and
   * findSpriteAt returns the first match, so taps on a button win over the catch-all command 2.
   */
  private static void buildSceneSprites()
  {
    clearSprites();
    switch (phase)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      GameCanvas.addSprite(0, 348 - buttonOffset, 80, buttonOffset, 0, 1, -1, -1, -1, -1, -1);
      
      GameCanvas.addSprite(160, 348 - buttonOffset, 80, buttonOffset, 1, 1, -1, -1, -1, -1, -1);
      
      GameCanvas.addSprite(0, 0, 240, 348, 2, 1, -1, -1, -1, -1, -1);
    }
  }
  
  /**
   * Allocates the per-instance buffers and puts every state counter back to the start of the
   * intro.
   */
  public GameCanvas()
  {
    

    savedState = new byte[100];
    savedCount = -1;
    listRegion = new int[4];
    menuLoaded = false;
    
    gameLoaded = false;
    
    headIndex = 8;
    
    savedSlots = new String[20];
    
    logoShown = false;
    
    phaseStartTime = -1L;
    
    dotStart = new int[50][2];
    dotEnd = new int[50][2];
    
    dotAngle = new int[50];
    dotLength = new int[50];
    dotKind = new byte[50];
    dotOutOfBounds = false;
    
    offsetA = new int[4];
    offsetB = new int[4];
    
    resumePending = false;
    
    answers = new String[4];
    keyIndex = 0;
    cheatDone = false;
    cheatCode = new char[] { '9', '7', '1', '0', '3' };
    

    // Full-screen mode matters because all layout assumes a 240 by 348 area.
    setFullScreen(true);
    stepIndex = 0;
    phase = 0;
    screenState = 0;
    menuItem = 0;
  }
  
  private void setFullScreen(boolean fullScreen)
  {
    super.setFullScreenMode(fullScreen);
  }
  
  /**
   * Does nothing unless loading is set. It forces a synchronous repaint so the progress bar
   * appears between blocking loads, then counts one step. Each loader therefore sets progressMax
   * to roughly its number of calls; for example, loadLogo sets 2 and the bar goes 0/2, then 1/2.
   */
  private void refreshScreen()
  {
    if (loading)
    {
      repaint();
      serviceRepaints();
      progress += 1;
      lastPaintTime = System.currentTimeMillis();
    }
  }
  
  private void loadLogo()
  {
    loading = true;
    progressMax = 2;
    progress = 0;
    refreshScreen();
    
    logoImage = ResourceLoader.getInstance().loadImage("zed.png");
    
    logoHeight = logoImage.getHeight();
    // Centres the logo on (120, 174), the middle of the 240 by 348 area.
    logoX = (120 - (logoImage.getWidth() >> 1));
    logoY = (174 - (logoHeight >> 1));
    
    refreshScreen();
    loading = false;
  }
  
  /**
   * Drops the only reference to the logo and asks for a collection before the larger menu assets
   * load.
   */
  private static void releaseLogo()
  {
    logoImage = null;
    System.gc();
  }
  
  /**
   * Loads the save slots, the three music tracks, the button images, the main font and the splash
   * image, and creates random. Everything that draws buttons, calls randomInt or plays a track
   * depends on this method having run.
   */
  private void loadMenuAssets()
  {
    loading = true;
    progressMax = 11;
    progress = 0;
    refreshScreen();
    
    loadSlots();
    refreshScreen();
    
    String[] names = { "DDerby_big.ajo", "splash.png", 
      "button_left.png", "button_right.png" };
    ResourceLoader.getInstance().prepare(names);
    refreshScreen();
    
    menuMidId = SoundPlayer.getInstance().load("menu.mid");
    ResourceLoader.getInstance().release("menu.mid");
    refreshScreen();
    
    indirectMidId = SoundPlayer.getInstance().load("indirect.mid");
    ResourceLoader.getInstance().release("indirect.mid");
    refreshScreen();
    
    insaneMidId = SoundPlayer.getInstance().load("insane.mid");
    ResourceLoader.getInstance().release("insane.mid");
    refreshScreen();
    
    leftButton = ResourceLoader.getInstance().loadImage("button_left.png");
    ResourceLoader.getInstance().release("button_left.png");
    refreshScreen();
    
    rightButton = ResourceLoader.getInstance().loadImage("button_right.png");
    ResourceLoader.getInstance().release("button_right.png");
    refreshScreen();
    
    mainFont = new BitmapFont(ResourceLoader.getInstance().loadBytes("DDerby_big.ajo"), 0, 
      "DDerby_big");
    ResourceLoader.getInstance().release("DDerby_big.ajo");
    refreshScreen();
    
    splashImage = ResourceLoader.getInstance().loadImage("splash.png");
    refreshScreen();
    ResourceLoader.getInstance().loadImage("n3.png");
    refreshScreen();
    ResourceLoader.getInstance().loadImage("n4.png");
    refreshScreen();
    ResourceLoader.getInstance().loadImage("n9.png");
    refreshScreen();
    
    random = new Random();
    // Forced to the maximum before the last repaint so the bar is shown full.
    progress = progressMax;
    refreshScreen();
    loading = false;
  }
  
  public static void releaseMenuAssets()
  {
    mainFont = null;
    System.gc();
  }
  
  /**
   * Loads the menu background, icon and fonts, and creates menuList. changeState and every list
   * handler use menuList, so this method must run before the first menu is opened.
   */
  private void loadMainAssets()
  {
    if (menuLoaded) {
      return;
    }
    loading = true;
    progressMax = 8;
    progress = 0;
    refreshScreen();
    
    String[] names = { "m_bg.png", "menu.mid", "icon.ajo", 
      "DDerby_bigfont240.ajo", "DDerby_mediumfont240.ajo" };
    ResourceLoader.getInstance().prepare(names);
    refreshScreen();
    
    iconAnim = new SpriteAnim(ResourceLoader.getInstance().loadBytes("icon.ajo"), 0, true);
    
    ResourceLoader.getInstance().release("icon.ajo");
    refreshScreen();
    
    menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
    ResourceLoader.getInstance().release("m_bg.png");
    refreshScreen();
    
    bigFont = new BitmapFont(ResourceLoader.getInstance().loadBytes("DDerby_bigfont240.ajo"), 
      0, "DDerby_bigfont240");
    ResourceLoader.getInstance().release("DDerby_bigfont240.ajo");
    refreshScreen();
    
    mediumFont = new BitmapFont(
      ResourceLoader.getInstance().loadBytes("DDerby_mediumfont240.ajo"), 0, 
      "DDerby_mediumfont240");
    ResourceLoader.getInstance().release("DDerby_mediumfont240.ajo");
    refreshScreen();
    
    loadSplash();
    refreshScreen();
    
    // Adds the right soft-button region, which posts command 1.
    addSprite(120, 348 - buttonOffset, 120, buttonOffset, 1, 1, -1, -1, -1, -1, -1);
    
    menuList = new PagedList();
    progress = progressMax;
    refreshScreen();
    
    menuLoaded = true;
    loading = false;
  }
  

  /**
   * Frees the menu graphics before a game loads. menuList is kept, and menuLoaded is cleared so
   * that loadMainAssets reloads the graphics when the game returns to the menu.
   */
  public final void releaseGameAssets()
  {
    bigFont = null;
    menuBackground = null;
    mediumFont = null;
    splashImage = null;
    splashAnim = null;
    
    System.gc();
    
    menuLoaded = false;
  }
  

  /**
   * With restart set, only the head pair is swapped. Otherwise the backgrounds, animations, large
   * font and name table for the whole scene are loaded as well. Returns at once if gameLoaded is
   * already set.
   */
  private void loadHeadScreen(boolean restart)
  {
    if (gameLoaded) {
      return;
    }
    loading = true;
    progressMax = (restart ? 5 : 15);
    progress = 0;
    refreshScreen();
    
    if (restart)
    {
      // The old head pair is dropped before the new one loads, so both pairs are never held at
      // once.
      headBack = null;
      headFront = null;
      headSeq = null;
      System.gc();
      refreshScreen();
    }
    

    // Steps headIndex first, then loads head(headIndex + 1) as the back layer and head(headIndex)
    // as the front. For example, on the first call 8 becomes 1, so head2.ajo and head1.ajo are
    // loaded.
    advanceHeadIndex();
    byte[] bytes = ResourceLoader.getInstance().loadBytes("head" + (headIndex + 1) + ".ajo");
    headBack = new SpriteAnim(bytes, 0, true);
    refreshScreen();
    bytes = ResourceLoader.getInstance().loadBytes("head" + headIndex + ".ajo");
    headFront = new SpriteAnim(bytes, 0, true);
    headSeq = new SpriteSequencer(headFront);
    refreshScreen();
    
    if (!restart)
    {

      createNameTable();
      refreshScreen();
      bgImage1 = ResourceLoader.getInstance().loadImage("BG1.png");
      refreshScreen();
      fireAnim = new SpriteAnim(ResourceLoader.getInstance().loadBytes("fire.ajo"), 0, true);
      
      refreshScreen();
      bgImage3 = ResourceLoader.getInstance().loadImage("BG3.png");
      refreshScreen();
      talkAnim2 = new SpriteAnim(ResourceLoader.getInstance().loadBytes("talk2.ajo"), 0, true);
      refreshScreen();
      ResourceLoader.getInstance().loadImage("n1.png");
      refreshScreen();
      ResourceLoader.getInstance().loadImage("n2.png");
      refreshScreen();
      ResourceLoader.getInstance().loadImage("n8.png");
      refreshScreen();
      talkAnim1 = new SpriteAnim(ResourceLoader.getInstance().loadBytes("talk1.ajo"), 0, true);
      
      talkSeq = new SpriteSequencer(talkAnim1);
      refreshScreen();
      ballAnim = new SpriteAnim(ResourceLoader.getInstance().loadBytes("ball.ajo"), 0, true);
      
      ballSeq = new SpriteSequencer(ballAnim);
      refreshScreen();
      flyAnim = new SpriteAnim(ResourceLoader.getInstance().loadBytes("fly.ajo"), 0, true);
      
      refreshScreen();
      largeFont = new BitmapFont(ResourceLoader.getInstance().loadBytes("bigfont240.ajo"), 0, 
        "bigfont240");
      refreshScreen();
      new SpriteAnim(ResourceLoader.getInstance().loadBytes("n7.ajo"), 0, true);
      refreshScreen();
    }
    
    progress = progressMax;
    refreshScreen();
    
    gameLoaded = true;
    loading = false;
  }
  
  private void createNameTable()
  {
    nameTable = new NameTable();
  }
  
  /**
   * nextInt % bound lies in the range -(bound - 1) to bound - 1, so the absolute value falls in 0
   * to bound - 1; for example, -7 % 4 = -3 gives 3. Returns -1 until loadMenuAssets has created
   * random.
   */
  private int randomInt(int bound)
  {
    if (random != null) {
      return Math.abs(random.nextInt() % bound);
    }
    return -1;
  }
  
  /**
   * Frees everything loadHeadScreen created and clears gameLoaded so the next game reloads it all.
   */
  public final void releaseHeadAssets()
  {
    ballAnim = null;
    ballSeq = null;
    talkAnim1 = null;
    talkSeq = null;
    flyAnim = null;
    
    bgImage3 = null;
    talkAnim2 = null;
    headBack = null;
    fireAnim = null;
    bgImage1 = null;
    headFront = null;
    headSeq = null;
    

    nameTable = null;
    largeFont = null;
    
    System.gc();
    
    gameLoaded = false;
  }
  
  /**
   * Mid.language is set before loading because prepareLanguage, the string table name and
   * loadSplash all read it.
   */
  private void loadLanguage(int languageIndex)
  {
    Mid.language = languageIndex;
    
    loading = true;
    progressMax = 5;
    progress = 0;
    refreshScreen();
    
    Mid.prepareLanguage();
    refreshScreen();
    
    strings = loadStringTable("lang" + Mid.languageCodes[Mid.language] + ".dat");
    refreshScreen();
    
    loadSplash();
    
    progress = progressMax;
    refreshScreen();
    
    loading = false;
  }
  
  /**
   * With no language chosen (-1), the splash animation is left as it is.
   */
  private void loadSplash()
  {
    if (Mid.language != -1)
    {
      byte[] bytes = ResourceLoader.getInstance().loadBytes(
        "splash" + Mid.languageCodes[Mid.language] + ".ajo");
      splashAnim = new SpriteAnim(
        bytes, 0, true);
    }
  }
  
  /**
   * Splits the resource into lines at byte 10. Each line keeps its terminator until "\r\n" is
   * stripped, and every '^' then becomes a newline. Any exception makes the method return null.
   */
  private static String[] loadStringTable(String name)
  {
    try
    {
      byte[] bytes = ResourceLoader.getInstance().loadBytes(name);
      

      Vector v = new Vector();
      

      ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
      

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int c;
      while ((c = bis.read()) != -1)
      {
        bos.write(c);
        if (c == 10)
        {
          // Each line is decoded as UTF-8 separately, so a multi-byte character never crosses a
          // line break.
          v.addElement(new String(bos.toByteArray(), "UTF-8"));
          bos.reset();
        }
      }
      if (bos.size() > 0) {
        v.addElement(new String(bos.toByteArray(), "UTF-8"));
      }
      String[] list = new String[v.size()];
      for (int i = 0; i < v.size(); i++)
      {
        list[i] = ((String)v.elementAt(i));
        if (list[i].endsWith("\r\n")) {
          list[i] = list[i].substring(0, list[i].length() - 2);
        }
        list[i] = replaceAll(list[i], "^", "\n");
      }
      return list;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Rewrites the whole "sg_box" record and clears the in-memory slots to match.
   */
  private void saveBlankSlots()
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      

      char emptyLength = '\000';
      for (int i = 0; i < savedSlots.length; i++)
      {
        out.writeByte(emptyLength);
        out.write("".getBytes());
        savedSlots[i] = "";
      }
      Mid.saveRecord("sg_box", bos);
      out.close();
      bos.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Slots are cleared first so that a partial read leaves the remaining slots empty. For each
   * slot, a length byte of 0 or less means empty; otherwise that many bytes follow. Any exception
   * rewrites the record with blank slots.
   */
  private void loadSlots()
  {
    DataInputStream in = Mid.openRecord("sg_box");
    try
    {
      for (int i = 0; i < savedSlots.length; i++) {
        savedSlots[i] = "";
      }
      for (int i = 0; i < savedSlots.length; i++)
      {
        int len;
        if ((len = in.readUnsignedByte()) > 0)
        {
          byte[] b = new byte[len];
          in.read(b, 0, len);
          savedSlots[i] = new String(b, "UTF-8");
        }
      }
      in.close();
    }
    catch (Exception localException) {
      saveBlankSlots();
    }
  }
  
  /**
   * A missing or unreadable record counts as 0, which makes checkIntro show the rules dialog.
   */
  private static void loadStoredFlag()
  {
    DataInputStream in = Mid.openRecord("sgs_box");
    try
    {
      storedFlag = in.readByte();
      in.close();
    }
    catch (Exception localException) {
      storedFlag = 0;
    }
  }
  
  private static void saveStoredFlag()
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      out.writeByte(storedFlag);
      Mid.saveRecord("sgs_box", bos);
      out.close();
      bos.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Asks for confirmation with strings[100], and a dialog result of 2 cancels the save. The
   * answers are joined according to language, and all 20 slots are then rewritten together.
   */
  private void commitSlot(int slot)
  {
    int choice = DialogScreen.runDialog(1, 0, strings[100].toCharArray(), null, mainFont, 
      this, 3);
    if (choice == 2) {
      return;
    }
    savedSlots[slot] = "";
    
    switch (Mid.language)
    {
    case 0: 
    case 2: 
      // Languages 0 and 2 use four answers, each followed by a space. Languages 1, 3 and 4 join
      // three answers with single spaces.
      for (int j = 0; j < 4; j++) {
        savedSlots[slot] = savedSlots[slot] + answers[j] + " ";
      }
      break;
    case 1: 
    case 3: 
    case 4: 
      savedSlots[slot] = (savedSlots[slot] + answers[0] + " " + 
        answers[1] + " " + answers[2]);
    }
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      for (int j = 0; j < savedSlots.length; j++)
      {
        // writeByte keeps only the low 8 bits of the UTF-8 byte count; "ab cd" is stored as 5
        // followed by five bytes.
        byte[] b = savedSlots[j].getBytes("UTF-8");
        out.writeByte(b.length);
        out.write(b);
      }
      Mid.saveRecord("sg_box", bos);
      out.close();
      bos.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Inserts score into the descending list while copying it back. Each stored value that score
   * beats is swapped out and carried down. For example, 50,40,30,20,10 with 35 becomes
   * 50,40,35,30,20. Passing -1 leaves any non-negative list unchanged. If the record is missing,
   * highScores stays all zeros and nothing is written.
   */
  private void updateHighScores(int score)
  {
    highScores = new int[5];
    try
    {
      DataInputStream in = Mid.openRecord("sr_box");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      if (in != null)
      {
        for (int i = 0; i < highScores.length; i++)
        {
          highScores[i] = in.readInt();
          if (score > highScores[i])
          {
            int temp = highScores[i];
            highScores[i] = score;
            score = temp;
          }
          out.writeInt(highScores[i]);
        }
        in.close();
        Mid.saveRecord("sr_box", bos);
      }
      out.close();
      bos.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Clears the pending list scroll and resets both input queues so that stale events don't fire
   * after the screen comes back. Menu music restarts only on the menu, outside the language
   * chooser, and not while loading.
   */
  public final void showNotify()
  {
    if (menuList != null) {
      menuList.pendingDir = -1;
    }
    if (Mid.soundOn && (screenState == 1) && 
      (menuItem != 4) && (!loading)) {
      playTrack(menuMidId, -1);
    }
    keyInput.reset();
    DialogScreen.scrollCommand = -1;
    pointerInput.reset();
  }
  
  public final void hideNotify()
  {
    if (menuList != null) {
      menuList.pendingDir = -1;
    }
    if (Mid.soundOn) {
      stopSound();
    }
    // Leaving the screen during scene phases 0 to 5 saves the phase and opens the pause list
    // (phase 7, menu 11), with the buttons hidden.
    if ((screenState == 2) && (phase != 6) && (phase != 7) && 
      (phase != 8))
    {
      savedPhase = phase;
      phase = 7;
      changeState((byte)11, (byte)-1, 0);
    }
    DialogScreen.scrollCommand = -1;
    keyInput.reset();
    pointerInput.reset();
  }
  
  /**
   * Detects landscape orientation, which every frame and tick check before doing anything else.
   */
  public static boolean isWider(int width, int height)
  {
    if (width > height) {
      return true;
    }
    return false;
  }
  
  /**
   * In landscape, only the message strings[43] is drawn, and only once the font and strings exist;
   * tick loads them for this purpose.
   */
  public final void paint(Graphics g)
  {
    if (isWider(getWidth(), getHeight()))
    {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      if ((mainFont != null) && (strings != null)) {
        mainFont.drawWrapped(g, strings[43], 
          10, 
          10, 
          getWidth() - 
          10, 
          getHeight() - 
          10, 
          0);
      }
      return;
    }
    long lastPaintElapsed = System.currentTimeMillis() - 
      lastPaintTime;
    // A paint gap of more than 2 s outside loading is treated as the app having been hidden, so
    // the pause and reset logic runs.
    if ((lastPaintElapsed > 2000L) && 
      (lastPaintTime != -1L) && 
      (!loading))
    {
      hideNotify();
      showNotify();
    }
    lastPaintTime = System.currentTimeMillis();
    paintCurrent(g);
  }
  
  /**
   * Order matters: a stopped loop draws black, a load draws the bar, and an open dialog covers any
   * state. clearSprites during loading blocks taps on regions left over from the previous screen.
   */
  private void paintCurrent(Graphics g)
  {
    if (!running)
    {
      g.setColor(-16777216);
      g.fillRect(0, 0, 240, 348);
      return;
    }
    if (loading)
    {
      paintLoading(g);
      clearSprites();
      return;
    }
    if (dialog != null)
    {
      dialog.paint(g);
      return;
    }
    switch (screenState)
    {
    case 0: 
      paintIntro(g);
      break;
    case 1: 
      paintMenu(g);
      break;
    case 2: 
      paintScene(g);
      break;
    case 3: 
      paintCredits(g);
    }
  }
  
  /**
   * Steps 0 and 2 show a flat dark fill and step 1 shows the logo. The logo is centred with anchor
   * 20, which is TOP | LEFT.
   */
  private void paintIntro(Graphics g)
  {
    logoShown = false;
    
    g.setColor(0);
    g.fillRect(0, 0, 240, 348);
    switch (stepIndex)
    {
    case 0: 
      g.setColor(1118481);
      g.fillRect(0, 0, 240, 348);
      break;
    case 1: 
      g.drawImage(logoImage, logoX, logoY, 20);
      break;
    case 2: 
      g.setColor(1118481);
      g.fillRect(0, 0, 240, 348);
    }
    logoShown = true;
  }
  
  /**
   * The title depends on the menu: the language title on menu 4, the animated splash on the root
   * menu 0, and strings[menuItem] otherwise.
   */
  private void paintMenu(Graphics g)
  {
    drawBackground(g);
    
    g.setClip(0, 0, 240, 348);
    if (menuItem == 4) {
      bigFont.drawWrapped(g, Mid.languageTitles[Mid.language], 0, 4, 240, 40, 
        3);
    } else if (menuItem == 0) {
      splashAnim.draw(g, 0, System.currentTimeMillis(), 120, 0, 
        0, true);
    } else {
      bigFont.drawString(g, strings[menuItem], 120, 4, 17);
    }
    paintList(g, menuList);
    drawButtons(g, menuFlags);
  }
  
  public static void drawBackground(Graphics g)
  {
    g.drawImage(menuBackground, 0, 0, 20);
  }
  
  private void paintBg1(Graphics g)
  {
    g.drawImage(bgImage1, 0, 0, 0);
  }
  
  /**
   * Without an image, the text box starts below the title and ends 29 px above the bottom. With a
   * font height of 20 that gives a box at y 54 that is 265 high. An image is centred at (120, 132)
   * instead, and the text box moves to y 208 with a height of 104. Arrows appear only in catalog
   * mode, and only where a neighbouring page exists.
   */
  private void paintCredits(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 348);
    
    mainFont.drawString(g, credits[creditIndex].title.toUpperCase(), 
      120, 
      34, 
      3);
    
    int contentY = 34 + mainFont.height;
    int contentHeight = 348 - contentY - 29;
    if (credits[creditIndex].image != null)
    {
      g.drawImage(credits[creditIndex].image, 120, 132, 3);
      contentY = 208;
      contentHeight = 104;
    }
    mediumFont.drawWrapped(g, credits[creditIndex].text.toUpperCase(), 2, 
      contentY, 
      236, contentHeight, 
      17);
    
    if (Mid.showCatalog)
    {
      if (creditIndex > 0) {
        drawCreditArrow(g, 10, 174, 16777215, (byte)1, 5);
      }
      if (creditIndex < credits.length - 1) {
        drawCreditArrow(g, 230, 174, 16777215, (byte)0, 
          5);
      }
    }
    drawButtons(g, menuFlags);
  }
  

  /**
   * Builds an arrowhead from vertical lines, each 2 px shorter, one pixel lower and one step
   * further along dx. For size 5, lines of 9, 7, 5, 3 and 1 px make a tip 4 px to the right, or 4
   * px to the left when dir is 1.
   */
  private static void drawCreditArrow(Graphics g, int x, int y, int color, byte dir, int size)
  {
    int width = (size << 1) - 1;
    
    int dx = 1;
    g.setColor(color);
    
    g.setClip(0, 0, 240, 348);
    if (dir == 1) {
      dx = -1;
    }
    int y0 = y - size;
    // blinks: drawn only in the second half of every second
    if (lastFrameTime % 1000L > 500L) {
      while (width > 0)
      {
        g.drawLine(x, y0, x, y0 + width - 1);
        width -= 2;
        y0++;
        x += dx;
      }
    }
  }
  
  /**
   * The hint is the right-button label for this screen and depends on the promotion flags. The
   * page count is Mid.entryCount + 1, because the final page is always the info page, whose text
   * depends on whether links are enabled.
   */
  private void startCredits()
  {
    String hint;
    if (Mid.promoAtStart)
    {
      hint = Mid.linkEnabled ? strings[35] : strings[79];
    } else
    {
      hint = Mid.promoAtExit ? strings[21] : strings[36];
    }
    hintText = hint;
    
    loading = true;
    progress = 0;
    progressMax = 5;
    
    int count = Mid.entryCount + 1;
    if (Mid.showCatalog)
    {
      progressMax += count;
      refreshScreen();
    }
    credits = new Entry[count];
    credits[(count - 1)] = new Entry();
    credits[(count - 1)].title = strings[19];
    
    if (!Mid.linkEnabled)
    {
      credits[(count - 1)].text = replaceAll(strings[38], 
        "$MGINFOURL", Mid.infoUrl);
    } else
    {
      credits[(count - 1)].text = (Mid.linkMode.equals("off") ? 
        strings[40] : strings[39]);
      if (!Mid.stayAfterLink) {
        credits[(count - 1)].text = (credits[(count - 1)].text + 
          strings[90]);
      }
      credits[(count - 1)].text = (credits[(count - 1)].text + 
        strings[91]);
    }
    credits[(count - 1)].url = Mid.infoUrl;
    refreshScreen();
    
    // Fills the catalog pages ahead of the info page, one refresh per page.
    for (int i = 0; i < count - 1; i++)
    {
      credits[i] = Mid.getEntry(i);
      refreshScreen();
    }
    creditIndex = 0;
    loading = false;
  }
  
  private static void clearCredits()
  {
    credits = null;
  }
  
  /**
   * On the credits screen the flags are ignored. Otherwise the left label comes from bit 0x1 or,
   * failing that, 0x10, and the right label from the first set bit in the order 0x2, 0x4, 0x8,
   * 0x20, 0x40. For example, flags 5 show strings[34] on the left and strings[36] on the right.
   * Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT.
   */
  public static void drawButtons(Graphics g, int flags)
  {
    if (flags == -1) {
      return;
    }
    g.setClip(0, 0, 240, 348);
    
    mainFont.setStyle(0);
    if ((screenState == 3) && (dialog == null))
    {
      if (Mid.linkEnabled)
      {
        g.drawImage(leftButton, 0, 348, 36);
        mainFont.drawString(g, strings[25], 2 + 
          leftButton.getWidth() / 2, 333, 3);
      }
      g.drawImage(rightButton, 240, 348, 40);
      mainFont.drawString(g, hintText, 238 - 
        rightButton.getWidth() / 2, 333, 3);
      return;
    }
    if ((flags & 0x1) == 1)
    {
      // The root menu shows no left label unless a dialog is open, which matches handleCommand
      // ignoring command 0 there.
      if ((screenState != 1) || (dialog != null))
      {
        g.drawImage(leftButton, 0, 348, 36);
        mainFont.drawString(g, strings[34], 2 + 
          leftButton.getWidth() / 2, 333, 3);
      }
    }
    else if ((flags & 0x10) == 16)
    {
      g.drawImage(leftButton, 0, 348, 36);
      mainFont.drawString(g, strings[78], leftButton.getWidth() / 2, 
        333, 3);
    }
    if ((flags & 0x2) == 2)
    {
      g.drawImage(rightButton, 240, 348, 40);
      mainFont.drawString(g, strings[35], 238 - 
        rightButton.getWidth() / 2, 333, 3);
    }
    else if ((flags & 0x4) == 4)
    {
      g.drawImage(rightButton, 240, 348, 40);
      mainFont.drawString(g, strings[36], 238 - 
        rightButton.getWidth() / 2, 333, 3);
    }
    else if ((flags & 0x8) == 8)
    {
      mainFont.drawString(g, strings[37], 238, 333, 3);
    }
    else if ((flags & 0x20) == 32)
    {
      g.drawImage(rightButton, 240, 348, 40);
      mainFont.drawString(g, strings[79], 238 - 
        rightButton.getWidth() / 2, 333, 3);
    }
    else if ((flags & 0x40) == 64)
    {
      g.drawImage(rightButton, 240, 348, 40);
      mainFont.drawString(g, strings[21], 238 - 
        rightButton.getWidth() / 2, 333, 3);
    }
  }
  
  /**
   * Draws a 232 by 4 frame around a 230 by 2 track. The fill is multiplied before it is divided,
   * so progress 3 of 11 gives 690 / 11 = 62 px.
   */
  private static void paintLoading(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 348);
    if ((mainFont != null) && (strings != null)) {
      mainFont.drawString(g, strings[42], 120, 
        174, 3);
    }
    g.setColor(-26368);
    g.fillRect(4, 342, 232, 4);
    g.setColor(-16777216);
    g.fillRect(5, 343, 230, 2);
    g.setColor(-26368);
    g.fillRect(5, 343, 230 * progress / progressMax, 2);
  }
  
  /**
   * Draws only the rows from firstVisible to lastVisible, adding each row's stride to y. The clip
   * keeps rows out of the title area, which is taller on the root menu because of the splash.
   */
  private void paintList(Graphics g, PagedList list)
  {
    int drawY = list.getFirstY();
    for (int i = list.firstVisible; i <= list.lastVisible; i++)
    {
      if (menuItem == 0) {
        g.setClip(PagedList.regionX, 
          120 + PagedList.padding, 
          PagedList.regionWidth, 
          199 - PagedList.padding + 3);
      } else {
        g.setClip(PagedList.regionX, 
          40 + PagedList.padding + 3, 
          PagedList.regionWidth, 
          279 - PagedList.padding + 3);
      }
      boolean selected = 
        (list.active) && (i == list.selected);
      paintListRow(g, i, drawY, selected);
      drawY += PagedList.getItemStride(i);
    }
    list.paint(g);
  }
  
  /**
   * The row style follows the list mode. Modes 1 and 2 draw no rows here and leave all drawing to
   * menuList.paint.
   */
  private void paintListRow(Graphics g, int index, int y, boolean selected)
  {
    switch (menuList.mode)
    {
    case 0: 
      paintSelectableRow(g, index, y, selected);
      break;
    case 1: 
      break;
    case 2: 
      break;
    case 3: 
      paintScoreRow(g, index, y);
      break;
    case 4: 
      paintNumberedRow(g, index, y, selected);
    }
  }
  
  /**
   * The marquee moves 5 px per frame until the text has fully passed the left edge, then restarts
   * from the right. With textX 54 and a width of 300, it wraps once textScroll reaches 354 and
   * restarts at -186, which draws the text at x 240.
   */
  private void paintScrollText(Graphics g, int index, int textX, int y)
  {
    int textWidth = 
      mainFont.stringWidth(savedSlots[index].toCharArray());
    if (textX + textWidth - textScroll > 0) {
      textScroll += 5;
    } else {
      textScroll = -(240 - textX);
    }
    g.setClip(textX, 0, 240 - textX - 15, 348);
    mainFont.drawString(g, savedSlots[index], textX - textScroll, 
      y, 20);
  }
  
  /**
   * Each row shows its slot number, then the slot text: scrolling if the row is selected, static
   * if not, and strings[101] for an empty slot. A separator line is drawn below the row.
   */
  private void paintNumberedRow(Graphics g, int index, int y, boolean selected)
  {
    g.setClip(0, 0, 240, 348);
    if (selected)
    {
      g.setColor(16750848);
      g.fillRect(0, y - 1, 240, mainFont.height + 2 + 4);
    }
    mainFont.drawString(g, index + 1 + ".", 
      3, 
      y, 
      20);
    
    g.setClip(24, 0, 201, 348);
    if ((selected) && (savedSlots[index] != ""))
    {
      paintScrollText(g, index, 54, y);
    }
    else if ((savedSlots[index] != null) && 
      (savedSlots[index] != ""))
    {
      mainFont.drawString(g, savedSlots[index], 
        54, 
        y, 20);
    }
    else
    {
      mainFont.drawString(g, strings[101], 
        54, 
        y, 20);
    }
    
    g.setColor(286331153);
    g.drawLine(24, y + PagedList.itemSizes[index] + 2, 
      240 - 24, 
      y + PagedList.itemSizes[index] + 2);
  }
  
  /**
   * Text is centred on x 120. When the row is selected, the icon animation sits 2 px left of the
   * text's left edge. The language chooser reads Mid.languageNames, and other menus read strings.
   */
  private void paintSelectableRow(Graphics g, int index, int y, boolean selected)
  {
    g.setClip(PagedList.regionX, PagedList.regionY, 
      PagedList.regionWidth, PagedList.regionHeight + 4);
    
    if (selected)
    {
      g.setColor(16750848);
      g.fillRect(0, y - 1, 240, mainFont.height + 2 + 4);
      
      int textX = menuItem == 4 ? 
        120 - mainFont.stringWidth(Mid.languageNames[currentItems[index]].toCharArray()) / 2 : 
        120 - mainFont.stringWidth(strings[currentItems[index]].toCharArray()) / 2;
      
      textX -= iconAnim.getWidth(0) + 2;
      iconAnim.draw(g, 0, System.currentTimeMillis(), 
        textX, 
        y + iconAnim.getHeight(0) / 2, 
        0, true);
    }
    mainFont.setStyle(1);
    if (menuItem == 4) {
      mainFont.drawString(g, Mid.languageNames[currentItems[index]], 120, 
        y, 17);
    } else {
      mainFont.drawString(g, strings[currentItems[index]], 120, 
        y, 17);
    }
  }
  
  private void paintScoreRow(Graphics g, int index, int y)
  {
    mainFont.drawString(g, index + 1 + ".   " + highScores[index], 24, 
      y, 
      20);
    
    g.setColor(286331153);
    g.drawLine(24, y + PagedList.itemSizes[index] + 2, 
      240 - 24, 
      y + PagedList.itemSizes[index] + 2);
  }
  
  private static void paintRightButton(Graphics g)
  {
    g.drawImage(rightButton, 240, 348, 40);
    mainFont.drawString(g, strings[11], 238 - 
      rightButton.getWidth() / 2, 333, 3);
  }
  
  /**
   * Phase 0 shows a passer-by, the head and the opening line. Phases 1 to 3 show the texts
   * textBase to textBase + 2. Phase 4 shows the streak screen with textBase + 3. Phase 5 shows
   * the answers, and phases 6 to 8 show list screens.
   */
  private void paintScene(Graphics g)
  {
    switch (phase)
    {
    case 0: 
      paintBg1(g);
      paintHeadSequence(g);
      headFront.draw(g, 0, System.currentTimeMillis(), 53, 
        233, 0, true);
      talkAnim2.draw(g, 0, System.currentTimeMillis(), 120, 
        348 - 
        rightButton.getHeight() - 
        2, 0, true);
      mainFont.drawWrapped(g, strings[openingTextIndex], 5, 
        348 - 
        talkAnim2.getHeight(0) - 
        rightButton.getHeight(), 
        230, talkAnim2.getHeight(0), 3);
      
      paintRightButton(g);
      break;
    case 1: 
      paintBg1(g);
      if (!talkSeq.isFinished())
      {
        // The head sequence plays until it reports -1. Only then does the talk bubble start.
        if (-1 == headSeq.play(g, 1, System.currentTimeMillis(), 53, 
          233, 0, false)) {
          talkSeq.draw(g, 0, System.currentTimeMillis(), 60, 
            260, false);
        }
      }
      else
      {
        headFront.draw(g, 3, System.currentTimeMillis(), 53, 
          233, 0, true);
        talkSeq.draw(g, 0, System.currentTimeMillis(), 60, 260, 
          false);
        // The base indices 60 and 68 are swapped for strings 85 and 87 in this phase, and for
        // 86/88 and 89 in the next two phases.
        if (textBase == 60) {
          mainFont.drawWrapped(g, strings[85], 
            96, 
            45, 
            127, 
            200, 3);

        }
        else if (textBase == 68) {
          mainFont.drawWrapped(g, strings[87], 
            96, 
            45, 
            127, 
            200, 3);
        }
        else
        {
          mainFont.drawWrapped(g, strings[textBase], 
            96, 
            45, 
            127, 
            200, 3);
        }
      }
      paintRightButton(g);
      break;
    case 2: 
      paintBg1(g);
      headFront.draw(g, 4, System.currentTimeMillis(), 53, 
        233, 0, true);
      talkSeq.draw(g, 0, System.currentTimeMillis(), 60, 260, 
        false);
      if (textBase + 1 == 61) {
        mainFont.drawWrapped(g, strings[86], 
          92, 
          45, 
          135, 
          200, 3);

      }
      else if (textBase + 1 == 69) {
        mainFont.drawWrapped(g, strings[88], 
          92, 
          45, 
          135, 
          200, 3);
      }
      else
      {
        mainFont.drawWrapped(g, strings[(textBase + 1)], 
          92, 
          45, 
          135, 
          200, 3);
      }
      paintRightButton(g);
      break;
    case 3: 
      paintBg1(g);
      headFront.draw(g, 5, System.currentTimeMillis(), 53, 
        233, 0, true);
      talkSeq.draw(g, 0, System.currentTimeMillis(), 60, 260, 
        false);
      if (textBase + 2 == 70) {
        mainFont.drawWrapped(g, strings[89], 
          92, 
          45, 
          135, 
          200, 3);
      } else {
        mainFont.drawWrapped(g, strings[(textBase + 2)], 
          92, 
          45, 
          135, 
          200, 3);
      }
      paintRightButton(g);
      break;
    case 4: 
      g.drawImage(bgImage3, 120, 348, 33);
      updateDots(g);
      fireAnim.draw(g, 0, System.currentTimeMillis(), 120, 348, 
        0, true);
      headBack.draw(g, 0, System.currentTimeMillis(), 120, 348, 
        0, true);
      
      largeFont.drawWrapped(g, strings[(textBase + 3)], 0, 0, 
        240, 174, 
        3);
      
      paintBlink(g);
      break;
    case 5: 
      // The two modes differ only in the bubble: a fixed talkAnim1 frame in modeA, or the talking
      // sequence in modeB.
      if (mode == modeA)
      {
        paintBg1(g);
        headFront.draw(g, 6, System.currentTimeMillis(), 53, 
          233, 0, true);
        talkAnim1.draw(g, 2, System.currentTimeMillis(), 60, 
          260, 0, false);
        mainFont.drawWrapped(g, strings[57], 92, 50, 
          135, 
          mainFont.height * 2 + mainFont.lineGap * 2, 3);
        

        paintAnswers(g);
        paintRightButton(g);
      }
      else
      {
        paintBg1(g);
        headFront.draw(g, 6, System.currentTimeMillis(), 53, 
          233, 0, true);
        talkSeq.draw(g, 0, System.currentTimeMillis(), 60, 
          260, false);
        mainFont.drawWrapped(g, strings[57], 92, 50, 
          135, 
          mainFont.height * 2 + mainFont.lineGap * 2, 3);
        

        paintAnswers(g);
        paintRightButton(g);
      }
      break;
    case 6: 
      g.setColor(0);
      g.fillRect(0, 0, 240, 348);
      mainFont.drawWrapped(g, strings[55], 0, 0, 
        240, 174, 3);
      paintList(g, menuList);
      drawButtons(g, menuFlags);
      break;
    case 7: 
      g.setColor(1118481);
      g.fillRect(0, 0, 240, 348);
      clearScreen(g);
      mainFont.drawWrapped(g, strings[menuItem], 
        0, 0, 
        240, 
        40, 3);
      

      paintList(g, menuList);
      drawButtons(g, menuFlags);
      break;
    case 8: 
      // Phases 7 and 8 draw the same list screen. Phase 7 also calls clearScreen after its grey
      // fill.
      g.setColor(1118481);
      g.fillRect(0, 0, 240, 348);
      mainFont.drawWrapped(g, strings[menuItem], 
        0, 0, 
        240, 
        40, 3);
      

      paintList(g, menuList);
      drawButtons(g, menuFlags);
    }
  }
  
  private void paintHeadSequence(Graphics g)
  {
    if (rollType == 0) {
      paintBall(g);
    } else if (rollType == 1) {
      paintFlyer(g);
    }
  }
  
  /**
   * The callers divide the result by 10000 and add 100 to get the flyer's y coordinate.
   */
  private static int scaledSine(int angle)
  {
    return 40 * MathUtil.sin(angle + 200);
  }
  
  /**
   * Moves the flyer 5 px per frame along a sine path. Once it has fully left the far edge,
   * resetBallState picks a new passer-by. Moving right to left uses frame set 1 and an extra phase
   * of 200.
   */
  private void paintFlyer(Graphics g)
  {
    if (rollDir == 0)
    {
      if (flyX > 240 + 
        flyAnim.getWidth(0))
      {
        resetBallState();
        return;
      }
      flyX += 5;
      flyY = (scaledSine(flyX) / 10000 + 100);
      flyAnim.draw(g, 0, System.currentTimeMillis(), flyX, flyY, 
        0, true);
    }
    else
    {
      if (flyX < 0 - 
        flyAnim.getWidth(0))
      {
        resetBallState();
        return;
      }
      flyX -= 5;
      flyY = (scaledSine(flyX + 200) / 10000 + 100);
      flyAnim.draw(g, 1, System.currentTimeMillis(), flyX, flyY, 
        0, true);
    }
  }
  
  /**
   * The ball rolls in from the right until it is clamped at x 120, then plays sequence rollArg
   * there. When play reports -1, x moves off 120, so that branch stops running. Once the sequence
   * is finished, the ball rolls right and is replaced after passing 240 plus its width.
   */
  private void paintBall(Graphics g)
  {
    if (ballSeq.isFinished())
    {
      ballX += ballSpeed;
      ballAnim.draw(g, 4, System.currentTimeMillis(), ballX, 
        222, 
        0, true);
      if (ballX > 240 + 
        ballAnim.getWidth(0))
      {
        resetBallState();
        return;
      }
    }
    else if (ballX > 120)
    {
      ballAnim.draw(g, 3, System.currentTimeMillis(), ballX, 222, 0, 
        true);
      ballX -= ballSpeed;
      if (ballX < 120) {
        ballX = 120;
      }
    }
    else if (ballX == 120)
    {
      if (-1 == ballSeq.play(g, rollArg, 
        System.currentTimeMillis(), ballX, 222, 0, false)) {
        ballX -= ballSpeed;
      }
    }
  }
  
  /**
   * Each streak gets an angle from 0 to 359 and starts 0 to 49 px from (120, 261). Quadrants 1 and
   * 3 (90 to 179 and 270 to 359) start with a length of -50 and move backwards, so all streaks
   * head outwards consistently.
   */
  private void initDots()
  {
    for (int i = 0; i < 50; i++)
    {
      dotAngle[i] = randomInt(360);
      dotLength[i] = 
        ((dotAngle[i] / 90 == 1) || (dotAngle[i] / 90 == 3) ? -50 : 50);
      
      dotKind[i] = ((byte)randomInt(2));
      dotStart[i] = MathUtil.pointAt(120, 261, dotAngle[i], 
        randomInt(50));
    }
  }
  
  /**
   * Each frame draws every streak from its start to a point length away, moves the start 20 px
   * along its direction, and changes the length by 10. A streak whose start has crossed the screen
   * edge on its quadrant's side restarts 50 px from the centre with a length of -50.
   */
  private void updateDots(Graphics g)
  {
    for (int i = 0; i < 50; i++)
    {
      dotEnd[i] = MathUtil.pointAt(dotStart[i][0], dotStart[i][1], 
        dotAngle[i], dotLength[i]);
      if (dotKind[i] == 0) {
        g.setColor(3104639);
      } else {
        g.setColor(1981777);
      }
      g.drawLine(dotStart[i][0], dotStart[i][1], dotEnd[i][0], dotEnd[i][1]);
      if ((dotAngle[i] / 90 == 1) || (dotAngle[i] / 90 == 3))
      {
        dotStart[i] = MathUtil.pointAt(dotStart[i][0], 
          dotStart[i][1], dotAngle[i], -20);
        dotLength[i] -= 10;
      }
      else
      {
        dotStart[i] = MathUtil.pointAt(dotStart[i][0], 
          dotStart[i][1], dotAngle[i], 20);
        dotLength[i] += 10;
      }
      switch (dotAngle[i] / 90)
      {
      case 0: 
        if ((dotStart[i][0] > 240) || (dotStart[i][1] < 0)) {
          dotOutOfBounds = true;
        }
        break;
      case 1: 
        if ((dotStart[i][0] < 0) || (dotStart[i][1] < 0)) {
          dotOutOfBounds = true;
        }
        break;
      case 2: 
        if ((dotStart[i][0] < 0) || (dotStart[i][1] > 348)) {
          dotOutOfBounds = true;
        }
        break;
      case 3: 
        if ((dotStart[i][0] > 240) || (dotStart[i][1] > 348)) {
          dotOutOfBounds = true;
        }
        break;
      }
      if (dotOutOfBounds)
      {
        dotStart[i] = MathUtil.pointAt(120, 261, dotAngle[i], 50);
        dotLength[i] = -50;
        dotOutOfBounds = false;
      }
    }
  }
  
  // texts wider than the bubble scroll as two chained copies
  private void paintChoice(Graphics g, int index, int answerX, int y)
  {
    // Only text wider than the 127 px bubble scrolls. Each copy moves 4 px left per frame. When a
    // copy's right end passes a point left of the bubble, it jumps back to offset 67. The second
    // copy trails by the text width plus 6 character gaps.
    int textWidth;
    if ((textWidth = mainFont.stringWidth(answers[index]
      .toCharArray())) > 127)
    {
      g.setClip(96, 45, 127, 200);
      if (answerX + textWidth + offsetA[index] < 
        92 - textWidth / 2 - mainFont.charGap * 6) {
        offsetA[index] = 67;
      } else {
        offsetA[index] -= 4;
      }
      mainFont.drawString(g, answers[index], answerX + 
        offsetA[index], 
        y, 20);
      if (answerX + textWidth + offsetB[index] + textWidth + 
        (mainFont.charGap << 2) + (mainFont.charGap << 1) < 92 - 
        textWidth / 2 - 
        
        mainFont.charGap * 6) {
        offsetB[index] = (67 - textWidth - 
          (mainFont.charGap << 2) - 
          (mainFont.charGap << 1));
      } else {
        offsetB[index] -= 4;
      }
      mainFont.drawString(g, answers[index], answerX + 
        offsetB[index] + textWidth + (mainFont.charGap << 2) + 
        (mainFont.charGap << 1), 
        y, 20);
      g.setClip(0, 0, 240, 348);
    }
    else
    {
      // Narrow text is centred on answerX, because anchor 17 is HCENTER | TOP.
      mainFont.drawString(g, answers[index], answerX, 
        y, 17);
    }
  }
  
  /**
   * Reveals one answer every 500 ms after phaseStartTime. Languages 0 and 2 reveal four answers
   * and 1, 3 and 4 reveal three. 500 ms after the last one, the left label and the blinking prompt
   * appear and allowContinue is set, so the game can only advance once a frame past that point has
   * been painted. Other languages never set it.
   */
  private void paintAnswers(Graphics g)
  {
    int lineHeight = mainFont.height + mainFont.lineGap;
    switch (Mid.language)
    {
    case 0: 
    case 2: 
      if (System.currentTimeMillis() - phaseStartTime > 500L) {
        paintChoice(g, 0, answerX, 80 + lineHeight);
      }
      if (System.currentTimeMillis() - phaseStartTime > 1000L) {
        paintChoice(g, 1, answerX, 80 + lineHeight * 2);
      }
      if (System.currentTimeMillis() - phaseStartTime > 1500L) {
        paintChoice(g, 2, answerX, 80 + lineHeight * 3);
      }
      if (System.currentTimeMillis() - phaseStartTime > 2000L) {
        paintChoice(g, 3, answerX, 80 + lineHeight * 4);
      }
      if (System.currentTimeMillis() - phaseStartTime <= 2500L) {
        return;
      }
      break;
    case 1: 
    case 3: 
    case 4: 
      if (System.currentTimeMillis() - phaseStartTime > 500L) {
        paintChoice(g, 0, answerX, 80 + lineHeight);
      }
      if (System.currentTimeMillis() - phaseStartTime > 1000L) {
        paintChoice(g, 1, answerX, 80 + lineHeight * 2);
      }
      if (System.currentTimeMillis() - phaseStartTime > 1500L) {
        paintChoice(g, 2, answerX, 80 + lineHeight * 3);
      }
      if (System.currentTimeMillis() - phaseStartTime <= 2000L) {
        return;
      }
      break;
    default: 
      return;
    }
    paintBlinkAndHint(g);
    allowContinue = true;
  }
  
  /**
   * strings[46] blinks, shown during the second half of each second counted from phaseStartTime.
   */
  private void paintBlink(Graphics g)
  {
    long elapsed = System.currentTimeMillis() - phaseStartTime;
    if (elapsed % 1000L >= 500L) {
      mainFont.drawString(g, strings[46], 
        120, 6, 17);
    }
  }
  
  /**
   * Flag 16 shows only the left label, strings[78], which matches the left key opening the save
   * list in phase 5.
   */
  private void paintBlinkAndHint(Graphics g)
  {
    drawButtons(g, 16);
    paintBlink(g);
  }
  
  public static void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 348);
  }
  
  /**
   * In landscape, no input or game logic runs. This only makes sure the strings and font exist for
   * the message, pauses the scene, and stops the intro and menu music. In portrait, input is
   * handled before the state update, so a touch processed in this tick acts on this tick's state.
   */
  private void tick()
  {
    elapsedTime += 80L;
    if (isWider(getWidth(), getHeight()))
    {
      if (strings == null) {
        // With no language chosen yet, language 0 is loaded just for the message and -1 is
        // restored, so the language chooser still appears later.
        if (Mid.language == -1)
        {
          Mid.language = 0;
          loadLanguage(Mid.language);
          Mid.language = -1;
        }
        else
        {
          loadLanguage(Mid.language);
        }
      }
      if (mainFont == null) {
        mainFont = new BitmapFont(
          ResourceLoader.getInstance().loadBytes("DDerby_big.ajo"), 0, 
          "DDerby_big");
      }
      if (screenState == 2) {
        hideNotify();
      }
      if ((screenState == 1) || (screenState == 0))
      {
        SoundPlayer.getInstance().stop();
        pendingSwitch = true;
      }
      return;
    }
    handleKeysAndPointer();
    processKeys();
    switch (screenState)
    {
    case 0: 
      updateIntro();
      if (pendingSwitch)
      {
        playTrack(menuMidId, -1);
        

        pendingSwitch = false;
      }
      break;
    
    case 1: 
      updateMenuState();
      if (menuChanged)
      {
        menuList.navMode = 1;
        menuChanged = false;
        menuList.pendingDir = -1;
      }
      if (pendingSwitch)
      {
        playTrack(menuMidId, -1);
        pendingSwitch = false;
      }
      break;
    
    case 2: 
      switch (phase)
      {
      // Phase 4 ends on its own after 5000 ms, with the same effect as pressing select.
      case 4: 
        if (System.currentTimeMillis() - phaseStartTime > 5000L)
        {
          phaseStartTime = System.currentTimeMillis();
          phase++;
          stopSound();
        }
        break;
      }
      // The list screens keep whatever regions they have, so the table is not rebuilt for them.
      if ((phase == 7) || (phase == 8) || (phase == 6)) {
        break;
      }
      buildScreenSprites();
      break;
    case 3: 
      buildScreenSprites();
    }
  }
  
  private static void advanceStep(int amount)
  {
    stateTimestamp = elapsedTime;
    stepIndex += amount;
  }
  
  /**
   * Step 0 loads the logo in one blocking tick. Step 1 waits 3000 ms of elapsedTime. Step 2 loads
   * all menu assets and opens either the sound menu 5 or, with no language yet chosen, the
   * language chooser 4.
   */
  private void updateIntro()
  {
    switch (stepIndex)
    {
    case 0: 
      loadLogo();
      advanceStep(1);
      break;
    case 1: 
      if ((logoShown) && (elapsedTime - stateTimestamp > 3000L)) {
        advanceStep(1);
      }
      break;
    case 2: 
      releaseLogo();
      loadMenuAssets();
      loadMainAssets();
      if (Mid.language != -1)
      {
        loadLanguage(Mid.language);
        changeState((byte)5, (byte)1, 0);
      }
      else
      {
        Mid.language = 0;
        loadLanguage(Mid.language);
        changeState((byte)4, (byte)1, 0);
      }
      screenState = 1;
    }
  }
  
  private void updateMenuState()
  {
    menuList.tick(elapsedTime);
  }
  
  private static void setScreenState(byte state)
  {
    screenState = state;
  }
  
  /**
   * Stores the phase and restarts phaseStartTime on the System.currentTimeMillis clock that the
   * timed drawing reads; the time argument, on the elapsedTime clock, is not used.
   */
  private void setPhase(byte newPhase, long time)
  {
    phase = newPhase;
    phaseStartTime = System.currentTimeMillis();
  }
  
  private void changeState(byte newState, byte flags, int arg)
  {
    changeStateWith(newState, flags, arg, false);
  }
  
  /**
   * Opening root menu 0 empties the stack. The current menu is pushed when forced, or when the new
   * menu differs, its flags have bit 0x4 set, and it is not a pause or slot menu (11, 12, 14)
   * opened during the scene. Requires menuList and mainFont.
   */
  private void changeStateWith(byte newState, byte flags, int arg, boolean force)
  {
    if (newState == 0) {
      savedCount = -1;
    }
    if ((force) || 
      ((newState != menuItem) && ((flags & 0x4) == 4) && (
      (screenState != 2) || ((newState != 11) && (newState != 14) && (newState != 12)))))
    {
      saveCurrentState();
    }
    menuItem = newState;
    menuFlags = flags;
    
    int count;
    // arg 4 is the save slot list, which always has 20 rows. arg is also passed to setItems;
    // showHighScores passes 3 and showSavedSlots passes 4.
    if (arg == 4)
    {
      loadItemSet();
      count = 20;
    }
    else
    {
      loadItemSet();
      // The score list (arg 3) has a row for each high score, its item set none.
      count = arg == 3 ? highScores.length : currentItems.length;
    }
    int itemHeight = mainFont.height;
    int[] sizes = new int[count];
    for (int i = 0; i < count; i++) {
      // Rows are one font height tall. The exception is a 7-row menu with arg 1, where row 5 is a
      // quarter height and works as a spacer.
      sizes[i] = ((i == 5) && (count == 7) && (arg == 1) ? 
        itemHeight / 4 : 
        itemHeight);
    }
    menuList.setItems(arg, listRegion, 
      sizes, 8, true, 1);
  }
  
  /**
   * With toRoot false, this pops the top entry: menu, flags, selection and scroll are restored,
   * then savedCount drops by one. The caller must make sure savedCount is at least 0. With
   * toRoot true, it opens root menu 0 instead.
   */
  private void restoreSaved(int arg, boolean toRoot)
  {
    if (!toRoot)
    {
      int offset = savedCount * 10;
      menuItem = savedState[offset];
      offset++;
      menuFlags = savedState[offset];
      offset++;
      menuList.selected = 
        readInt(savedState, offset);
      menuList.scrollPos = 
        readInt(savedState, offset + 4);
      savedCount -= 1;
      loadItemSet();
      menuList.setUniformItems(arg, listRegion, currentItems.length, 
        mainFont.height, 8, 
        true, 1, menuList.selected, 
        
        menuList.scrollPos);
    }
    else
    {
      changeState((byte)0, (byte)1, 0);
    }
  }
  
  /**
   * Menu 4 lists languages, menu 14 lists the 20 slots as 0 to 19, and every other menu takes its
   * row from itemSets.
   */
  private void loadItemSet()
  {
    short[] items = null;
    switch (menuItem)
    {
    case 4: 
      items = Mid.languageMenu;
      break;
    case 14: 
      items = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 
        8, 9, 10, 11, 12, 13, 14, 
        15, 16, 17, 18, 19 };
      break;
    default: 
      items = itemSets[menuItem];
    }
    currentItems = items;
    switch (menuItem)
    {
    case 0: 
      listRegion[0] = 0;
      listRegion[1] = 120;
      listRegion[2] = 240;
      listRegion[3] = 203;
      break;
    default: 
      listRegion[0] = 0;
      listRegion[1] = 40;
      listRegion[2] = 240;
      listRegion[3] = 279;
    }
  }
  
  /**
   * Pushes a 10-byte entry: menu byte, flags byte, selected int, scroll int. Entry 2, for example,
   * occupies bytes 20 to 29. Once 10 entries exist, further pushes are dropped silently.
   */
  private void saveCurrentState()
  {
    if (savedCount >= 9) {
      return;
    }
    savedCount += 1;
    int offset = savedCount * 10;
    savedState[offset] = menuItem;
    offset++;
    savedState[offset] = menuFlags;
    offset++;
    writeInt(savedState, offset, 
      menuList.selected);
    writeInt(savedState, offset + 4, 
      menuList.scrollPos);
  }
  
  /**
   * Stores the value big-endian, so 300 becomes the bytes 0, 0, 1, 44. readInt reverses this.
   */
  private static void writeInt(byte[] bytes, int offset, int value)
  {
    bytes[offset] = ((byte)((value & 0xFF000000) >> 24));
    bytes[(offset + 1)] = ((byte)((value & 0xFF0000) >> 16));
    bytes[(offset + 2)] = ((byte)((value & 0xFF00) >> 8));
    bytes[(offset + 3)] = ((byte)(value & 0xFF));
  }
  
  private static int readInt(byte[] bytes, int offset)
  {
    // The & 0xFF on each byte undoes sign extension; without it, a byte such as -1 would spread
    // ones into the higher bits.
    int b1 = (bytes[offset] & 0xFF) << 24;
    int b2 = (bytes[(offset + 1)] & 0xFF) << 16;
    int b3 = (bytes[(offset + 2)] & 0xFF) << 8;
    int b4 = bytes[(offset + 3)] & 0xFF;
    return b1 | b2 | b3 | b4;
  }
  
  /**
   * Stops the current track first, so at most one track plays, and starts the new one only when
   * sound is on.
   */
  public final void playTrack(int midId, int loops)
  {
    stopSound();
    if (Mid.soundOn) {
      SoundPlayer.getInstance().play(midId, loops);
    }
  }
  
  public static void stopSound()
  {
    SoundPlayer.getInstance().stop();
  }
  
  /**
   * Releases the menu graphics before loading the scene to keep peak memory down. resetRound must
   * come after loadHeadScreen because it uses the sequencers, nameTable and talkAnim1. modeA
   * starts in phase 5 and modeB in phase 0.
   */
  private void startNewGame()
  {
    stopSound();
    releaseGameAssets();
    loadHeadScreen(false);
    setScreenState((byte)2);
    setPhase((byte)(mode == modeA ? 5 : 0), elapsedTime);
 
    resetRound();
    playTrack(indirectMidId, -1);
  }
  
  /**
   * Reuses the loaded scene and swaps only the head pair. advanceHeadIndex moves to the next head.
   */
  private void restartGame()
  {
    gameLoaded = false;
    stopSound();
    loadHeadScreen(true);
    setScreenState((byte)2);
    setPhase((byte)(mode == modeA ? 5 : 0), elapsedTime);
 
    resetRound();
    playTrack(indirectMidId, -1);
  }
  
  /**
   * Key and pointer callbacks only queue events. tick processes them later on the loop.
   */
  public final void keyPressed(int keyCode)
  {
    keyInput.press(keyCode);
  }
  
  public final void keyReleased(int keyCode)
  {
    keyInput.release(keyCode);
  }
  
  public final void pointerPressed(int x, int y)
  {
    pointerInput.press(x, y);
  }
  
  public final void pointerReleased(int x, int y)
  {
    pointerInput.release(x, y);
  }
  
  public final void pointerDragged(int x, int y) {}
  
  /**
   * A hit is copied only if the region's slot 5 is 1. A miss leaves the previous selection in
   * place.
   */
  public final void selectAt(int x, int y, boolean scroll, byte dir)
  {
    int foundIndex;
    if (((foundIndex = findSpriteAt(x, y, scroll, dir)) != -1) && 
      (spriteTable[(foundIndex + 5)] == 1)) {
      for (int i = 0; i < spriteSelection.length; i++) {
        spriteSelection[i] = spriteTable[(foundIndex + i)];
      }
    }
  }
  
  /**
   * With scroll set, the position is ignored and the method looks for the scroll region: command 31
   * for dir 0, command 32 for dir 1. Otherwise it tests x and y against half-open rectangles,
   * skipping empty and scroll regions. The first matching slot wins.
   */
  private static int findSpriteAt(int x, int y, boolean scroll, byte dir)
  {
    int result = -1;
    for (int i = 0; (i < spriteTable.length) && (result == -1); i += 11) {
      if ((scroll) && (dir == 0))
      {
        result = spriteTable[(i + 4)] == 31 ? i : -1;
      }
      else if ((scroll) && (dir == 1))
      {
        result = spriteTable[(i + 4)] == 32 ? i : -1;
      }
      else
      {
        result = (x >= spriteTable[i]) && 
          (x < spriteTable[i] + spriteTable[(i + 2)]) && 
          (y >= spriteTable[(i + 1)]) && 
          (y < spriteTable[(i + 1)] + 
          spriteTable[(i + 3)]) && 
          (spriteTable[(i + 4)] != -1) && 
          (spriteTable[(i + 4)] != 31) && 
          (spriteTable[(i + 4)] != 32) ? i : -1;
      }
    }
    return result;
  }
  
  /**
   * Fills the first slot whose command is -1 and returns false when all 15 slots are in use. Slot
   * 5 must be 1 for selectAt to accept the region, and slots 6 to 10 become arg1 to arg5 of
   * handleCommand.
   */
  public static boolean addSprite(int x, int y, int w, int h, int command, int enabled, int arg1, int arg2, int arg3, int arg4, int arg5)
  {
    boolean added = false;
    for (int i = 0; (i < spriteTable.length) && (!added); i += 11) {
      if (spriteTable[(i + 4)] == -1) {
        added = true;
        spriteTable[(i + 0)] = x;
        spriteTable[(i + 1)] = y;
        spriteTable[(i + 2)] = w;
        spriteTable[(i + 3)] = h;
        spriteTable[(i + 4)] = command;
        spriteTable[(i + 5)] = enabled;
        spriteTable[(i + 6)] = arg1;
        spriteTable[(i + 7)] = arg2;
        spriteTable[(i + 8)] = arg3;
        spriteTable[(i + 9)] = arg4;
        spriteTable[(i + 10)] = arg5;
      }
    }
    return added;
  }
  
  public static void clearSprites()
  {
    for (int i = 0; i < spriteTable.length; i++) {
      spriteTable[i] = -1;
    }
  }
  
  public final void handleCommand(int command, int arg1, int arg2, int arg3, int arg4, int arg5)
  {
    // Commands 0 to 7 become synthetic key events, posted to keyInput and handled by processKeys
    // later in the same tick. Higher codes act directly.
    switch (command)
    {
    case 0: 
      // The root menu without a dialog has no left button, so command 0 is ignored there.
      if ((screenState == 1) && (dialog == null)) {
        return;
      }
      keyInput.post((byte)0, 
        '\000');
      menuList.drawItems();
      break;
    case 1: 
      keyInput.post((byte)0, 
        '\001');
      menuList.drawItems();
      break;
    case 2: 
      keyInput.post((byte)0, 
        '\002');
      break;
    case 3: 
      keyInput.post((byte)0, 
        '\003');
      break;
    case 4: 
      keyInput.post((byte)0, 
        '\004');
      break;
    case 5: 
      keyInput.post((byte)0, 
        '\005');
      break;
    case 6: 
      keyInput.post((byte)0, 
        '\006');
      break;
    case 7: 
      // Command 7 posts character 9, not 7.
      keyInput.post((byte)0, 
        '\t');
      break;
    case 8: 
      changeState((byte)arg1, (byte)arg2, arg3);
      break;
    case 9: 
      handleMusicOn();
      break;
    case 10: 
      handleMusicOff();
      break;
    case 11: 
      showRules();
      menuList.drawItems();
      break;
    case 12: 
      showPrompt();
      menuList.drawItems();
      break;
    case 13: 
      showAbout();
      menuList.drawItems();
      break;
    case 16: 
      showHighScores();
      menuList.drawItems();
      break;
    case 17: 
      startGameInMode(modeB);
      break;
    case 18: 
      startGame();
      break;
    case 19: 
      startGameCommand();
      break;
    case 20: 
      resumeSavedGame();
      break;
    case 21: 
      int choice = DialogScreen.runDialog(1, 0, 
        strings[44].toCharArray(), null, 
        mainFont, this, 3);
      if (choice == 1) {
        returnToMenu();
      }
      break;
    case 22: 
      showMoreInfo();
      menuList.drawItems();
      break;
    case 27: 
      handleExit();
      menuList.drawItems();
      break;
    case 28: 
      selectLanguage(arg4);
      break;
    case 31: 
      // Moves the list two steps in the arg5 direction and then calls once with -1. An open
      // scrollable dialog pages instead.
      if (dialog == null)
      {
        menuList.handleDirection(elapsedTime, arg5);
        menuList.handleDirection(elapsedTime, arg5);
        menuList.handleDirection(elapsedTime, -1);
      }
      else if (dialog.scrollable)
      {
        dialog.pageUp();
      }
      break;
    case 32: 
      if (dialog == null)
      {
        menuList.handleDirection(elapsedTime, arg5);
        menuList.handleDirection(elapsedTime, arg5);
        menuList.handleDirection(elapsedTime, -1);
      }
      else if (dialog.scrollable)
      {
        dialog.pageDown();
      }
      break;
    case 33: 
      showSavedSlots();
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
      // Commands 34 to 53 map to slots 0 to 19. They only save while the slot list of phase 8 is
      // open.
      if ((screenState == 2) && (phase == 8)) {
        commitSlot(command - 34);
      }
      break;
    case 55: 
      restartGame();
      break;
    case 56: 
      returnToMenu();
      break;
    case 57: 
      selectModeA();
      break;
    case 58: 
      selectModeB();
      break;
    case 59: 
      startGameInMode(modeA);
      break;
    // Selects a dialog button directly and then posts a select key to confirm it.
    case 60: 
      keyInput.post((byte)0, 
        '\002');
      if (dialog != null) {
        dialog.cursor = 0;
      }
      break;
    case 61: 
      keyInput.post((byte)0, 
        '\002');
      if (dialog != null) {
        dialog.cursor = 1;
      }
      break;
    }
  }
  
  /**
   * A press only moves the highlight, through applyCommand. The command fires on release, after a
   * fresh hit test at the release point, so releasing over a different region runs that region's
   * command. Drags work only on lists: they move the highlight and fire the scroll region in the
   * direction of travel. Mid.touchOffset shifts some row indices by 1.
   */
  private void handleKeysAndPointer()
  {
    int shift;
    if ((pointerInput == null) || (loading)) {
      return;
    }
    while (pointerInput.pending)
    {
      pointerInput.next();
      shift = 0;
      if (Mid.touchOffset) {
        shift++;
      }
      switch (pointerInput.type)
      {
      case 0: 
        selectAt(pointerInput.x, 
          pointerInput.y, false, (byte)2);
        applyCommand(spriteSelection[4], shift);
        lastPointerY = pointerInput.y;
        pointerInput.x = -1;
        pointerInput.y = -1;
        break;
      case 1: 
        if (dragCount < 8)
        {
          selectAt(pointerInput.x, 
            pointerInput.y, false, (byte)2);
          // Skipped after 8 or more drags, so ending a scroll gesture doesn't also select a row.
          flushCommand();
        }
        pointerInput.type = -1;
        lastPointerY = pointerInput.y;
        pointerInput.x = -1;
        pointerInput.y = -1;
        dragCount = 0;
        break;
      case 2: 
        if ((screenState == 1) || (phase == 7) || (phase == 8))
        {
          selectAt(pointerInput.x, 
            pointerInput.y, false, (byte)2);
          applyCommand(spriteSelection[4], shift);
          // applyCommand has already cleared the pending command, so a scroll region found here is
          // the only command flushCommand can run.
          if (pointerInput.y > lastPointerY) {
            selectAt(pointerInput.x, pointerInput.y, true, (byte)1);
          } else if (pointerInput.y < lastPointerY) {
            selectAt(pointerInput.x, pointerInput.y, true, (byte)0);
          }
          flushCommand();
          pointerInput.type = -1;
        }
        lastPointerY = pointerInput.y;
        pointerInput.x = -1;
        pointerInput.y = -1;
        dragCount++;
      }
    }
  }
  
  // moves the list selection to the item behind a touched command
  private void applyCommand(int command, int shift)
  {
    // The cases map each command to the list row that issues it, so the highlight follows the
    // finger. Code 28 uses the language index in arg4, and codes 34 to 53 map to slots 0 to 19.
    // Clearing slot 4 at the end means a press never fires on its own.
    switch (command)
    {
    case 8: 
      switch (spriteSelection[6])
      {
      case 3: 
        menuList.selected = 3;
        break;
      case 4: 
        menuList.selected = 1;
        break;
      case 5: 
        menuList.selected = 0;
        break;
      case 6: 
        menuList.selected = 4 + shift;
        break;
      case 7: 
        menuList.selected = 2;
        break;
      case 13: 
        menuList.selected = 2;
        break;
      }
      break;
    case 9: 
      menuList.selected = 0;
      break;
    case 10: 
      menuList.selected = 1;
      break;
    case 11: 
      menuList.selected = 0;
      break;
    case 12: 
      menuList.selected = 1;
      break;
    case 13: 
      menuList.selected = 5 + shift;
      break;
    case 14: 
      menuList.selected = 0;
      break;
    case 15: 
      menuList.selected = 1;
      break;
    case 16: 
      menuList.selected = 2;
      break;
    case 17: 
      menuList.selected = 1;
      break;
    case 18: 
      menuList.selected = 1;
      break;
    case 19: 
      menuList.selected = 0;
      break;
    case 20: 
      menuList.selected = 0;
      break;
    case 21: 
      menuList.selected = 2;
      break;
    case 22: 
      menuList.selected = 3 + shift;
      break;
    case 23: 
      menuList.selected = 3;
      break;
    case 27: 
      menuList.selected = 6 + shift;
      break;
    case 28: 
      switch (spriteSelection[9])
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
        menuList.selected = spriteSelection[9];
      }
      break;
    case 33: 
      menuList.selected = 2;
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
      menuList.selected = command - 34;
      break;
    case 55: 
      menuList.selected = 0;
      break;
    case 56: 
      menuList.selected = 1;
      break;
    case 57: 
      menuList.selected = 1;
      break;
    case 58: 
      menuList.selected = 0;
      break;
    case 59: 
      menuList.selected = 0;
      break;
    case 60: 
      if (dialog != null) {
        dialog.cursor = 0;
      }
      break;
    case 61: 
      if (dialog != null) {
        dialog.cursor = 1;
      }
      break;
    }
    spriteSelection[4] = -1;
  }
  
  /**
   * The pending command is cleared before it runs, so no later flushCommand reached while it is
   * still running can fire it a second time.
   */
  private void flushCommand()
  {
    if (spriteSelection[4] != -1)
    {
      int cmd = spriteSelection[4];
      spriteSelection[4] = -1;
      handleCommand(cmd, spriteSelection[6], 
        spriteSelection[7], 
        spriteSelection[8], 
        spriteSelection[9], 
        spriteSelection[10]);
    }
  }
  
  /**
   * Type 0 events reach the cheat check and the game keys, and type 1 events only cancel list
   * scrolling. Any other type is skipped without resetting its type.
   */
  private void processKeys()
  {
    if (keyInput == null) {
      return;
    }
    while (keyInput.pending)
    {
      char key = keyInput.next();
      switch (keyInput.type)
      {
      case 0: 
        checkCheatCode(key);
        handleGameKey(key);
        break;
      case 1: 
        handleMenuKey(key);
        break;
      default: 
        continue;
      }
      keyInput.type = -100;
    }
  }
  
  private void handleMenuKey(char key)
  {
    switch (screenState)
    {
    case 1: 
      menuList.cancelPending();
    }
  }
  
  /**
   * On the intro, any key skips to the menu load. During scene phases 0 to 5, keys drive the
   * sequence, and the list screens share the menu handling.
   */
  private void handleGameKey(char key)
  {
    switch (screenState)
    {
    case 0: 
      skipIntro();
      break;
    case 1: 
      handleCommonKey(key);
      break;
    case 2: 
      if ((phase != 7) && (phase != 6) && (phase != 8))
      {
        handleSceneKey(key);
      }
      else
      {
        handleCommonKey(key);
      }
      break;
    
    case 3: 
      // Keys 4 and 6, or the posted codes 3 and 4, turn pages, but only in catalog mode. Select
      // opens the page's URL when links are enabled, and back leaves by whichever promotion flag
      // is set.
      if ((Mid.showCatalog) && ((key == '4') || (key == '\003')))
      {
        creditIndex = Math.max(0, creditIndex - 1);
      }
      else if ((Mid.showCatalog) && ((key == '6') || (key == '\004')))
      {
        creditIndex = Math.min(credits.length - 1, 
          creditIndex + 1);
      }
      else if ((key == '5') || (key == '\000') || (key == '\002'))
      {
        if (Mid.linkEnabled)
        {
          try
          {
            openUrl(credits[creditIndex].url);
          }
          catch (Exception localException) {}
        }
      }
      else if (key == '\001') {
        if (Mid.promoBackToMenu)
        {
          screenState = 1;
          clearCredits();
          loadMainAssets();
          changeStateWith((byte)0, (byte)1, 0, 
            false);
          playTrack(menuMidId, -1);
        }
        else if (Mid.promoAtExit)
        {
          hintText = strings[26];
          int choice = DialogScreen.runDialog(1, 1, 
            strings[41].toCharArray(), null, 
            mainFont, this, 3);
          if (choice == 1)
          {
            running = false;
          }
          else
          {
            clearCredits();
            screenState = 1;
            loadMainAssets();
            changeStateWith((byte)0, (byte)1, 0, 
              false);
            playTrack(menuMidId, -1);
          }
        }
        else if (Mid.promoAtStart)
        {
          clearCredits();
          screenState = 1;
          loadMainAssets();
          checkIntro();
          if (savedCount >= 0) {
            restoreSaved(0, false);
          } else {
            changeState((byte)0, (byte)1, 0);
          }
        }
      }
      break;
    }
  }
  
  private static void skipIntro()
  {
    stepIndex = 2;
  }
  
  /**
   * menuList sees every key first. Back pops to the previous menu, except on the language and
   * sound menus and except while a game is being resumed. Back in the slot list returns to the
   * saved phase. Select saves in slot mode 4, does nothing in display modes 1 and 3, and otherwise
   * runs the selected item's code.
   */
  private void handleCommonKey(char key)
  {
    menuList.handleKey(key, elapsedTime);
    switch (key)
    {
    case '\001': 
      switch (screenState)
      {
      case 1: 
        if ((menuItem != 5) && (menuItem != 4) && 
          (savedCount >= 0))
        {
          restoreSaved(0, resumePending);
          resumePending = false;
        }
        break;
      case 2: 
        if (phase == 8)
        {
          phase = savedPhase;
          if (mode == modeA) {
            playTrack(indirectMidId, -1);
          }
        }
        else if (savedCount >= 0)
        {
          restoreSaved(0, false);
        }
        break;
      }
      textScroll = 0;
      break;
    
    case '\003': 
    case '4': 
      break;
    case '\004': 
    case '6': 
      break;
    case '\002': 
    case '5': 
      if ((menuList.mode != 1) && (menuList.mode != 3)) {
        if (menuList.mode == 4)
        {
          if ((screenState == 2) && (phase == 8)) {
            commitSlot(menuList.selected);
          }
        }
        else
        {
          handleMenuItem(currentItems[menuList.selected]);
        }
      }
      break;
    
    case '\005': 
    case '2': 
      break;
    case '\006': 
    case '8': 
      break;
    }
  }
  
  /**
   * In the language chooser, the selected row number is the language index. Elsewhere, item is the
   * string index from itemSets; for example, item 1 on the root menu starts a game in modeA.
   */
  private void handleMenuItem(int item)
  {
    if (menuItem == 4)
    {
      stopSound();
      loadLanguage(menuList.selected);
      if (savedCount < 0)
      {
        changeState((byte)5, (byte)1, 0);
      }
      else
      {
        restoreSaved(0, false);
        playTrack(menuMidId, -1);
      }
      return;
    }
    switch (item)
    {
    case 1: 
      startGameInMode(modeA);
      break;
    case 2: 
      startGameInMode(modeB);
      break;
    case 3: 
      changeState((byte)3, (byte)5, 0);
      break;
    case 4: 
      changeState((byte)4, (byte)-1, 0);
      break;
    case 5: 
      changeState((byte)5, (byte)-1, 0);
      break;
    case 6: 
      changeState((byte)6, (byte)5, 0);
      break;
    case 7: 
      changeState((byte)7, (byte)5, 0);
      break;
    case 10: 
      showHighScores();
      break;
    case 13: 
      changeState((byte)13, (byte)5, 0);
      break;
    case 14: 
      showSavedSlots();
      break;
    case 19: 
      showMoreInfo();
      break;
    case 20: 
      showAbout();
      break;
    case 21: 
      handleExit();
      break;
    case 22: 
      startGame();
      break;
    case 23: 
      break;
    case 25: 
      handleMusicOn();
      break;
    case 26: 
      handleMusicOff();
      break;
    case 27: 
      showRules();
      break;
    case 28: 
      showPrompt();
      break;
    case 32: 
      resumeSavedGame();
      break;
    case 33: 
      int choice = 
        DialogScreen.runDialog(1, 0, 
        strings[44].toCharArray(), null, 
        mainFont, this, 3);
      if (choice == 1) {
        returnToMenu();
      }
      break;
    case 58: 
      restartGame();
      break;
    case 59: 
      returnToMenu();
      break;
    case 76: 
      selectModeA();
      break;
    case 77: 
      selectModeB();
    }
  }
  
  /**
   * Both mode choices return to the previous menu when one is stacked, and to the root menu
   * otherwise.
   */
  private void selectModeA()
  {
    mode = modeA;
    if (savedCount >= 0) {
      restoreSaved(0, false);
    } else {
      changeState((byte)0, (byte)1, 0);
    }
  }
  
  private void selectModeB()
  {
    mode = modeB;
    if (savedCount >= 0) {
      restoreSaved(0, false);
    } else {
      changeState((byte)0, (byte)1, 0);
    }
  }
  
  private void selectLanguage(int language)
  {
    loadLanguage(language);
    if (savedCount < 0) {
      changeState((byte)5, (byte)1, 0);
    } else {
      restoreSaved(0, false);
    }
  }
  
  /**
   * With promotion at exit, the credits open. Otherwise a quit dialog appears, and choosing 1 ends
   * runGameLoop.
   */
  private void handleExit()
  {
    if (Mid.promoAtExit)
    {
      screenState = 3;
      startCredits();
    }
    else
    {
      int res = DialogScreen.runDialog(1, 1, 
        strings[41].toCharArray(), null, 
        mainFont, this, 3);
      if (res == 1) {
        running = false;
      } else {
        changeState((byte)0, (byte)1, 0);
      }
    }
  }
  
  /**
   * The current menu is pushed before the credits so that the exit path through promoAtStart can
   * pop back to it.
   */
  private void showMoreInfo()
  {
    saveCurrentState();
    screenState = 3;
    stopSound();
    startCredits();
  }
  
  private void startGame()
  {
    startNewGame();
  }
  
  private void startGameCommand()
  {
    startNewGame();
  }
  
  private void startGameInMode(int newMode)
  {
    mode = newMode;
    startGame();
  }
  
  /**
   * The score list is refreshed first so that paintScoreRow has five values. The flags have bit
   * 0x4 set, so back returns to the calling menu.
   */
  private void showHighScores()
  {
    updateHighScores(-1);
    changeState((byte)10, (byte)4, 3);
  }
  
  private void showSavedSlots()
  {
    changeState((byte)14, (byte)4, 4);
  }
  
  private void showAbout()
  {
    DialogScreen.runDialog(9, 1, 
      (strings[0] + " V." + Mid.version + 
      strings[31]).toCharArray(), 
      strings[20].toCharArray(), mediumFont, 
      this, 4);
  }
  
  private void showPrompt()
  {
    DialogScreen.runDialog(0, 1, 
      strings[30].toCharArray(), 
      strings[28].toCharArray(), mediumFont, 
      this, 4);
  }
  
  private void showRules()
  {
    DialogScreen.runDialog(0, 1, 
      strings[103].toCharArray(), 
      strings[27].toCharArray(), mediumFont, 
      this, 4);
  }
  
  /**
   * Runs once per launch: a dialog, then the splash image is dropped. The rules dialog is shown
   * only if the stored flag is still 0, after which the flag is persisted as 1, so it appears once
   * per install.
   */
  private void checkIntro()
  {
    if (firstRun)
    {
      DialogScreen.runDialog(6, 3, 
        strings[46].toCharArray(), null, mainFont, 
        this, -1);
      splashImage = null;
      loadStoredFlag();
      if (storedFlag == 0)
      {
        DialogScreen.runDialog(8, 1, 
          strings[103].toCharArray(), 
          strings[27].toCharArray(), 
          mediumFont, this, -1);
        
        storedFlag = 1;
        saveStoredFlag();
      }
      firstRun = false;
    }
  }
  
  /**
   * The sound menu answers end here. Both set Mid.soundOn, then either open the credits when
   * promotion is at start, or run checkIntro and return to the previous or root menu.
   */
  private void handleMusicOff()
  {
    Mid.soundOn = false;
    stopSound();
    if (Mid.promoAtStart)
    {
      screenState = 3;
      startCredits();
      return;
    }
    checkIntro();
    if (savedCount >= 0) {
      restoreSaved(0, false);
    } else {
      changeState((byte)0, (byte)1, 0);
    }
  }
  
  private void handleMusicOn()
  {
    Mid.soundOn = true;
    if (screenState != 2) {
      playTrack(menuMidId, -1);
    }
    if (Mid.promoAtStart)
    {
      screenState = 3;
      startCredits();
      return;
    }
    checkIntro();
    if (savedCount >= 0) {
      restoreSaved(0, false);
    } else {
      changeState((byte)0, (byte)1, 0);
    }
  }
  
  private void resumeSavedGame()
  {
    phase = savedPhase;
    playTrack(indirectMidId, -1);
  }
  
  /**
   * Goes back from a game to the menu: the scene is released, the menu assets are reloaded, and
   * resumePending makes the next back key on the menu go to the root menu.
   */
  private void returnToMenu()
  {
    releaseHeadAssets();
    loadMainAssets();
    screenState = 1;
    resumePending = true;
    changeState((byte)0, (byte)1, 0);
    pointerInput.reset();
    playTrack(menuMidId, -1);
  }
  
  /**
   * Handles select in the scene. Phase 1 waits for the talk to finish, phase 3 starts the insane
   * track once, and phase 4 stops it. Phase 5 waits for allowContinue, then starts a new round in
   * modeA or ends the game in modeB. Each step resets phaseStartTime.
   */
  private void advancePhase()
  {
    switch (phase)
    {
    case 0: 
      if (mode == modeA)
      {
        phase = 5;
      }
      else
      {
        phaseStartTime = System.currentTimeMillis();
        phase++;
      }
      break;
    case 1: 
      if (talkSeq.isFinished())
      {
        phaseStartTime = System.currentTimeMillis();
        headSeq.reset();
        phase++;
      }
      break;
    case 2: 
      phaseStartTime = System.currentTimeMillis();
      phase++;
      break;
    case 3: 
      phaseStartTime = System.currentTimeMillis();
      phase++;
      playTrack(insaneMidId, 1);
      break;
    case 4: 
      phaseStartTime = System.currentTimeMillis();
      phase++;
      stopSound();
      break;
    case 5: 
      if (allowContinue) {
        if (mode == modeA) {
          restartGame();
        } else {
          endGameFlow();
        }
      }
      break;
    case 6: 
    case 7: 
      break;
    }
  }
  
  /**
   * Opens the end-of-game list, menu 12, whose items restart the game or return to the menu.
   */
  private void endGameFlow()
  {
    savedPhase = 0;
    phase = 6;
    changeState((byte)12, (byte)-1, 0);
  }
  
  /**
   * Opens the slot list in phase 8 to save this round's answers. savedPhase 5 means back returns
   * to the answer screen.
   */
  private void openSaveList()
  {
    stopSound();
    savedPhase = 5;
    phase = 8;
    changeState((byte)14, (byte)4, 4);
  }
  
  /**
   * The order is required: resetBallState restarts ballSeq, pickRandomText reads nameTable, and
   * answerX uses talkAnim1. With a frame width of 120, answerX = 60 + 20 + 50 = 130.
   */
  private void resetRound()
  {
    pickSceneTexts();
    resetBallState();
    stopAnimations();
    pickRandomText();
    initDots();
    answerX = (60 + talkAnim1.getWidth(2) / 6 + 
      (talkAnim1.getWidth(2) - talkAnim1.getWidth(2) / 6) / 2);
    allowContinue = false;
  }
  
  /**
   * Picks one of four blocks of four consecutive strings, read by phases 1 to 4.
   */
  private void pickSceneTexts()
  {
    switch (randomInt(4))
    {
    case 0: 
      textBase = 60;
      break;
    case 1: 
      textBase = 64;
      break;
    case 2: 
      textBase = 68;
      break;
    case 3: 
      textBase = 72;
    }
  }
  
  /**
   * The ball always enters from x 240 with sequence offset 0 to 2. The flyer starts at y 100 on
   * the left edge (dir 0) or the right edge (dir 1).
   */
  private void resetBallState()
  {
    rollType = randomInt(2);
    if (rollType == 0)
    {
      rollArg = randomInt(3);
      ballX = 240;
      ballSeq.reset();
    }
    else
    {
      rollDir = randomInt(2);
      flyX = (rollDir == 0 ? 0 : 240);
      

      flyY = 100;
    }
  }
  
  /**
   * Cycles 1, 3, 5, 7, then wraps from 9 to 1. Heads 1 and 7 use string 83 in phase 0, and heads 3
   * and 5 use string 84.
   */
  private void advanceHeadIndex()
  {
    headIndex += 2;
    if (headIndex > 8) {
      headIndex = 1;
    }
    if ((headIndex == 1) || (headIndex == 7)) {
      openingTextIndex = 83;
    } else if ((headIndex == 3) || (headIndex == 5)) {
      openingTextIndex = 84;
    }
  }
  
  private void stopAnimations()
  {
    headSeq.reset();
    ballSeq.reset();
    talkSeq.reset();
  }
  
  /**
   * Language 0 draws a fresh random row for each column, mixing words from different rows. Other
   * languages take every column from one row. Rows up to 999 are read, so nameTable.names must
   * have at least 1000 rows, and columns must not exceed the 4 answer slots.
   */
  private void pickRandomText()
  {
    if (Mid.language == 0)
    {
      for (int i = 0; i < nameTable.columns; i++)
      {
        textIndex = 
          randomInt(1000);
        answers[i] = nameTable.names[textIndex][i];
        offsetA[i] = 0;offsetB[i] = 0;
      }
    }
    else
    {
      textIndex = randomInt(1000);
      for (int i = 0; i < nameTable.columns; i++)
      {
        answers[i] = nameTable.names[textIndex][i];
        offsetA[i] = 0;offsetB[i] = 0;
      }
    }
  }
  
  /**
   * A matching key advances keyIndex, and a full match sets cheatDone for good. Any mismatch
   * resets the count to 0 without testing that key as a new first key.
   */
  private void checkCheatCode(char key)
  {
    if ((cheatDone) || (!Mid.cheatsEnabled)) {
      return;
    }
    if (key == cheatCode[keyIndex])
    {
      keyIndex += 1;
      if (keyIndex != cheatCode.length) {
        return;
      }
      cheatDone = true;
    }
    keyIndex = 0;
  }
  
  /**
   * Left is the save shortcut, allowed only once all answers are shown in phase 5. Back pauses
   * into the phase 7 list. Select steps the sequence.
   */
  private void handleSceneKey(char key)
  {
    switch (key)
    {
    case '\000': 
      if ((phase == 5) && (allowContinue)) {
        openSaveList();
      }
      break;
    case '\001': 
      stopSound();
      savedPhase = phase;
      phase = 7;
      changeState((byte)11, (byte)-1, 0);
      break;
    case '\002': 
    case '5': 
      advancePhase();
      break;
    case '\003': 
    case '4': 
      break;
    case '\004': 
    case '6': 
      break;
    case '\005': 
    case '2': 
      break;
    case '\006': 
    case '8': 
      break;
    }
  }
  
  /**
   * Wall time is added to accumulator and spent in 80 ms ticks. frameDelta caps each pass at 160
   * ms, so at most two ticks run per pass; a 500 ms stall costs only 160 ms of game time.
   * Repainting happens only when a tick ran, and a 5 ms sleep yields between passes.
   */
  public final void runGameLoop()
  {
    keyInput.reset();
    pointerInput.reset();
    
    lastFrameTime = System.currentTimeMillis();
    accumulator = 0;
    running = true;
    while (running)
    {
      frameDirty = false;
      
      // fixed 80 ms logic steps
      accumulator = (int)(accumulator + frameDelta());
      while ((accumulator >= 80) && (running))
      {
        frameDirty = true;
        tick();
        accumulator -= 80;
      }
      if ((frameDirty) && (running))
      {
        repaint();
        serviceRepaints();
      }
      try
      {
        Thread.sleep(5L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    keyInput.reset();
    pointerInput.reset();
  }
  
  /**
   * totalTime records the real gap, but the returned delta is capped at 160 ms so a long pause
   * doesn't cause a burst of catch-up ticks.
   */
  public static long frameDelta()
  {
    long now;
    long delta = (now = System.currentTimeMillis()) - lastFrameTime;
    lastFrameTime = now;
    totalTime += delta;
    return delta < 160L ? delta : 160L;
  }
  
  /**
   * Replaces occurrences left to right without overlap: it appends the text before each match plus
   * the replacement, then continues after the match. For example, "a^b^" with "^" becomes
   * "a\nb\n". An empty source or target is returned unchanged.
   */
  public static final String replaceAll(String source, String target, String replacement)
  {
    if (source.length() == 0) {
      return source;
    }
    int targetLength = target.length();
    if (targetLength == 0) {
      return source;
    }
    StringBuffer str = new StringBuffer();
    int index;
    while ((index = source.indexOf(target)) != -1) {
      if (index != 0) {
        str.append(source.substring(0, 
          index - targetLength + target.length()) + replacement);
      } else {
        str.append(replacement);
      }
      source = source.substring(index + targetLength);
    }
    str.append(source);
    return str.toString();
  }
  
  /**
   * Splits at every delimiter and turns empty fields into null, including leading and trailing
   * ones, so "a,,b," split on ',' gives "a", null, "b", null.
   */
  public static String[] splitString(String source, char delimiter)
  {
    Vector results = new Vector();
    int start = 0;
    int end = source.indexOf(delimiter);
    while (end >= 0)
    {
      String result;
      if ((result = 
        source.substring(start, end))
        .equals("")) {
        result = null;
      }
      results.addElement(result);
      start = end + 1;
      end = source.indexOf(delimiter, start);
    }
    String result;
    if ((result = 
      source.substring(start, source.length()))
      .equals("")) {
      result = null;
    }
    results.addElement(result);
    String[] array = new String[results.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = ((String)results.elementAt(i));
    }
    return array;
  }
  

  /**
   * Hands the URL to the platform. Unless stayAfterLink is set, the loop is then stopped and the
   * app quits.
   */
  private void openUrl(String url)
    throws Exception
  {
    Mid.instance.platformRequest(url);
    if (!Mid.stayAfterLink)
    {
      running = false;
      frameDirty = false;
      shutdownApp();
      Mid.instance.quit();
    }
  }
  
  /**
   * Setting screenState to -1 matches no case in tick or paintCurrent.
   */
  private void shutdownApp()
  {
    keyInput.reset();
    stopSound();
    releaseMenuAssets();
    screenState = -1;
  }
  
  /**
   * One credits page. A non-null image switches paintCredits to the layout with the image centred
   * and the text below it.
   */
  public static class Entry
  {
    public String title = null;
    public String text = null;
    public String url = null;
    public Image image = null;
  }

}
