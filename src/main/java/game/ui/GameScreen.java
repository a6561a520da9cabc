/*
 * Shows a modal popup on a fixed 360x640 canvas and blocks the caller until the popup closes. open
 * builds the instance, publishes it as MainCanvas.popup and runs runLoop, which calls tick at
 * fixed 80 ms steps and repaints only after a step has run. setup computes the geometry,
 * word-wraps the text and registers touch objects with MainCanvas. tick drains the pointer and key
 * queues into focus, scroll, selection and close changes, and paint draws according to popUpType.
 * Typing reaches the popup because MainCanvas.keyInput.text is pointed at this object's
 * StringBuffers.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Soft-key bit set, stored truncated to a byte. In processKeys, bit 1 allows confirming and
     * bit 4 allows cancelling. tick rewrites it for input popups: 4 when the field is empty, 8
     * when it is too short, 9 otherwise. Only 9 has bit 1 set, so confirm keys are ignored until
     * the length rule is met.
     */
    public int flags;

    // Text typed into the two input fields
    public StringBuffer topInput = new StringBuffer();
    public StringBuffer bottomInput = new StringBuffer();

    /**
     * Drawn centred near the top by fontTitle whenever it is non-null.
     */
    public char[] caption = new char[0];

    // Word-wrap result and scroll state
    public short[][] lines;
    /**
     * Pixel offset, not a row index. paint splits it into a first row, scroll / rowHeight, and an
     * upward shift, scroll % rowHeight. With a row height of 20 and scroll 45, drawing starts at
     * row 2, moved up 5 px.
     */
    public int scroll = 0;
    /**
     * setup resets it to 0, and only type-6 paints increment it. The text shows when tickCount %
     * 20 is 11 to 19, so it is visible on 9 of every 20 frames.
     */
    public int tickCount = 11;
    /**
     * Value returned by open. Only type 1 sets it: 1 for the first row, 2 for the second. Every
     * other popup returns 0.
     */
    public int selection = 0;
    /**
     * Highlighted row for type 1, 0 or 1. processEvents also sets it from the selected object's
     * type id.
     */
    public int cursor = 0;

    /**
     * Static. setup copies it into borderInset, so a change affects only popups built afterwards.
     */
    public static int margin = 30;
    /**
     * Cleared to end runLoop's outer loop and its catch-up loop.
     */
    private boolean running;

    public int contentTop;
    public int contentBottom;
    public int textWidth;
    /**
     * Doubles as the number of rows in each scroll arrow and as the arrows' inset from contentTop
     * and contentBottom. borderInsetH is the width of the widest arrow row.
     */
    public int borderInset;
    public int borderInsetH;
    /**
     * Number of whole rows that fit in textHeight. Used both for the scroll limit and as the row
     * count drawLines receives.
     */
    public int visibleLines;
    public int textY;
    public int textX;
    public int textHeight;
    public int screenWidth;
    public int screenHeight;
    public int offsetY;
    public int offsetX;
    /**
     * 0 sets no offsets and draws a black background. 1 and 2 push content down 40 px, except for
     * popup type 1. 2 also centres the text above an input field. 3 draws the splash background.
     * Any other value keeps the default offsets of 0.
     */
    public int layout;
    public MainCanvas game;
    /**
     * Decides which touch objects setup registers, what paint draws and how each key is handled.
     */
    public int popUpType;
    public BitmapFont mFont;
    public boolean isScrollable;
    public char[] mainText = new char[0];
    /**
     * The constructor always passes an empty array here. paintDualInput draws it as the label of
     * the lower field.
     */
    public char[] bottomLabel = new char[0];
    /**
     * Assigned only in layout 2. Other layouts leave it at 0, so input boxes are drawn at the top
     * edge.
     */
    public int inputY;
    /**
     * Decides which buffer paintDualInput binds to keyInput.text and which minimum length tick
     * enforces.
     */
    private boolean topFocused = true;
    /**
     * Stamped in setup. Type-6 popups close once more than 5000 ms have passed since then.
     */
    public long lastTimeMillis = -1L;
    /**
     * Static scroll request: -1 means none, 1 means up, 2 means down. tick calls pageUp or
     * pageDown for a pending value, and both methods reset it to -1, so one request scrolls one
     * page.
     */
    public static int pendingScroll = -1;
    /**
     * Counts movement events (pointer value 2) since the last value-1 event. A value-1 event
     * dispatches a command only if fewer than 8 movements occurred, and then resets the count.
     */
    public static int repeatCount = 0;

    /**
     * Only open creates instances. The lower-field label is always empty.
     */
    private GameScreen(int popUpType, int layout, char[] mainText,
                      char[] caption, BitmapFont font,
                      MainCanvas game, int flags) {
        setup(popUpType, layout, mainText, new char[0],
            caption, font, game, flags);
    }

    /**
     * Order matters. Geometry must exist before wrapping, the text height must be known before
     * isScrollable is decided, and the touch objects use textY, textHeight and isScrollable.
     */
    private void setup(int popUpType, int layout, char[] mainText,
                       char[] bottomLabel, char[] caption, BitmapFont font,
                       MainCanvas game, int flags) {
        tickCount = 0;
        lastTimeMillis = System.currentTimeMillis();

        // Store params
        this.popUpType = popUpType;
        this.layout = layout;
        this.mainText = mainText;
        this.bottomLabel = bottomLabel;
        this.caption = caption;
        // The byte cast keeps the low 8 bits, sign-extended. Values such as 4, 8 or 9 pass through
        // unchanged.
        this.flags = (byte) flags;
        this.mFont = font;
        this.game = game;

        // Compute layout offsets
        isScrollable = false;
        switch (layout) {
            case 0: offsetX = 0; offsetY = 0; break;
            case 1:
            case 2:
                offsetX = 0;
                offsetY = 40;
                if (popUpType == 1) offsetY = 0;
                break;
        }

        // Worked example for layout 0 with margin 30: screenWidth 360 and screenHeight 592. That
        // gives contentTop 50, contentBottom 542, textX 50, textY 130, textWidth 260 and
        // textHeight 592-100-60-100 = 332. Layout 1 gives textY 170 and textHeight 292.
        screenWidth = 360 - offsetX * 2;
        screenHeight = 640 - offsetY - 48;

        contentTop    = offsetY + 50;
        contentBottom = offsetY + screenHeight - 50;
        borderInset = margin;
        borderInsetH = borderInset * 2;
        textX         = offsetX + 50;
        textY         = contentTop + borderInset + 50;
        textWidth     = screenWidth - 100;
        textHeight    = screenHeight - 100
                      - borderInset * 2 - 100;

        // Word-wrap main text and set scroll state
        lines = font.wrap(mainText, textWidth);
        // The final gap is not counted. For example, 3 rows of height 16 with a gap of 4 give
        // 3*20-4 = 56 px.
        int textBlockHeight = lines.length * (font.lineHeight + font.lineGap) - font.lineGap;

        // Clears a request left behind by an earlier popup, because the field is static.
        pendingScroll = -1;

        if (textBlockHeight > textHeight) {
            isScrollable = true;
        }

        // With textHeight 332 and a row height of 20, 16 rows are visible.
        visibleLines = textHeight / (font.lineHeight + font.lineGap);

        switch (layout) {
            case 2:
                // Center the text block vertically above the input field
                int shift = textHeight - textBlockHeight - 16 - 8;
                shift >>= 1;
                textY += shift;
                inputY = textY + textBlockHeight + 8;
                break;
        }

        cursor = 0;

        // Register popup buttons
        MainCanvas.clearObjects();
        switch (popUpType) {
            case 0:
            case 2:
            case 3:
            case 5:
                // One button on the right half of the bottom strip, width 180 and height
                // buttonSize, with type id 1.
                MainCanvas.addObject(180,
                               640 - MainCanvas.buttonSize,
                               180,
                               MainCanvas.buttonSize,
                               1, 1,
                               -1, -1, -1, -1, -1);
                break;
            case 1:
                // Two full-width rows with type ids 60 and 61, at the same y positions paint uses
                // for the option rows. processEvents turns the id into cursor by subtracting 60,
                // so 60 gives 0 and 61 gives 1.
                MainCanvas.addObject(0,
                        textY + textHeight / 2,
                        360, mFont.lineHeight + mFont.lineGap,
                        60, 1, -1, -1, -1, -1, -1);
                MainCanvas.addObject(0,
                        textY + textHeight / 2 + mFont.lineHeight + 8,
                        360, mFont.lineHeight + mFont.lineGap,
                        61, 1, -1, -1, -1, -1, -1);
                break;
            case 6:
            case 8:
                // Covers the whole canvas, so a touch anywhere selects an object with type id 2.
                MainCanvas.addObject(0, 0, 360, 640,
                               2, 1,
                               -1, -1, -1, -1, -1);
                break;
            case 9:
                // A narrower button, 120 px wide, at the right edge of the bottom strip.
                MainCanvas.addObject(240,
                               640 - MainCanvas.buttonSize,
                               120,
                               MainCanvas.buttonSize,
                               1, 1,
                               -1, -1, -1, -1, -1);
                break;
        }

        // Scroll touch zones (scrollable popups only)
        if (isScrollable) {
            // Two objects cover the same text rectangle, with ids 31 and 32 and last arguments 0
            // and 1.
            MainCanvas.addObject(textX, textY, textWidth, textHeight,
                           31, 1,
                           -1, -1, -1, -1, 0);
            MainCanvas.addObject(textX, textY, textWidth, textHeight,
                           32, 1,
                           -1, -1, -1, -1, 1);
        }
    }

    /**
     * The clip is reset to the full canvas first, because earlier draws may have left it narrowed.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 360, 640);

        // When isWider reports true for the canvas size, only the notice is drawn. tick also skips
        // input in that state.
        if (MainCanvas.isWider(game.getWidth(), game.getHeight())) {
            g.setColor(0x000000);
            g.setClip(0, 0, 640, 360);
            g.fillRect(0, 0, 640, 360);
            g.setColor(0xffffff);
            g.drawString("This game does not support LandScape mode.", 0, 0, 0);
            return;
        }

        // Background
        switch (layout) {
            case 0:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 360, 640);
                break;
            case 3:
                // The splash logo, plus two instances of the splash animation centred at x 180 at
                // the top and bottom edges.
                g.drawImage(MainCanvas.splashLogo, 0, 0, 0);
                game.splashAnim.paint(g, 0,
                        System.currentTimeMillis(),
                        180, 0, 0, true);
                game.splashAnim.paint(g, 1,
                        System.currentTimeMillis(),
                        180, 640, 0, true);
                break;
            default:
                MainCanvas.drawBackground(g);
                break;
        }

        // Popup caption
        if (caption != null && caption.length > 0) {
            MainCanvas.fontTitle.drawString(g, caption,
                               180,
                               45,
                               Graphics.HCENTER | Graphics.TOP);
        }

        // Type-specific content
        switch (popUpType) {
            case 1: {
                // Clipping to the text box hides the partly shifted rows above and below it while
                // scrolling.
                g.setClip(textX,
                           textY,
                           textWidth,
                           textHeight);
                if (isScrollable) {
                    // Draws visibleLines+1 rows starting at scroll / rowHeight, so a partly shown
                    // row still fills the bottom of the box when the offset is nonzero.
                    mFont.drawLines(g, mainText, lines,
                                     textX,
                                     textY
                                         - (scroll
                                             % (mFont.lineHeight + mFont.lineGap)),
                                     textWidth,
                                     1, scroll / (mFont.lineHeight + mFont.lineGap),
                                     (visibleLines + 1));
                } else {
                    // Only the upper half of the box is used here, because the two option rows
                    // start at textY + textHeight/2.
                    mFont.drawText(g, mainText,
                                     textX,
                                     textY,
                                     textWidth,
                                     textHeight / 2,
                                     Graphics.HCENTER
                                        | Graphics.VCENTER);
                }

                // Highlight the selected option row
                int rowY;
                String label;
                if (cursor == 0) {
                    // These row positions match the two touch objects registered in setup, so the
                    // highlight sits where a touch selects.
                    rowY = textY + textHeight / 2;
                    label = MainCanvas.strings[25];
                } else {
                    rowY = textY + textHeight / 2 + mFont.lineHeight + 8;
                    label = MainCanvas.strings[26];
                }
                // The marker sits to the left of the centred label, by half the label width plus
                // twice the selector frame width.
                int markerX = 180 - mFont.charsWidth(label.toCharArray()) / 2
                        - game.iconAnim.getFrameWidth(0) * 2;
                // The clip is widened so the highlight bar spans the full 360 px, then narrowed
                // again so the marker and labels stay inside the text box.
                g.setClip(0, 0, 360, 640);
                g.setColor(0xff9800);
                g.fillRect(0, rowY - 1, 360, mFont.lineHeight + 2 + 6);
                g.setClip(textX, textY, textWidth, textHeight);
                game.iconAnim.paint(g, 0,
                        System.currentTimeMillis(),
                        markerX, rowY + game.iconAnim.getFrameHeight(0) / 2, 0, true);
                mFont.drawString(g, MainCanvas.strings[25],
                                 180,
                                 textY + textHeight / 2,
                                 Graphics.HCENTER | Graphics.TOP);
                mFont.drawString(g, MainCanvas.strings[26],
                                 180,
                                 textY + textHeight / 2 + mFont.lineHeight + 8,
                                 Graphics.HCENTER | Graphics.TOP);
                // Restored so the scroll arrows drawn after the switch are not clipped.
                g.setClip(0, 0, 360, 640);
                break;
            }

            case 0:
            case 2:
            case 7:
                g.setClip(textX,
                           textY,
                           textWidth,
                           textHeight);
                if (isScrollable) {
                    mFont.drawLines(g, mainText, lines,
                                     textX,
                                     textY + mFont.lineGap
                                         - (scroll
                                             % (mFont.lineHeight + mFont.lineGap)),
                                     textWidth,
                                     1, scroll / (mFont.lineHeight + mFont.lineGap),
                                     (visibleLines + 1));
                } else {
                    mFont.drawText(g, mainText,
                                     textX,
                                     textY + mFont.lineGap,
                                     textWidth,
                                     textHeight,
                                     Graphics.HCENTER
                                        | Graphics.VCENTER);
                }
                g.setClip(0, 0, 360, 640);
                break;

            case 3:
                // A single input field. Binding keyInput.text to topInput on every paint keeps
                // typing going into this buffer.
                mFont.drawText(g, mainText,
                                 textX,
                                 textY,
                                 textWidth,
                                 textHeight,
                                 Graphics.HCENTER
                                    | Graphics.TOP);
                g.drawRect(4,
                                 inputY, 351,
                                 15);
                MainCanvas.keyInput.text =
                    topInput;
                mFont.drawText(g,
                                 MainCanvas.keyInput.text
                                     .toString(),
                                 4, inputY,
                                 352,
                                 16,
                                 Graphics.HCENTER
                                    | Graphics.VCENTER);
                break;

            case 5:
                paintDualInput(g);
                break;

            case 9:
                // Auto-scrolling popup. scrollDown runs once per paint, moving the text 4 px per
                // frame until the limit. paintBorders is skipped for this type.
                g.setClip(textX,
                           textY,
                           textWidth,
                           textHeight);
                if (isScrollable) {
                    mFont.drawLines(g, mainText, lines,
                            textX,
                            textY
                                    - (scroll
                                    % (mFont.lineHeight + mFont.lineGap)),
                            textWidth,
                            1, scroll / (mFont.lineHeight + mFont.lineGap),
                            (visibleLines + 1));
                } else {
                    mFont.drawText(g, mainText,
                            textX,
                            textY,
                            textWidth,
                            textHeight,
                            Graphics.HCENTER
                                    | Graphics.VCENTER);
                }
                g.setClip(0, 0, 360, 640);
                scrollDown();
                break;

            case 8:
                g.setClip(textX,
                           textY,
                           textWidth,
                           textHeight);
                if (isScrollable) {
                    mFont.drawLines(g, mainText, lines,
                            textX,
                            textY
                                    - (scroll
                                    % (mFont.lineHeight + mFont.lineGap)),
                            textWidth,
                            1, scroll / (mFont.lineHeight + mFont.lineGap),
                            (visibleLines + 1));
                } else {
                    mFont.drawText(g, mainText,
                                     textX,
                                     textY,
                                     textWidth,
                                     textHeight,
                                     Graphics.HCENTER
                                        | Graphics.VCENTER);
                }
                g.setClip(0, 0, 360, 640);
                // Adds strings[46] at the bottom, one row height above the canvas edge.
                mFont.drawString(g, MainCanvas.strings[46],
                                 180,
                                 640
                                     - mFont.lineHeight
                                     - mFont.lineGap,
                                 Graphics.HCENTER
                                    | Graphics.TOP);
                break;

            case 6:
                // Blinking text
                if (tickCount % 20 > 10) {
                    // The text is centred in the lower half of the canvas, y 320 to 640.
                    mFont.drawText(g, mainText,
                                     0,
                                     320,
                                     360,
                                     320,
                                     Graphics.HCENTER
                                        | Graphics.VCENTER);
                }
                tickCount++;
                break;
        }

        // Scroll arrows on every popup except the auto-scrolling one
        if (popUpType != 9) {
            // Arrows are drawn only when the text is scrollable.
            paintBorders(g);
        }

        // Soft-key labels (L/R)
        if (popUpType != 1) {
            MainCanvas.drawSoftKeys(g, flags);
        }
    }

    /**
     * Builds each arrow from horizontal lines that narrow by 2 px per row, centred by (360 - len)
     * >> 1. With margin 30, row 0 is 60 px wide at x 150 and row 29 is 2 px wide at x 179. The
     * bottom arrow grows downward from contentBottom - inset, so it points down. The top arrow
     * grows upward from contentTop + inset - 1, so it points up.
     */
    private void paintBorders(Graphics g) {
        // Triangular scroll arrows along the top/bottom edges
        // when the text is scrollable
        if (isScrollable) {
            g.setColor(0xff9800);
            for (int i = 0; i < borderInset; i++) {
                int borderLen = borderInsetH - (2 * i);
                int borderX = (360 - borderLen) >> 1;
                // The 2 px tolerance hides an arrow once scroll is within 2 px of either end.
                if (scroll + 2 >= (lines.length - visibleLines)
                                   * (mFont.lineHeight + mFont.lineGap)) {
                    // At the bottom -- no forward scroll
                } else {
                    g.drawLine(borderX,
                                contentBottom - borderInset
                                    + i,
                                borderX + borderLen - 1,
                                contentBottom - borderInset
                                    + i);
                }
                if (scroll - 2 < 0) {
                    // At the top -- no backward scroll
                } else {
                    g.drawLine(borderX,
                                contentTop + borderInset
                                    - i - 1,
                                borderX + borderLen - 1,
                                contentTop + borderInset
                                    - i - 1);
                }
            }
        }
    }

    /**
     * Both fields are placed 106 px above and below textY and inputY. Only the focused field's
     * buffer is bound to keyInput.text. clearScreen runs after the top field when the lower one
     * has focus, and after the lower field otherwise.
     */
    private void paintDualInput(Graphics g) {
        int offset = 106;

        // Top input field
        mFont.drawText(g, mainText,
                         textX,
                         textY - offset,
                         textWidth,
                         textHeight,
                         Graphics.HCENTER
                        | Graphics.TOP);
        g.drawRect(4,
                         inputY - offset, 351,
                         15);

        if (topFocused) {
            MainCanvas.keyInput.text =
                topInput;
        }
        mFont.drawText(g,
                         topInput.toString(),
                         4,
                         inputY - offset, 352,
                         16,
                         Graphics.HCENTER
                            | Graphics.VCENTER);

        if (!topFocused) {
            MainCanvas.clearScreen(g);
        }

        // Bottom input field, shown masked
        mFont.drawText(g, bottomLabel,
                         textX,
                         textY + offset,
                         textWidth,
                         textHeight,
                         Graphics.HCENTER
                        | Graphics.TOP);
        g.drawRect(4,
                         inputY + offset, 351,
                         15);

        if (!topFocused) {
            MainCanvas.keyInput.text =
                bottomInput;
        }
        // One X for each typed character, so the lower field's contents are never drawn.
        String mask = "";
        for (int i = 0; i < bottomInput.length(); i++) {
            mask += "X";
        }
        mFont.drawText(g, mask, 4,
                         inputY + offset, 352,
                         16,
                         Graphics.HCENTER
                            | Graphics.VCENTER);

        if (topFocused) {
            MainCanvas.clearScreen(g);
        }
    }

    /**
     * Blocks until runLoop returns. MainCanvas.popup refers to this popup only while it runs, and
     * is cleared before the result is returned.
     */
    public static int open(int type, int layout,
                             char[] mainText, char[] caption,
                             BitmapFont font, MainCanvas game,
                             int flags) {
        MainCanvas.popup =
            new GameScreen(type, layout, mainText,
                                       caption, font, game, flags);
        MainCanvas.popup.runLoop();
        int selection = MainCanvas.popup.selection;
        MainCanvas.popup = null;
        System.gc();
        return selection;
    }

    /**
     * Each 80 ms step runs in this order: pointer events, the type-6 timeout, keys, a pending
     * music restart, a pending scroll, then the soft-key flags for input popups.
     */
    private void tick() {
        if (MainCanvas.isWider(game.getWidth(), game.getHeight())) {
            // While isWider holds, input is not processed. In screen states 0 and 1 the music is
            // stopped and pendingRestart is set, so the main-menu track is started once input
            // resumes.
            if (MainCanvas.screenState == 1 ||
                MainCanvas.screenState == 0) {
                MainCanvas.stopMid();
                MainCanvas.pendingRestart = true;
            }
            return;
        }
        processEvents();

        // Timed notification popups close after 5 seconds
        if (popUpType == 6 && System.currentTimeMillis() - lastTimeMillis > 5000L) {
            running = false;
        }

        processKeys();
        if (MainCanvas.pendingRestart) {
            game.playMid(MainCanvas.menuMidId, -1);
            MainCanvas.pendingRestart = false;
        }

        if (isScrollable) {
            if (pendingScroll == 1) {
                pageUp();
            } else if (pendingScroll == 2) {
                pageDown();
            }
        }

        // Soft-key flag logic per popup type
        switch (popUpType) {
            case 3:
            case 5:
                // Worked example: the lower field with 3 characters gives flags 8, so confirming
                // is ignored. At 4 characters flags becomes 9 and bit 1 allows it.
                int minLen = topFocused
                              ? 2
                              : 4;
                if (MainCanvas.keyInput.text.length() == 0) {
                     flags = 4;
                } else if (MainCanvas.keyInput.text.length()
                            < minLen) {
                     flags = 8;
                } else if (MainCanvas.keyInput.text.length()
                            < minLen) {
                    // Unreachable: already handled above
                } else {
                     flags = 9;
                }
                break;
        }
    }

    /**
     * Drains every queued pointer event before returning. The event's value picks one of three
     * cases. Each case clears x and y, and records y as lastPointerY.
     */
    private void processEvents() {
        if (MainCanvas.pointerInput == null) return;

        while (MainCanvas.pointerInput.hasEvents) {
            MainCanvas.pointerInput.poll();

            switch (MainCanvas.pointerInput.value) {
                case 0:
                    System.out.println("===========");
                     game.handlePointer(
                         MainCanvas.pointerInput.x,
                         MainCanvas.pointerInput.y, false,
                         (byte) 2);
                    // Only meaningful for the type-1 rows, ids 60 and 61. Any other selected id
                    // leaves cursor outside 0 to 1.
                    cursor = MainCanvas.selectedObject[4] - 60;
                     MainCanvas.lastPointerY =
                        MainCanvas.pointerInput.y;
                    MainCanvas.pointerInput.x = -1;
                    MainCanvas.pointerInput.y = -1;
                    break;

                case 1:
                    // After 8 or more movement events, the release is treated as a drag and no
                    // command is dispatched.
                    if (repeatCount < 8) {
                         game.handlePointer(
                             MainCanvas.pointerInput.x,
                             MainCanvas.pointerInput.y, false,
                             (byte) 2);
                        dispatchCommand();
                    }
                    MainCanvas.pointerInput.value = -1;
                     MainCanvas.lastPointerY =
                        MainCanvas.pointerInput.y;
                    MainCanvas.pointerInput.x = -1;
                    MainCanvas.pointerInput.y = -1;
                    repeatCount = 0;
                    break;

                case 2:
                    // y is compared with lastPointerY to give a direction: a larger value
                    // passes byte 1, a smaller value passes byte 0, and an equal value skips
                    // handlePointer but still dispatches.
                    if (MainCanvas.pointerInput.y >
                        MainCanvas.lastPointerY) {
                         game.handlePointer(
                             MainCanvas.pointerInput.x,
                             MainCanvas.pointerInput.y, true,
                             (byte) 1);
                    } else if (MainCanvas.pointerInput.y <
                                MainCanvas.lastPointerY) {
                         game.handlePointer(
                             MainCanvas.pointerInput.x,
                             MainCanvas.pointerInput.y, true,
                             (byte) 0);
                    }
                    dispatchCommand();
                    MainCanvas.pointerInput.value = -1;
                     MainCanvas.lastPointerY =
                        MainCanvas.pointerInput.y;
                    MainCanvas.pointerInput.x = -1;
                    MainCanvas.pointerInput.y = -1;
                    repeatCount++;
                    break;
            }
        }
    }

    /**
     * The id is read and reset to -1 before handleCommand runs, so the same selection cannot fire
     * twice from later events.
     */
    private void dispatchCommand() {
        if (MainCanvas.selectedObject[4] != -1) {
            int typeId =
                MainCanvas.selectedObject[4];
            MainCanvas.selectedObject[4] = -1;
            game.handleCommand(typeId,
                MainCanvas.selectedObject[6],
                MainCanvas.selectedObject[7],
                MainCanvas.selectedObject[8],
                MainCanvas.selectedObject[9],
                MainCanvas.selectedObject[10]);
        }
    }

    /**
     * Drains every queued character. Only keyInput.type 0 is acted on. Digit keys '5', '2' and '8'
     * share handling with codes 2, 5 and 6. Afterwards type is set to -100.
     */
    private void processKeys() {
        if (MainCanvas.keyInput == null) return;

        while (MainCanvas.keyInput.hasChar) {
            pendingScroll = -1;
            char ch = MainCanvas.keyInput.poll();

            switch (MainCanvas.keyInput.type) {
                case 0:
                    switch (ch) {
                        case 0:
                            switch (popUpType) {
                                case 0:
                                case 3:
                                case 9:
                                    if ((flags & 1) == 1) {
                                        running = false;
                                    }
                                    break;
                                case 5:
                                    if ((flags & 1) == 1 && topFocused) {
                                        // Advance to the second field
                                        topFocused = false;
                                        // The toString result is discarded. A fresh buffer is
                                        // assigned, so topInput keeps its text, and paintDualInput
                                        // binds bottomInput on the next paint.
                                        MainCanvas.keyInput.text
                                            .toString();
                                        MainCanvas.keyInput.text =
                                            new StringBuffer();
                                    } else if ((flags & 1) == 1 && !topFocused) {
                                        MainCanvas.keyInput.text
                                            .toString();
                                        running = false;
                                    }
                                    break;
                            }
                            break;

                        case 1:
                            switch (popUpType) {
                                case 0:
                                case 9:
                                    if ((flags & 4) == 4) {
                                        running = false;
                                    }
                                    break;
                                case 3:
                                    deleteChar(false);
                                    break;
                                case 5:
                                    deleteChar(true);
                                    break;
                            }
                            break;

                        case 2:
                        case '5':
                            switch (popUpType) {
                                case 0:
                                case 3:
                                case 8:
                                case 9:
                                    if ((flags & 1) == 1) {
                                         running = false;
                                    }
                                    break;
                                case 1:
                                    // Maps cursor 0 to 1 and cursor 1 to 2, leaving 0 to mean the
                                    // popup closed without a choice.
                                    selection = cursor == 0 ? 1 : 2;
                                    running = false;
                                    break;
                                case 5:
                                    if ((flags & 1) == 1 && topFocused) {
                                        topFocused = false;
                                        MainCanvas.keyInput
                                            .text.toString();
                                        MainCanvas.keyInput.text =
                                            new StringBuffer();
                                    } else if ((flags & 1) == 1 && !topFocused) {
                                        MainCanvas.keyInput
                                            .text.toString();
                                        running = false;
                                    }
                                    break;
                                case 6:
                                case 7:
                                     running = false;
                                    break;
                            }
                            break;

                        case 5:
                        case '2':
                            switch (popUpType) {
                                case 1:
                                    cursor = 0;
                                    break;
                                case 5:
                                    // keyInput.text stays on the current buffer until the next
                                    // paint rebinds it to topInput.
                                    if (!topFocused) {
                                        topFocused = true;
                                    }
                                    break;
                                default:
                                    if (isScrollable) {
                                        pendingScroll = 1;
                                        pageUp();
                                    }
                                    break;
                            }
                            break;

                        case 6:
                        case '8':
                            switch (popUpType) {
                                case 1:
                                    cursor = 1;
                                    break;
                                case 5:
                                    if ((flags & 1) == 1 && topFocused) {
                                        topFocused = false;
                                        MainCanvas.keyInput
                                            .text.toString();
                                        MainCanvas.keyInput.text =
                                            new StringBuffer();
                                    }
                                    break;
                                default:
                                    if (isScrollable) {
                                        pendingScroll = 2;
                                        pageDown();
                                    }
                                    break;
                            }
                            break;

                        case '\t':
                            switch (popUpType) {
                                case 3:
                                    deleteChar(false);
                                    break;
                                case 5:
                                    deleteChar(true);
                                    break;
                            }
                            break;
                    }
                    break;

                case 1:
                    pendingScroll = -1;
                    break;
            }
        }
        MainCanvas.keyInput.type = -100;
    }

    /**
     * Deletes from whichever buffer keyInput.text currently refers to. On an empty buffer it moves
     * focus from the lower field back to the top one in dual mode. Otherwise it closes the popup,
     * leaving selection unchanged.
     */
    private void deleteChar(boolean dualField) {
        if (MainCanvas.keyInput.text.length() > 0) {
            MainCanvas.keyInput.text
                .deleteCharAt(MainCanvas.keyInput.text.length() - 1);
        } else if (dualField && !topFocused) {
            topFocused = true;
        } else {
             running = false;
        }
    }

    /**
     * Worked example: 20 rows, 16 visible and a row height of 20 give a limit of 80 px, so
     * scrolling from 0 reaches the end after 20 frames.
     */
    private void scrollDown() {
        scroll += 4;
        if (scroll
            >= (lines.length - visibleLines)
               * (mFont.lineHeight + mFont.lineGap)) {
            scroll = (lines.length - visibleLines)
                               * (mFont.lineHeight + mFont.lineGap);
        }
    }

    /**
     * Moves one 32 px page. For example, from 64 the next value would be 96, which is clamped to
     * the 80 px limit.
     */
    public final void pageDown() {
        scroll += 32;
        pendingScroll = -1;
        if (scroll
            >= (lines.length - visibleLines)
               * (mFont.lineHeight + mFont.lineGap)) {
            scroll = (lines.length - visibleLines)
                               * (mFont.lineHeight + mFont.lineGap);
        }
    }

    /**
     * Moves up one 32 px page, stopping at 0.
     */
    public final void pageUp() {
        scroll -= 32;
        pendingScroll = -1;
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /**
     * The key queue is cleared first so keys pressed before the popup opened are not applied to
     * it. The loop exits when the popup stops itself or MainCanvas stops, then clears input and
     * touch objects, and redraws the item list if one exists.
     */
    private void runLoop() {
        MainCanvas.keyInput.reset();
        MainCanvas.frameStartTime =
            System.currentTimeMillis();
        MainCanvas.frameAccumulator = 0;
        running = true;
        while (running
               && MainCanvas.running) {
            MainCanvas.frameDirty = false;

            // Catch-up frame pacing loop
            MainCanvas.frameAccumulator =
                (int) (MainCanvas.frameAccumulator
                       + MainCanvas.elapsedFrameTime());
            // Fixed-step catch-up. An accumulator of 170 runs two ticks and keeps 10. The test is
            // strict, so exactly 80 waits for the next pass.
            while (MainCanvas.frameAccumulator
                    > 80
                   && running) {
                 MainCanvas.frameDirty = true;
                tick();
                 MainCanvas.frameAccumulator -=
                    80;
            }

            if (MainCanvas.frameDirty) {
                // serviceRepaints makes the repaint finish before the next sleep.
                game.repaint();
                game.serviceRepaints();
            }

            try {
                // The 5 ms sleep keeps the loop from spinning while waiting for the next 80 ms
                // step.
                Thread.sleep(5L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        MainCanvas.keyInput.reset();
        MainCanvas.pointerInput.reset();
        MainCanvas.clearObjects();
        if (game.itemList != null) {
             game.itemList.drawItems();
        }
    }
}
