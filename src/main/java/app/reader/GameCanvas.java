package app.reader;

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

public final class GameCanvas extends Canvas {
    private static final String SOFT_KEYS = "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#";
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_MAIN_MENU = 1;
    private static final byte STATE_GAME_SCENE = 2;
    private static final byte STATE_CREDITS = 3;
    private static final int HEAD_COUNT = 8;
    private static final int NUM_RECORDS = 20;
    private static final int MAX_PARTICLE_COUNT = 50;
    static final long FRAME_MS = 80;

    // 每个触控区占 11 个 int: x, y, 宽, 高, 命令, 启用标记, 5 个命令参数
    public static int[] objectTable = new int[165];
    public static int[] selectedObject = new int[11];
    public static int buttonSize;
    public static ReaderScreen dialog;
    public static byte screenState;
    public static byte subState;
    public static byte menuState;
    public static byte savedMenuState;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static long lastSplashTime;
    public static int splashPhase;
    public static String[] strings;
    public static KeyQueue keyQueue;
    public static PointerQueue pointerQueue;
    public static Font mainFont;
    public static Font bigFont;
    public static Font mediumFont;
    public static Font hugeFont;
    public static Image menuBackground;
    public static Image splashImage;
    public Sprite splashSprite;
    public static int menuMidi;
    public static int indirectMidi;
    public static int insaneMidi;
    public static int loadProgress;
    public static int loadTotal;
    public static boolean loading;
    public static byte hintMask;
    public static short[][] subStateItems;
    public static short[] currentItems;
    public byte[] savedRecords = new byte[100];
    public int savedCount = -1;
    public int[] optionPositions = new int[4];
    public TextTable textTable;
    public static Image buttonLeftImage;
    public static Image buttonRightImage;
    public Sprite iconSprite;
    public boolean menuLoaded = false;
    public ItemScroller menu;
    public Image backgroundImage;
    public Sprite fireSprite;
    public Sprite headSpriteNext;
    public Sprite headSpriteCurrent;
    public Animator headAnimator;
    public Image backgroundImage2;
    public Sprite talkSprite1;
    public Animator talkAnimator;
    public Sprite ballSprite;
    public Animator ballAnimator;
    public Sprite flySprite;
    public Sprite talkSprite2;
    public boolean gameLoaded = false;
    public Random random;
    public int randomIndex;
    public int headIndex = HEAD_COUNT;
    public int hintIndex;
    public String[] recordNames = new String[NUM_RECORDS];
    public int[] highScores;
    public static boolean pendingMenuSwitch;
    public static long lastFrameTime;
    public boolean splashReady = false;
    public static CreditPage[] credits;
    public static int creditIndex;
    public static String statusText;
    public static int textScroll;
    public int boxOffset;
    public static int scrollX;
    public static int scrollSpeed;
    public long stateTimer = -1L;
    public int flyX;
    public int flyY;
    public int[][] particleStart = new int[MAX_PARTICLE_COUNT][2];
    public int[][] particleEnd = new int[MAX_PARTICLE_COUNT][2];
    public int[] particleAngle = new int[MAX_PARTICLE_COUNT];
    public int[] particleVelocity = new int[MAX_PARTICLE_COUNT];
    public byte[] particleColor = new byte[MAX_PARTICLE_COUNT];
    public boolean particleEscaped = false;
    public int[] optionOffsetA = new int[4];
    public int[] optionOffsetB = new int[4];
    public static boolean hintShown;
    public static long gameTime;
    public static int lastPointerY;
    public static int tapCount;
    public static boolean menuReset;
    public static int modeNormal;
    public static int modeAlt;
    public static int mode;
    public static boolean firstRun;
    public static byte storedFlag;
    public boolean restartable = false;
    public int answerIndex;
    public int flyType;
    public int flyStart;
    public int flyDirection;
    public String[] choices = new String[4];
    public int cheatIndex = 0;
    public boolean cheatDone = false;
    public char[] cheatCode = new char[] {
            '9', '7', '1', '0', '3'
    };
    public static boolean running;
    public static boolean frameReady;
    public static long totalElapsed;
    public static int accumulatedTime;
    public static long lastTick;

    /** 制作人员/信息页 */
    public static final class CreditPage {
        public String title = null;
        public String text = null;
        public String url = null;
        public Image image = null;
    }

    // ====================== 初始化 ============================
    static {
        selectedObject[4] = -1;
        for (int i = 0; i < objectTable.length; i++) {
            objectTable[i] = -1;
        }
        buttonSize = 56;
        dialog = null;
        screenState = STATE_SPLASH;
        subState = 0;
        menuState = 0;
        splashPhase = 0;
        keyQueue = new KeyQueue(SOFT_KEYS);
        pointerQueue = new PointerQueue();
        loadProgress = 0;
        loadTotal = 0;
        loading = false;
        hintMask = 0;
        subStateItems = new short[][] {
            {1, 2, 14, 3, 19, 6, 20, 21},
            new short[0],
            {23, 22},
            {5, 4},
            Mid.languageItems,
            {25, 26},
            {27, 28},
            {8, 9, 10},
            new short[0],
            new short[0],
            new short[0],
            {32, 5, 33},
            {58, 59},
            {77, 76},
            {16, 17, 18},
            new short[0],
            new short[0],
            new short[0]
        };
        pendingMenuSwitch = false;
        lastFrameTime = -1L;
        credits = null;
        creditIndex = 0;
        statusText = "";
        textScroll = 0;
        scrollSpeed = 3;
        hintShown = false;
        gameTime = 0L;
        lastPointerY = 0;
        tapCount = 0;
        menuReset = false;
        modeNormal = 0;
        modeAlt = 1;
        mode = modeNormal;
        firstRun = true;
        storedFlag = 0;
        running = false;
        frameReady = false;
        totalElapsed = 0L;
    }

    private static void layoutForState() {
        clearObjects();
        switch (screenState) {
            case STATE_MAIN_MENU:
                return;
            case STATE_GAME_SCENE:
                layoutGameScene();
                return;
            case STATE_CREDITS:
                layoutCredits();
                break;
            default:
                break;
        }
    }

    private static void layoutCredits() {
        clearObjects();
        addObject(0, 800 - buttonSize, 240, buttonSize, 0, 1, -1, -1, -1, -1, -1);
        addObject(240, 800 - buttonSize, 240, buttonSize, 1, 1, -1, -1, -1, -1, -1);
        addObject(0, 266, 80, 266, 3, 1, -1, -1, -1, -1, -1);
        addObject(400, 266, 80, 266, 4, 1, -1, -1, -1, -1, -1);
    }

