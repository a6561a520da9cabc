package z;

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
 * Owns the whole game: the screen state machine, menus, stage play, asset loading and the
 * fixed-step main loop. Most state is static and is read by paint and update code on each frame.
 */
public final class MainCanvas extends Canvas
{
    public static Dialog activeDialog = null;
    /**
     * 0 intro, 1 menu, 2 stage play, 3 info pages; shutdown sets -1, which paints and updates
     * nothing.
     */
    public static byte screenState = 0;
    /**
     * Index into textIdTables and, outside the language page, the text id drawn as the page title.
     */
    public static byte menuId = 0;
    /**
     * Step within stage play: 0 title, 1 to 3 phrase lines, 4 close-up, 5 answers, 6 to 8 menu
     * overlays drawn over the stage.
     */
    public static byte subState = 0;
    public static byte prevSubState;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static long lastTickTime;
    public static int introStep = 0;
    public static String[] texts;
    /**
     * Keypad layout given as '^'-separated groups of characters, one group per key.
     */
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont fontBase;
    public static BitmapFont fontBig;
    public static BitmapFont fontMedium;
    public static BitmapFont fontBigAlt;
    public static Image menuBg;
    public static Image splashBg;
    public Animation splashAnim;
    public static int menuSound;
    public static int stageSound;
    public static int timerSound;
    public static int loadCurrent = 0;
    public static int loadTotal = 0;
    public static boolean loadingActive = false;
    /**
     * Soft-key bits read by drawSoftKeys: 1 menu, 0x10 back, 2 or 4 ok, 8 text label, 0x20 next,
     * 0x40 select; bit 4 also lets setPage push history.
     */
    public static byte allFlags = 0;

    // Text ids of the items shown on each menu page
    public static short[][] textIdTables = {{1, 2, 14, 3, 19, 6, 20, 21}, new short[0], {23, 22}, {5, 4}, Mid.languageMenu,
            {25, 26}, {27, 28}, {8, 9, 10}, new short[0], new short[0], new short[0], {32, 5, 33}, {58, 59}, {77, 76},
            {16, 17, 18}, new short[0], new short[0], new short[0]};
    public static short[] currentItems;

    // Page history: 10 entries of page, flags, selected item and scroll offset
    public byte[] navBuf = new byte[100];
    /**
     * Index of the top history entry; -1 means the history is empty.
     */
    public int navTop = -1;
    /**
     * x, y, width and height of the menu list area, filled by prepareLayout.
     */
    public int[] menuBounds = new int[4];
    public PhraseBank phraseBank;
    public Animation iconAnim;
    public boolean menuLoaded = false;
    public MenuList oMenu;
    public Image backdrop;
    public static Image iBack;
    public static Image iNext;
    public static Image iOk;
    public static Image iMenu;
    public static Image iSkip;
    public static Image iSelect;
    public Animation fireAnim;
    public Animation closeUpAnim;
    public Animation headAnim;
    public AnimationPlayer headPlayer;
    public Image stageBg;
    public Animation talkAnim1;
    public AnimationPlayer talkPlayer;
    public Animation ballAnim;
    public AnimationPlayer ballPlayer;
    public Animation flyAnim;
    public Animation talkAnim2;
    public boolean stageLoaded = false;
    public Animation skipHintAnim;
    public Random rand;
    public int phraseIndex;
    /**
     * Starts at 8 so that the first advanceHeadIndex wraps it to 1.
     */
    public int headIndex = 8;
    public int titleTextId;
    public String[] saves = new String[20];
    public int[] scores;
    public static long lastPaintTime = -1L;
    public boolean introReady = false;
    public static InfoEntry[] infoEntries = null;
    public static int infoIndex = 0;
    public static int scrollOffset = 0;
    public int answerX;
    public static int ballX;
    public static int ballSpeed = 3;
    public long stageStartTime = -1L;
    public int flyX;
    public int flyY;
    /**
     * Fixed pool of 50 particles; every particle array below is indexed in parallel.
     */
    public int[][] particlePos = new int[50][2];
    public int[][] particleEnd = new int[50][2];
    public int[] particleAngle = new int[50];
    public int[] particleLength = new int[50];
    public byte[] particleColor = new byte[50];
    public boolean particleReset = false;
    public int[] leftOffsets = new int[4];
    public int[] rightOffsets = new int[4];
    public static boolean answersShown = false;
    public static long gameTime = 0L;
    public static int modeNormal = 0;
    public static int modeHard = 1;
    public static int mode = modeNormal;
    public static boolean firstRun = true;
    public static byte rulesSeen = 0;
    public boolean lastGameResumed = false;
    public int phraseId;
    public int animationKind;
    public int ballLane;
    public int flyDirection;
    public String[] answers = new String[4];
    public int cheatPos = 0;
    public boolean cheatActive = false;
    /**
     * Keys that must be pressed in this exact order to set cheatActive.
     */
    public char[] cheatCode = {'9', '7', '1', '0', '3'};
    public static boolean running = false;
    public static boolean updated = false;
    public static long elapsedTime = 0L;
    public static int frameAccumulator;
    public static long lastFrameMark;

    private static int WIDTH = 320;
    private static int HEIGHT = 240;

    private static int loadBarBorderY = 234;
    private static int loadBarBorderH = 4;
    private static int loadBarBorderW = 312;
    /**
     * The bar is inset one pixel inside the orange border, so its width is 312 - 2 = 310.
     */
    private static int loadBarX = loadBarBorderH + 1;
    private static int loadBarY = loadBarBorderY + 1;
    private static int loadBarW = loadBarBorderW - 2;
    private static int loadBarH = 2;

    public MainCanvas()
    {
        setFullScreen(true);
        introStep = 0;
        subState = 0;
        screenState = 0;
        menuId = 0;
    }

    private void setFullScreen(boolean fullscreen)
    {
        super.setFullScreenMode(fullscreen);
    }

    /**
     * Draws the progress bar synchronously while loading, so progress is visible before the load
     * ends. Each call moves the bar one step; loadTotal should match the number of calls.
     */
    private void refreshScreen()
    {
        if (loadingActive)
        {
            repaint();
            serviceRepaints();
            loadCurrent++;
            // Stamps the paint time so that paint() does not take the long load for a suspend and
            // resume.
            lastPaintTime = System.currentTimeMillis();
        }
    }

    private void loadSplash()
    {
        loadingActive = true;
        loadTotal = 2;
        loadCurrent = 0;
        refreshScreen();


        logoImage = ResourceLoader.loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        // Centres the logo on the 320x240 screen; a 100-pixel-wide logo gives x = 160 - 50 = 110.
        logoX = 160 - (logoImage.getWidth() >> 1);
        logoY = 120 - (logoHeight >> 1);

        refreshScreen();
        loadingActive = false;
    }

    /**
     * Drops the logo before the menu assets load, so both are never held at once.
     */
    private static void releaseSplash()
    {
        logoImage = null;
        System.gc();
    }

    /**
     * Loads the save table, the music, the base font and the soft-key icons. It runs once, after
     * the intro.
     */
    private void loadMenuAssets()
    {
        loadingActive = true;
        loadTotal = 11;
        loadCurrent = 0;
        refreshScreen();

        loadSaves();

        refreshScreen();


        refreshScreen();
        menuSound = SoundPlayer.getInstance().load("menu.mid");
        refreshScreen();
        stageSound = SoundPlayer.getInstance().load("indirect.mid");
        refreshScreen();
        timerSound = SoundPlayer.getInstance().load("insane.mid");
        refreshScreen();
        fontBase = new BitmapFont(ResourceLoader.getInstance().loadBytes("DDerby_big.ajo"), 0, "DDerby_big");
        refreshScreen();
        splashBg = ResourceLoader.loadImage("splash.png");
        refreshScreen();
        iOk = ResourceLoader.loadImage("n3.png");
        refreshScreen();
        iMenu = ResourceLoader.loadImage("n4.png");
        refreshScreen();
        iSelect = ResourceLoader.loadImage("n9.png");

        refreshScreen();
        rand = new Random();
        // Fills the bar completely, whatever count of steps was actually made.
        loadCurrent = loadTotal;
        refreshScreen();
        loadingActive = false;
    }

    public static void releaseBaseFont()
    {
        fontBase = null;
        System.gc();
    }

    /**
     * Does nothing if the menu assets are already loaded; releaseMenuAssets clears the flag.
     */
    private void loadGameAssets()
    {
        if (menuLoaded)
        {
            return;
        }

        loadingActive = true;
        loadTotal = 8;
        loadCurrent = 0;
        refreshScreen();



        refreshScreen();
        iconAnim = new Animation(ResourceLoader.getInstance().loadBytes("icon.ajo"), 0, true);
        refreshScreen();
        menuBg = ResourceLoader.loadImage("m_bg.png");
        refreshScreen();
        fontBig = new BitmapFont(ResourceLoader.getInstance().loadBytes("DDerby_bigfont240.ajo"), 0, "DDerby_bigfont240");
        refreshScreen();
        fontMedium = new BitmapFont(ResourceLoader.getInstance().loadBytes("DDerby_mediumfont240.ajo"), 0, "DDerby_mediumfont240");
        refreshScreen();

        loadLanguageSplash();

        refreshScreen();

        oMenu = new MenuList();
        loadCurrent = loadTotal;

        refreshScreen();
        menuLoaded = true;
        loadingActive = false;
    }

