package app.reader;

import javax.microedition.lcdui.Graphics;

public final class ReaderScreen
{
    public int selection = 0;
    public static int shadeDepthDefault = 30;
    public GameCanvas app;
    public int state;
    public int background;
    public Font font;
    public char[] text;
    public char[] bottomText;
    public StringBuffer input;
    public StringBuffer secondInput;
    public short[][] lines;
    public char[] title;
    public int marginX;
    public int marginY;
    public int width;
    public int height;
    public int top;
    public int bottom;
    public int shadeSpan;
    public int shadeDepth;
    public int textLeft;
    public int textTop;
    public int textWidth;
    public int textHeight;
    public int footerY;
    public static int pendingScroll;
    public boolean paged;
    public int scrollOffset;
    public int visibleLines;
    public int keyFlags;
    private boolean editingFirst;
    public int cursor;
    public long lastTick;
    public int frameCount;
    public static int dragCount;
    private boolean running;

    private ReaderScreen(int state, int background, char[] text, char[] title, Font font, GameCanvas app, int keyFlags)
    {
        this.state = 0;
        this.background = 0;
        this.text = new char[0];
        this.bottomText = new char[0];
        this.input = new StringBuffer();
        this.secondInput = new StringBuffer();
        this.title = new char[0];
        this.marginX = 0;
        this.marginY = 0;
        this.width = 0;
        this.height = 0;
        this.top = 0;
        this.bottom = 0;
        this.shadeSpan = 0;
        this.shadeDepth = 0;
        this.textLeft = 0;
        this.textTop = 0;
        this.textWidth = 0;
        this.textHeight = 0;
        this.footerY = 0;
        this.paged = false;
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.editingFirst = true;
        this.cursor = 0;
        this.lastTick = -1L;
        this.frameCount = 11;
        this.init(state, background, text, new char[0], title, font, app, keyFlags);
    }

