/*
 * Runs a modal dialog on a fixed 240 by 348 portrait screen. runDialog builds the instance,
 * publishes it in GameCanvas.dialog and blocks in runLoop until a key, pointer or timeout handler
 * clears running, then returns result. setup works out the text area, scroll range and touch
 * sprites from mode and kind. paint draws from those fields, while update drains the pointer and
 * key queues and changes scrollPos, cursor, flags and the edited text. Text entry works by
 * pointing GameCanvas.keyInput.buffer at inputText or maskedInput, so the shared key handler
 * writes straight into this dialog's fields. Sprites and input state are shared statics on
 * GameCanvas and are cleared when the loop ends.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen {

    /**
     * Canvas that supplies the icon and splash animations, repaints the screen and receives the
     * commands fired by pointer selection.
     */
    public GameCanvas engine;
    /**
     * ***
     * DIALOG MODE
     * ****
     */
    public int mode = 0;
    /**
     * Chooses the layout and background. 0 fills black with no top offset, 1 and 2 start the area
     * 40 px down, 2 also centres the text above an input line, and 3 draws the splash image. Kinds
     * that setup does not list keep the constructor's zero offsets.
     */
    public int kind = 0;
    public BitmapFont textRenderer;
    /**
     * Message characters; setup wraps them into lines at areaWidth.
     */
    public char text[] = new char[0];
    /**
     * Prompt drawn above the lower field in mode 5; the constructor always passes an empty array.
     */
    public char bottomText[] = new char[0];
    /**
     * Plain-text field. paint makes it keyInput's buffer in mode 3, and in mode 5 while editingTop
     * is true, so typed characters land here.
     */
    public StringBuffer inputText = new StringBuffer();
    /**
     * Lower field of mode 5, shown as one X per character. It becomes keyInput's buffer once
     * editingTop turns false.
     */
    public StringBuffer maskedInput = new StringBuffer();
    /**
     * Wrap table from wrapLines. Its length is the line count that sets the scroll range and the
     * arrow tests.
     */
    public short lines[][];
    /**
     * Drawn centred at x 120 with the big font when not null.
     */
    public char header[] = new char[0];
    public int offsetX;
    /**
     * ***
     * DIALOG POSITIONS AND SIZES
     * ****
     */
    public int topOffset;
    public int width;
    public int height;
    public int textTop;
    /**
     * Lower edge of the dialog. The down arrow fills the scrollBarSize rows just above it.
     */
    public int bottomY;
    /**
     * Number of rows in each scroll arrow. It is also the gap kept above the text area, so arrows
     * never overlap text.
     */
    public int scrollBarSize;
    /**
     * Width of the widest arrow row; each following row is 2 px narrower, which gives 24, 22, ...
     * 2.
     */
    public int scrollBarWidth;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    /**
     * Top of the input box. Only kind 2 sets it, to 8 px below the centred text; other kinds leave
     * 0.
     */
    public int inputY;
    /**
     * ***
     * SCROLL OFFSET
     * ****
     */
    public static int scrollCommand = -1;
    public boolean scrollable;
    /**
     * Pixel offset of the text, kept between 0 and (lines.length - visibleLines) times the line
     * height. paint splits it into a first line and a sub-line shift.
     */
    public int scrollPos;
    public int visibleLines;
    /**
     * Button bitmask passed to drawButtons. Bit 1 allows confirm, and bit 4 lets key 1 close modes
     * 0 and 9. Modes 3 and 5 rewrite it on every update from the edited length.
     */
    public int flags;
    /**
     * ***
     * MISC
     * ****
     */
    public long lastTick;
    /**
     * Counts paints, not updates, so the mode 6 blink rate follows the repaint rate.
     */
    public int blinkCounter;
    /**
     * ***
     * RESULT BACK FROM DIALOG
     * ****
     */
    public int result;
    /**
     * Text confirmed in modes 3 and 5: [0] holds the upper field and [1] the lower one. It is
     * static so the caller can read it after runDialog returns; confirming also sets result to 1,
     * while cancelling leaves 0.
     */
    public static String[] enteredText = new String[2];
    /**
     * Number of type-2 pointer events since the last type-1 event. At 8 or more, the type-1 event
     * no longer selects, so a long drag does not also fire a tap.
     */
    public static int dragCount;
    private boolean running;

    /**
     * Starts on the upper field and the first choice with result 0, then hands over to setup with
     * an empty bottom prompt. offsetX and topOffset keep these zeros for kinds that setup's switch
     * skips.
     */
    private DialogScreen(int p_mode, int p_kind, char p_text[], char p_header[], BitmapFont p_fnt, GameCanvas p_engine, int p_flags) {

        this.result = 0;
        this.offsetX = 0;
        this.topOffset = 0;
        this.width = 0;
        this.height = 0;
        this.textTop = 0;
        this.bottomY = 0;
        this.scrollBarWidth = 0;
        this.scrollBarSize = 0;
        this.areaX = 0;
        this.areaY = 0;
        this.areaWidth = 0;
        this.areaHeight = 0;
        this.inputY = 0;
        this.scrollable = false;
        this.scrollPos = 0;
        this.visibleLines = 0;
        this.editingTop = true;
        this.cursor = 0;
        this.lastTick = -1;
        this.blinkCounter = 11;
        setup(p_mode, p_kind, p_text, new char[0], p_header, p_fnt, p_engine,
                p_flags);
    }

    /**
     * The order of steps matters. Layout must exist before wrapLines and the scroll test run, and
     * sprites are added only after clearSprites has removed the previous screen's sprites.
     */
    private void setup(int p_mode, int p_kind, char p_text[],
            char p_bottomText[], char p_header[], BitmapFont p_fnt,
            GameCanvas p_engine, int p_flags) {
        // This overrides the constructor's 11, so mode 6 text stays hidden for its first 11
        // paints.
        blinkCounter = 0;
        lastTick = System.currentTimeMillis();
        mode = p_mode;
        kind = p_kind;
        text = p_text;
        bottomText = p_bottomText;
        header = p_header;
        // The byte cast keeps only the low 8 bits of the caller's flags.
        flags = (byte) p_flags;
        textRenderer = p_fnt;
        engine = p_engine;
        scrollable = false;

        switch (p_kind) {
            case 0:
                offsetX = 0;
                topOffset = 0;
                break;

            case 1:
            case 2:
                offsetX = 0;
                topOffset = 40;
                break;

            default:
                break;
        }
        // Example for kind 1: topOffset 40 gives height 348-40-29 = 279, textTop 42, bottomY 317,
        // areaX 2, areaY 42+12+2 = 56 and areaWidth 236.
        width = 240 - offsetX * 2;
        height = 348 - topOffset - 29;
        textTop = topOffset + 2;
        bottomY = (topOffset + height) - 2;
        scrollBarSize = 12;
        scrollBarWidth = scrollBarSize * 2;
        areaX = offsetX + 2;
        areaY = textTop + scrollBarSize + 2;
        areaWidth = width - 4;
        // Leaves room for both arrows plus margins. For kind 1 this is 279-4-24-4 = 247; for kind
        // 0, with height 319, it is 287.
        areaHeight = (height - 4 - scrollBarSize * 2) - 4;
        lines = p_fnt.wrapLines(p_text, areaWidth);
        // Height of the last line excludes its trailing spacing. With 10 lines, charHeight 14 and
        // lineSpacing 2, this is 10*16-2 = 158.
        int totalTextHeight = lines.length * (p_fnt.charHeight + p_fnt.lineSpacing)
                - p_fnt.lineSpacing;
        scrollCommand = -1;
        if (totalTextHeight > areaHeight) {
            scrollable = true;
        }
        // Whole lines only. With a 247 px area and a 16 px line height, 15 lines fit and the
        // partial remainder is ignored.
        visibleLines = areaHeight / (p_fnt.charHeight + p_fnt.lineSpacing);
        switch (p_kind) {
            case 2:
                // Centres the text plus a 24 px input allowance. Example: (247-158-24)>>1 = 32, so
                // areaY moves from 56 to 88 and inputY becomes 88+158+8 = 254.
                areaY += (areaHeight - totalTextHeight - 16 - 8) >> 1;
                inputY = areaY + totalTextHeight + 8;
                break;

            default:
                break;
        }
        cursor = 0;
        // Touch regions are shared statics, so the previous screen's regions are dropped before
        // this dialog adds its own.
        GameCanvas.clearSprites();
        switch (p_mode) {
            default:
                break;

            // Adds one button region on the right half of the bottom strip that is buttonOffset
            // tall. Modes 2, 3 and 5 add the same region; mode 9 uses a narrower one starting at x
            // 160.
            case 0:
                GameCanvas
                        .addSprite(120,
                        (348 - GameCanvas.buttonOffset),
                        120, GameCanvas.buttonOffset, 1,
                        1,
                        -1, -1, -1, -1, -1);
                break;

            // Adds two row regions with ids 60 and 61 at the same y values where paint draws the
            // two labels. processEvents subtracts 60 from the selected id to get cursor 0 or 1.
            case 1:
                GameCanvas.addSprite(0, areaY + areaHeight / 2,
                        240, p_fnt.charHeight + p_fnt.lineSpacing, 60, 1, -1, -1, -1, -1, -1);
                GameCanvas.addSprite(0, areaY + areaHeight / 2
                        + p_fnt.charHeight + 8,
                        240, p_fnt.charHeight + p_fnt.lineSpacing, 61, 1, -1, -1, -1, -1, -1);
                break;

            // Modes 6 and 8 cover the whole screen with region 2, so a touch anywhere selects it.
            case 6:
                GameCanvas.addSprite(0, 0, 240, 348, 2, 1, -1, -1, -1, -1, -1);
                break;

            case 8:
                GameCanvas.addSprite(0, 0, 240, 348, 2, 1, -1, -1, -1, -1, -1);
                break;

            case 2:
                GameCanvas
                        .addSprite(120,
                        (348 - GameCanvas.buttonOffset),
                        120, GameCanvas.buttonOffset, 1,
                        1,
                        -1, -1, -1, -1, -1);
                break;

            case 3:
                GameCanvas
                        .addSprite(120,
                        (348 - GameCanvas.buttonOffset),
                        120, GameCanvas.buttonOffset, 1,
                        1,
                        -1, -1, -1, -1, -1);
                break;

            case 5:
                GameCanvas
                        .addSprite(120,
                        (348 - GameCanvas.buttonOffset),
                        120, GameCanvas.buttonOffset, 1,
                        1,
                        -1, -1, -1, -1, -1);
                break;

            case 7:
                break;
            case 9:
                GameCanvas
                        .addSprite(160,
                        (348 - GameCanvas.buttonOffset),
                        80, GameCanvas.buttonOffset, 1, 1,
                        -1, -1, -1, -1, -1);
                break;
        }
        // Over scrollable text, two regions with ids 31 and 32 are stacked on the text area; they
        // differ only in the last argument, 0 and 1.
        if (scrollable) {
            GameCanvas.addSprite(areaX, areaY, areaWidth, areaHeight,
                    31, 1, -1, -1, -1, -1, 0);
            GameCanvas.addSprite(areaX, areaY, areaWidth,
                    areaHeight, 32, 1, -1, -1, -1, -1, 1);
        }
    }

    public final void paint(Graphics g) {

        // Reset the clip first because the previous frame may have ended with the clip narrowed to
        // the text area.
        g.setClip(0, 0, 240, 348);
        // In landscape, draws only a black screen and a notice, and returns before the arrows and
        // buttons are drawn.
        if (GameCanvas.isWider(engine.getWidth(), engine.getHeight())) {
            g.setColor(0x0);
            g.setClip(0, 0, 348, 240);
            g.fillRect(0, 0, 348, 240);
            g.setColor(0xffffff);
            g.drawString("This game does not support LandScape mode.", 0, 0, 0);
            return;
        } else {
            switch (kind) {
                case 0:
                    g.setColor(0xff000000);
                    g.fillRect(0, 0, 240, 348);
                    break;
                case 3:
                    g.drawImage(GameCanvas.splashImage, 0, 0, 0);
                    engine.splashAnim.drawFrame(g, 0,
                            System.currentTimeMillis(), 120, 0, 0, true);
                    engine.splashAnim.drawFrame(g, 1,
                            System.currentTimeMillis(), 120, 348, 0, true);
                    break;
                default:
                    GameCanvas.drawBackground(g);
                    break;
            }

            if (header != null && header.length > 0) {
                GameCanvas.bigFont.drawChars(g, header,
                        240 / 2, 0, 0x11);
            }
            switch (mode) {
                default:
                    break;

                case 0:
                case 2:
                case 7:

                    // Clipping to the text area hides the partly scrolled first and last lines.
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    if (scrollable) {
                        textRenderer.drawLines(g, text, lines, areaX, areaY
                                + textRenderer.lineSpacing
                                - (scrollPos % (textRenderer.charHeight + textRenderer.lineSpacing)),
                                areaWidth, 1, scrollPos / (textRenderer.charHeight + textRenderer.lineSpacing),
                                visibleLines + 1);
                    } else {
                        textRenderer.drawTextBox(g, text, areaX, areaY + textRenderer.lineSpacing, areaWidth, areaHeight,
                                3);
                    }
                    g.setClip(0, 0, 240, 348);
                    break;

                // Two-row choice. The message takes the upper half, and the rows below it show
                // strings 25 and 26.
                case 1:
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    if (scrollable) {
                        textRenderer.drawLines(g, text, lines, areaX, areaY
                                - (scrollPos % (textRenderer.charHeight + textRenderer.lineSpacing)),
                                areaWidth, 1, scrollPos / (textRenderer.charHeight + textRenderer.lineSpacing),
                                visibleLines + 1);
                    } else {
                        textRenderer.drawTextBox(g, text, areaX, areaY, areaWidth, areaHeight / 2,
                                3);
                    }
                    int iconY = 0;
                    int iconX = 0;

                    g.setClip(0, 0, 240, 348);
                    // The row at the cursor gets an orange bar. The icon x is 120 minus half that
                    // label's width minus two icon frame widths, which puts it left of the centred
                    // label.
                    if (cursor == 0) {
                        iconY = areaY + areaHeight / 2;
                        iconX = 120
                                - textRenderer.charsWidth(GameCanvas.strings[25].toCharArray()) / 2
                                - engine.iconAnim.frameWidth(0) * 2;
                        g.setColor(0xff9900);
                        g
                                .fillRect(0, (iconY - 1), 240,
                                (textRenderer.charHeight + 2) + 4);
                    } else {
                        iconY = areaY + areaHeight / 2 + textRenderer.charHeight + 8;
                        iconX = 120
                                - textRenderer.charsWidth(GameCanvas.strings[26].toCharArray()) / 2
                                - engine.iconAnim.frameWidth(0) * 2;
                        g.setColor(0xff9900);
                        g
                                .fillRect(0, (iconY - 1), 240,
                                (textRenderer.charHeight + 2) + 4);
                    }
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    engine.iconAnim
                            .drawFrame(g, 0, System
                            .currentTimeMillis(), iconX, iconY
                            + engine.iconAnim
                            .frameHeight(0) / 2, 0, true);
                    // Label y values match the regions 60 and 61 added in setup, so taps land on
                    // the drawn rows.
                    textRenderer.drawString(g, GameCanvas.strings[25], 120,
                            areaY + areaHeight / 2, 0x11);
                    textRenderer.drawString(g, GameCanvas.strings[26], 120, areaY
                            + areaHeight / 2 + textRenderer.charHeight + 8,
                            0x11);

                    g.setClip(0, 0, 240, 348);
                    break;

                case 3:
                    textRenderer.drawTextBox(g, text, areaX, areaY, areaWidth,
                            areaHeight, 0x11);
                    g.drawRect(4, inputY, 231, 15);
                    // Rebinding on every paint is what makes typed characters go into inputText;
                    // update then measures this same buffer.
                    GameCanvas.keyInput.buffer = inputText;
                    textRenderer.drawStringBox(g, GameCanvas.keyInput.buffer.toString(), 4, inputY,
                            232, 16, 3);
                    break;

                case 5:
                    paintFields(g);
                    break;

                case 6:
                    // Text shows when the counter mod 20 is 11 to 19, which is 9 paints of every
                    // 20.
                    if (blinkCounter % 20 > 10) {
                        textRenderer.drawTextBox(g, text, 0, 174, 240, 174, 3);
                    }
                    blinkCounter++;
                    break;

                case 8:
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    if (scrollable) {
                        textRenderer.drawLines(g, text, lines, areaX, areaY
                                - (scrollPos % (textRenderer.charHeight + textRenderer.lineSpacing)),
                                areaWidth, 1, scrollPos / (textRenderer.charHeight + textRenderer.lineSpacing),
                                visibleLines + 1);
                    } else {
                        textRenderer.drawTextBox(g, text, areaX, areaY, areaWidth, areaHeight,
                                3);
                    }
                    g.setClip(0, 0, 240, 348);
                    // Footer string 46 is drawn centred one line above the bottom edge, outside
                    // the text clip.
                    textRenderer.drawString(g, GameCanvas.strings[46],
                            240 / 2,
                            348 - textRenderer.charHeight - textRenderer.lineSpacing, 0x11);
                    break;
                case 9:
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    if (scrollable) {
                        textRenderer.drawLines(g, text, lines, areaX, areaY
                                - (scrollPos % (textRenderer.charHeight + textRenderer.lineSpacing)),
                                areaWidth, 1, scrollPos / (textRenderer.charHeight + textRenderer.lineSpacing),
                                visibleLines + 1);
                    } else {
                        textRenderer.drawTextBox(g, text, areaX, areaY, areaWidth, areaHeight,
                                3);
                    }
                    g.setClip(0, 0, 240, 348);
                    // Advances 2 px per paint and stops at the end of the range. Paints follow
                    // update steps, so the speed is tied to the 80 ms step.
                    nudgeDown();
                    break;
            }
        }
        // Mode 9 scrolls by itself and shows no arrows. Mode 1 shows no buttons because its
        // choices are the two rows.
        if (mode != 9) {
            paintScrollLines(g);
        }
        if (mode != 1) {
            GameCanvas.drawButtons(g, flags);
        }
    }

    private void paintScrollLines(Graphics g) {
        if (scrollable) {
            g.setColor(0xff9900);
            for (int j = 0; j < scrollBarSize; j++) {
                int lineWidth = scrollBarWidth - 2 * j;
                int lineX = (240 - lineWidth) >> 1;
                // Example: 20 lines, 15 visible and a 16 px line give a limit of 80. The down
                // arrow shows while scrollPos is below 78.
                if (scrollPos + 2 < (lines.length - visibleLines)
                        * (textRenderer.charHeight + textRenderer.lineSpacing)) {
                    g
                            .drawLine(lineX,
                            (bottomY - scrollBarSize + j), lineX
                                    + lineWidth - 1,
                            (bottomY - scrollBarSize + j));
                }
                // The up arrow shows once the text has moved at least 2 px.
                if (scrollPos - 2 >= 0) {
                    g
                            .drawLine(lineX,
                            (textTop + scrollBarSize - j - 1),
                            lineX + lineWidth - 1,
                            (textTop + scrollBarSize - j - 1));
                }
            }
        }
    }

    /**
     * Draws the upper field 58 px above inputY and the lower field 58 px below it, each with its
     * prompt. GameCanvas.clearScreen is called right after whichever field is not being edited.
     */
    private void paintFields(Graphics g) {
        textRenderer.drawTextBox(g, text, areaX, areaY - 58, areaWidth, areaHeight, 0x11);
        g.drawRect(4, inputY - 58, 231, 15);
        if (editingTop) {
            GameCanvas.keyInput.buffer = inputText;
        }
        textRenderer.drawStringBox(g, inputText.toString(), 4, inputY - 58, 232, 16,
                3);
        if (!editingTop) {
            GameCanvas.clearScreen(g);
        }
        textRenderer.drawTextBox(g, bottomText, areaX, areaY
                + 58, areaWidth, areaHeight, 0x11);
        g.drawRect(4, inputY + 58, 231, 15);
        if (!editingTop) {
            GameCanvas.keyInput.buffer = maskedInput;
        }
        // Only the length of the lower field is shown; each character becomes one X.
        String maskedText = "";
        for (int i = 0; i < maskedInput.length(); i++) {
            maskedText = maskedText + "X";
        }
        textRenderer.drawStringBox(g, maskedText, 4, inputY + 58, 232, 16,
                3);
        if (editingTop) {
            GameCanvas.clearScreen(g);
        }
    }

    /**
     * Blocks until the dialog closes. GameCanvas.dialog points at this dialog only while it runs
     * and is set back to null before the result is returned.
     */
    public static int runDialog(
            int type, int kind, char text[], char header[], BitmapFont fnt,
            GameCanvas engine,
            int buttons) {
        GameCanvas.dialog = new DialogScreen(type, kind, text, header, fnt,
                engine, buttons);
        GameCanvas.dialog.runLoop();
        int ret = GameCanvas.dialog.result;
        GameCanvas.dialog = null;
        System.gc();
        return ret;
    }

    /**
     * One fixed 80 ms step. While the screen is wider than tall, input is left queued and only the
     * sound is handled.
     */
    private void update() {
        // In screen states 0 and 1, the sound stops and pendingSwitch is set so the menu track
        // restarts after returning to portrait.
        if (GameCanvas.isWider(engine.getWidth(), engine.getHeight())) {
            if (GameCanvas.screenState == 1
                    || GameCanvas.screenState == 0) {
                GameCanvas.stopSound();
                GameCanvas.pendingSwitch = true;
            }
        } else {
            processEvents();
            if (mode == 6
                    && System.currentTimeMillis() - lastTick > 5000) {
                running = false;
            }
            handleKeys();
            // Runs after input handling, so the track restarts on the first portrait step after a
            // landscape period.
            if (GameCanvas.pendingSwitch) {
                engine.playTrack(GameCanvas.menuMidId,
                        -1);
                GameCanvas.pendingSwitch = false;
            }
            if (scrollable) {
                if (scrollCommand == 1) {
                    pageUp();
                } else if (scrollCommand == 2) {
                    pageDown();
                }
            }
            switch (mode) {
                default:
                    break;

                // Sets the buttons from the length of the edited buffer. With a minimum of 2 on
                // the upper field and 4 on the lower: empty gives 4, "abc" on the lower field
                // gives 8, and "ab" on the upper field gives 9. Only 9 has bit 1, so confirm works
                // only at the minimum length or more.
                case 3:
                case 5:
                    int minLength;
                    if (editingTop) {
                        minLength = 2;
                    } else {
                        minLength = 4;
                    }
                    if (GameCanvas.keyInput.buffer.length() == 0) {
                        flags = 4;
                    } else if (GameCanvas.keyInput.buffer.length() < minLength) {
                        flags = 8;
                    } else if (GameCanvas.keyInput.buffer.length() >= minLength) {
                        flags = 9;
                    }
                    break;

                case 6:
                case 7:
                    break;
            }
        }
    }

    /**
     * Drains all queued pointer events. Every branch sets x and y to -1 and records lastPointerY,
     * which the next drag compares against.
     */
    private void processEvents() {
        if (GameCanvas.pointerInput == null) {
            return;
        }
        while (GameCanvas.pointerInput.pending) {
            GameCanvas.pointerInput.poll();
            switch (GameCanvas.pointerInput.eventType) {
                // Selects the touched region without firing it and maps ids 60 and 61 to cursor 0
                // and 1 for the choice rows.
                case 0: // '\0'
                    System.out.println("===========");
                    engine.selectAt(GameCanvas.pointerInput.x, GameCanvas.pointerInput.y,
                            false, (byte) 2);
                    cursor = GameCanvas.spriteSelection[4] - 60;
                    GameCanvas.lastPointerY = GameCanvas.pointerInput.y;
                    GameCanvas.pointerInput.x = -1;
                    GameCanvas.pointerInput.y = -1;
                    break;

                // Fires the selected region only after a short gesture, then resets the drag
                // count.
                case 1: // '\001'
                    if (dragCount < 8) {
                        engine.selectAt(GameCanvas.pointerInput.x,
                                GameCanvas.pointerInput.y, false, (byte) 2);
                        sendPendingCommand();
                    }
                    GameCanvas.pointerInput.eventType = -1;
                    GameCanvas.lastPointerY = GameCanvas.pointerInput.y;
                    GameCanvas.pointerInput.x = -1;
                    GameCanvas.pointerInput.y = -1;
                    dragCount = 0;
                    break;

                // The sign of the y change since the last event picks the last selectAt argument,
                // 1 when y grew and 0 when it shrank. The selection is fired at once and each
                // event adds to the drag count.
                case 2: // '\002'
                    if (GameCanvas.pointerInput.y > GameCanvas.lastPointerY) {
                        engine.selectAt(GameCanvas.pointerInput.x,
                                GameCanvas.pointerInput.y, true, (byte) 1);
                    } else if (GameCanvas.pointerInput.y < GameCanvas.lastPointerY) {
                        engine.selectAt(GameCanvas.pointerInput.x,
                                GameCanvas.pointerInput.y, true, (byte) 0);
                    }
                    sendPendingCommand();
                    GameCanvas.pointerInput.eventType = -1;
                    GameCanvas.lastPointerY = GameCanvas.pointerInput.y;
                    GameCanvas.pointerInput.x = -1;
                    GameCanvas.pointerInput.y = -1;
                    dragCount++;
                    break;
            }
        }
    }

    /**
     * Clears slot 4 before calling handleCommand, so one selection fires at most once even if the
     * handler re-enters input processing.
     */
    private void sendPendingCommand() {
        if (GameCanvas.spriteSelection[4] != -1) {
            int command = GameCanvas.spriteSelection[4];
            GameCanvas.spriteSelection[4] = -1;
            engine
                    .handleCommand(command,
                    GameCanvas.spriteSelection[6],
                    GameCanvas.spriteSelection[7],
                    GameCanvas.spriteSelection[8],
                    GameCanvas.spriteSelection[9],
                    GameCanvas.spriteSelection[10]);
        }
    }

    /**
     * Drains all queued keys. Event type 0 acts on the key code, and type 1 only stops scrolling.
     */
    private void handleKeys() {
        if (GameCanvas.keyInput == null) {
            return;
        }
        while (GameCanvas.keyInput.pending) {
            // Any key cancels a pending page command before it is handled.
            scrollCommand = -1;
            char key = GameCanvas.keyInput.poll();
            switch (GameCanvas.keyInput.eventType) {
                case 1: // '\001'
                    scrollCommand = -1;
                    break;

                case 0: // '\0'
                    switch (key) {
                        // Key 0 confirms when bit 1 is set. In mode 5 the first confirm moves to
                        // the lower field with a new empty buffer, and the second closes the
                        // dialog.
                        case 0: // '\0'
                            switch (mode) {
                                case 0:
                                case 3:
                                case 9:
                                    if ((flags & 1) == 1) {
                                        if (mode == 3) {
                                            enteredText[0] = GameCanvas.keyInput.buffer.toString();
                                            result = 1;
                                        }
                                        running = false;
                                    }
                                    break;

                                case 5:
                                    if ((flags & 1) == 1) {
                                        if (editingTop) {
                                            editingTop = false;
                                            enteredText[0] = GameCanvas.keyInput.buffer.toString();
                                            GameCanvas.keyInput.buffer = new StringBuffer();
                                        } else {
                                            enteredText[1] = GameCanvas.keyInput.buffer.toString();
                                            result = 1;
                                            running = false;
                                        }
                                    }
                                    break;
                            }
                            break;

                        // Key 1 closes modes 0 and 9 when bit 4 is set, and deletes a character in
                        // modes 3 and 5.
                        case 1: // '\001'
                            switch (mode) {
                                case 0:
                                case 9:
                                    if ((flags & 4) == 4) {
                                        running = false;
                                    }
                                    break;

                                case 3:
                                case 5:
                                    backspace(mode == 5);
                                    break;
                            }
                            break;

                        // Key 2 or '5' confirms. In mode 1 it stores the choice; modes 6 and 7
                        // close without checking flags.
                        case 2: // '\002'
                        case 53: // '5'
                            switch (mode) {
                                case 3:
                                case 5:
                                    if ((flags & 1) == 1) {
                                        if (mode == 5) {
                                            if (editingTop) {
                                                editingTop = false;
                                                enteredText[0] = GameCanvas.keyInput.buffer.toString();

                                                GameCanvas.keyInput.buffer = new StringBuffer();
                                            } else {
                                                enteredText[1] = GameCanvas.keyInput.buffer.toString();
                                                result = 1;

                                                running = false;
                                            }
                                        } else {
                                            enteredText[0] = GameCanvas.keyInput.buffer.toString();
                                            result = 1;
                                            running = false;
                                        }
                                    }
                                    break;

                                case 6:
                                case 7:
                                    running = false;
                                    break;

                                case 1:
                                    if (cursor == 0) {
                                        result = 1;
                                    } else {
                                        result = 2;
                                    }
                                    running = false;
                                    break;

                                case 8:
                                    if ((flags & 1) == 1) {
                                        running = false;
                                    }
                                    break;

                                case 0:
                                case 9:
                                    if ((flags & 1) == 1) {
                                        running = false;
                                    }
                                    break;
                            }
                            break;

                        // Key 5 or '2' pages up, moves mode 5 back to the upper field, or picks
                        // the upper row in mode 1.
                        case 5: // '\005'
                        case 50: // '2'
                            switch (mode) {
                                default:
                                    if (scrollable) {
                                        scrollCommand = 1;
                                        pageUp();
                                    }
                                    break;

                                case 5:
                                    if (!editingTop) {
                                        editingTop = true;
                                    }
                                    break;

                                case 1:
                                    cursor = 0;
                                    break;
                            }
                            break;

                        // Key 9 only deletes, in the two text modes.
                        case 9: // '\t'
                            switch (mode) {
                                case 3:
                                case 5:
                                    backspace(mode == 5);
                                    break;
                            }
                            break;

                        // Key 6 or '8' pages down, moves mode 5 to the lower field when confirm is
                        // allowed, or picks the lower row in mode 1.
                        case 6: // '\006'
                        case 56: // '8'
                            switch (mode) {
                                default:
                                    if (scrollable) {
                                        scrollCommand = 2;
                                        pageDown();
                                    }
                                    break;

                                case 5:
                                    if ((flags & 1) == 1 && editingTop) {
                                        enteredText[0] = GameCanvas.keyInput.buffer.toString();
                                        GameCanvas.keyInput.buffer = new StringBuffer();
                                        editingTop = false;
                                    }
                                    break;

                                case 1:
                                    cursor = 1;
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
        // Marks the last event as handled once the queue is empty.
        GameCanvas.keyInput.eventType = -100;
    }

    /**
     * Removes the last character. On an empty lower field in mode 5 it returns to the upper field;
     * on any other empty field it closes the dialog with result still 0.
     */
    private void backspace(boolean canSwap) {
        if (GameCanvas.keyInput.buffer.length() > 0) {
            GameCanvas.keyInput.buffer
                    .deleteCharAt(GameCanvas.keyInput.buffer
                    .length() - 1);
        } else if (canSwap && !editingTop) {
            editingTop = true;
        } else {
            running = false;
        }
    }

    /**
     * Clamps at (lines.length - visibleLines) times the line height, for example 80 for 20 lines,
     * 15 visible and a 16 px line.
     */
    private void nudgeDown() {
        scrollPos += 2;
        if (scrollPos >= (lines.length - visibleLines)
                * (textRenderer.charHeight + textRenderer.lineSpacing)) {
            scrollPos = (lines.length - visibleLines)
                    * (textRenderer.charHeight + textRenderer.lineSpacing);
        }
    }

    /**
     * Moves 32 px, which is two lines at a 16 px line height, and clamps at the same limit as
     * nudgeDown.
     */
    public final void pageDown() {
        scrollPos += 32;
        scrollCommand = -1;
        if (scrollPos >= (lines.length - visibleLines)
                * (textRenderer.charHeight + textRenderer.lineSpacing)) {
            scrollPos = (lines.length - visibleLines)
                    * (textRenderer.charHeight + textRenderer.lineSpacing);
        }
    }

    /**
     * Moves 32 px back and stops at 0.
     */
    public final void pageUp() {
        scrollPos -= 32;
        scrollCommand = -1;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }
    /**
     * True while the upper field of mode 5 receives keys; mode 3 never changes it, so its minimum
     * length stays 2.
     */
    private boolean editingTop;
    /**
     * Selected row in mode 1: 0 for upper and 1 for lower.
     */
    public int cursor;

    /**
     * Fixed-step loop. Time from frameDelta builds up in accumulator, update runs once per whole
     * 80 ms, and it ends when running or GameCanvas.running is false.
     */
    private void runLoop() {
        GameCanvas.keyInput.reset();
        GameCanvas.lastFrameTime = System
                .currentTimeMillis();
        GameCanvas.accumulator = 0;
        running = true;
        while (running && GameCanvas.running) {
            // frameDirty stays false unless an update runs, so idle passes do not repaint.
            GameCanvas.frameDirty = false;
            GameCanvas.accumulator += GameCanvas
                    .frameDelta();
            // run fixed 80 ms update steps for the elapsed time
            for (; GameCanvas.accumulator > 80
                    && running; GameCanvas.accumulator -= 80) {
                // The loop test also checks running, so no more steps run once an update has
                // closed the dialog.
                GameCanvas.frameDirty = true;
                update();
            }

            if (GameCanvas.frameDirty) {
                engine.repaint();
                engine.serviceRepaints();
            }
            try {
                // A short sleep yields the CPU between passes while keeping the step timing close.
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Clears input queues, touch regions and the menu list state so that leftover events do
        // not reach the next screen.
        GameCanvas.keyInput.reset();
        GameCanvas.pointerInput.reset();
        GameCanvas.clearSprites();
        if (engine.menuList != null) {
            engine.menuList.reset();
        }
    }
}