    public final void releaseMenuAssets()
    {
        fontBig = null;
        menuBg = null;
        fontMedium = null;
        splashBg = null;
        splashAnim = null;
        System.gc();
        menuLoaded = false;
    }

    /**
     * reset = true reloads only the two head animations, for the next round. false loads the full
     * stage. Both return early if the stage is already loaded.
     */
    private void loadStage(boolean reset)
    {
        if (stageLoaded)
        {
            return;
        }

        loadingActive = true;
        // The reset path calls refreshScreen fewer times, so its total is smaller.
        loadTotal = reset ? 5 : 15;
        loadCurrent = 0;
        refreshScreen();

        if (reset)
        {
            closeUpAnim = null;
            headAnim = null;
            headPlayer = null;
            System.gc();
            refreshScreen();
        }

        // Head file N is the normal head and N+1 is the close-up; headIndex steps 1, 3, 5, 7.
        advanceHeadIndex();

        byte[] closeUpData = ResourceLoader.getInstance().loadBytes(new StringBuffer().append("head").append(headIndex + 1).append(".ajo").toString());
        closeUpAnim = new Animation(closeUpData, 0, true);

        refreshScreen();

        byte[] headData = ResourceLoader.getInstance().loadBytes(new StringBuffer().append("head").append(headIndex).append(".ajo").toString());
        headAnim = new Animation(headData, 0, true);
        headPlayer = new AnimationPlayer(headAnim);

        refreshScreen();

        if (!reset)
        {
            createPhraseBank();
            refreshScreen();


            backdrop = ResourceLoader.loadImage("BG1.png");
            refreshScreen();

            fireAnim = new Animation(ResourceLoader.getInstance().loadBytes("fire.ajo"), 0, true);
            refreshScreen();


            stageBg = ResourceLoader.loadImage("BG3.png");
            refreshScreen();

            talkAnim2 = new Animation(ResourceLoader.getInstance().loadBytes("talk2.ajo"), 0, true);
            refreshScreen();


            iBack = ResourceLoader.loadImage("n1.png");
            refreshScreen();


            iNext = ResourceLoader.loadImage("n2.png");
            refreshScreen();


            iSkip = ResourceLoader.loadImage("n8.png");
            refreshScreen();

            talkAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("talk1.ajo"), 0, true);
            talkPlayer = new AnimationPlayer(talkAnim1);
            refreshScreen();

            ballAnim = new Animation(ResourceLoader.getInstance().loadBytes("ball.ajo"), 0, true);
            ballPlayer = new AnimationPlayer(ballAnim);
            refreshScreen();

            flyAnim = new Animation(ResourceLoader.getInstance().loadBytes("fly.ajo"), 0, true);
            refreshScreen();

            fontBigAlt = new BitmapFont(ResourceLoader.getInstance().loadBytes("bigfont240.ajo"), 0, "bigfont240");
            refreshScreen();

            skipHintAnim = new Animation(ResourceLoader.getInstance().loadBytes("n7.ajo"), 0, true);

            refreshScreen();
        }