    private void init(int state, int background, char[] text, char[] bottomText, char[] title, Font font, GameCanvas app, int keyFlags)
    {
        this.frameCount = 0;
        this.lastTick = System.currentTimeMillis();
        this.state = state;
        this.background = background;
        this.text = text;
        this.bottomText = bottomText;
        this.title = title;
        this.keyFlags = (byte)keyFlags;
        this.font = font;
        this.app = app;
        this.paged = false;
        switch (this.background) {
            default: {
                break;
            }
            case 1:
            case 2: {
                this.marginX = 0;
                this.marginY = 85;
                break;
            }
            case 0: {
                this.marginX = 0;
                this.marginY = 0;
                break;
            }
        }
        this.width = 480 - this.marginX * 2;
        this.height = 800 - this.marginY - 70;
        this.top = this.marginY + 50;
        this.bottom = this.marginY + this.height - 50;
        this.shadeDepth = ReaderScreen.shadeDepthDefault;
        this.shadeSpan = this.shadeDepth * 2;
        this.textLeft = this.marginX + 50;
        this.textTop = this.top + this.shadeDepth + 50;
        this.textWidth = this.width - 100;
        this.textHeight = this.height - 100 - this.shadeDepth * 2 - 100;
        this.lines = font.wrapLines(text, this.textWidth);
        final int totalHeight = this.lines.length * (font.lineHeight + font.lineGap) - font.lineGap;
        ReaderScreen.pendingScroll = -1;
        if (totalHeight > this.textHeight) {
            this.paged = true;
        }
        this.visibleLines = this.textHeight / (font.lineHeight + font.lineGap);
        switch (this.background) {
            case 2: {
                this.textTop += (this.textHeight - totalHeight - 16 - 8 >> 1);
                this.footerY = this.textTop + totalHeight + 8;
                break;
            }
        }
        this.cursor = 0;
        GameCanvas.clearObjects();
        switch (state) {
            case 0: {
                GameCanvas.addObject(240, 800 - GameCanvas.buttonSize, 240, GameCanvas.buttonSize, 1, 1, -1, -1, -1, -1, -1);
                break;
            }
            case 1: {
                GameCanvas.addObject(0, this.textTop + this.textHeight / 2, 480, font.lineHeight + font.lineGap, 60, 1, -1, -1, -1, -1, -1);
                GameCanvas.addObject(0, this.textTop + this.textHeight / 2 + font.lineHeight + 8, 480, font.lineHeight + font.lineGap, 61, 1, -1, -1, -1, -1, -1);
                break;
            }
            case 2:
            case 3:
            case 5: {
                GameCanvas.addObject(240, 800 - GameCanvas.buttonSize, 240, GameCanvas.buttonSize, 1, 1, -1, -1, -1, -1, -1);
                break;
            }
            case 9: {
                GameCanvas.addObject(320, 800 - GameCanvas.buttonSize, 160, GameCanvas.buttonSize, 1, 1, -1, -1, -1, -1, -1);
                break;
            }
            case 6:
            case 8: {
                GameCanvas.addObject(0, 0, 480, 800, 2, 1, -1, -1, -1, -1, -1);
                break;
            }
        }
        if (this.paged) {
            GameCanvas.addObject(this.textLeft, this.textTop, this.textWidth, this.textHeight, 31, 1, -1, -1, -1, -1, 0);
            GameCanvas.addObject(this.textLeft, this.textTop, this.textWidth, this.textHeight, 32, 1, -1, -1, -1, -1, 1);
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 480, 800);
        if (GameCanvas.isWider(this.app.getWidth(), this.app.getHeight())) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 800, 480);
            graphics.fillRect(0, 0, 800, 480);
            graphics.setColor(16777215);
            graphics.drawString("This game does not support LandScape mode.", 0, 0, 0);
            return;
        }
        switch (this.background) {
            case 0: {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 480, 800);
                break;
            }
            case 3: {
                graphics.drawImage(GameCanvas.splashImage, 0, 0, 0);
                this.app.splashSprite.drawFrame(graphics, 0, System.currentTimeMillis(), 240, 0, 0, true);
                this.app.splashSprite.drawFrame(graphics, 1, System.currentTimeMillis(), 240, 800, 0, true);
                break;
            }
            default: {
                GameCanvas.paintBackground(graphics);
                break;
            }
        }
        if (this.title != null && this.title.length > 0) {
            GameCanvas.bigFont.drawChars(graphics, this.title, 240, 45, 17);
        }
        switch (this.state) {
            case 2:
            case 7:
            case 0: {
                graphics.setClip(this.textLeft, this.textTop, this.textWidth, this.textHeight);
                if (this.paged) {
                    this.font.drawLines(graphics, this.text, this.lines, this.textLeft, this.textTop + this.font.lineGap - this.scrollOffset % (this.font.lineHeight + this.font.lineGap), this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 1);
                }
                else {
                    this.font.drawText(graphics, this.text, this.textLeft, this.textTop + this.font.lineGap, this.textWidth, this.textHeight, 3);
                }
                graphics.setClip(0, 0, 480, 800);
                break;
            }
            case 1: {
                graphics.setClip(this.textLeft, this.textTop, this.textWidth, this.textHeight);
                if (this.paged) {
                    this.font.drawLines(graphics, this.text, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.font.lineHeight + this.font.lineGap), this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 1);
                }
                else {
                    this.font.drawText(graphics, this.text, this.textLeft, this.textTop, this.textWidth, this.textHeight / 2, 3);
                }
                int y = 0;
                int x = 0;
                if (this.cursor == 0) {
                    y = this.textTop + this.textHeight / 2;
                    x = 240 - this.font.charsWidth(GameCanvas.strings[25].toCharArray()) / 2 - this.app.iconSprite.frameWidth(0) * 2;
                }
                else {
                    y = this.textTop + this.textHeight / 2 + this.font.lineHeight + 8;
                    x = 240 - this.font.charsWidth(GameCanvas.strings[26].toCharArray()) / 2 - this.app.iconSprite.frameWidth(0) * 2;
                }
                graphics.setClip(0, 0, 480, 800);
                graphics.setColor(16750848);
                graphics.fillRect(0, y - 1, 480, this.font.lineHeight + 2 + 10);
                graphics.setClip(this.textLeft, this.textTop, this.textWidth, this.textHeight);
                this.app.iconSprite.drawFrame(graphics, 0, System.currentTimeMillis(), x, y + this.app.iconSprite.frameHeight(0) / 2, 0, true);
                this.font.drawString(graphics, GameCanvas.strings[25], 240, this.textTop + this.textHeight / 2, 17);
                this.font.drawString(graphics, GameCanvas.strings[26], 240, this.textTop + this.textHeight / 2 + this.font.lineHeight + 8, 17);
                graphics.setClip(0, 0, 480, 800);
                break;
            }
            case 3: {
                this.font.drawText(graphics, this.text, this.textLeft, this.textTop, this.textWidth, this.textHeight, 17);
                graphics.drawRect(4, this.footerY, 471, 15);
                GameCanvas.keyQueue.textBuffer = this.input;
                this.font.drawStringInBox(graphics, GameCanvas.keyQueue.textBuffer.toString(), 4, this.footerY, 472, 16, 3);
                break;
            }
            case 5: {
                this.paintInputPanes(graphics);
                break;
            }
            case 6: {
                if (this.frameCount % 20 > 10) {
                    this.font.drawText(graphics, this.text, 0, 400, 480, 400, 3);
                }
                ++this.frameCount;
                break;
            }
            case 8: {
                graphics.setClip(this.textLeft, this.textTop, this.textWidth, this.textHeight);
                if (this.paged) {
                    this.font.drawLines(graphics, this.text, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.font.lineHeight + this.font.lineGap), this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 1);
                }
                else {
                    this.font.drawText(graphics, this.text, this.textLeft, this.textTop, this.textWidth, this.textHeight, 3);
                }
                graphics.setClip(0, 0, 480, 800);
                this.font.drawString(graphics, GameCanvas.strings[46], 240, 800 - this.font.lineHeight - this.font.lineGap, 17);
                break;
            }
            case 9: {
                graphics.setClip(this.textLeft, this.textTop, this.textWidth, this.textHeight);
                if (this.paged) {
                    this.font.drawLines(graphics, this.text, this.lines, this.textLeft, this.textTop - this.scrollOffset % (this.font.lineHeight + this.font.lineGap), this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 1);
                }
                else {
                    this.font.drawText(graphics, this.text, this.textLeft, this.textTop, this.textWidth, this.textHeight, 3);
                }
                graphics.setClip(0, 0, 480, 800);
                this.scrollSmall();
                break;
            }
        }
        if (this.state != 9) {
            this.paintShade(graphics);
        }
        if (this.state != 1) {
            GameCanvas.paintButtons(graphics, this.keyFlags);
        }
    }
    
    // Draws the triangular scroll indicators above and below the text area.
    private void paintShade(final Graphics graphics) {
        if (this.paged) {
            graphics.setColor(16750848);
            for (int i = 0; i < this.shadeDepth; ++i) {
                final int lineWidth = this.shadeSpan - 2 * i;
                final int x = 480 - lineWidth >> 1;
                if (this.scrollOffset + 2 < (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
                    graphics.drawLine(x, this.bottom - this.shadeDepth + i, x + lineWidth - 1, this.bottom - this.shadeDepth + i);
                }
                if (this.scrollOffset - 2 >= 0) {
                    graphics.drawLine(x, this.top + this.shadeDepth - i - 1, x + lineWidth - 1, this.top + this.shadeDepth - i - 1);
                }
            }
        }
    }
    
    private void paintInputPanes(final Graphics graphics) {
        this.font.drawText(graphics, this.text, this.textLeft, this.textTop - 133, this.textWidth, this.textHeight, 17);
        graphics.drawRect(4, this.footerY - 133, 471, 15);
        if (this.editingFirst) {
            GameCanvas.keyQueue.textBuffer = this.input;
        }
        this.font.drawStringInBox(graphics, this.input.toString(), 4, this.footerY - 133, 472, 16, 3);
        if (!this.editingFirst) {
            GameCanvas.paintBlackScreen(graphics);
        }
        this.font.drawText(graphics, this.bottomText, this.textLeft, this.textTop + 133, this.textWidth, this.textHeight, 17);
        graphics.drawRect(4, this.footerY + 133, 471, 15);
        if (!this.editingFirst) {
            GameCanvas.keyQueue.textBuffer = this.secondInput;
        }
        // The second field is shown masked.
        String s = "";
        for (int i = 0; i < this.secondInput.length(); ++i) {
            s = s + "X";
        }
        this.font.drawStringInBox(graphics, s, 4, this.footerY + 133, 472, 16, 3);
        if (this.editingFirst) {
            GameCanvas.paintBlackScreen(graphics);
        }
    }
    
    public static int runModal(final int state, final int background, final char[] text, final char[] title, final Font font, final GameCanvas app, final int keyFlags) {
        GameCanvas.dialog = new ReaderScreen(state, background, text, title, font, app, keyFlags);
        GameCanvas.dialog.runLoop();
        final int selection = GameCanvas.dialog.selection;
        GameCanvas.dialog = null;
        System.gc();
        return selection;
    }
    
    private void update() {
        if (GameCanvas.isWider(this.app.getWidth(), this.app.getHeight())) {
            if (GameCanvas.screenState == 1 || GameCanvas.screenState == 0) {
                GameCanvas.stopMusic();
                GameCanvas.pendingMenuSwitch = true;
            }
            return;
        }
        this.pollEvents();
        if (this.state == 6 && System.currentTimeMillis() - this.lastTick > 5000L) {
            this.running = false;
        }
        this.drainKeys();
        if (GameCanvas.pendingMenuSwitch) {
            this.app.playMusic(GameCanvas.menuMidi, -1);
            GameCanvas.pendingMenuSwitch = false;
        }
        if (this.paged) {
            if (ReaderScreen.pendingScroll == 1) {
                this.pageUp();
            }
            else if (ReaderScreen.pendingScroll == 2) {
                this.pageDown();
            }
        }
        switch (this.state) {
            case 3:
            case 5: {
                final int minLength = this.editingFirst ? 2 : 4;
                if (GameCanvas.keyQueue.textBuffer.length() == 0) {
                    this.keyFlags = 4;
                    break;
                }
                if (GameCanvas.keyQueue.textBuffer.length() < minLength) {
                    this.keyFlags = 8;
                    break;
                }
                if (GameCanvas.keyQueue.textBuffer.length() >= minLength) {
                    this.keyFlags = 9;
                    break;
                }
                break;
            }
        }
    }
    
    private void pollEvents() {
        if (GameCanvas.pointerQueue == null) {
            return;
        }
        while (GameCanvas.pointerQueue.hasEvents) {
            GameCanvas.pointerQueue.poll();
            switch (GameCanvas.pointerQueue.eventType) {
                case 0: {
                    System.out.println("===========");
                    this.app.selectObject(GameCanvas.pointerQueue.pointerX, GameCanvas.pointerQueue.pointerY, false, (byte)2);
                    this.cursor = GameCanvas.selectedObject[4] - 60;
                    GameCanvas.lastPointerY = GameCanvas.pointerQueue.pointerY;
                    GameCanvas.pointerQueue.pointerX = -1;
                    GameCanvas.pointerQueue.pointerY = -1;
                    continue;
                }
                case 1: {
                    if (ReaderScreen.dragCount < 8) {
                        this.app.selectObject(GameCanvas.pointerQueue.pointerX, GameCanvas.pointerQueue.pointerY, false, (byte)2);
                        this.sendPending();
                    }
                    GameCanvas.pointerQueue.eventType = -1;
                    GameCanvas.lastPointerY = GameCanvas.pointerQueue.pointerY;
                    GameCanvas.pointerQueue.pointerX = -1;
                    GameCanvas.pointerQueue.pointerY = -1;
                    ReaderScreen.dragCount = 0;
                    continue;
                }
                case 2: {
                    if (GameCanvas.pointerQueue.pointerY > GameCanvas.lastPointerY) {
                        this.app.selectObject(GameCanvas.pointerQueue.pointerX, GameCanvas.pointerQueue.pointerY, true, (byte)1);
                    }
                    else if (GameCanvas.pointerQueue.pointerY < GameCanvas.lastPointerY) {
                        this.app.selectObject(GameCanvas.pointerQueue.pointerX, GameCanvas.pointerQueue.pointerY, true, (byte)0);
                    }
                    this.sendPending();
                    GameCanvas.pointerQueue.eventType = -1;
                    GameCanvas.lastPointerY = GameCanvas.pointerQueue.pointerY;
                    GameCanvas.pointerQueue.pointerX = -1;
                    GameCanvas.pointerQueue.pointerY = -1;
                    ++ReaderScreen.dragCount;
                    continue;
                }
            }
        }
    }
    
    private void sendPending() {
        if (GameCanvas.selectedObject[4] != -1) {
            final int command = GameCanvas.selectedObject[4];
            GameCanvas.selectedObject[4] = -1;
            this.app.handleCommand(command, GameCanvas.selectedObject[6], GameCanvas.selectedObject[7], GameCanvas.selectedObject[8], GameCanvas.selectedObject[9], GameCanvas.selectedObject[10]);
        }
    }
    
    // Handles queued key presses; leaving the labelled block closes the screen.
    private void drainKeys() {
        if (GameCanvas.keyQueue == null) {
            return;
        }
        while (GameCanvas.keyQueue.hasEvents) {
            ReaderScreen.pendingScroll = -1;
            final char key = GameCanvas.keyQueue.poll();
            closeScreen: {
                switch (GameCanvas.keyQueue.eventType) {
                    case 1: {
                        ReaderScreen.pendingScroll = -1;
                        continue;
                    }
                    case 0: {
                        switch (key) {
                            default: {
                                continue;
                            }
                            case '\u0000': {
                                switch (this.state) {
                                    case 0:
                                    case 3:
                                    case 9: {
                                        if ((this.keyFlags & 0x1) == 0x1) {
                                            break;
                                        }
                                        continue;
                                    }
                                    case 5: {
                                        if ((this.keyFlags & 0x1) == 0x1 && this.editingFirst) {
                                            this.editingFirst = false;
                                            GameCanvas.keyQueue.textBuffer.toString();
                                            GameCanvas.keyQueue.textBuffer = new StringBuffer();
                                            continue;
                                        }
                                        if ((this.keyFlags & 0x1) == 0x1 && !this.editingFirst) {
                                            GameCanvas.keyQueue.textBuffer.toString();
                                            break;
                                        }
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                                break;
                            }
                            case '\u0005':
                            case '2': {
                                switch (this.state) {
                                    case 1: {
                                        this.cursor = 0;
                                        continue;
                                    }
                                    case 5: {
                                        if (!this.editingFirst) {
                                            this.editingFirst = true;
                                            continue;
                                        }
                                        continue;
                                    }
                                    default: {
                                        if (!this.paged) {
                                            continue;
                                        }
                                        ReaderScreen.pendingScroll = 1;
                                        this.pageUp();
                                        continue;
                                    }
                                }
                            }
                            case '\u0006':
                            case '8': {
                                switch (this.state) {
                                    case 1: {
                                        this.cursor = 1;
                                        continue;
                                    }
                                    case 5: {
                                        if ((this.keyFlags & 0x1) == 0x1 && this.editingFirst) {
                                            this.editingFirst = false;
                                            GameCanvas.keyQueue.textBuffer.toString();
                                            GameCanvas.keyQueue.textBuffer = new StringBuffer();
                                            continue;
                                        }
                                        continue;
                                    }
                                    default: {
                                        if (!this.paged) {
                                            continue;
                                        }
                                        ReaderScreen.pendingScroll = 2;
                                        this.pageDown();
                                        continue;
                                    }
                                }
                            }
                            case '\u0001': {
                                switch (this.state) {
                                    case 5: {
                                        this.backspace(true);
                                        continue;
                                    }
                                    case 3: {
                                        this.backspace(false);
                                        continue;
                                    }
                                    case 0:
                                    case 9: {
                                        if ((this.keyFlags & 0x4) == 0x4) {
                                            this.running = false;
                                            continue;
                                        }
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case '\t': {
                                switch (this.state) {
                                    case 5: {
                                        this.backspace(true);
                                        continue;
                                    }
                                    case 3: {
                                        this.backspace(false);
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case '\u0002':
                            case '5': {
                                switch (this.state) {
                                    default: {
                                        continue;
                                    }
                                    case 5: {
                                        if ((this.keyFlags & 0x1) == 0x1 && this.editingFirst) {
                                            this.editingFirst = false;
                                            GameCanvas.keyQueue.textBuffer.toString();
                                            GameCanvas.keyQueue.textBuffer = new StringBuffer();
                                            continue;
                                        }
                                        if ((this.keyFlags & 0x1) == 0x1 && !this.editingFirst) {
                                            GameCanvas.keyQueue.textBuffer.toString();
                                            break closeScreen;
                                        }
                                        continue;
                                    }
                                    case 6:
                                    case 7: {
                                        break;
                                    }
                                    case 1: {
                                        this.selection = ((this.cursor == 0) ? 1 : 2);
                                        break;
                                    }
                                    case 0:
                                    case 3:
                                    case 8:
                                    case 9: {
                                        if ((this.keyFlags & 0x1) == 0x1) {
                                            break;
                                        }
                                        continue;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
            this.running = false;
        }
        GameCanvas.keyQueue.eventType = -100;
    }
    
    private void backspace(final boolean allowFieldSwitch) {
        if (GameCanvas.keyQueue.textBuffer.length() > 0) {
            GameCanvas.keyQueue.textBuffer.deleteCharAt(GameCanvas.keyQueue.textBuffer.length() - 1);
        }
        else {
            if (!allowFieldSwitch || this.editingFirst) {
                this.running = false;
                return;
            }
            this.editingFirst = true;
        }
    }
    
    private void scrollSmall() {
        this.scrollOffset += 8;
        if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
            this.scrollOffset = (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap);
        }
    }
    
    public final void pageDown() {
        this.scrollOffset += 32;
        ReaderScreen.pendingScroll = -1;
        if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
            this.scrollOffset = (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap);
        }
    }
    
    public final void pageUp() {
        this.scrollOffset -= 32;
        ReaderScreen.pendingScroll = -1;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
    
    // Runs updates in fixed 80 ms steps until the screen is closed.
    private void runLoop() {
        GameCanvas.keyQueue.reset();
        GameCanvas.lastTick = System.currentTimeMillis();
        GameCanvas.accumulatedTime = 0;
        this.running = true;
        while (this.running && GameCanvas.running) {
            GameCanvas.frameReady = false;
            int accumulated = (int)(GameCanvas.accumulatedTime + GameCanvas.elapsedFrameTime());
            while (true) {
                GameCanvas.accumulatedTime = accumulated;
                if (GameCanvas.accumulatedTime <= GameCanvas.FRAME_MS || !this.running) {
                    break;
                }
                GameCanvas.frameReady = true;
                this.update();
                accumulated = (int)(GameCanvas.accumulatedTime - GameCanvas.FRAME_MS);
            }
            if (GameCanvas.frameReady) {
                this.app.repaint();
                this.app.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        GameCanvas.keyQueue.reset();
        GameCanvas.pointerQueue.reset();
        GameCanvas.clearObjects();
        if (this.app.menu != null) {
            this.app.menu.refresh();
        }
    }
    
    static {
        ReaderScreen.pendingScroll = -1;
        ReaderScreen.dragCount = 0;
    }
}