    private static void layoutGameScene() {
        clearObjects();
        switch (menuState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                addObject(0, 800 - buttonSize, 216, buttonSize, 0, 1, -1, -1, -1, -1, -1);
                addObject(264, 800 - buttonSize, 216, buttonSize, 1, 1, -1, -1, -1, -1, -1);
                addObject(0, 0, 480, 800, 2, 1, -1, -1, -1, -1, -1);
            }
            break;
            default:
                break;
        }
    }

    public GameCanvas() {
        applyFullScreen(true);
        splashPhase = STATE_SPLASH;
        menuState = 0;
        screenState = STATE_SPLASH;
        subState = 0;
    }
    private void applyFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }
    private void refreshFrame() {
        if (loading) {
            repaint();
            serviceRepaints();
            loadProgress++;
            lastFrameTime = System.currentTimeMillis();
        }
    }
    private void loadSplash() {
        loading = true;
        loadTotal = 2;
        loadProgress = 0;
        refreshFrame();
        logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoX = 240 - (logoImage.getWidth() >> 1);
        logoY = 400 - (logoHeight >> 1);
        refreshFrame();
        loading = false;
    }
    private static void releaseSplash() {
        logoImage = null;
        System.gc();
    }
    private void loadGameAssets() {
        loading = true;
        loadTotal = 11;
        loadProgress = 0;
        refreshFrame();
        loadRecords();
        refreshFrame();
        refreshFrame();
        menuMidi = SoundPlayer.getInstance().loadSound("menu.mid");
        refreshFrame();
        indirectMidi = SoundPlayer.getInstance().loadSound("indirect.mid");
        refreshFrame();
        insaneMidi = SoundPlayer.getInstance().loadSound("insane.mid");
        refreshFrame();
        buttonLeftImage = ResourceLoader.getInstance().loadImage("button_left.png");
        refreshFrame();
        buttonRightImage = ResourceLoader.getInstance().loadImage("button_right.png");
        refreshFrame();
        mainFont = new Font(ResourceLoader.getInstance().readBytes("DDerby_big.ajo"), 0, "DDerby_big");
        refreshFrame();
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        refreshFrame();
        ResourceLoader.getInstance().loadImage("n3.png");
        refreshFrame();
        ResourceLoader.getInstance().loadImage("n4.png");
        refreshFrame();
        ResourceLoader.getInstance().loadImage("n9.png");
        refreshFrame();
        random = new Random();
        loadProgress = loadTotal;
        refreshFrame();
        loading = false;
    }
    public static void releaseMainFont() {
        mainFont = null;
        System.gc();
    }

    private void loadMenuAssets() {
        if (menuLoaded) return;
        loading = true;
        loadTotal = 8;
        loadProgress = 0;
        refreshFrame();
        refreshFrame();
        iconSprite = new Sprite(ResourceLoader.getInstance().readBytes("icon.ajo"), 0, true);
        refreshFrame();
        menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
        refreshFrame();
        bigFont = new Font(ResourceLoader.getInstance().readBytes("DDerby_bigfont240.ajo"), 0, "DDerby_bigfont240");
        refreshFrame();
        mediumFont = new Font(ResourceLoader.getInstance().readBytes("DDerby_mediumfont240.ajo"), 0, "DDerby_mediumfont240");
        refreshFrame();
        loadSplashImage();
        refreshFrame();
        addObject(240, 800 - buttonSize, 240, buttonSize, 1, 1, -1, -1, -1, -1, -1);
        menu = new ItemScroller();
        loadProgress = loadTotal;
        refreshFrame();
        menuLoaded = true;
        loading = false;
    }
    public final void releaseMenuAssets() {
        bigFont = null;
        menuBackground = null;
        mediumFont = null;
        splashImage = null;
        splashSprite = null;
        System.gc();
        menuLoaded = false;
    }

    private void loadScene(final boolean headsOnly) {
        if (gameLoaded) return;
        loading = true;
        loadTotal = headsOnly ? 5 : 15;
        loadProgress = 0;
        refreshFrame();
        if (headsOnly) {
            headSpriteNext = null;
            headSpriteCurrent = null;
            headAnimator = null;
            System.gc();
            refreshFrame();
        }
        advanceHead();
        byte[] fileName = ResourceLoader.getInstance().readBytes("head" + (headIndex + 1) + ".ajo");
        headSpriteNext = new Sprite(fileName, 0, true);
        refreshFrame();
        fileName = ResourceLoader.getInstance().readBytes("head" + headIndex + ".ajo");
        headSpriteCurrent = new Sprite(fileName, 0, true);
        headAnimator = new Animator(headSpriteCurrent);
        refreshFrame();
        if (!headsOnly) {
            createTextTable();
            refreshFrame();
            backgroundImage = ResourceLoader.getInstance().loadImage("BG1.png");
            refreshFrame();
            fireSprite = new Sprite(ResourceLoader.getInstance().readBytes("fire.ajo"), 0, true);
            refreshFrame();
            backgroundImage2 = ResourceLoader.getInstance().loadImage("BG3.png");
            refreshFrame();
            talkSprite2 = new Sprite(ResourceLoader.getInstance().readBytes("talk2.ajo"), 0, true);
            refreshFrame();
            ResourceLoader.getInstance().loadImage("n1.png");
            refreshFrame();
            ResourceLoader.getInstance().loadImage("n2.png");
            refreshFrame();
            ResourceLoader.getInstance().loadImage("n8.png");
            refreshFrame();
            talkSprite1 = new Sprite(ResourceLoader.getInstance().readBytes("talk1.ajo"), 0, true);
            talkAnimator = new Animator(talkSprite1);
            refreshFrame();
            ballSprite = new Sprite(ResourceLoader.getInstance().readBytes("ball.ajo"), 0, true);
            ballAnimator = new Animator(ballSprite);
            refreshFrame();
            flySprite = new Sprite(ResourceLoader.getInstance().readBytes("fly.ajo"), 0, true);
            refreshFrame();
            hugeFont = new Font(ResourceLoader.getInstance().readBytes("bigfont240.ajo"), 0, "bigfont240");
            refreshFrame();
            new Sprite(ResourceLoader.getInstance().readBytes("n7.ajo"), 0, true);
            refreshFrame();
        }
        loadProgress = loadTotal;
        refreshFrame();
        gameLoaded = true;
        loading = false;
    }
    private void createTextTable() {
        textTable = new TextTable();
    }
    private int randomInt(int n) {
        return (random != null ? Math.abs(random.nextInt() % n) : -1);
    }
    public final void releaseSceneAssets() {
        ballSprite = null;
        ballAnimator = null;
        talkSprite1 = null;
        talkAnimator = null;
        flySprite = null;
        backgroundImage2 = null;
        talkSprite2 = null;
        headSpriteNext = null;
        fireSprite = null;
        backgroundImage = null;
        headSpriteCurrent = null;
        headAnimator = null;
        textTable = null;
        hugeFont = null;
        System.gc();
        gameLoaded = false;
    }
    private void setLanguage(final int language) {
        Mid.languageIndex = language;
        loading = true;
        loadTotal = 5;
        loadProgress = 0;
        refreshFrame();
        Mid.applyLanguage();
        refreshFrame();
        strings = loadStringTable("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
        refreshFrame();
        loadSplashImage();
        loadProgress = loadTotal;
        refreshFrame();
        loading = false;
    }
    private void loadSplashImage() {
        if (Mid.languageIndex != -1) {
            final byte[] data = ResourceLoader.getInstance().readBytes("splash" + Mid.languageCodes[Mid.languageIndex] + ".ajo");
            splashSprite = new Sprite(data, 0, true);
        }
    }
    private static String[] loadStringTable(final String fileName) {
        String[] string = null;
        int i = -1;
        try {
            byte[] data = ResourceLoader.getInstance().readBytes(fileName);
            Vector vector = new Vector();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((i = byteArrayInputStream.read()) != -1) {
                byteArrayOutputStream.write(i);
                if (i == 10) {
                    vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                    byteArrayOutputStream.reset();
                }
            }
            if (byteArrayOutputStream.size() > 0) {
                vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
            }
            string = new String[vector.size()];
            for (i = 0; i < vector.size(); ++i) {
                string[i] = (String) vector.elementAt(i);
                if (string[i].endsWith("\r\n")) {
                    string[i] = string[i].substring(0, string[i].length() - 2);
                }
                string[i] = replaceText(string[i], "^", "\n");
            }
            return string;
        } catch (Exception e) {
        }
        return null;
    }

    // =================== 记录存储 ==============================
    private void clearRecords() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(byteStream);
            for (int i = 0; i < recordNames.length; ++i) {
                outputData.writeByte(0);
                outputData.write("".getBytes());
                recordNames[i] = "";
            }
            Mid.writeStore("sg_box", byteStream);
            outputData.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void loadRecords() {
        DataInputStream in = Mid.openStore("sg_box");
        try {
            for (int i = 0; i < recordNames.length; ++i) {
                recordNames[i] = "";
            }
            for (int i = 0; i < recordNames.length; ++i) {
                int length;
                if ((length = in.readUnsignedByte()) > 0) {
                    final byte[] bytes = new byte[length];
                    in.read(bytes, 0, length);
                    recordNames[i] = new String(bytes, "UTF-8");
                }
            }
            in.close();
        } catch (Exception e) {
            clearRecords();
        }
    }
    private static void loadStoredFlag() {
        DataInputStream is = Mid.openStore("sgs_box");
        try {
            storedFlag = is.readByte();
            is.close();
        } catch (Exception e) {
            storedFlag = 0;
        }
    }
    private static void saveStoredFlag() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(byteStream);
            outputData.writeByte(storedFlag);
            Mid.writeStore("sgs_box", byteStream);
            outputData.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveRecord(final int slot) {
        if (ReaderScreen.runModal(1, 0, strings[100].toCharArray(), null, mainFont, this, 3) == 2) return;
        recordNames[slot] = "";
        switch (Mid.languageIndex) {
            case 0:
            case 2: {
                int i = 0;
                while (i < 4) {
                    recordNames[slot] = recordNames[slot] + choices[i] + " ";
                    ++i;
                }
            }
            break;
            case 1:
            case 3:
            case 4: {
                recordNames[slot] = recordNames[slot] + choices[0] + " " + choices[1] + " " + choices[2];
            }
            break;
            default: break;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(byteArrayOutputStream);
            int i = 0;
            while (i < recordNames.length) {
                byte[] b = recordNames[i].getBytes("UTF-8");
                outputData.writeByte(b.length);
                outputData.write(b);
                ++i;
            }
            Mid.writeStore("sg_box", byteArrayOutputStream);
            outputData.close();
            byteArrayOutputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ================= 高分表 ==========================
    private void insertHighScore(int score) {
        highScores = new int[5];
        try {
            final DataInputStream in = Mid.openStore("sr_box");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream out2 = new DataOutputStream(out);
            if (in != null) {
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = in.readInt();
                    if (score > highScores[i]) {
                        final int previous = highScores[i];
                        highScores[i] = score;
                        score = previous;
                    }
                    out2.writeInt(highScores[i]);
                }
                Mid.writeStore("sr_box", out);
                in.close();
            }
            out2.close();
            out.close();
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void showNotify() {
        if (menu != null) {
            menu.pendingDir = -1;
        }
        if (Mid.soundEnabled && screenState == STATE_MAIN_MENU && subState != 4 && !loading) {
            playMusic(menuMidi, -1);
        }
        keyQueue.clear();
        ReaderScreen.pendingScroll = -1;
        pointerQueue.clear();
    }
    public final void hideNotify() {
        if (menu != null) {
            menu.pendingDir = -1;
        }
        if (Mid.soundEnabled) {
            stopMusic();
        }
        if ((screenState == STATE_GAME_SCENE) && menuState != 6
                && menuState != 7 && menuState != 8) {
            savedMenuState = menuState;
            menuState = 7;
            setSubState((byte) 11, (byte) -1, 0);
        }
        ReaderScreen.pendingScroll = -1;
        keyQueue.clear();
        pointerQueue.clear();
    }
    public static boolean isWider(int w, int h) {
        if (w > h) {
            return true;
        } else {
            return false;
        }
    }
    public final void paint(final Graphics g) {
        if (isWider(this.getWidth(), this.getHeight()) == true) {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (mainFont != null && strings != null) {
                mainFont.drawWrapped(g, strings[43], 10, 10, this.getWidth() - 10, this.getHeight() - 10, 0);
            }
            return;
        }
        if (System.currentTimeMillis() - lastFrameTime > 2000 && lastFrameTime != -1 && !loading) {
            hideNotify();
            showNotify();
        }
        lastFrameTime = System.currentTimeMillis();
        paintFrame(g);
    }
    private void paintFrame(final Graphics g) {
        if (!running) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 480, 800);
            return;
        }
        if (loading) { paintLoading(g); clearObjects(); return; }
        if (dialog != null) { dialog.paint(g); return; }
        switch (screenState) {
            case STATE_SPLASH: {
                paintSplash(g);
            }
            break;
            case STATE_MAIN_MENU: {
                paintMainMenu(g);
            }
            break;
            case STATE_GAME_SCENE: {
                paintGameScene(g);
            }
            break;
            case STATE_CREDITS: {
                paintCredits(g);
            }
            break;
            default:
        }
    }
    private void paintSplash(final Graphics g) {
        splashReady = false;
        g.setColor(0);
        g.fillRect(0, 0, 480, 800);
        switch (splashPhase) {
            case 0: {
                g.setColor(0x111111);
                g.fillRect(0, 0, 480, 800);
            }
            break;
            case 1: {
                g.drawImage(logoImage, logoX, logoY, 20);
            }
            break;
            case 2: {
                g.setColor(0x111111);
                g.fillRect(0, 0, 480, 800);
            }
            break;
            default:
                break;
        }
        splashReady = true;
    }
    private void paintMainMenu(final Graphics graphics) {
        paintBackground(graphics);
        graphics.setClip(0, 0, 480, 800);
        if (subState == 4) {
            bigFont.drawWrapped(graphics, Mid.languageTitles[Mid.languageIndex], 0, 45, 480, 85, 3);
        }
        else if (subState == 0) {
            splashSprite.draw(graphics, 0, System.currentTimeMillis(), 240, 0, 0, true);
        }
        else {
            bigFont.drawText(graphics, strings[subState], 240, 45, 17);
        }
        paintMenuItems(graphics, menu);
        paintButtons(graphics, hintMask);
    }
    public static void paintBackground(final Graphics graphics) {
        graphics.drawImage(menuBackground, 0, 0, 20);
    }
    private void paintMenuBackground(final Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }
    private void paintCredits(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 800);
        mainFont.drawText(graphics, credits[creditIndex].title.toUpperCase(), 240, 80, 3);
        int clipY = 80 + mainFont.lineHeight;
        int clipHeight = (800 - clipY - 70);
        if (credits[creditIndex].image != null) {
            graphics.drawImage(credits[creditIndex].image, 240, 304, 3);
            clipY = 480;
            clipHeight = 240;
        }
        mediumFont.drawWrapped(graphics, credits[creditIndex].text.toUpperCase(), 2, clipY, 476, clipHeight, 17);
        if (Mid.creditPaging) {
            if (creditIndex > 0) {
                paintArrow(graphics, 10, 400, 0xffffff, (byte) 1, 5);
            }
            if (creditIndex < (credits.length - 1)) {
                paintArrow(graphics, 470, 400, 0xffffff, (byte) 0, 5);
            }
        }
        paintButtons(graphics, hintMask);
    }
    private static void paintArrow(final Graphics g, int x, int y, final int color, final byte direction, int size) {
        int length = (size << 1) - 1;
        int step = 1;
        g.setColor(color);
        g.setClip(0, 0, 480, 800);
        if (direction == 1) {
            step = -1;
        }
        int top = y - size;
        if ((lastTick % 1000L) > 500L) {
            while (length > 0) {
                g.drawLine(x, top, x, (top + length) - 1);
                length -= 2;
                ++top;
                x += step;
            }
        }
    }
    private void startCredits() {
        if (Mid.creditsAfterSound) {
            statusText = Mid.creditLinkEnabled ? strings[35] : strings[79];
        } else {
            statusText = Mid.creditsOnExit ? strings[21] : strings[36];
        }
        loading = true;

        loadTotal = 5;
        loadProgress = 0;

        int nc = Mid.creditPageCount + 1;
        if (Mid.creditPaging) {
            loadTotal = loadTotal + nc;
            refreshFrame();
        }
        credits = new CreditPage[nc];
        credits[nc - 1] = new CreditPage();
        credits[nc - 1].title = strings[19];
        if (Mid.creditLinkEnabled) {
            credits[nc - 1].text = (Mid.linkMode.equals("off") ? strings[40] : strings[39]);
            if (!Mid.stayAfterRequest) {
                credits[nc - 1].text += strings[90];
            }
            credits[nc - 1].text += strings[91];
        } else {
            credits[nc - 1].text = replaceText(strings[38], "$MGINFOURL", Mid.infoUrl);
        }
        credits[nc - 1].url = Mid.infoUrl;

        refreshFrame();

        for (int n2 = 0; n2 < (nc - 1); ++n2) {
            credits[n2] = Mid.getCreditPage(n2);
            refreshFrame();
        }
        creditIndex = 0;
        loading = false;
    }
    private static void clearCredits() {
        credits = null;
    }
    public static void paintButtons(final Graphics g, final int n) {
        if (n == -1) return;
        g.setClip(0, 0, 480, 800);
        mainFont.setStyle(0);
        if (screenState == STATE_CREDITS && dialog == null) {
            if (Mid.creditLinkEnabled) {
                g.drawImage(buttonLeftImage, 0, 800, 0x24);
                mainFont.drawText(g, strings[25], 2 + buttonLeftImage.getWidth() / 2, 765, 3);
            }
            g.drawImage(buttonRightImage, 480, 800, 0x28);
            mainFont.drawText(g, statusText, 478 - buttonRightImage.getWidth() / 2, 765, 3);
            return;
        }
        if ((n & 1) == 1) {
            if (screenState != STATE_MAIN_MENU || dialog != null) {
                g.drawImage(buttonLeftImage, 0, 800, 0x24);
                mainFont.drawText(g, strings[34], 2 + buttonLeftImage.getWidth() / 2, 765, 3);
            }
        } else if ((n & 0x10) == 0x10) {
            g.drawImage(buttonLeftImage, 0, 800, 0x24);
            mainFont.drawText(g, strings[78], buttonLeftImage.getWidth() / 2, 765, 3);
        }
        if ((n & 2) == 2) {
            g.drawImage(buttonRightImage, 480, 800, 0x28);
            mainFont.drawText(g, strings[35], 478 - buttonRightImage.getWidth() / 2, 765, 3);
        } else if ((n & 4) == 4) {
            g.drawImage(buttonRightImage, 480, 800, 0x28);
            mainFont.drawText(g, strings[36], 478 - buttonRightImage.getWidth() / 2, 765, 3);
        } else if ((n & 8) == 8) {
            mainFont.drawText(g, strings[37], 478, 765, 3);
        } else if ((n & 0x20) == 0x20) {
            g.drawImage(buttonRightImage, 480, 800, 0x28);
            mainFont.drawText(g, strings[79], 478 - buttonRightImage.getWidth() / 2, 765, 3);
        } else if ((n & 0x40) == 0x40) {
            g.drawImage(buttonRightImage, 480, 800, 0x28);
            mainFont.drawText(g, strings[21], 478 - buttonRightImage.getWidth() / 2, 765, 3);
        }
    }
    private static void paintLoading(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 480, 800);
        if (mainFont != null && strings != null) {
            mainFont.drawText(g, strings[42], 240, 400, 3);
        }
        g.setColor(-26368);
        g.fillRect(4, 794, 472, 4);
        g.setColor(-16777216);
        g.fillRect(5, 795, 470, 2);
        g.setColor(-26368);
        g.fillRect(5, 795, loadProgress * 470 / loadTotal, 2);
    }

    // =================菜单项========================
    private void paintMenuItems(final Graphics g, final ItemScroller itemScroller) {
        int i = itemScroller.computeOffset();
        for (int j = itemScroller.firstVisible; j <= itemScroller.lastVisible; ++j) {
            if (subState == 0) {
                g.setClip(ItemScroller.viewLeft, 290 + ItemScroller.margin, ItemScroller.viewWidth, 440 - ItemScroller.margin + 3);
            } else {
                g.setClip(ItemScroller.viewLeft, 85 + ItemScroller.margin + 3, ItemScroller.viewWidth, 645 - ItemScroller.margin + 3);
            }
            paintMenuItem(g, j, i, (itemScroller.active ? (j == itemScroller.selected) : false));
            i += ItemScroller.itemStep(j);
        }
        itemScroller.paint(g);
    }
    private void paintMenuItem(final Graphics g, final int index, final int y, final boolean selected) {
        switch (menu.mode) {
            case 0: {
                paintOptionRow(g, index, y, selected);
            }
            break;
            case 1:
                return;
            case 2:
                return;
            case 3: {
                paintScoreRow(g, index, y);
            }
            break;
            case 4: {
                paintSelectedRow(g, index, y, selected);
            }
            break;
            default:
                break;
        }
    }
    private void paintScoreRow(final Graphics g, final int index, final int y) {
        mainFont.drawText(g, (index + 1) + ".   " + highScores[index], 48, y, 20);
        g.setColor(0x11111111);
        g.drawLine(48, y + ItemScroller.itemSizes[index] + 2, 432, y + ItemScroller.itemSizes[index] + 2);
    }
    public static void paintBlackScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 800);
    }

    private void paintSelectedRow(final Graphics g, final int index, final int y, final boolean selected) {
        g.setClip(0, 0, 480, 800);
        if (selected) {
            g.setColor(0xff9900);
            g.fillRect(0, y - 1, 480, mainFont.lineHeight + 2 + 10);
        }
        mainFont.drawText(g, (index + 1) + ".", 3, y, 20);
        g.setClip(48, 0, 417, 800);
        if (selected && recordNames[index] != "") {
            paintScrollingText(g, index, 78, y);
        } else if (recordNames[index] != null && recordNames[index] != "") {
            mainFont.drawText(g, recordNames[index], 78, y, 20);
        } else {
            mainFont.drawText(g, strings[101], 78, y, 20);
        }
        g.setColor(0x11111111);
        g.drawLine(48, y + ItemScroller.itemSizes[index] + 2, 432, y + ItemScroller.itemSizes[index] + 2);
    }
    private void paintOptionRow(final Graphics g, final int index, final int y, final boolean selected) {
        g.setClip(ItemScroller.viewLeft, ItemScroller.viewTop, ItemScroller.viewWidth, ItemScroller.viewHeight + 10);
        if (selected) {
            int xLeft;
            g.setColor(0xff9900);
            g.fillRect(0, y - 1, 480, mainFont.lineHeight + 2 + 10);
            if (subState == 4) {
                xLeft = 240 - mainFont.measure(Mid.languageNames[currentItems[index]].toCharArray()) / 2 - iconSprite.getFrameWidth(0) - 2;
            }
            else {
                xLeft = 240 - mainFont.measure(strings[currentItems[index]].toCharArray()) / 2 - iconSprite.getFrameWidth(0) - 2;
            }
            iconSprite.draw(g, 0, System.currentTimeMillis(), xLeft, y + iconSprite.getFrameHeight(0) / 2, 0, true);
        }
        mainFont.setStyle(1);
        if (subState == 4) {
            mainFont.drawText(g, Mid.languageNames[currentItems[index]], 240, y, 17);
        }
        else {
            mainFont.drawText(g, strings[currentItems[index]], 240, y, 17);
        }
    }

    // =======================提示================
    private void paintTimedOptions(final Graphics graphics) {
        final int n = mainFont.lineHeight + mainFont.lineGap;
        switch (Mid.languageIndex) {
            case 0:
            case 2: {
                if (System.currentTimeMillis() - stateTimer > 500) {
                    paintWrappedOption(graphics, 0, boxOffset, 195 + n);
                }
                if (System.currentTimeMillis() - stateTimer > 1000) {
                    paintWrappedOption(graphics, 1, boxOffset, 195 + n * 2);
                }
                if (System.currentTimeMillis() - stateTimer > 1500) {
                    paintWrappedOption(graphics, 2, boxOffset, 195 + n * 3);
                }
                if (System.currentTimeMillis() - stateTimer > 2000) {
                    paintWrappedOption(graphics, 3, boxOffset, 195 + n * 4);
                }
                if (System.currentTimeMillis() - stateTimer > 2500) {
                    paintHint(graphics);
                    hintShown = true;
                }
            }
            break;
            case 1:
            case 3:
            case 4: {
                if (System.currentTimeMillis() - stateTimer > 500) {
                    paintWrappedOption(graphics, 0, boxOffset, 195 + n);
                }
                if (System.currentTimeMillis() - stateTimer > 1000) {
                    paintWrappedOption(graphics, 1, boxOffset, 195 + n * 2);
                }
                if (System.currentTimeMillis() - stateTimer > 1500) {
                    paintWrappedOption(graphics, 2, boxOffset, 195 + n * 3);
                }
                if (System.currentTimeMillis() - stateTimer > 2000) {
                    paintHint(graphics);
                    hintShown = true;
                }
            }
            break;
            default: break;
        }
    }
    private void paintWrappedOption(final Graphics graphics, final int n, final int n2, final int y) {
        int measure;
        if ((measure = mainFont.measure(choices[n].toCharArray())) > 252) {
            graphics.setClip(194, 130, 252, 330);
            if (n2 + measure + optionOffsetA[n] < 190 - measure / 2 - mainFont.spacing * 6) {
                optionOffsetA[n] = 130;
            } else {
                optionOffsetA[n] -= 4;
            }
            mainFont.drawText(graphics, choices[n], n2 + optionOffsetA[n], y, 20);
            if (n2 + measure + optionOffsetB[n] + measure + mainFont.spacing * 6 < 190 - measure / 2 - mainFont.spacing * 6) {
                optionOffsetB[n] = 130 - measure - mainFont.spacing * 6;
            } else {
                optionOffsetB[n] -= 4;
            }
            mainFont.drawText(graphics, choices[n], n2 + optionOffsetB[n] + measure + mainFont.spacing * 6, y, 20);
            graphics.setClip(0, 0, 480, 800);
        } else {
            mainFont.drawText(graphics, choices[n], n2, y, 17);
        }
    }
    private void paintBlinkingHint(final Graphics graphics) {
        if ((System.currentTimeMillis() - stateTimer) % 1000L >= 500L) {
            mainFont.drawText(graphics, strings[46], 240, 6, 17);
        }
    }
    private void paintHint(final Graphics g) {
        paintButtons(g, 16);
        paintBlinkingHint(g);
    }
    // ======================游戏场景绘制==========================
    private void paintGameScene(final Graphics g) {
        switch (menuState) {
            case 6: {
                g.setColor(0);
                g.fillRect(0, 0, 480, 800);
                mainFont.drawWrapped(g, strings[55], 0, 0, 480, 400, 3);
            }
            break;
            case 0: {
                paintMenuBackground(g);
                paintFlyingObjects(g);
                headSpriteCurrent.draw(g, 0, System.currentTimeMillis(), 100, 541, 0, true);
                talkSprite2.draw(g, 0, System.currentTimeMillis(), 240, 800 - buttonRightImage.getHeight() - 2, 0, true);
                mainFont.drawWrapped(g, strings[hintIndex], 5, 800 - talkSprite2.getFrameHeight(0) - buttonRightImage.getHeight(), 470, talkSprite2.getFrameHeight(0), 3);
                paintNextButton(g);
                return;
            }
            case 1: {
                paintMenuBackground(g);
                if (!talkAnimator.isDone()) {
                    if (-1 == headAnimator.drawTimed(g, 1, System.currentTimeMillis(), 100, 541, 0, false)) {
                        talkAnimator.draw(g, 0, System.currentTimeMillis(), 120, 550, false);
                    }
                } else {
                    headSpriteCurrent.draw(g, 3, System.currentTimeMillis(), 100, 541, 0, true);
                    talkAnimator.draw(g, 0, System.currentTimeMillis(), 120, 550, false);
                    if (answerIndex == 60) {
                        mainFont.drawWrapped(g, strings[85], 194, 130, 252, 330, 3);
                    } else if (answerIndex == 68) {
                        mainFont.drawWrapped(g, strings[87], 194, 130, 252, 330, 3);
                    } else {
                        mainFont.drawWrapped(g, strings[answerIndex], 194, 130, 252, 330, 3);
                    }
                }
                paintNextButton(g);
                return;
            }
            case 2: {
                paintMenuBackground(g);
                headSpriteCurrent.draw(g, 4, System.currentTimeMillis(), 100, 541, 0, true);
                talkAnimator.draw(g, 0, System.currentTimeMillis(), 120, 550, false);
                if ((answerIndex + 1) == 61) {
                    mainFont.drawWrapped(g, strings[86], 190, 130, 260, 330, 3);
                } else if ((answerIndex + 1) == 69) {
                    mainFont.drawWrapped(g, strings[88], 190, 130, 260, 330, 3);
                } else {
                    mainFont.drawWrapped(g, strings[answerIndex + 1], 190, 130, 260, 330, 3);
                }
                paintNextButton(g);
                return;
            }
            case 3: {
                paintMenuBackground(g);
                headSpriteCurrent.draw(g, 5, System.currentTimeMillis(), 100, 541, 0, true);
                talkAnimator.draw(g, 0, System.currentTimeMillis(), 120, 550, false);
                if ((answerIndex + 2) == 70) {
                    mainFont.drawWrapped(g, strings[89], 190, 130, 260, 330, 3);
                } else {
                    mainFont.drawWrapped(g, strings[answerIndex + 2], 190, 130, 260, 330, 3);
                }
                paintNextButton(g);
                return;
            }
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, 480, 800);
                g.drawImage(backgroundImage2, 240, 800, 0x21);
                updateParticles(g);
                fireSprite.draw(g, 0, System.currentTimeMillis(), 240, 800, 0, true);
                headSpriteNext.draw(g, 0, System.currentTimeMillis(), 240, 800, 0, true);
                hugeFont.drawWrapped(g, strings[answerIndex + 3], 0, 0, 480, 400, 3);
                paintBlinkingHint(g);
                return;
            }
            case 7: {
                g.setColor(0x111111);
                g.fillRect(0, 0, 480, 800);
                paintBlackScreen(g);
                mainFont.drawWrapped(g, strings[subState], 0, 0, 480, 85, 3);
            }
            break;
            case 8: {
                g.setColor(0x111111);
                g.fillRect(0, 0, 480, 800);
                mainFont.drawWrapped(g, strings[subState], 0, 0, 480, 85, 3);
            }
            break;
            case 5: {
                if (mode == modeNormal) {
                    paintMenuBackground(g);
                    headSpriteCurrent.draw(g, 6, System.currentTimeMillis(), 100, 541, 0, true);
                    talkSprite1.draw(g, 2, System.currentTimeMillis(), 120, 550, 0, false);
                    mainFont.drawWrapped(g, strings[57], 190, 135, 260, mainFont.lineHeight * 2 + mainFont.lineGap * 2, 3);
                    paintTimedOptions(g);
                    paintNextButton(g);
                    return;
                } else {
                    paintMenuBackground(g);
                    headSpriteCurrent.draw(g, 6, System.currentTimeMillis(), 100, 541, 0, true);
                    talkAnimator.draw(g, 0, System.currentTimeMillis(), 120, 550, false);
                    mainFont.drawWrapped(g, strings[57], 190, 135, 260, mainFont.lineHeight * 2 + mainFont.lineGap * 2, 3);
                    paintTimedOptions(g);
                    paintNextButton(g);
                    return;
                }
            }
            default: return;
        }
        paintMenuItems(g, menu);
        paintButtons(g, hintMask);
    }
    private static void paintNextButton(final Graphics g) {
        g.drawImage(buttonRightImage, 480, 800, 0x28);
        mainFont.drawText(g, strings[11], 478 - buttonRightImage.getWidth() / 2, 765, 3);
    }

    // ====================飞行物===============
    private void paintFlyingObjects(final Graphics g) {
        if (flyType == 0) {
            paintBallCarry(g);
            return;
        }
        if (flyType == 1) {
            paintHeadFlying(g);
        }
    }
    private static int sinScaled(final int angle) {
        return 40 * MathUtil.sin(angle + 200);
    }
    private void paintHeadFlying(final Graphics g) {
        if (flyDirection == 0) {
            if (flyX > 480 + flySprite.getFrameWidth(0)) {
                randomizeFlight();
                return;
            }
            flyX += 5;
            flyY = sinScaled(flyX) / 10000 + 100;
            flySprite.draw(g, 0, System.currentTimeMillis(), flyX, flyY, 0, true);
        } else {
            if (flyX < 0 - flySprite.getFrameWidth(0)) {
                randomizeFlight();
                return;
            }
            flyX -= 5;
            flyY = sinScaled(flyX + 200) / 10000 + 100;
            flySprite.draw(g, 1, System.currentTimeMillis(), flyX, flyY, 0, true);
        }
    }
    private void paintBallCarry(final Graphics g) {
        if (ballAnimator.isDone()) {
            scrollX += scrollSpeed;
            ballSprite.draw(g, 4, System.currentTimeMillis(), scrollX, 512, 0, true);
            if (scrollX > 480 + ballSprite.getFrameWidth(0)) {
                randomizeFlight();
            }
        } else {
            if (scrollX > 240) {
                ballSprite.draw(g, 3, System.currentTimeMillis(), scrollX, 512, 0, true);
                scrollX -= scrollSpeed;
                if (scrollX < 240) {
                    scrollX = 240;
                }
            } else if (scrollX == 240) {
                if (-1 == ballAnimator.drawTimed(g, flyStart, System.currentTimeMillis(), scrollX, 512, 0, false)) {
                    scrollX -= scrollSpeed;
                }
            }
        }
    }
    private void initParticles() {
        for (int i = 0; i < MAX_PARTICLE_COUNT; ++i) {
            particleAngle[i] = randomInt(360);
            if (particleAngle[i] / 90 == 1 || particleAngle[i] / 90 == 3) {
                particleVelocity[i] = -50;
            }
            else {
                particleVelocity[i] = 50;
            }
            particleColor[i] = (byte) randomInt(2);
            particleStart[i] = MathUtil.rotate(240, 600, particleAngle[i], randomInt(50));
        }
    }
    private void updateParticles(final Graphics graphics) {
        for (int index = 0; index < MAX_PARTICLE_COUNT; ++index) {
            particleEnd[index] = MathUtil.rotate(particleStart[index][0], particleStart[index][1], particleAngle[index], particleVelocity[index]);
            if (particleColor[index] == 0) {
                graphics.setColor(3104639);
            }
            else {
                graphics.setColor(1981777);
            }
            graphics.drawLine(particleStart[index][0], particleStart[index][1], particleEnd[index][0], particleEnd[index][1]);
            if (particleAngle[index] / 90 != 1 && particleAngle[index] / 90 != 3) {
                particleStart[index] = MathUtil.rotate(particleStart[index][0], particleStart[index][1], particleAngle[index], 20);
                particleVelocity[index] += 10;
            }
            else {
                particleStart[index] = MathUtil.rotate(particleStart[index][0], particleStart[index][1], particleAngle[index], -20);
                particleVelocity[index] -= 10;
            }
            switch (particleAngle[index] / 90) {
                case 0: {
                    if (particleStart[index][0] > 480 || particleStart[index][1] < 0) {
                        particleEscaped = true;
                    }
                }
                break;
                case 1: {
                    if (particleStart[index][0] < 0 || particleStart[index][1] < 0) {
                        particleEscaped = true;
                    }
                }
                break;
                case 2: {
                    if (particleStart[index][0] < 0 || particleStart[index][1] > 800) {
                        particleEscaped = true;
                    }
                }
                break;
                case 3: {
                    if (particleStart[index][0] > 480 || particleStart[index][1] > 800) {
                        particleEscaped = true;
                    }
                }
                break;
                default: break;
            }
            if (particleEscaped) {
                particleStart[index] = MathUtil.rotate(240, 600, particleAngle[index], 50);
                particleVelocity[index] = -50;
                particleEscaped = false;
            }
        }
    }
    private void paintScrollingText(final Graphics graphics, final int index, final int x, final int y) {
        if (x + mainFont.measure(recordNames[index].toCharArray()) - textScroll > 0) {
            textScroll += 5;
        }
        else {
            textScroll = -(480 - x);
        }
        graphics.setClip(x, 0, 480 - x - 15, 800);
        mainFont.drawText(graphics, recordNames[index], x - textScroll, y, 20);
    }

    private void updateFrame() {
        gameTime += FRAME_MS;
        if (isWider(this.getWidth(), this.getHeight()) == true) {
            if (strings == null) {
                if (Mid.languageIndex == -1) {
                    Mid.languageIndex = 0;
                    setLanguage(Mid.languageIndex);
                    Mid.languageIndex = -1;
                } else {
                    setLanguage(Mid.languageIndex);
                }
            }
            if (mainFont == null) {
                mainFont = new Font(ResourceLoader.getInstance().readBytes("DDerby_big.ajo"), 0, "DDerby_big");
            }
            if (screenState == STATE_GAME_SCENE) {
                hideNotify();
            }
            if (screenState == STATE_MAIN_MENU || screenState == STATE_SPLASH) {
                SoundPlayer.getInstance().stopAll();
                pendingMenuSwitch = true;
            }
            return;
        }
        handlePointerEvents();
        handleKeyEvents();
        switch (screenState) {
            case STATE_SPLASH: {
                updateSplash();
                if (pendingMenuSwitch) {
                    playMusic(menuMidi, -1);
                    pendingMenuSwitch = false;
                }
                return;
            }
            case STATE_MAIN_MENU: {
                updateMenu();
                if (menuReset) {
                    menu.scrollMode = 1;
                    menuReset = false;
                    menu.pendingDir = -1;
                }
                if (pendingMenuSwitch) {
                    playMusic(menuMidi, -1);
                    pendingMenuSwitch = false;
                }
                return;
            }
            case STATE_GAME_SCENE: {
                switch (menuState) {
                    case 4: {
                        if (System.currentTimeMillis() - stateTimer > 5000L) {
                            stateTimer = System.currentTimeMillis();
                            ++menuState;
                            stopMusic();
                        }
                        break;
                    }
                    default: break;
                }
                if (menuState == 7 || menuState == 8 || menuState == 6) {
                    return;
                }
            }
            break;
            case STATE_CREDITS:
                break;
            default:
                return;
        }
        layoutForState();
    }
    private static void advanceSplash(final int n) {
        lastSplashTime = gameTime;
        splashPhase += n;
    }
    private void updateSplash() {
        switch (splashPhase) {
            case 0: {
                loadSplash();
                advanceSplash(1);
            }
            break;
            case 1: {
                if (!splashReady || gameTime - lastSplashTime <= 3000L) {
                    return;
                }
                advanceSplash(1);
            }
            break;
            case 2: {
                releaseSplash();
                loadGameAssets();
                loadMenuAssets();
                if (Mid.languageIndex != -1) {
                    setLanguage(Mid.languageIndex);
                    setSubState((byte) 5, (byte) 1, 0);
                }
                else {
                    Mid.languageIndex = 0;
                    setLanguage(Mid.languageIndex);
                    setSubState((byte) 4, (byte) 1, 0);
                }
                screenState = STATE_MAIN_MENU;
            }
            break;
            default:
                break;
        }
    }
    private void updateMenu() {
        menu.update(gameTime);
    }
    private static void setScreenState(final byte screenState) {
        GameCanvas.screenState = screenState;
    }
    private void setMenuStateTime(final byte menuState, final long stateTimer) {
        GameCanvas.menuState = menuState;
        this.stateTimer = System.currentTimeMillis();
    }
    private void setSubState(final byte state, final byte buttonMask, final int listMode) {
        setSubStateFull(state, buttonMask, listMode, false);
    }
    private void setSubStateFull(final byte state, final byte buttonMask, final int listMode, final boolean forceSave) {
        if (state == 0) {
            savedCount = -1;
        }
        if (forceSave || !(state == GameCanvas.subState || (buttonMask & 4) != 4 || (screenState == STATE_GAME_SCENE && (state == 11 || state == 14 || state == 12)))) {
            saveRecordState();
        }
        subState = state;
        hintMask = buttonMask;
        int itemCount;
        if (listMode == 4) {
            updateOptions();
            itemCount = 20;
        }
        else {
            updateOptions();
            // The score list (style 3) has a row for each high score, its option table none.
            itemCount = listMode == 3 ? highScores.length : currentItems.length;
        }
        final int lineHeight = mainFont.lineHeight;
        final int[] itemHeights = new int[itemCount];
        for (int index = 0; index < itemCount; ++index) {
            if (index == 5 && itemCount == 7 && listMode == 1) {
                itemHeights[index] = lineHeight / 4;
            }
            else {
                itemHeights[index] = lineHeight;
            }
        }
        menu.setup(listMode, optionPositions, itemHeights, 8, true, 1);
    }
    private void restoreRecord(final int displayMode, final boolean fromStart) {
        if (!fromStart) {
            int index = savedCount * 10;
            subState = savedRecords[index++];
            hintMask = savedRecords[index++];
            menu.selected = readInt(savedRecords, index);
            menu.scrollPos = readInt(savedRecords, index + 4);
            savedCount--;
            updateOptions();
            menu.setupFilled(displayMode, optionPositions, currentItems.length, mainFont.lineHeight, 8, true, 1, menu.selected, menu.scrollPos);
            return;
        }
        setSubState((byte) 0, (byte) 1, 0);
    }
    private void updateOptions() {
        switch (subState) {
            case 4: {
                currentItems = Mid.languageItems;
            }
            break;
            case 14: {
                currentItems = new short[] {
                    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
                };
            }
            break;
            default: {
                currentItems = subStateItems[subState];
            }
            break;
        }
        switch (subState) {
            case 0: {
                optionPositions[0] = 0;
                optionPositions[1] = 290;
                optionPositions[2] = 480;
                optionPositions[3] = 450;
            }
            break;
            case 14: {
                optionPositions[0] = 0;
                optionPositions[1] = 150;
                optionPositions[2] = 480;
                optionPositions[3] = 560;
            }
            break;
            default: {
                optionPositions[0] = 0;
                optionPositions[1] = 85;
                optionPositions[2] = 480;
                optionPositions[3] = 645;
            }
            break;
        }
    }
    private void saveRecordState() {
        if (savedCount >= 9) return;
        savedCount++;
        int index = savedCount * 10;
        savedRecords[index++] = subState;
        savedRecords[index++] = hintMask;
        writeInt(savedRecords, index, menu.selected);
        writeInt(savedRecords, index + 4, menu.scrollPos);
    }
    private static void writeInt(final byte[] array, final int index, final int n) {
        array[index] =     (byte) ((n & 0xFF000000) >> 24);
        array[index + 1] = (byte) ((n & 0x00FF0000) >> 16);
        array[index + 2] = (byte) ((n & 0x0000FF00) >> 8);
        array[index + 3] = (byte) (n & 0x000000FF);
    }
    private static int readInt(final byte[] array, final int index) {
        return ((array[index]     & 0xFF) << 24 |
                (array[index + 1] & 0xFF) << 16 |
                (array[index + 2] & 0xFF) << 8 |
                (array[index + 3] & 0xFF));
    }
    /**
     * 音频播放
     */
    public final void playMusic(final int id, final int loop) {
        stopMusic();
        if (Mid.soundEnabled)
            SoundPlayer.getInstance().play(id, loop);
    }
    /**
     * 停止音频播放
     */
    public static void stopMusic() {
        SoundPlayer.getInstance().stopAll();
    }
    private void startNewGame() {
        stopMusic();
        releaseMenuAssets();
        loadScene(false);
        setScreenState((byte) 2);
        setMenuStateTime((mode == modeNormal) ? (byte) 5 : (byte) 0, gameTime);
        resetGame();
        playMusic(indirectMidi, -1);
    }
    private void startGameFromMenu() {
        gameLoaded = false;
        stopMusic();
        loadScene(true);
        setScreenState((byte) 2);
        setMenuStateTime((mode == modeNormal) ? (byte) 5 : (byte) 0, gameTime);
        resetGame();
        playMusic(indirectMidi, -1);
    }

    public final void keyPressed(final int keyCode) {
        keyQueue.press(keyCode);
    }
    public final void keyReleased(final int keyCode) {
        keyQueue.release(keyCode);
    }
    public final void pointerPressed(final int x, final int y) {
        pointerQueue.press(x, y);
    }
    public final void pointerReleased(final int x, final int y) {
        pointerQueue.release(x, y);
    }
    public final void pointerDragged(final int x, final int y) {
    }

    public final void selectObject(final int x, final int y, final boolean dragging, final byte direction) {
        int foundObjectIndex;
        if ((foundObjectIndex = findObjectIndex(x, y, dragging, direction)) != -1 && objectTable[foundObjectIndex + 5] == 1) {
            for (int i = 0; i < selectedObject.length; ++i) {
                selectedObject[i] = objectTable[foundObjectIndex + i];
            }
        }
    }
    private static int findObjectIndex(final int x, final int y, final boolean dragging, final byte direction) {
        int index = -1;
        for (int i = 0; i < objectTable.length && index == -1; i += 11) {
            if (dragging && direction == 0) {
                index = ((objectTable[i + 4] == 31) ? i : -1);
            }
            else if (dragging && direction == 1) {
                index = ((objectTable[i + 4] == 32) ? i : -1);
            }
            else {
                index = ((x >= objectTable[i] && x < objectTable[i] + objectTable[i + 2] && y >= objectTable[i + 1] && y < objectTable[i + 1] + objectTable[i + 3] && objectTable[i + 4] != -1 && objectTable[i + 4] != 31 && objectTable[i + 4] != 32) ? i : -1);
            }
        }
        return index;
    }
    public static boolean addObject(final int x, final int y, final int width, final int height, final int command, final int enabled, final int arg1, final int arg2, final int arg3, final int arg4, final int arg5) {
        boolean addedFlag = false;
        for (int index = 0; index < objectTable.length && !addedFlag; index += 11) {
            if (objectTable[index + 4] == -1) {
                addedFlag = true;
                objectTable[index + 0] = x;
                objectTable[index + 1] = y;
                objectTable[index + 2] = width;
                objectTable[index + 3] = height;
                objectTable[index + 4] = command;
                objectTable[index + 5] = enabled;
                objectTable[index + 6] = arg1;
                objectTable[index + 7] = arg2;
                objectTable[index + 8] = arg3;
                objectTable[index + 9] = arg4;
                objectTable[index + 10] = arg5;
            }
        }
        return addedFlag;
    }
    public static void clearObjects() {
        for (int i = 0; i < objectTable.length; i++) {
            objectTable[i] = -1;
        }
    }

    public final void handleCommand(final int command, final int arg1, final int arg2, final int arg3, final int arg4, final int arg5) {
        switch (command) {
            case 0: {
                if (screenState == STATE_MAIN_MENU && dialog == null) {
                    break;
                }
                keyQueue.push((byte) 0, '\u0000');
                menu.drawItems();
            }
            break;
            case 1: {
                keyQueue.push((byte) 0, '\u0001');
                menu.drawItems();
            }
            break;
            case 2: {
                keyQueue.push((byte) 0, '\u0002');
            }
            break;
            case 3: {
                keyQueue.push((byte) 0, '\u0003');
            }
            break;
            case 4: {
                keyQueue.push((byte) 0, '\u0004');
            }
            break;
            case 5: {
                keyQueue.push((byte) 0, '\u0005');
            }
            break;
            case 6: {
                keyQueue.push((byte) 0, '\u0006');
            }
            break;
            case 7: {
                keyQueue.push((byte) 0, '\t');
            }
            break;
            case 8: {
                setSubState((byte) arg1, (byte) arg2, arg3);
            }
            break;
            case 9: {
                handleResume();
            }
            break;
            case 10: {
                handleRestart();
            }
            break;
            case 11: {
                showMessageBox1();
                menu.drawItems();
            }
            break;
            case 12: {
                showMessageBox2();
                menu.drawItems();
            }
            break;
            case 13: {
                showVersion();
                menu.drawItems();
            }
            break;
            case 16: {
                showHelp();
                menu.drawItems();
            }
            break;
            case 17: {
                setModeAndStart(modeAlt);
            }
            break;
            case 18: {
                startNormal();
            }
            break;
            case 19: {
                startAlt();
            }
            break;
            case 20: {
                returnToMenu();
            }
            break;
            case 21: {
                if (ReaderScreen.runModal(1, 0, strings[44].toCharArray(), null, mainFont, this, 3) == 1) {
                    startLoadedGame();
                }
            }
            break;
            case 22: {
                openCredits();
                menu.drawItems();
            }
            break;
            case 27: {
                showExitPrompt();
                menu.drawItems();
            }
            break;
            case 28: {
                selectLanguage(arg4);
            }
            break;
            case 31: {
                if (dialog == null) {
                    menu.moveSelection(gameTime, arg5);
                    menu.moveSelection(gameTime, arg5);
                    menu.moveSelection(gameTime, -1);
                }
                else if (dialog.paged) {
                    dialog.pageUp();
                }
            }
            break;
            case 32: {
                if (dialog == null) {
                    menu.moveSelection(gameTime, arg5);
                    menu.moveSelection(gameTime, arg5);
                    menu.moveSelection(gameTime, -1);
                }
                else if (dialog.paged) {
                    dialog.pageDown();
                }
            }
            break;
            case 33: {
                showSettings();
            }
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
            case 53: {
                if (screenState == STATE_GAME_SCENE && menuState == 8) {
                    saveRecord(command - 34);
                }
            }
            break;
            case 55: {
                startGameFromMenu();
            }
            break;
            case 56: {
                startLoadedGame();
            }
            break;
            case 57: {
                setModeNormal();
            }
            break;
            case 58: {
                setModeAlt();
            }
            break;
            case 59: {
                setModeAndStart(modeNormal);
            }
            break;
            case 60: {
                keyQueue.push((byte) 0, '\u0002');
                if (dialog != null) {
                    dialog.cursor = 0;
                }
            }
            break;
            case 61: {
                keyQueue.push((byte) 0, '\u0002');
                if (dialog != null) {
                    dialog.cursor = 1;
                }
            }
            break;
            default:
                break;
        }
    }
    private void handlePointerEvents() {
        if (pointerQueue == null || loading) {
            return;
        }
        while (pointerQueue.hasPending) {
            pointerQueue.poll();
            int extraItems = 0;
            if (Mid.extraMenuItem) {
                ++extraItems;
            }
            switch (pointerQueue.kind) {
                case 0: {
                    selectObject(pointerQueue.x, pointerQueue.y, false, (byte) 2);
                    applyObjectEffect(selectedObject[4], extraItems);
                    lastPointerY = pointerQueue.y;
                    pointerQueue.x = -1;
                    pointerQueue.y = -1;
                }
                break;
                case 1: {
                    if (tapCount < 8) {
                        selectObject(pointerQueue.x, pointerQueue.y, false, (byte) 2);
                        flushPendingAction();
                    }
                    pointerQueue.kind = -1;
                    lastPointerY = pointerQueue.y;
                    pointerQueue.x = -1;
                    pointerQueue.y = -1;
                    tapCount = 0;
                }
                break;
                case 2: {
                    if (screenState == STATE_MAIN_MENU || menuState == 7 || menuState == 8) {
                        selectObject(pointerQueue.x, pointerQueue.y, false, (byte) 2);
                        applyObjectEffect(selectedObject[4], extraItems);
                        if (pointerQueue.y > lastPointerY) {
                            selectObject(pointerQueue.x, pointerQueue.y, true, (byte) 1);
                        } else if (pointerQueue.y < lastPointerY) {
                            selectObject(pointerQueue.x, pointerQueue.y, true, (byte) 0);
                        }
                        flushPendingAction();
                        pointerQueue.kind = -1;
                    }
                    lastPointerY = pointerQueue.y;
                    pointerQueue.x = -1;
                    pointerQueue.y = -1;
                    ++tapCount;
                }
                break;
                default: break;
            }
        }
    }
    private void applyObjectEffect(final int command, final int extraItems) {
        switch (command) {
            case 8: {
                switch (selectedObject[6]) {
                    case 3: {
                        menu.selected = 3;
                    }
                    break;
                    case 4: {
                        menu.selected = 1;
                    }
                    break;
                    case 5: {
                        menu.selected = 0;
                    }
                    break;
                    case 6: {
                        menu.selected = (4 + extraItems);
                    }
                    break;
                    case 7: {
                        menu.selected = 2;
                    }
                    break;
                    case 13: {
                        menu.selected = 2;
                    }
                    break;
                    default: break;
                }
            }
            break;
            case 9: {
                menu.selected = 0;
            }
            break;
            case 10: {
                menu.selected = 1;
            }
            break;
            case 11: {
                menu.selected = 0;
            }
            break;
            case 12: {
                menu.selected = 1;
            }
            break;
            case 13: {
                menu.selected = (5 + extraItems);
            }
            break;
            case 14: {
                menu.selected = 0;
            }
            break;
            case 15: {
                menu.selected = 1;
            }
            break;
            case 16: {
                menu.selected = 2;
            }
            break;
            case 17: {
                menu.selected = 1;
            }
            break;
            case 18: {
                menu.selected = 1;
            }
            break;
            case 19: {
                menu.selected = 0;
            }
            break;
            case 20: {
                menu.selected = 0;
            }
            break;
            case 21: {
                menu.selected = 2;
            }
            break;
            case 22: {
                menu.selected = (3 + extraItems);
            }
            break;
            case 23: {
                menu.selected = 3;
            }
            break;
            case 27: {
                menu.selected = (6 + extraItems);
            }
            break;
            case 28: {
                switch (selectedObject[9]) {
                    case 0: {
                        menu.selected = 0;
                    }
                    break;
                    case 1: {
                        menu.selected = 1;
                    }
                    break;
                    case 2: {
                        menu.selected = 2;
                    }
                    break;
                    case 3: {
                        menu.selected = 3;
                    }
                    break;
                    case 4: {
                        menu.selected = 4;
                    }
                    break;
                    default: break;
                }
            }
            break;
            case 33: {
                menu.selected = 2;
            }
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
            case 53: {
                menu.selected = (command - 34);
            }
            break;
            case 55: {
                menu.selected = 0;
            }
            break;
            case 56: {
                menu.selected = 1;
            }
            break;
            case 57: {
                menu.selected = 1;
            }
            break;
            case 58: {
                menu.selected = 0;
            }
            break;
            case 59: {
                menu.selected = 0;
            }
            break;
            case 60: {
                if (dialog != null) {
                    dialog.cursor = 0;
                }
            }
            break;
            case 61: {
                if (dialog != null) {
                    dialog.cursor = 1;
                }
            }
            break;
            default: break;
        }
        selectedObject[4] = -1;
    }
    private void flushPendingAction() {
        if (selectedObject[4] != -1) {
            final int itemToProcess = selectedObject[4];
            selectedObject[4] = -1;
            handleCommand(itemToProcess, selectedObject[6], selectedObject[7], selectedObject[8], selectedObject[9], selectedObject[10]);
        }
    }
    private void handleKeyEvents() {
        if (keyQueue == null) return;
        while (keyQueue.hasPending) {
            char keyCode = keyQueue.poll();
            switch (keyQueue.kind) {
                case 0: {
                    handleCheatCode(keyCode);
                    handleKeyPress(keyCode);
                    break;
                }
                case 1: {
                    handleKeyRelease(keyCode);
                    break;
                }
                default:
                    continue;
            }
            keyQueue.kind = -100;
        }
    }
    private void handleKeyRelease(final char c) {
        switch (screenState) {
            case STATE_MAIN_MENU:
                menu.onKeyRelease();
                break;
            default:
                break;
        }
    }
    private void handleKeyPress(final char c) {
        switch (screenState) {
            case STATE_SPLASH: {
                setSplashPhaseDone();
            }
            break;
            case STATE_MAIN_MENU: {
                handleKeyPressForMenu(c);
            }
            break;
            case STATE_GAME_SCENE: {
                if (menuState == 7 || menuState == 6 || menuState == 8) {
                    handleKeyPressForMenu(c);
                } else {
                    handleKeyPressForGame(c);
                }
            }
            break;
            case STATE_CREDITS: {
                if (Mid.creditPaging && (c == '4' || c == '\u0003')) {
                    creditIndex = Math.max(0, creditIndex - 1);
                } else if (Mid.creditPaging && (c == '6' || c == '\u0004')) {
                    creditIndex = Math.min(credits.length - 1, creditIndex + 1);
                } else if (c != '5' && c != '\u0000' && c != '\u0002') {
                    if (c == '\u0001') {
                        if (Mid.creditsBackToMenu) {
                            screenState = STATE_MAIN_MENU;
                            clearCredits();
                            loadMenuAssets();
                            setSubStateFull((byte) 0, (byte) 1, 0, false);
                            playMusic(menuMidi, -1);
                            break;
                        }
                        if (Mid.creditsOnExit) {
                            statusText = strings[26];
                            if (ReaderScreen.runModal(1, 1, strings[41].toCharArray(), null, mainFont, this, 3) == 1) {
                                running = false;
                            }
                            else {
                                clearCredits();
                                screenState = STATE_MAIN_MENU;
                                loadMenuAssets();
                                setSubStateFull((byte) 0, (byte) 1, 0, false);
                                playMusic(menuMidi, -1);
                            }
                            break;
                        }
                        if (Mid.creditsAfterSound) {
                            clearCredits();
                            screenState = STATE_MAIN_MENU;
                            loadMenuAssets();
                            checkIntro();
                            if (savedCount >= 0) {
                                restoreRecord(0, false);
                            }
                            else {
                                setSubState((byte) 0, (byte) 1, 0);
                            }
                        }
                    }
                } else if (Mid.creditLinkEnabled) {
                    try {
                        openUrl(credits[creditIndex].url);
                    } catch (Exception ex) {
                    }
                }
            }
            break;
            default: break;
        }
    }
    private static void setSplashPhaseDone() {
        splashPhase = 2;
    }
    private void handleKeyPressForMenu(final char ch) {
        menu.onKey(ch, gameTime);
        switch (ch) {
            case '\u0001': {
                switch (screenState) {
                    case STATE_MAIN_MENU: {
                        if (subState != 5 && subState != 4 && savedCount >= 0) {
                            restoreRecord(0, restartable);
                            restartable = false;
                        }
                        break;
                    }
                    case STATE_GAME_SCENE: {
                        if (menuState == 8) {
                            menuState = savedMenuState;
                            if (mode == modeNormal) {
                                playMusic(indirectMidi, -1);
                            }
                        } else if (savedCount >= 0) {
                            restoreRecord(0, false);
                        }
                        break;
                    }
                    default: break;
                }
                textScroll = 0;
                return;
            }
            case '\u0002':
            case '5': {
                if (menu.mode != 1 && menu.mode != 3) {
                    if (menu.mode == 4) {
                        if (screenState == STATE_GAME_SCENE && menuState == 8) {
                            saveRecord(menu.selected);
                            return;
                        }
                        break;
                    }
                    handleOption(currentItems[menu.selected]);
                }
                break;
            }
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                return;
            case '\u0006':
            case '8':
                return;
            default: break;
        }
    }
    private void handleOption(final int option) {
        if (subState == 4) {
            stopMusic();
            setLanguage(menu.selected);
            if (savedCount < 0) {
                setSubState((byte) 5, (byte) 1, 0);
            } else {
                restoreRecord(0, false);
                playMusic(menuMidi, -1);
            }
        } else {
            switch (option) {
                case 1: {
                    setModeAndStart(modeNormal);
                }
                break;
                case 2: {
                    setModeAndStart(modeAlt);
                }
                break;
                case 3: {
                    setSubState((byte) 3, (byte) 5, 0);
                }
                break;
                case 4: {
                    setSubState((byte) 4, (byte) -1, 0);
                }
                break;
                case 5: {
                    setSubState((byte) 5, (byte) -1, 0);
                }
                break;
                case 6: {
                    setSubState((byte) 6, (byte) 5, 0);
                }
                break;
                case 7: {
                    setSubState((byte) 7, (byte) 5, 0);
                }
                break;
                case 10: {
                    showHelp();
                }
                break;
                case 13: {
                    setSubState((byte) 13, (byte) 5, 0);
                }
                break;
                case 14: {
                    showSettings();
                }
                break;
                case 19: {
                    openCredits();
                }
                break;
                case 20: {
                    showVersion();
                }
                break;
                case 21: {
                    showExitPrompt();
                }
                break;
                case 22: {
                    startNormal();
                }
                break;
                case 23: {
                }
                break;
                case 25: {
                    handleResume();
                }
                break;
                case 26: {
                    handleRestart();
                }
                break;
                case 27: {
                    showMessageBox1();
                }
                break;
                case 28: {
                    showMessageBox2();
                }
                break;
                case 32: {
                    returnToMenu();
                }
                break;
                case 33: {
                    if (ReaderScreen.runModal(1, 0, strings[44].toCharArray(), null, mainFont, this, 3) == 1) {
                        startLoadedGame();
                    }
                }
                break;
                case 58: {
                    startGameFromMenu();
                }
                break;
                case 59: {
                    startLoadedGame();
                }
                break;
                case 76: {
                    setModeNormal();
                }
                break;
                case 77: {
                    setModeAlt();
                }
                break;
                default: break;
            }
        }
    }
    private void setModeNormal() {
        mode = modeNormal;
        if (savedCount >= 0) {
            restoreRecord(0, false);
        } else {
            setSubState((byte) 0, (byte) 1, 0);
        }
    }
    private void setModeAlt() {
        mode = modeAlt;
        if (savedCount >= 0) {
            restoreRecord(0, false);
        } else {
            setSubState((byte) 0, (byte) 1, 0);
        }
    }
    private void selectLanguage(final int language) {
        setLanguage(language);
        if (savedCount < 0) {
            setSubState((byte) 5, (byte) 1, 0);
        } else {
            restoreRecord(0, false);
        }
    }
    private void showExitPrompt() {
        if (Mid.creditsOnExit) {
            screenState = STATE_CREDITS;
            startCredits();
            return;
        }
        if (ReaderScreen.runModal(1, 1, strings[41].toCharArray(), null, mainFont, this, 3) == 1) {
            running = false;
            return;
        }
        setSubState((byte) 0, (byte) 1, 0);
    }
    private void openCredits() {
        saveRecordState();
        screenState = STATE_CREDITS;
        stopMusic();
        startCredits();
    }
    private void startNormal() {
        startNewGame();
    }
    private void startAlt() {
        startNewGame();
    }
    private void setModeAndStart(final int mode) {
        GameCanvas.mode = mode;
        startNormal();
    }
    private void showHelp() {
        insertHighScore(-1);
        setSubState((byte) 10, (byte) 4, 3);
    }
    private void showSettings() {
        setSubState((byte) 14, (byte) 4, 4);
    }
    private void showVersion() {
        ReaderScreen.runModal(9, 1, ("\n\n\n\n\n\n" + String.valueOf(strings[0]) + " V." + Mid.version + String.valueOf(strings[31])).toCharArray(), strings[20].toCharArray(), mediumFont, this, 4);
    }
    private void showMessageBox2() {
        ReaderScreen.runModal(0, 1, strings[30].toCharArray(), strings[28].toCharArray(), mediumFont, this, 4);
    }
    private void showMessageBox1() {
        ReaderScreen.runModal(0, 1, strings[103].toCharArray(), strings[27].toCharArray(), mediumFont, this, 4);
    }
    private void checkIntro() {
        if (firstRun) {
            ReaderScreen.runModal(6, 3, strings[46].toCharArray(), null, mainFont, this, -1);
            splashImage = null;
            loadStoredFlag();
            if (storedFlag == 0) {
                ReaderScreen.runModal(8, 1, strings[103].toCharArray(), strings[27].toCharArray(), mediumFont, this, -1);
                storedFlag = 1;
                saveStoredFlag();
            }
            firstRun = false;
        }
    }
    private void handleRestart() {
        Mid.soundEnabled = false;
        stopMusic();
        if (Mid.creditsAfterSound) {
            screenState = STATE_CREDITS;
            startCredits();
            return;
        }
        checkIntro();
        if (savedCount >= 0) {
            restoreRecord(0, false);
            return;
        }
        setSubState((byte) 0, (byte) 1, 0);
    }
    private void handleResume() {
        Mid.soundEnabled = true;
        if (screenState != STATE_GAME_SCENE) {
            playMusic(menuMidi, -1);
        }
        if (Mid.creditsAfterSound) {
            screenState = STATE_CREDITS;
            startCredits();
            return;
        }
        checkIntro();
        if (savedCount >= 0) {
            restoreRecord(0, false);
            return;
        }
        setSubState((byte) 0, (byte) 1, 0);
    }
    private void returnToMenu() {
        menuState = savedMenuState;
        playMusic(indirectMidi, -1);
    }
    private void startLoadedGame() {
        releaseSceneAssets();
        loadMenuAssets();
        screenState = STATE_MAIN_MENU;
        restartable = true;
        setSubState((byte) 0, (byte) 1, 0);
        pointerQueue.clear();
        playMusic(menuMidi, -1);
    }
    private void advanceIntro() {
        switch (menuState) {
            case 0: {
                if (mode == modeNormal) {
                    menuState = 5;
                    return;
                }
                stateTimer = System.currentTimeMillis();
                ++menuState;
            }
            break;
            case 1: {
                if (talkAnimator.isDone()) {
                    stateTimer = System.currentTimeMillis();
                    headAnimator.reset();
                    ++menuState;
                }
            }
            break;
            case 2: {
                stateTimer = System.currentTimeMillis();
                ++menuState;
            }
            break;
            case 3: {
                stateTimer = System.currentTimeMillis();
                ++menuState;
                playMusic(insaneMidi, 1);
            }
            break;
            case 4: {
                stateTimer = System.currentTimeMillis();
                ++menuState;
                stopMusic();
            }
            break;
            case 5: {
                if (hintShown) {
                    if (mode == modeNormal) {
                        startGameFromMenu();
                        return;
                    }
                    finishIntro();
                }
                break;
            }
            case 6:
                return;
            case 7:
                return;
            default: break;
        }
    }
    private void finishIntro() {
        savedMenuState = 0;
        menuState = 6;
        setSubState((byte) 12, (byte) -1, 0);
    }
    private void skipIntro() {
        stopMusic();
        savedMenuState = 5;
        menuState = 8;
        setSubState((byte) 14, (byte) 4, 4);
    }
    private void resetGame() {
        randomizeAnswer();
        randomizeFlight();
        resetAnimators();
        randomizeChoices();
        initParticles();
        boxOffset = 320;
        hintShown = false;
    }
    private void randomizeAnswer() {
        switch (randomInt(4)) {
            case 0: {
                answerIndex = 60;
            }
            break;
            case 1: {
                answerIndex = 64;
            }
            break;
            case 2: {
                answerIndex = 68;
            }
            break;
            case 3: {
                answerIndex = 72;
            }
            break;
            default: break;
        }
    }
    private void randomizeFlight() {
        flyType = randomInt(2);
        if (flyType == 0) {
            flyStart = randomInt(3);
            scrollX = 480;
            ballAnimator.reset();
            return;
        }
        flyDirection = randomInt(2);
        flyX = ((flyDirection == 0) ? 0 : 480);
        flyY = 100;
    }
    private void advanceHead() {
        headIndex += 2;
        if (headIndex > HEAD_COUNT) {
            headIndex = 1;
        }
        if (headIndex == 1 || headIndex == 7) {
            hintIndex = 83;
        }
        else if (headIndex == 3 || headIndex == 5) {
            hintIndex = 84;
        }
    }
    private void resetAnimators() {
        headAnimator.reset();
        ballAnimator.reset();
        talkAnimator.reset();
    }
    private void randomizeChoices() {
        if (Mid.languageIndex == 0) {
            for (int index = 0; index < textTable.count; ++index) {
                randomIndex = randomInt(1000);
                choices[index] = textTable.options[randomIndex][index];
                optionOffsetA[index] = 0;
                optionOffsetB[index] = 0;
            }
        }
        else {
            randomIndex = randomInt(1000);
            for (int index = 0; index < textTable.count; ++index) {
                choices[index] = textTable.options[randomIndex][index];
                optionOffsetA[index] = 0;
                optionOffsetB[index] = 0;
            }
        }
    }
    private void handleKeyPressForGame(final char ch) {
        switch (ch) {
            case '\u0000': {
                if (menuState == 5 && hintShown) {
                    skipIntro();
                    return;
                }
            }
            break;
            case '\u0001': {
                stopMusic();
                savedMenuState = menuState;
                menuState = 7;
                setSubState((byte) 11, (byte) -1, 0);
            }
            break;
            case '\u0002':
            case '5': {
                advanceIntro();
                return;
            }
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                return;
            case '\u0006':
            case '8':
                return;
            default:
                break;
        }
    }
    private void handleCheatCode(final char ch) {
        if (cheatDone || !Mid.cheatsEnabled) return;
        if (ch == cheatCode[cheatIndex]) {
            if (++cheatIndex != cheatCode.length) {
                return;
            }
            cheatDone = true;
        }
        cheatIndex = 0;
    }

    // ============ 主循环 ============
    public final void runLoop() {
        keyQueue.clear();
        pointerQueue.clear();
        lastTick = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        while (running) {
            frameReady = false;
            accumulatedTime = (int) (accumulatedTime + elapsedFrameTime());
            while (accumulatedTime >= FRAME_MS && running) {
                frameReady = true;
                updateFrame();
                accumulatedTime = (int) (accumulatedTime - FRAME_MS);
            }
            if (frameReady && running) {
                repaint();
                serviceRepaints();
            }
            try { Thread.sleep(5L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        keyQueue.clear();
        pointerQueue.clear();
    }
    public static long elapsedFrameTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTick;
        lastTick = now;
        totalElapsed = totalElapsed + elapsed;
        final long MAX_DELTA = FRAME_MS * 2;
        if (elapsed >= MAX_DELTA) {
            elapsed = MAX_DELTA;
        }
        return elapsed;
    }
    /* ------------------------------------------------------------------ */
    /* Helpers                                                            */
    /* ------------------------------------------------------------------ */
    public static final String replaceText(String source, String pattern, String replacement)
    {
      if (source.length() == 0)
         return source;
      int patternLen = pattern.length();
      if (patternLen == 0)
         return source;
      StringBuffer sb = new StringBuffer();
      int idx = -1;
      while ((idx = source.indexOf(pattern)) != -1) {
         if (idx != 0)
            sb.append(source.substring(0, idx - patternLen + pattern.length()) + replacement);
         else
            sb.append(replacement);
         source = source.substring(idx + patternLen);
      }
      sb.append(source);
      return sb.toString();
    }
    public static String[] splitString(String source, char whatsep)
    {
        Vector strings = new Vector();
        int idx = 0;
        int idx2 = 0;
        idx = source.indexOf(whatsep);
        while (idx >= 0) {
            String s = source.substring(idx2, idx);
            if (s.equals("")) {
                s = null;
            }
            strings.addElement(s);
            idx2 = idx + 1;
            idx = source.indexOf(whatsep, idx2);
        }
        String s = source.substring(idx2, source.length());
        if (s.equals("")) {
            s = null;
        }
        strings.addElement(s);
        String[] ret = new String[strings.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) strings.elementAt(i);
        }
        return ret;
    }
    private void openUrl(final String url) throws Exception {
        Mid.instance.platformRequest(url);
        if (!Mid.stayAfterRequest) {
            running = false;
            frameReady = false;
            shutdown();
            Mid.instance.quit();
        }
    }
    private void shutdown() {
        keyQueue.clear();
        stopMusic();
        releaseMainFont();
        screenState = -1;
    }
}