        loadCurrent = loadTotal;
        refreshScreen();
        stageLoaded = true;
        loadingActive = false;
    }

    private void createPhraseBank()
    {
        phraseBank = new PhraseBank();
    }

    /**
     * Returns a value in [0, bound), or -1 before rand exists, that is, before loadMenuAssets.
     * bound must not be 0.
     */
    private int random(int bound)
    {
        if (rand != null)
        {
            // abs is taken after %, so the result stays below bound even for negative nextInt
            // values.
            return Math.abs(rand.nextInt() % bound);
        }

        return -1;
    }

    public final void releaseStageAssets()
    {
        ballAnim = null;
        ballPlayer = null;
        talkAnim1 = null;
        talkPlayer = null;
        flyAnim = null;
        stageBg = null;
        talkAnim2 = null;
        iBack = null;
        iNext = null;
        iSkip = null;
        closeUpAnim = null;
        fireAnim = null;
        backdrop = null;
        headAnim = null;
        headPlayer = null;
        skipHintAnim = null;
        phraseBank = null;
        fontBigAlt = null;
        System.gc();
        stageLoaded = false;
    }

    /**
     * Stores the language in the settings before loading its text file and its splash animation.
     */
    private void startLanguage(int language)
    {
        Mid.language = language;
        loadingActive = true;
        loadTotal = 5;
        loadCurrent = 0;
        refreshScreen();
        Mid.saveSettings();
        refreshScreen();
        texts = loadTexts(new StringBuffer().append("lang").append(Mid.languageCodes[Mid.language]).append(".dat").toString());
        refreshScreen();
        loadLanguageSplash();
        loadCurrent = loadTotal;
        refreshScreen();
        loadingActive = false;
    }

    /**
     * Skipped while no language is chosen (-1); paintMenu then finds no splash animation for page
     * 0.
     */
    private void loadLanguageSplash()
    {
        if (Mid.language != -1)
        {
            byte[] data;

            data = ResourceLoader.getInstance().loadBytes(
                    new StringBuffer().append("splash").append(Mid.languageCodes[Mid.language]).append(
                            ".ajo").toString());


            splashAnim = new Animation(data, 0, true);
        }
    }

    // Reads a UTF-8 text file, one entry per line; '^' stands for a line break
    private static String[] loadTexts(String path)
    {
        try
        {
            byte[] data = ResourceLoader.getInstance().loadBytes(path);
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;

            while ((read = in.read()) != -1)
            {
                line.write(read);

                // Splits lines on byte 10; a final line with no newline is added after the loop.
                if (read == 10)
                {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }

            if (line.size() > 0)
            {
                lines.addElement(new String(line.toByteArray(), "UTF-8"));
            }

            String[] result = new String[lines.size()];

            for (int i = 0; i < lines.size(); i++)
            {
                result[i] = (String) lines.elementAt(i);

                // Strips Windows line endings; a lone "\n" is left at the end of the string.
                if (result[i].endsWith("\r\n"))
                {
                    result[i] = result[i].substring(0, result[i].length() - 2);
                }

                result[i] = replace(result[i], "^", "\n");
            }

            return result;
        }
        catch (Exception e)
        {
            // Any read or decode failure returns null for the whole table, not a partial one.
            return null;
        }
    }

    /**
     * Writes 20 empty entries, each a length byte followed by no bytes, and clears the in-memory
     * table to match.
     */
    private void resetSaves()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < saves.length; i++)
            {
                out.writeByte(0);
                out.write("".getBytes());
                saves[i] = "";
            }

            Mid.saveRecord("sg_box", bytes);
            out.close();
            bytes.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Record format: for each of the 20 slots, one length byte and then that many bytes of text.
     * Any read error, including a missing record, rewrites the record as empty.
     */
    private void loadSaves()
    {
        DataInputStream in = Mid.openRecord("sg_box");

        try
        {
            for (int i = 0; i < saves.length; i++)
            {
                saves[i] = "";
            }

            for (int i = 0; i < saves.length; i++)
            {
                int length;

                // A length of zero leaves the slot empty.
                if ((length = in.readUnsignedByte()) > 0)
                {
                    byte[] bytes = new byte[length];
                    in.read(bytes, 0, length);
                    saves[i] = new String(bytes, "UTF-8");
                }
            }

            in.close();
        }
        catch (Exception e)
        {
            resetSaves();
        }
    }

    private static void loadRulesSeen()
    {
        DataInputStream in = Mid.openRecord("sgs_box");

        try
        {
            rulesSeen = in.readByte();
            in.close();
        }
        catch (Exception e)
        {
            rulesSeen = 0;
        }
    }

    private static void saveRulesSeen()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(rulesSeen);
            Mid.saveRecord("sgs_box", bytes);
            out.close();
            bytes.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current answers in the given slot, unless the user answers 2 in the confirm
     * dialog.
     */
    private void saveName(int index)
    {
        if (Dialog.show(1, 0, texts[100].toCharArray(), null, fontBase, this, 3) == 2)
        {
            return;
        }

        saves[index] = "";

        // Languages 0 and 2 use all four answers, each followed by a space; languages 1, 3 and 4
        // join three answers with spaces.
        switch (Mid.language)
        {
            case 0:
            case 2:
                for (int i = 0; i < 4; i++)
                {
                    saves[index] = new StringBuffer().append(saves[index]).append(answers[i]).append(" ").toString();
                }

                break;
            case 1:
            case 3:
            case 4:
                saves[index] = new StringBuffer().append(saves[index]).append(answers[0]).append(" ").append(answers[1])
                        .append(" ").append(answers[2]).toString();
                break;
            default:
                break;
        }

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < saves.length; i++)
            {
                // The length goes into one byte, so text longer than 255 bytes will not load back
                // correctly. It counts the encoded bytes, not the chars.
                byte[] text = saves[i].getBytes("UTF-8");
                out.writeByte(text.length);
                out.write(text);
            }

            Mid.saveRecord("sg_box", bytes);
            out.close();
            bytes.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Loads the high score table and inserts the given score in order
    private void saveScore(int score)
    {
        scores = new int[5];

        try
        {
            DataInputStream in = Mid.openRecord("sr_box");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            // With no record, nothing is saved and scores stays all zeros.
            if (in != null)
            {
                for (int i = 0; i < scores.length; i++)
                {
                    scores[i] = in.readInt();

                    if (score > scores[i])
                    {
                        int lower = scores[i];
                        scores[i] = score;
                        // The displaced value carries on down the list, to be compared with the
                        // rows below.
                        score = lower;
                    }

                    out.writeInt(scores[i]);
                }

                in.close();
                Mid.saveRecord("sr_box", bytes);
            }

            out.close();
            bytes.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the held keys so that a key held across the pause does not repeat; restarts menu
     * music except on the language page and during loading.
     */
    public final void showNotify()
    {
        if (oMenu != null)
        {
            oMenu.heldKey = -1;
        }

        if (Mid.musicOn && screenState == 1 && menuId != 4 && !loadingActive)
        {
            playMusic(menuSound, -1);
        }

        keyInput.reset();
        Dialog.heldKey = -1;
    }

    public final void hideNotify()
    {
        if (oMenu != null)
        {
            oMenu.heldKey = -1;
        }

        if (Mid.musicOn)
        {
            stopMusic();
        }

        // Pausing during play opens the pause menu (page 11), unless a menu overlay (6 to 8) is
        // already showing.
        if (screenState == 2 && subState != 6 && subState != 7 && subState != 8)
        {
            // Kept so that resuming from the pause menu returns to the same step.
            prevSubState = subState;
            subState = 7;
            setPage((byte) 11, (byte) 1, 0);
        }

        Dialog.heldKey = -1;
        keyInput.reset();
    }

    public final void paint(Graphics g)
    {
        // A gap of over 2 s between paints is taken as a missed suspend, so pause and resume are
        // replayed. The check is skipped during loading, when paints come from refreshScreen.
        if (System.currentTimeMillis() - lastPaintTime > 2000L && lastPaintTime != -1L
                && !loadingActive)
        {
            hideNotify();
            showNotify();
        }

        lastPaintTime = System.currentTimeMillis();
        paintFrame(g);
    }

    /**
     * Order of priority: not running, then loading bar, then dialog, then the screen for the
     * current state.
     */
    private void paintFrame(Graphics g)
    {
        if (!running)
        {
            g.setColor(0xff000000);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            return;
        }

        if (loadingActive)
        {
            drawLoadingBar(g);
            return;
        }

        if (activeDialog != null)
        {
            activeDialog.paint(g);
            return;
        }

        switch (screenState)
        {
            case 0:
                paintIntro(g);
                return;
            case 1:
                paintMenu(g);
                return;
            case 2:
                paintStage(g);
                return;
            case 3:
                paintInfo(g);
                break;
            default:
                break;
        }
    }

    private void paintIntro(Graphics g)
    {
        // Cleared while drawing, so updateIntro only counts the logo's 3 s once a full frame has
        // been drawn.
        introReady = false;
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);

        switch (introStep)
        {
            case 0:
                g.setColor(0x111111);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                break;
            case 1:
                g.drawImage(logoImage, logoX, logoY, 20);
                break;
            case 2:
                g.setColor(0x111111);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                break;
            default:
                break;
        }

        introReady = true;
    }

    private void paintMenu(Graphics g)
    {
        drawMenuBackground(g);
        g.setClip(0, 0, WIDTH, HEIGHT);

        if (menuId == 4)
        {
            // The language page shows the title in the chosen language, taken from Mid rather than
            // from texts, which may not be loaded yet.
            fontBig.drawWrapped(g, Mid.languageTitles[Mid.language], 0, 4, WIDTH, 40, 3);
        }
        else if (menuId == 0)
        {
            splashAnim.draw(g, 0, System.currentTimeMillis(), 160, 0, 0, true);
        }
        else
        {
            // For other pages the title text id equals the page id.
            fontBig.drawString(g, texts[menuId], 160, 4, 17);
        }

        drawMenuItems(g, oMenu);
        drawSoftKeys(g, allFlags);
    }

    public static void drawMenuBackground(Graphics g)
    {
        g.drawImage(menuBg, 0, 0, 20);
    }

    private void drawBackdrop(Graphics g)
    {
        g.drawImage(backdrop, 0, 0, 0);
    }

    private void paintInfo(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        fontBase.drawString(g, infoEntries[infoIndex].title.toUpperCase(), 160, 24, 3);

        int y = 24 + fontBase.lineHeight;
        // Leaves 29 pixels at the bottom for the soft keys.
        int height = HEIGHT - y - 29;

        if (infoEntries[infoIndex].image != null)
        {
            g.drawImage(infoEntries[infoIndex].image, 160, 91, 3);
            // With an image centred at y 91, the body moves below it into a 72-pixel box.
            y = 144;
            height = 72;
        }

        fontMedium.drawWrapped(g, infoEntries[infoIndex].body.toUpperCase(), 2, y, 316, height, 17);

        if (Mid.infoPaging)
        {
            if (infoIndex > 0)
            {
                drawArrow(g, 10, 120, 0xFFFFFF, (byte) 1, 5);
            }

            if (infoIndex < infoEntries.length - 1)
            {
                drawArrow(g, 310, 120, 0xFFFFFF, (byte) 0, 5);
            }
        }

        drawSoftKeys(g, allFlags);
    }

    // Blinking triangle; direction 1 points left, otherwise right
    private static void drawArrow(Graphics g, int x, int y, int color, byte direction, int size)
    {
        // Column height starts at 2*size-1 and drops by 2 per column, giving a triangle size
        // columns wide.
        int length = (size << 1) - 1;
        int step = 1;
        g.setColor(color);
        g.setClip(0, 0, WIDTH, HEIGHT);

        if (direction == 1)
        {
            step = -1;
        }

        int top = y - size;

        if (lastFrameMark % 1000L > 500L)
        {
            while (length > 0)
            {
                g.drawLine(x, top, x, top + length - 1);
                length -= 2;
                top++;
                x += step;
            }
        }
    }

    /**
     * The last entry is built here from the URL settings; the ones before it come from
     * Mid.getInfoEntry.
     */
    private void buildInfoList()
    {
        loadingActive = true;
        loadCurrent = 0;
        loadTotal = 5;
        // One more slot than Mid.infoCount, for the URL entry.
        int count = Mid.infoCount + 1;

        if (Mid.infoPaging)
        {
            loadTotal += count;
            refreshScreen();
        }

        infoEntries = new InfoEntry[count];
        infoEntries[count - 1] = new InfoEntry();
        infoEntries[count - 1].title = texts[19];

        if (!Mid.canOpenUrl)
        {
            infoEntries[count - 1].body = replace(texts[38], "$MGINFOURL", Mid.infoUrl);
        }
        else
        {
            if (Mid.linkMode.equals("off"))
            {
                infoEntries[count - 1].body = texts[40];
            }
            else
            {
                infoEntries[count - 1].body = texts[39];
            }

            if (!Mid.backgroundRequest)
            {
                infoEntries[count - 1].body = new StringBuffer().append(infoEntries[count - 1].body).append(texts[90]).toString();
            }

            infoEntries[count - 1].body = new StringBuffer().append(infoEntries[count - 1].body).append(texts[91]).toString();
        }

        infoEntries[count - 1].url = Mid.infoUrl;
        refreshScreen();

        for (int i = 0; i < count - 1; i++)
        {
            infoEntries[i] = Mid.getInfoEntry(i);
            refreshScreen();
        }

        infoIndex = 0;
        loadingActive = false;
    }

    private static void clearInfo()
    {
        infoEntries = null;
    }

    /**
     * -1 draws nothing. On the info screen the keys are fixed, whatever the flags. Left: menu
     * beats back. Right: the first set bit wins, in the order 2, 4, 8, 0x20, 0x40.
     */
    public static void drawSoftKeys(Graphics g, int flags)
    {
        if (flags == -1)
        {
            return;
        }

        g.setClip(0, 0, WIDTH, HEIGHT);
        fontBase.setStyle(0);

        if (screenState == 3 && activeDialog == null)
        {
            if (Mid.canOpenUrl)
            {
                g.drawImage(iMenu, 2, 225, 6);
            }

            g.drawImage(iOk, 318, 225, 10);
            return;
        }

        if ((flags & 1) == 1)
        {
            g.drawImage(iMenu, 2, 225, 6);
        }
        else if ((flags & 0x10) == 0x10)
        {
            g.drawImage(iBack, 2, 225, 6);
        }

        if ((flags & 2) == 2)
        {
            g.drawImage(iOk, 318, 225, 10);
        }
        else if ((flags & 4) == 4)
        {
            g.drawImage(iOk, 318, 225, 10);
        }
        else if ((flags & 8) == 8)
        {
            fontBase.drawString(g, texts[37], 318, 225, 10);
        }
        else if ((flags & 0x20) == 0x20)
        {
            g.drawImage(iNext, 318, 225, 10);
        }
        else if ((flags & 0x40) == 0x40)
        {
            g.drawImage(iSelect, 318, 225, 10);
        }
    }

    public static void clearScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
    }

    private static void drawLoadingBar(Graphics g)
    {
        clearScreen(g);

        if (fontBase != null && texts != null)
        {
            fontBase.drawString(g, texts[42], 160, HEIGHT / 2, 3);
        }

        g.setColor(0xffff9900);
        g.fillRect(loadBarBorderH, loadBarBorderY, loadBarBorderW, loadBarBorderH);
        g.setColor(0xff000000);
        g.fillRect(loadBarX, loadBarY, loadBarW, loadBarH);
        g.setColor(0xffff9900);
        // Fill width grows with progress; at step 4 of 8 it is 4 * 310 / 8 = 155. loadTotal must
        // not be 0 here.
        g.fillRect(loadBarX, loadBarY, loadCurrent * loadBarW / loadTotal, loadBarH);
    }

    private void drawMenuItems(Graphics g, MenuList menu)
    {
        int y = menu.getFirstItemY();

        // Only the visible rows are drawn, clipped to the list area; page 0 uses the lower list
        // box.
        for (int i = menu.firstVisible; i <= menu.lastVisible; i++)
        {
            if (menuId == 0)
            {
                g.setClip(MenuList.clipX, 120 + MenuList.marginY, MenuList.clipWidth, 91 - MenuList.marginY + 3);
            }
            else
            {
                g.setClip(MenuList.clipX, 40 + MenuList.marginY + 3, MenuList.clipWidth, 171 - MenuList.marginY + 3);
            }

            // Only rows with highlightSelected set show the selection bar.
            drawMenuItem(g, i, y, menu.highlightSelected ? i == menu.selected : false);
            y += MenuList.getItemHeight(i);
        }

        menu.paintScrollbar(g);
    }

    private void drawMenuItem(Graphics g, int index, int y, boolean selected)
    {
        switch (oMenu.type)
        {
            case 0:
                drawTextItem(g, index, y, selected);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                drawScoreItem(g, index, y);
                return;
            case 4:
                drawNameItem(g, index, y, selected);
                break;
            default:
                break;
        }
    }

    // Scrolls a saved entry that is too wide for its row
    private void drawScrollingName(Graphics g, int index, int x, int y)
    {
        scrollOffset = x + fontBase.stringWidth(saves[index].toCharArray()) - scrollOffset > 0 ? scrollOffset + 5 : -(WIDTH - x);
        g.setClip(x, 0, WIDTH - x - 15, HEIGHT);
        fontBase.drawString(g, saves[index], x - scrollOffset, y, 20);
    }

    private void drawNameItem(Graphics g, int index, int y, boolean selected)
    {
        g.setClip(0, 0, WIDTH, HEIGHT);

        if (selected)
        {
            g.setColor(0xFF9900);
            g.fillRect(0, y - 1, WIDTH, fontBase.lineHeight + 2 + 4);
        }

        fontBase.drawString(g, new StringBuffer().append(index + 1).append(".").toString(), 3, y, 20);
        g.setClip(32, 0, 273, HEIGHT);

        // Compares references, not text; the empty strings set by loadSaves and resetSaves are
        // literals, so they match here.
        if (selected && saves[index] != "")
        {
            drawScrollingName(g, index, 62, y);
        }
        else if (saves[index] != null && saves[index] != "")
        {
            fontBase.drawString(g, saves[index], 62, y, 20);
        }
        else
        {
            fontBase.drawString(g, texts[101], 62, y, 20);
        }

        g.setColor(0x11111111);
        g.drawLine(32, y + MenuList.itemHeights[index] + 2, 288, y + MenuList.itemHeights[index] + 2);
    }

    private void drawTextItem(Graphics g, int index, int y, boolean selected)
    {
        if (selected)
        {
            g.setColor(0xFF9900);
            g.fillRect(0, y - 1, WIDTH, fontBase.lineHeight + 2 + 4);

            String[] labels;

            if (menuId == 4)
            {
                labels = Mid.languageNames;
            }
            else
            {
                labels = texts;
            }

            // Puts the icon just left of the centred label, with a 2-pixel gap.
            int x = 160 - fontBase.stringWidth(labels[currentItems[index]].toCharArray()) / 2 - iconAnim.getWidth(0) - 2;
            iconAnim.draw(g, 0, System.currentTimeMillis(), x, y + iconAnim.getHeight(0) / 2, 0, true);
        }

        fontBase.setStyle(1);

        if (menuId == 4)
        {
            fontBase.drawString(g, Mid.languageNames[currentItems[index]], 160, y, 17);
            return;
        }

        fontBase.drawString(g, texts[currentItems[index]], 160, y, 17);
    }

    private void drawScoreItem(Graphics g, int index, int y)
    {
        fontBase.drawString(g, new StringBuffer().append(index + 1).append(".   ").append(scores[index]).toString(), 32, y, 20);
        g.setColor(0x11111111);
        g.drawLine(32, y + MenuList.itemHeights[index] + 2, 288, y + MenuList.itemHeights[index] + 2);
    }

    private static void drawSkipKey(Graphics g)
    {
        g.drawImage(iSkip, 318, 225, 10);
    }

    private void paintStage(Graphics g)
    {
        switch (subState)
        {
            case 0:
                drawBackdrop(g);
                drawFlyingObject(g);
                headAnim.draw(g, 0, System.currentTimeMillis(), 93, 175, 0, true);
                talkAnim2.draw(g, 0, System.currentTimeMillis(), 160, 240, 0, true);
                fontBase.drawWrapped(g, texts[titleTextId], 42, 240 - talkAnim2.getHeight(0), 236, talkAnim2.getHeight(0), 3);
                drawSkipKey(g);
                return;
            case 1:
                drawBackdrop(g);

                if (!talkPlayer.isFinished())
                {
                    // The talk bubble appears only once the head animation has finished (-1).
                    if (-1 == headPlayer.play(g, 1, System.currentTimeMillis(), 93, 175, 0, false))
                    {
                        talkPlayer.draw(g, 0, System.currentTimeMillis(), 100, 215, false);
                    }
                }
                else
                {
                    headAnim.draw(g, 3, System.currentTimeMillis(), 93, 175, 0, true);
                    talkPlayer.draw(g, 0, System.currentTimeMillis(), 100, 215, false);
                    fontBase.drawWrapped(g, texts[phraseId], 136, 23, 168, 162, 3);
                    drawSkipHint(g);
                }

                drawSkipKey(g);
                return;
            case 2:
                drawBackdrop(g);
                headAnim.draw(g, 4, System.currentTimeMillis(), 93, 175, 0, true);
                talkPlayer.draw(g, 0, System.currentTimeMillis(), 100, 215, false);
                fontBase.drawWrapped(g, texts[phraseId + 1], 136, 23, 168, 162, 3);
                drawSkipHint(g);
                drawSkipKey(g);
                return;
            case 3:
                drawBackdrop(g);
                headAnim.draw(g, 5, System.currentTimeMillis(), 93, 175, 0, true);
                talkPlayer.draw(g, 0, System.currentTimeMillis(), 100, 215, false);
                fontBase.drawWrapped(g, texts[phraseId + 2], 136, 23, 168, 162, 3);
                drawSkipHint(g);
                drawSkipKey(g);
                return;
            case 4:
                g.drawImage(stageBg, 160, 240, 33);
                drawParticles(g);
                fireAnim.draw(g, 0, System.currentTimeMillis(), 160, 240, 0, true);
                closeUpAnim.draw(g, 0, System.currentTimeMillis(), 160, 240, 0, true);
                fontBigAlt.drawWrapped(g, texts[phraseId + 3], 0, 0, WIDTH, 120, 3);
                drawPressKey(g);
                return;
            case 5:
                // Normal mode shows a fixed talk frame; hard mode keeps playing the talk
                // animation.
                if (mode == modeNormal)
                {
                    drawBackdrop(g);
                    headAnim.draw(g, 6, System.currentTimeMillis(), 93, 175, 0, true);
                    talkAnim1.draw(g, 2, System.currentTimeMillis(), 100, 215, 0, false);
                    // Box one line high, for the single prompt line above the answers.
                    fontBase.drawWrapped(g, texts[57], 132, 28, 176, fontBase.lineHeight + fontBase.lineSpacing, 3);
                    drawAnswers(g);
                    drawSkipKey(g);
                    return;
                }

                drawBackdrop(g);
                headAnim.draw(g, 6, System.currentTimeMillis(), 93, 175, 0, true);
                talkPlayer.draw(g, 0, System.currentTimeMillis(), 100, 215, false);
                fontBase.drawWrapped(g, texts[57], 132, 28, 176, fontBase.lineHeight + fontBase.lineSpacing, 3);
                drawAnswers(g);
                drawSkipKey(g);
                return;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                fontBase.drawWrapped(g, texts[55], 0, 0, WIDTH, 120, 3);
                break;
            case 7:
                g.setColor(0x111111);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                // Cleared to black straight after the grey fill, so the pause overlay is black.
                clearScreen(g);
                fontBase.drawWrapped(g, texts[menuId], 0, 0, WIDTH, 40, 3);
                break;
            case 8:
                g.setColor(0x111111);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                fontBase.drawWrapped(g, texts[menuId], 0, 0, WIDTH, 40, 3);
                break;
            default:
                return;
        }

        // Only overlay states 6 to 8 reach here and draw the menu list and soft keys.
        drawMenuItems(g, oMenu);
        drawSoftKeys(g, allFlags);
    }

    private void drawFlyingObject(Graphics g)
    {
        if (animationKind == 0)
        {
            drawBall(g);
            return;
        }

        if (animationKind == 1)
        {
            drawFly(g);
        }
    }

    private static int waveOffset(int x)
    {
        // Returns a sine scaled by 40; the callers divide by 10000, so MathUtil.sin is taken to be
        // in fixed point.
        return 40 * MathUtil.sin(x + 200);
    }

    private void drawFly(Graphics g)
    {
        if (flyDirection == 0)
        {
            // Moves 5 pixels per frame and picks a new object once fully past the far edge.
            if (flyX > WIDTH + flyAnim.getWidth(0))
            {
                chooseFlyingObject();
                return;
            }

            flyX += 5;
            flyY = waveOffset(flyX) / 10000 + 100;
            flyAnim.draw(g, 0, System.currentTimeMillis(), flyX, flyY, 0, true);
            return;
        }

        if (flyX < 0 - flyAnim.getWidth(0))
        {
            chooseFlyingObject();
            return;
        }

        flyX -= 5;
        flyY = waveOffset(flyX + 200) / 10000 + 100;
        flyAnim.draw(g, 1, System.currentTimeMillis(), flyX, flyY, 0, true);
    }

    // The ball rolls in to the centre, plays its animation, then rolls out
    private void drawBall(Graphics g)
    {
        if (ballPlayer.isFinished())
        {
            ballX += ballSpeed;
            ballAnim.draw(g, 4, System.currentTimeMillis(), ballX, 222, 0, true);

            if (ballX > WIDTH + ballAnim.getWidth(0))
            {
                chooseFlyingObject();
                return;
            }
        }
        else
        {
            if (ballX > 160)
            {
                ballAnim.draw(g, 3, System.currentTimeMillis(), ballX, 222, 0, true);
                ballX -= ballSpeed;

                if (ballX >= 160)
                {
                    return;
                }

                // Snaps to exactly 160, because the play branch below needs x == 160.
                ballX = 160;
            }
            else
            {
                if (ballX != 160 || -1 != ballPlayer.play(g, ballLane, System.currentTimeMillis(), ballX, 222, 0, false))
                {
                    return;
                }

                // Moving off 160 after the animation ends keeps the play branch from starting
                // again.
                ballX = ballX - ballSpeed;
            }
        }
    }

    private void initParticles()
    {
        for (int i = 0; i < 50; i++)
        {
            particleAngle[i] = random(360);

            // In the first and third quadrants (angle/90 of 0 or 2) particles grow outward. In the
            // other two the length is negated, so that project goes the right way.
            if (particleAngle[i] / 90 != 1 && particleAngle[i] / 90 != 3)
            {
                particleLength[i] = 50;
            }
            else
            {
                particleLength[i] = -50;
            }

            particleColor[i] = (byte) random(2);
            // Particles start up to 50 pixels out from the point (160, 180).
            particlePos[i] = MathUtil.project(160, 180, particleAngle[i], random(50));
        }
    }

    private void drawParticles(Graphics g)
    {
        for (int i = 0; i < 50; i++)
        {
            particleEnd[i] = MathUtil.project(particlePos[i][0], particlePos[i][1], particleAngle[i], particleLength[i]);

            if (particleColor[i] == 0)
            {
                g.setColor(0x2F5F7F);
            }
            else
            {
                g.setColor(0x1E3D51);
            }

            g.drawLine(particlePos[i][0], particlePos[i][1], particleEnd[i][0], particleEnd[i][1]);

            if (particleAngle[i] / 90 != 1 && particleAngle[i] / 90 != 3)
            {
                particlePos[i] = MathUtil.project(particlePos[i][0], particlePos[i][1], particleAngle[i], 20);
                particleLength[i] = particleLength[i] + 10;
            }
            else
            {
                particlePos[i] = MathUtil.project(particlePos[i][0], particlePos[i][1], particleAngle[i], -20);
                particleLength[i] = particleLength[i] - 10;
            }

            // A particle that left the screen starts again from the centre
            switch (particleAngle[i] / 90)
            {
                case 0:
                    if (particlePos[i][0] > WIDTH || particlePos[i][1] < 0)
                    {
                        particleReset = true;
                    }

                    break;
                case 1:
                    if (particlePos[i][0] < 0 || particlePos[i][1] < 0)
                    {
                        particleReset = true;
                    }

                    break;
                case 2:
                    if (particlePos[i][0] < 0 || particlePos[i][1] > HEIGHT)
                    {
                        particleReset = true;
                    }

                    break;
                case 3:
                    if (particlePos[i][0] > WIDTH || particlePos[i][1] > HEIGHT)
                    {
                        particleReset = true;
                    }

                    break;
                default:
                    break;
            }

            // A particle that left the screen restarts 50 pixels out from the centre, with length
            // -50.
            if (particleReset)
            {
                particlePos[i] = MathUtil.project(160, 180, particleAngle[i], 50);
                particleLength[i] = -50;
                particleReset = false;
            }
        }
    }

    // Answers wider than the bubble scroll as two copies one after the other
    private void drawAnswer(Graphics g, int index, int x, int y)
    {
        int width;

        if ((width = fontBase.stringWidth(answers[index].toCharArray())) > 168)
        {
            g.setClip(136, 23, 168, 162);

            // When the first copy has gone past the left edge, it restarts at offset 88.
            if (x + width + leftOffsets[index] < 132 - width / 2 - fontBase.charSpacing * 6)
            {
                leftOffsets[index] = 88;
            }
            else
            {
                leftOffsets[index] = leftOffsets[index] - 4;
            }

            fontBase.drawString(g, answers[index], x + leftOffsets[index], y, 20);

            if (x + width + rightOffsets[index] + width + fontBase.charSpacing * 6 < 132 - width / 2 - fontBase.charSpacing * 6)
            {
                rightOffsets[index] = 88 - width - fontBase.charSpacing * 6;
            }
            else
            {
                rightOffsets[index] = rightOffsets[index] - 4;
            }

            fontBase.drawString(g, answers[index], x + rightOffsets[index] + width + fontBase.charSpacing * 6, y, 20);
            g.setClip(0, 0, WIDTH, HEIGHT);
            return;
        }

        // Answers that fit are centred on x.
        fontBase.drawString(g, answers[index], x, y, 17);
    }

    // Reveals the answer lines one by one, every half second
    private void drawAnswers(Graphics g)
    {
        int lineHeight = fontBase.lineHeight + fontBase.lineSpacing;

        switch (Mid.language)
        {
            case 0:
            case 2:
                if (System.currentTimeMillis() - stageStartTime > 500L)
                {
                    drawAnswer(g, 0, answerX, 38 + lineHeight);
                }

                if (System.currentTimeMillis() - stageStartTime > 1000L)
                {
                    drawAnswer(g, 1, answerX, 38 + lineHeight * 2);
                }

                if (System.currentTimeMillis() - stageStartTime > 1500L)
                {
                    drawAnswer(g, 2, answerX, 38 + lineHeight * 3);
                }

                if (System.currentTimeMillis() - stageStartTime > 2000L)
                {
                    drawAnswer(g, 3, answerX, 38 + lineHeight * 4);
                }

                if (System.currentTimeMillis() - stageStartTime > 2500L)
                {
                    break;
                }

                // Returns until the last delay has passed, so answersShown stays false and input
                // cannot move on yet.
                return;
            case 1:
            case 3:
            case 4:
                if (System.currentTimeMillis() - stageStartTime > 500L)
                {
                    drawAnswer(g, 0, answerX, 38 + lineHeight);
                }

                if (System.currentTimeMillis() - stageStartTime > 1000L)
                {
                    drawAnswer(g, 1, answerX, 38 + lineHeight * 2);
                }

                if (System.currentTimeMillis() - stageStartTime > 1500L)
                {
                    drawAnswer(g, 2, answerX, 38 + lineHeight * 3);
                }

                if (System.currentTimeMillis() - stageStartTime > 2000L)
                {
                    break;
                }

                return;
            default:
                return;
        }

        drawContinuePrompt(g);
        answersShown = true;
    }

    private void drawSkipHint(Graphics g)
    {
        skipHintAnim.draw(g, 0, System.currentTimeMillis(), 160, 240, 0, true);
    }

    private void drawPressKey(Graphics g)
    {
        if ((System.currentTimeMillis() - stageStartTime) % 1000L >= 500L)
        {
            fontBase.drawString(g, texts[96], 160, 240, 33);
        }
    }

    private void drawContinuePrompt(Graphics g)
    {
        drawSoftKeys(g, 16);
        drawPressKey(g);
    }

    private void updateFrame()
    {
        // One logic step stands for 80 ms, matching the step size in runLoop.
        gameTime += 80L;
        refreshKeys();

        switch (screenState)
        {
            case 0:
                updateIntro();
                return;
            case 1:
                updateMenu();
                return;
            case 2:
                switch (subState)
                {
                    case 4:
                        // The close-up moves on to the answers by itself after 5 s, unless a key
                        // advanced it first.
                        if (System.currentTimeMillis() - stageStartTime > 5000L)
                        {
                            stageStartTime = System.currentTimeMillis();
                            subState++;
                            stopMusic();
                        }

                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void advanceStep(int step)
    {
        lastTickTime = gameTime;
        introStep += step;
    }

    private void updateIntro()
    {
        // 0 loads the logo; 1 holds it for 3 s of game time after it has been painted; 2 loads the
        // menu and opens the first page.
        switch (introStep)
        {
            case 0:
                loadSplash();
                advanceStep(1);
                return;
            case 1:
                if (introReady && gameTime - lastTickTime > 3000L)
                {
                    advanceStep(1);
                    return;
                }

                break;
            case 2:
                releaseSplash();
                loadMenuAssets();
                loadGameAssets();
                byte page;

                // Language already set: go to the sound page (5). Otherwise default to language 0
                // and show the language page (4).
                if (Mid.language != -1)
                {
                    startLanguage(Mid.language);
                    page = 5;
                }
                else
                {
                    Mid.language = 0;
                    startLanguage(Mid.language);
                    page = 4;
                }

                setPage(page, (byte) 1, 0);
                screenState = 1;
                break;
            default:
                break;
        }
    }

    private void updateMenu()
    {
        oMenu.update(gameTime);
    }

    private static void setScreenState(byte state)
    {
        screenState = state;
    }

    // Starts the step's timed drawing on the System.currentTimeMillis clock that it reads;
    // timestamp is on the gameTime clock and is not used.
    private void setSubState(byte sub, long timestamp)
    {
        subState = sub;
        stageStartTime = System.currentTimeMillis();
    }

    private void setPage(byte page, byte flags, int layout)
    {
        setPage(page, flags, layout, false);
    }

    /**
     * Page 0 clears the history. A push happens when asked, or on a page change with flag bit 4
     * set. During play the pause, saved and round-over pages never push, so history does not fill
     * with overlays.
     */
    private void setPage(byte page, byte flags, int layout, boolean push)
    {
        int count;

        if (page == 0)
        {
            navTop = -1;
        }

        if (push || page != menuId && ((flags & 0x4) == 0x4) && (screenState != 2 || (page != 11 && page != 14 && page != 12)))
        {
            pushHistory();
        }

        menuId = page;
        allFlags = flags;

        switch (layout)
        {
            case 4:
                prepareLayout();
                // The saved layout has 20 rows, whatever the item table holds.
                count = 20;
                break;
            default:
                prepareLayout();
                // The score list (layout 3) has a row for each score, its item table none.
                count = layout == 3 ? scores.length : currentItems.length;
        }

        int lineHeight = fontBase.lineHeight;
        int[] rowHeights = new int[count];

        for (int i = 0; i < count; i++)
        {
            // In a 7-row list with layout 1, row 5 is a quarter-height spacer.
            if (count != 7 || layout != 1 || i != 5)
            {
                rowHeights[i] = lineHeight;
            }
            else
            {
                rowHeights[i] = lineHeight / 4;
            }
        }

        oMenu.init(layout, menuBounds, rowHeights, 8, true, 0);
    }

    /**
     * Pops the top history entry and rebuilds the list at its saved selection. reset goes straight
     * to page 0 instead. Callers check navTop >= 0 first.
     */
    private void restoreHistory(int layout, boolean reset)
    {
        if (reset)
        {
            setPage((byte) 0, (byte) 1, 0);
            return;
        }

        int pos;

        pos = navTop * 10;
        menuId = navBuf[pos++];
        allFlags = navBuf[pos++];
        oMenu.selected = readIntBytes(navBuf, pos);
        pos += 4;
        oMenu.scrollOffset = readIntBytes(navBuf, pos);
        navTop--;

        prepareLayout();

        oMenu.restore(layout, menuBounds, currentItems.length, fontBase.lineHeight, 8, true, 0, oMenu.selected, oMenu.scrollOffset);
    }

    private void prepareLayout()
    {
        short[] items;

        switch (menuId)
        {
            case 4:
                items = Mid.languageMenu;
                break;
            case 14:
                items = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
                break;
            default:
                items = textIdTables[menuId];
                break;
        }

        currentItems = items;

        switch (menuId)
        {
            case 0:
                menuBounds[0] = 0;
                menuBounds[1] = 120;
                menuBounds[2] = WIDTH;
                menuBounds[3] = 95;
                break;
            default:
                menuBounds[0] = 0;
                menuBounds[1] = 40;
                menuBounds[2] = WIDTH;
                menuBounds[3] = 171;
                break;
        }
    }

    /**
     * Saves the current page, flags and list position. When all 10 slots are full, the new entry
     * is dropped.
     */
    private void pushHistory()
    {
        final int totalEntries = 10;

        if (navTop >= totalEntries - 1)
        {
            return;
        }

        navTop++;

        int pos;

        // The entry size (10 bytes) equals the slot count, so the same constant gives both.
        pos = navTop * totalEntries;
        navBuf[pos++] = menuId;
        navBuf[pos++] = allFlags;

        writeIntBytes(navBuf, pos, oMenu.selected);
        writeIntBytes(navBuf, pos + 4, oMenu.scrollOffset);
    }

    private static void writeIntBytes(byte[] buffer, int offset, int value)
    {
        // Big-endian: 0x01020304 is stored as bytes 01 02 03 04.
        buffer[offset] = (byte)((value & 0xff000000) >> 24);
        buffer[offset + 1] = (byte)((value & 0xff0000) >> 16);
        buffer[offset + 2] = (byte)((value & 0xff00) >> 8);
        buffer[offset + 3] = (byte)(value & 0xff);
    }

    private static int readIntBytes(byte[] buffer, int offset)
    {
        // Masks each byte with 0xff so that sign extension does not fill the high bits.
        return ((buffer[offset] & 0xff) << 24) |
               ((buffer[offset + 1] & 0xff) << 16) |
               ((buffer[offset + 2] & 0xff) << 8) |
               (buffer[offset + 3] & 0xff);
    }

    private void playMusic(int soundID, int loops)
    {
        stopMusic();

        if (Mid.musicOn)
        {
            SoundPlayer.getInstance().play(soundID, loops);
        }
    }

    private static void stopMusic()
    {
        SoundPlayer.getInstance().stop();
    }

    /**
     * Frees the menu assets before loading the stage, so both sets are never in memory together.
     * Normal mode skips straight to the answers (step 5).
     */
    private void startGame()
    {
        stopMusic();
        releaseMenuAssets();
        loadStage(false);
        setScreenState((byte) 2);

        byte step;

        if (mode == modeNormal)
        {
            step = 5;
        }
        else
        {
            step = 0;
        }

        setSubState(step, gameTime);
        prepareRound();
        playMusic(stageSound, -1);
    }

    private void restartStage()
    {
        // Clears the flag, otherwise loadStage(true) would return at once.
        stageLoaded = false;
        stopMusic();
        loadStage(true);
        setScreenState((byte) 2);

        byte step;

        if (mode == modeNormal)
        {
            step = 5;
        }
        else
        {
            step = 0;
        }

        setSubState(step, gameTime);
        prepareRound();
        playMusic(stageSound, -1);
    }

    public final void keyPressed(int keyCode)
    {
        keyInput.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        keyInput.keyReleased(keyCode);
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    private void refreshKeys()
    {
        if (keyInput == null)
        {
            return;
        }

        // Handles every queued key in this step; event type 0 is a press, 1 a release.
        while (keyInput.hasKey)
        {
            char key = keyInput.nextKey();

            switch (keyInput.eventType)
            {
                case 0:
                    checkCheatCode(key);
                    handleKey(key);
                    break;
                case 1:
                    handleKeyRelease(key);
                    break;
                default:
                    continue;
            }

            // Marks the event as consumed.
            keyInput.eventType = -100;
        }
    }

    private void handleKeyRelease(char key)
    {
        switch (screenState)
        {
            case 1:
                oMenu.keyReleased();
                break;
            default:
                break;
        }
    }

    private void handleKey(char key)
    {
        switch (screenState)
        {
            case 0:
                skipIntro();
                return;
            case 1:
                handleMenuKey(key);
                return;
            case 2:

                if (subState != 7 && subState != 6 && subState != 8)
                {
                    handlePlayKey(key);
                    return;
                }

                handleMenuKey(key);
                return;
            case 3:

                // On the info pages, 4 or 3 pages back and 6 or 4 pages forward, clamped to the
                // list ends.
                if (Mid.infoPaging && (key == '4' || key == 0x3))
                {
                    infoIndex = Math.max(0, infoIndex - 1);
                    return;
                }

                if (Mid.infoPaging && (key == '6' || key == 0x4))
                {
                    infoIndex = Math.min(infoEntries.length - 1, infoIndex + 1);
                    return;
                }

                if (key == '5' || key == 0 || key == 0x2)
                {
                    if (Mid.canOpenUrl)
                    {
                        try
                        {
                            openUrl(infoEntries[infoIndex].url);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    return;
                }

                if (key != 1)
                {
                    break;
                }

                // Leaving the info pages depends on the way they were opened: the main menu, the
                // exit path (confirm, then quit) or start-up.
                if (Mid.infoFromMenu)
                {
                    screenState = 1;
                    clearInfo();
                    loadGameAssets();
                    setPage((byte) 0, (byte) 1, 0, false);
                    playMusic(menuSound, -1);
                    return;
                }

                if (Mid.infoOnExit)
                {
                    if (Dialog.show(1, 1, texts[41].toCharArray(), null, fontBase, this, 3) == 1)
                    {
                        running = false;
                        break;
                    }

                    clearInfo();
                    screenState = 1;
                    loadGameAssets();
                    setPage((byte) 0, (byte) 1, 0, false);
                    playMusic(menuSound, -1);
                    return;
                }

                if (Mid.infoOnStart)
                {
                    clearInfo();
                    screenState = 1;
                    loadGameAssets();
                    showStartupNotice();

                    if (navTop >= 0)
                    {
                        restoreHistory(0, false);
                        return;
                    }

                    setPage((byte) 0, (byte) 1, 0);
                }

                break;
            default:
                break;
        }
    }

    private static void skipIntro()
    {
        introStep = 2;
    }

    private void handleMenuKey(char key)
    {
        // The menu list sees the key first, so oMenu.selected is current for the action below.
        oMenu.keyPressed(key, gameTime);

        switch (key)
        {
            case 0:
            case 2:
            case '5':
                // Menu types 1 and 3 have no select action.
                if (oMenu.type == 1 || oMenu.type == 3)
                {
                    break;
                }

                if (oMenu.type == 4)
                {
                    if (screenState == 2 && subState == 8)
                    {
                        saveName(oMenu.selected);
                    }

                    break;
                }

                handleMenuAction(currentItems[oMenu.selected]);
                break;
            case 1:
                switch (screenState)
                {
                    case 1:
                        if (navTop >= 0)
                        {
                            restoreHistory(0, lastGameResumed);
                            lastGameResumed = false;
                        }

                        break;
                    case 2:
                        // Leaves the saved page that was opened from the answers and goes back to
                        // the saved step.
                        if (subState == 8)
                        {
                            subState = prevSubState;

                            if (mode == modeNormal)
                            {
                                playMusic(stageSound, -1);
                            }

                            break;
                        }

                        if (navTop >= 0)
                        {
                            restoreHistory(0, false);
                        }

                        break;
                    default:
                        break;
                }

                scrollOffset = 0;
                break;
            default:
                break;
        }
    }

    private void handleMenuAction(int id)
    {
        // On the language page the selected row is the language index; the first choice goes on to
        // the sound page.
        if (menuId == 4)
        {
            stopMusic();
            startLanguage(oMenu.selected);

            if (navTop < 0)
            {
                setPage((byte) 5, (byte) 1, 0);
                return;
            }

            restoreHistory(0, false);
            playMusic(menuSound, -1);
            return;
        }

        switch (id)
        {
            case 1:
                selectMode(modeNormal);
                break;
            case 2:
                selectMode(modeHard);
                break;
            case 3:
                setPage((byte) 3, (byte) 5, 0);
                break;
            case 4:
                setPage((byte) 4, (byte) 5, 0);
                break;
            case 5:
                setPage((byte) 5, (byte) 5, 0);
                break;
            case 6:
                setPage((byte) 6, (byte) 5, 0);
                break;
            case 7:
                setPage((byte) 7, (byte) 5, 0);
                break;
            case 10:
                openScoresScreen();
                break;
            case 13:
                setPage((byte) 13, (byte) 5, 0);
                break;
            case 14:
                openSavedPage();
                break;
            case 19:
                openInfoScreen();
                break;
            case 20:
                showAboutDialog();
                break;
            case 21:
                confirmExit();
                break;
            case 22:
                startNewGame();
                break;
            case 23:
                break;
            case 25:
                enableMusic();
                break;
            case 26:
                disableMusic();
                break;
            case 27:
                showRulesDialog();
                break;
            case 28:
                showWarningDialog();
                break;
            case 32:
                restorePrevSubState();
                break;
            case 33:
                if (Dialog.show(1, 0, texts[44].toCharArray(), null, fontBase, this, 3) == 1)
                {
                    returnToMenu();
                }

                break;
            case 58:
                restartStage();
                break;
            case 59:
                returnToMenu();
                break;
            case 76:
                selectNormalMode();
                break;
            case 77:
                selectHardMode();
                break;
            default:
                break;
        }
    }

    private void selectNormalMode()
    {
        mode = modeNormal;

        if (navTop >= 0)
        {
            restoreHistory(0, false);
            return;
        }

        setPage((byte) 0, (byte) 1, 0);
    }

    private void selectHardMode()
    {
        mode = modeHard;

        if (navTop >= 0)
        {
            restoreHistory(0, false);
            return;
        }

        setPage((byte) 0, (byte) 1, 0);
    }

    private void confirmExit()
    {
        if (Mid.infoOnExit)
        {
            screenState = 3;
            buildInfoList();
            return;
        }

        // Answer 1 to the exit dialog ends the main loop.
        if (Dialog.show(1, 1, texts[41].toCharArray(), null, fontBase, this, 3) == 1)
        {
            running = false;
            return;
        }

        setPage((byte) 0, (byte) 1, 0);
    }

    private void openInfoScreen()
    {
        pushHistory();
        screenState = 3;
        stopMusic();
        buildInfoList();
    }

    private void startNewGame()
    {
        startGame();
    }

    private void selectMode(int which)
    {
        mode = which;
        startNewGame();
    }

    private void openScoresScreen()
    {
        // -1 is below any stored score, so this only loads the table.
        saveScore(-1);
        setPage((byte) 10, (byte) 4, 3);
    }

    private void openSavedPage()
    {
        setPage((byte) 14, (byte) 4, 4);
    }

    private void showAboutDialog()
    {
        Dialog.show(0, 1,
            ((String.valueOf(texts[0]).concat(" V.")).concat(String.valueOf(Mid.version))).concat(String.valueOf(texts[31])).toCharArray(),
            texts[20].toCharArray(), fontMedium, this, 4);
    }

    private void showWarningDialog()
    {
        Dialog.show(0, 1, texts[95].toCharArray(), texts[28].toCharArray(), fontMedium, this, 4);
    }

    private void showRulesDialog()
    {
        Dialog.show(0, 1, texts[29].toCharArray(), texts[27].toCharArray(), fontMedium, this, 4);
    }

    private void showStartupNotice()
    {
        // Runs once per session; the rules dialog appears only while rulesSeen is 0, so it is
        // shown only until first seen.
        if (firstRun)
        {
            Dialog.show(6, 3, texts[96].toCharArray(), null, fontBase, this, -1);
            splashBg = null;
            loadRulesSeen();

            if (rulesSeen == 0)
            {
                Dialog.show(8, 1, texts[29].toCharArray(), texts[27].toCharArray(), fontMedium, this, -1);
                rulesSeen = 1;
                saveRulesSeen();
            }

            firstRun = false;
        }
    }

    /**
     * Both sound choices lead to the info pages when they are due at start-up. Otherwise they go
     * back through history or to page 0.
     */
    private void disableMusic()
    {
        Mid.musicOn = false;
        stopMusic();

        if (Mid.infoOnStart)
        {
            screenState = 3;
            buildInfoList();
            return;
        }

        showStartupNotice();

        if (navTop >= 0)
        {
            restoreHistory(0, false);
            return;
        }

        setPage((byte) 0, (byte) 1, 0);
    }

    private void enableMusic()
    {
        Mid.musicOn = true;

        if (screenState != 2)
        {
            playMusic(menuSound, -1);
        }

        if (Mid.infoOnStart)
        {
            screenState = 3;
            buildInfoList();
            return;
        }

        showStartupNotice();

        if (navTop >= 0)
        {
            restoreHistory(0, false);
            return;
        }

        setPage((byte) 0, (byte) 1, 0);
    }

    private void restorePrevSubState()
    {
        subState = prevSubState;
        playMusic(stageSound, -1);
    }

    private void returnToMenu()
    {
        releaseStageAssets();
        loadGameAssets();
        screenState = 1;
        lastGameResumed = true;
        setPage((byte) 0, (byte) 1, 0);
        playMusic(menuSound, -1);
    }

    /**
     * Select key during play. Steps 1 to 4 reset stageStartTime, which the timed drawing uses.
     * Step 1 waits for the talk animation. Step 5 needs all answers shown, then normal mode plays
     * again and hard mode shows the round-over page.
     */
    private void advanceStage()
    {
        switch (subState)
        {
            case 0:
                if (mode == modeNormal)
                {
                    subState = 5;
                    return;
                }

                stageStartTime = System.currentTimeMillis();
                subState++;
                return;
            case 1:
                if (talkPlayer.isFinished())
                {
                    stageStartTime = System.currentTimeMillis();
                    headPlayer.reset();
                    subState++;
                    return;
                }

                break;
            case 2:
                stageStartTime = System.currentTimeMillis();
                subState++;
                return;
            case 3:
                stageStartTime = System.currentTimeMillis();
                subState++;
                playMusic(timerSound, 1);
                return;
            case 4:
                stageStartTime = System.currentTimeMillis();
                subState++;
                stopMusic();
                return;
            case 5:
                if (answersShown)
                {
                    if (mode == modeNormal)
                    {
                        restartStage();
                        return;
                    }

                    goToRoundOver();
                }

                break;
            default:
                break;
        }
    }

    private void goToRoundOver()
    {
        prevSubState = 0;
        subState = 6;
        setPage((byte) 12, (byte) 1, 0);
    }

    private void goToSavedPage()
    {
        stopMusic();
        prevSubState = 5;
        subState = 8;
        setPage((byte) 14, (byte) 5, 4);
    }

    private void prepareRound()
    {
        choosePhrase();
        chooseFlyingObject();
        resetPlayers();
        chooseAnswers();
        initParticles();
        // Centres the answers on the part of talk frame 2 to the right of its first sixth. With
        // width 120: 100 + 20 + 50 = 170.
        answerX = 100 + talkAnim1.getWidth(2) / 6 + (talkAnim1.getWidth(2) - talkAnim1.getWidth(2) / 6) / 2;
        answersShown = false;
    }

    private void choosePhrase()
    {
        // Each phrase set uses four text ids in a row: three lines and the close-up caption.
        switch (random(4))
        {
            case 0:
                phraseId = 60;
                break;
            case 1:
                phraseId = 64;
                break;
            case 2:
                phraseId = 68;
                break;
            case 3:
                phraseId = 72;
                break;
            default:
                return;
        }
    }

    private void chooseFlyingObject()
    {
        animationKind = random(2);

        if (animationKind == 0)
        {
            ballLane = random(3);
            ballX = WIDTH;
            ballPlayer.reset();
            return;
        }

        flyDirection = random(2);

        if (flyDirection == 0)
        {
            flyX = 0;
        }
        else
        {
            flyX = WIDTH;
        }

        flyY = 100;
    }

    /**
     * Steps 1, 3, 5, 7 and wraps. Heads 1 and 7 share title text 97; 3 and 5 share 98.
     */
    private void advanceHeadIndex()
    {
        headIndex += 2;

        if (headIndex > 8)
        {
            headIndex = 1;
        }

        switch (headIndex)
        {
            case 3:
            case 5:
                titleTextId = 98;
                break;
            case 1:
            case 7:
                titleTextId = 97;
                break;
            default:
                break;
        }
    }

    private void resetPlayers()
    {
        headPlayer.reset();
        ballPlayer.reset();
        talkPlayer.reset();
    }

    private void chooseAnswers()
    {
        // Language 0 picks each word from a different random phrase; other languages take all
        // words from one phrase, likely so the words agree. phrases is taken to have 1000 rows.
        if (Mid.language == 0)
        {
            for (int i = 0; i < phraseBank.wordCount; i++)
            {
                phraseIndex = random(1000);
                answers[i] = phraseBank.phrases[phraseIndex][i];
                leftOffsets[i] = 0;
                rightOffsets[i] = 0;
            }

            return;
        }

        phraseIndex = random(1000);

        for (int i = 0; i < phraseBank.wordCount; i++)
        {
            answers[i] = phraseBank.phrases[phraseIndex][i];
            leftOffsets[i] = 0;
            rightOffsets[i] = 0;
        }
    }

    private void handlePlayKey(char key)
    {
        switch (key)
        {
            case 3:
            case '4':
                break;
            case 2:
            case '5':
                advanceStage();
                break;
            case 4:
            case '6':
                break;
            case 5:
            case '2':
                break;
            case 6:
            case '8':
                break;
            case 0:

                // The 0 key opens the saved page, but only once all answers are shown.
                if (subState == 5 && answersShown)
                {
                    goToSavedPage();
                }

                break;
            case 1:
                stopMusic();
                prevSubState = subState;
                subState = 7;
                setPage((byte) 11, (byte) 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * A wrong key resets progress, even when it matches the first code character; the code cannot
     * be entered again once active.
     */
    private void checkCheatCode(char key)
    {
        if (!cheatActive && Mid.cheatsAllowed)
        {
            if (key == cheatCode[cheatPos])
            {
                cheatPos++;

                if (cheatPos != cheatCode.length)
                {
                    return;
                }

                cheatActive = true;
            }

            cheatPos = 0;
        }
    }

    // Main loop: runs the game logic in fixed 80 ms steps
    public final void runLoop()
    {
        keyInput.reset();
        lastFrameMark = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;

        while (running)
        {
            updated = false;
            frameAccumulator = (int) (frameAccumulator + nextFrameDelta());

            while (frameAccumulator >= 80 && running)
            {
                updated = true;
                updateFrame();
                frameAccumulator = frameAccumulator - 80;
            }

            if (updated && running)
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
    }

    /**
     * Also advances lastFrameMark, which drawArrow uses to blink. elapsedTime gets the uncapped
     * delta.
     */
    public static long nextFrameDelta()
    {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameMark;
        lastFrameMark = now;
        elapsedTime += delta;

        if (delta < 160L)
        {
            return delta;
        }

        return 160L;
    }

    /**
     * Replaces every match, left to right. An empty text or an empty pattern returns the text as
     * given. Matches do not overlap: replacing "aa" in "aaa" leaves the last "a".
     */
    public static final String replace(String text, String from, String to)
    {
        if (text.length() == 0)
        {
            return text;
        }

        int length;

        if ((length = from.length()) == 0)
        {
            return text;
        }

        StringBuffer buffer = new StringBuffer();
        int index;

        while ((index = text.indexOf(from)) != -1)
        {
            if (index != 0)
            {
                buffer.append(new StringBuffer().append(text.substring(0, index)).append(to).toString());
            }
            else
            {
                buffer.append(to);
            }

            text = text.substring(index + length);
        }

        buffer.append(text);
        return buffer.toString();
    }

    // Splits on the separator; empty parts become null
    public static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int index = text.indexOf(separator);

        while (index >= 0)
        {
            String part;

            if ((part = text.substring(start, index)).equals(""))
            {
                part = null;
            }

            parts.addElement(part);
            start = index + 1;
            index = text.indexOf(separator, start);
        }

        String last;

        if ((last = text.substring(start, text.length())).equals(""))
        {
            last = null;
        }

        parts.addElement(last);

        String[] result = new String[parts.size()];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = (String) parts.elementAt(i);
        }

        return result;
    }

    /**
     * If the platform cannot run the request in the background, the app shuts down and exits after
     * making it.
     */
    private void openUrl(String url) throws Exception
    {
        Mid.instance.platformRequest(url);

        if (!Mid.backgroundRequest)
        {
            running = false;
            updated = false;
            shutdown();
            Mid.instance.exit();
        }
    }

    private void shutdown()
    {
        keyInput.reset();
        stopMusic();
        releaseBaseFont();
        screenState = -1;
    }
}
