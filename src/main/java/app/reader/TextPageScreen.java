package app.reader;

import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////
//// TextPageScreen.java
//// Modal text page screen. Depending on the mode it shows scrolling
//// text, a two-choice prompt, one or two input fields, a blinking
//// message or an automatically scrolling page.
/////////////////////////////////////////////////////////////
public final class TextPageScreen {

  // result returned to the caller
  public int selection = 0;
  public GameCanvas canvas;

  /////////////////////////////////////////
  // mode of the screen:
  //   0, 2, 7 : text page
  //   1       : text page with two choices
  //   3       : single input field
  //   5       : two input fields, the second one masked
  //   6       : blinking message, closes after five seconds
  //   8       : text page with a footer line
  //   9       : automatically scrolling text page
  /////////////////////////////////////////
  public int mode = 0;

  /////////////////////////////////////////
  // kind of the text page screen (layout and background):
  //   0 : full screen, 1 : dialog, 2 : dialog with input field, 3 : framed
  /////////////////////////////////////////
  public int kind = 0;

  ///////////////////////////////////////////
  // text related parameters
  ///////////////////////////////////////////
  // text renderer, used to draw the string
  public TextRenderer font;
  // text needed to write
  public char[] text = new char[0];
  public char[] text2 = new char[0];
  // input buffers of the first and the second input field
  public StringBuffer textInput = new StringBuffer();
  public StringBuffer passwordInput = new StringBuffer();
  // text confirmed in modes 3 and 5: [0] the first input field, [1] the second; static so that the
  // caller reads it after show returns, where a confirm gives 1 and a cancel 0
  public static String[] enteredText = new String[2];
  // line table of the text
  public short lineTable[][];
  // title of the text page
  public char message[] = new char[0];
  // position to draw the text
  public int offsetX = 0, offsetY = 0, width = 0, height = 0, top = 0, bottom = 0;
  public int arrowWidth = 0, arrowHeight = 0;

  // calculated dialog text rect position.
  public int textX = 0, textY = 0, textWidth = 0, textHeight = 0, inputY = 0;
  ///////////////////////////////////////////

  // store the pending scroll direction.
  public static int pendingScroll = -1;

  public boolean scroll = false;

  // parameter for scrolling application
  public int scrollPos = 0;
  // number of text lines that fit into the text rect
  public int visibleLines = 0;

  // soft key flags
  public int flags;

  // true while the first input field is edited
  private boolean editingFirst = true;

  // focused choice (0 = first, 1 = second)
  public int cursor = 0;

  // time the screen was opened
  public long openTime = -1L;

  // blink counter of the message screen
  public int blinkCount = 11;

  // number of drag events since the last pointer release
  public static int dragCount = 0;

  private boolean running;

  ///////////////////////////////////////////
  //// TextPageScreen constructor
  ///////////////////////////////////////////
  private TextPageScreen(int mode, int kind, char[] text, char[] message, TextRenderer font, GameCanvas canvas, int flags) {
    init(mode, kind, text, new char[0], message, font, canvas, flags);
  }

  private void init(int mode, int kind, char[] text, char[] text2,
    char[] message, TextRenderer font, GameCanvas canvas, int flags) {
    blinkCount = 0;
    openTime = System.currentTimeMillis();
    this.mode = mode;
    this.kind = kind;
    this.text = text;
    this.text2 = text2;
    this.message = message;
    this.flags = (byte) flags;

    this.font = font;

    this.canvas = canvas;

    scroll = false;

    switch (kind) {
    case 0:
      offsetX = 0;
      offsetY = 0;
      break;
    case 1:
    case 2:
      offsetX = 0;
      offsetY = 40;
      break;
    }

    // compute width, height of the screen.
    width = 240 - (offsetX << 1);
    height = 400 - offsetY - 29;
    top = offsetY + 2;
    bottom = (offsetY + height) - 2;

    // size of the scroll arrow
    arrowHeight = 12;
    arrowWidth = (arrowHeight) << 1;

    // text rect
    textX = offsetX + 2;
    textY = top + arrowHeight + 2;
    textWidth = width - 4;
    textHeight = height - 4 - ((arrowHeight) << 1) - 4;

    // row table of the text, used for drawing and scrolling
    lineTable = font.splitLines(text, textWidth);

    // compute height of the text block.
    int textBlockHeight = lineTable.length * (font.lineHeight + font.lineSpacing) - font.lineSpacing;

    pendingScroll = -1;

    // check see this text need to scroll.
    if (textBlockHeight > textHeight) {
      scroll = true;
    }

    visibleLines = textHeight / (font.lineHeight + font.lineSpacing);

    switch (kind) {
    case 2:
      // center the text and place the input field below it
      textY += (textHeight - textBlockHeight - 16 - 8) >> 1;
      inputY = textY + textBlockHeight + 8;
      break;
    }

    cursor = 0;

    GameCanvas.clearTouchAreas();

    switch (mode) {

    case 0:
      GameCanvas.addTouchArea(120, 400 - GameCanvas.softKeyHeight, 120, GameCanvas.softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
      break;

    case 1:
      GameCanvas.addTouchArea(0, textY + textHeight / 2, 240, font.lineHeight + font.lineSpacing, 60, 1, -1, -1, -1, -1, -1);
      GameCanvas.addTouchArea(0, textY + textHeight / 2 + font.lineHeight + 8, 240, font.lineHeight + font.lineSpacing, 61, 1, -1, -1, -1, -1, -1);
      break;

    case 2:
      GameCanvas.addTouchArea(120, 400 - GameCanvas.softKeyHeight, 120, GameCanvas.softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
      break;

    case 3:
      GameCanvas.addTouchArea(120, 400 - GameCanvas.softKeyHeight, 120, GameCanvas.softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
      break;

    case 5:
      GameCanvas.addTouchArea(120, 400 - GameCanvas.softKeyHeight, 120, GameCanvas.softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
      break;

    case 6:
      GameCanvas.addTouchArea(0, 0, 240, 400, 2, 1, -1, -1, -1, -1, -1);
      break;

    case 8:
      GameCanvas.addTouchArea(0, 0, 240, 400, 2, 1, -1, -1, -1, -1, -1);
      break;

    case 9:
      GameCanvas.addTouchArea(160, 400 - GameCanvas.softKeyHeight, 80, GameCanvas.softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
      break;
    }

    // touch areas of the scroll arrows
    if (scroll) {
      GameCanvas.addTouchArea(textX, textY, textWidth, textHeight, 31, 1, -1, -1, -1, -1, 0);
      GameCanvas.addTouchArea(textX, textY, textWidth, textHeight, 32, 1, -1, -1, -1, -1, 1);
    }

  }

  ///////////////////////////////////////////
  // Draw the text page.
  // Parameters:
  //   g : graphics to draw on.
  ///////////////////////////////////////////
  public final void paint(Graphics g) {

    // clear the graphics first
    g.setClip(0, 0, 240, 400);

    if (GameCanvas.isLandscape(canvas.getWidth(), canvas.getHeight())) {
      g.setColor(0);
      g.setClip(0, 0, 400, 240);
      g.fillRect(0, 0, 400, 240);
      g.setColor(0xffffff);
      g.drawString("This game does not support LandScape mode.", 0, 0, 0);
    }
    else {
      // draw background of the screen.
      switch (kind) {
      case 0:
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 400);
        break;

      case 3:
        g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
        canvas.borderAnimation.drawFrame(g, 0, System.currentTimeMillis(), 120, 0, 0, true);
        canvas.borderAnimation.drawFrame(g, 1, System.currentTimeMillis(), 120, 400, 0, true);
        break;

      default:
        GameCanvas.drawBackground(g);
        break;
      }

      // draw screen title
      if (message != null && message.length > 0) {
        GameCanvas.titleFont.drawChars(g, message, 120, 0, 17);
      }

      // draw main text
      switch (mode) {

      case 0:
      case 2:
      case 7:
        // adjust the clipping region of the screen
        g.setClip(textX, textY, textWidth, textHeight);

        if (scroll) {
          // show the visible part of the text, shifted by the scroll position
          font.drawLines(
            g, text, lineTable, textX, textY + font.lineSpacing - scrollPos %
            (font.lineHeight +
            font.lineSpacing), textWidth, 1, scrollPos / (font.lineHeight + font.lineSpacing),
            visibleLines + 1);
        }
        else {
          font.drawTextBox(g, text, textX, textY + font.lineSpacing, textWidth, textHeight, 3);
        }

        g.setClip(0, 0, 240, 400);
        break;

      case 1:
        // adjust the clipping region of the screen
        g.setClip(textX, textY, textWidth, textHeight);

        if (scroll) {
          // show the visible part of the text, shifted by the scroll position
          font.drawLines(
            g, text, lineTable, textX, textY - scrollPos %
            (font.lineHeight +
            font.lineSpacing), textWidth, 1, scrollPos / (font.lineHeight + font.lineSpacing),
            visibleLines + 1);
        }
        else {
          font.drawTextBox(g, text, textX, textY, textWidth, textHeight / 2, 3);
        }

        // draw up/down choices
        int focusY = 0;
        int focusX = 0;

        if (cursor == 0) {
          focusY = textY + textHeight / 2;
          focusX = 120 -
            font.stringWidth(GameCanvas.texts[25].toCharArray()) / 2 -
            canvas.focusAnimation.getFrameWidth(0) * 2;
        }
        else {
          focusY = textY + textHeight / 2 + font.lineHeight + 8;
          focusX = 120 -
            font.stringWidth(GameCanvas.texts[26].toCharArray()) / 2 -
            canvas.focusAnimation.getFrameWidth(0) * 2;
        }

        g.setClip(0, 0, 240, 400);
        g.setColor(0xff9900);
        g.fillRect(0, focusY - 1, 240, font.lineHeight + 2 + 4);
        g.setClip(textX, textY, textWidth, textHeight);
        canvas.focusAnimation.drawFrame(g, 0, System.currentTimeMillis(),
          focusX, focusY + canvas.focusAnimation.getFrameHeight(0) / 2,
          0, true);
        font.drawString(g, GameCanvas.texts[25], 120, textY + textHeight / 2, 17);
        font.drawString(g, GameCanvas.texts[26], 120, textY + textHeight / 2 + font.lineHeight + 8, 17);
        g.setClip(0, 0, 240, 400);
        break;

      case 3:

        // draw dialog text.
        font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 17);

        // draw string need to input
        g.drawRect(4, inputY, 231, 15);
        GameCanvas.keyQueue.inputText = textInput;
        font.drawStringBox(g, GameCanvas.keyQueue.inputText.toString(), 4, inputY, 232, 16, 3);

        break;

      case 5:
        drawCredentialFields(g);
        break;

      case 6:
        // blink the message
        if (blinkCount % 20 > 10) {
          font.drawTextBox(g, text, 0, 200, 240, 200, 3);
        }

        blinkCount++;
        break;

      case 8:

        // adjust the clipping region of the screen
        g.setClip(textX, textY, textWidth, textHeight);

        if (scroll) {
          // show the visible part of the text, shifted by the scroll position
          font.drawLines(
            g, text, lineTable, textX, textY - scrollPos %
            (font.lineHeight +
            font.lineSpacing), textWidth, 1, scrollPos / (font.lineHeight + font.lineSpacing),
            visibleLines + 1);
        }
        else {
          font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 3);
        }

        g.setClip(0, 0, 240, 400);

        // draw the footer line
        font.drawString(g, GameCanvas.texts[46], 120, 400 - font.lineHeight - font.lineSpacing, 17);

        break;

      case 9:
        g.setClip(textX, textY, textWidth, textHeight);

        if (scroll) {
          // show the visible part of the text, shifted by the scroll position
          font.drawLines(
            g, text, lineTable, textX, textY - scrollPos %
            (font.lineHeight +
            font.lineSpacing), textWidth, 1, scrollPos / (font.lineHeight + font.lineSpacing),
            visibleLines + 1);
        }
        else {
          font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 3);
        }

        g.setClip(0, 0, 240, 400);
        scrollDown();
        break;
      }

      // the auto scrolling page has no scroll arrows
      if (mode != 9) {
        drawScrollIndicators(g);
      }

      if (mode != 1) {
        GameCanvas.drawSoftKeys(g, flags);
      }
    }
  }

  ///////////////////////////////////////////
  // Draw arrow to indicate the scrollable items.
  // Parameters:
  //   g : graphics to draw on.
  ///////////////////////////////////////////
  private void drawScrollIndicators(Graphics g) {

    // check see this text need to scroll.
    if (scroll) {
      g.setColor(0xff9900);

      for (int j = 0; j < arrowHeight; j++) {

        int lineWidth = arrowWidth - (j << 1);

        int x = (240 - lineWidth) >> 1;

        if (scrollPos + 2 < (lineTable.length - visibleLines) * (font.lineHeight + font.lineSpacing)) {
          g.drawLine(x, bottom - arrowHeight + j, x + lineWidth - 1, bottom - arrowHeight + j);
        }

        if (scrollPos - 2 >= 0) {
          g.drawLine(x, top + arrowHeight - j - 1, x + lineWidth - 1, top + arrowHeight - j - 1);
        }
      }
    }
  }

  ///////////////////////////////////////////
  // Draw the two input fields; the second one is masked.
  // Parameters:
  //   g : graphics to draw on.
  ///////////////////////////////////////////
  private void drawCredentialFields(Graphics g) {
    font.drawTextBox(g, text, textX, textY - 66, textWidth, textHeight, 17);
    g.drawRect(4, inputY - 66, 231, 15);
    if (editingFirst) {
      GameCanvas.keyQueue.inputText = textInput;
    }
    font.drawStringBox(g, textInput.toString(), 4, inputY - 66, 232, 16, 3);
    if (!editingFirst) {
      GameCanvas.drawInputMarker(g);
    }
    font.drawTextBox(g, text2, textX, textY + 66, textWidth, textHeight, 17);
    g.drawRect(4, inputY + 66, 231, 15);
    if (!editingFirst) {
      GameCanvas.keyQueue.inputText = passwordInput;
    }
    String masked = "";
    for (int i = 0; i < passwordInput.length(); i++) {
      masked = new StringBuffer().append(masked).append("X").toString();
    }
    font.drawStringBox(g, masked, 4, inputY + 66, 232, 16, 3);
    if (editingFirst) {
      GameCanvas.drawInputMarker(g);
    }
  }

  ///////////////////////////////////////////
  // text page operation, runs the screen until it is closed
  // and returns the selection.
  ///////////////////////////////////////////
  public static int show(int mode, int kind, char[] text, char[] message, TextRenderer font, GameCanvas canvas, int flags) {
    GameCanvas.activeTextPage = new TextPageScreen(mode, kind, text, message, font, canvas, flags);
    GameCanvas.activeTextPage.runLoop();
    int result = GameCanvas.activeTextPage.selection;
    GameCanvas.activeTextPage = null;
    System.gc();
    return result;
  }

  /////////////////////////////////////////
  // the main frame update function for the text page screen.
  /////////////////////////////////////////
  private void tick() {
    if (GameCanvas.isLandscape(canvas.getWidth(), canvas.getHeight())) {
      if (GameCanvas.keyState == 1 || GameCanvas.keyState == 0) {
        GameCanvas.releaseKeys();
        GameCanvas.repaintRequested = true;
      }
    }
    else {
      // do pointer events first
      handlePointerEvents();

      // the message screen closes itself after five seconds
      if (mode == 6 && (System.currentTimeMillis() - openTime) > 5000L) {
        running = false;
      }

      handleKeyEvents();

      // repaint request
      if (GameCanvas.repaintRequested) {
        canvas.refresh(GameCanvas.screenId, -1);
        GameCanvas.repaintRequested = false;
      }

      // textpage screen special operation
      if (scroll) {

        // key pressed down and up
        if (pendingScroll == 1) {
          // do content scrolling.
          pageUp();
        }
        else if (pendingScroll == 2) {
          // do content scrolling.
          pageDown();
        }
      }

      // update the soft keys of the input screens
      switch (mode) {

      case 3:
      case 5:
        int minLength = editingFirst ? 2 : 4;

        if (GameCanvas.keyQueue.inputText.length() == 0) {
          flags = 4;
        }
        else if (GameCanvas.keyQueue.inputText.length() < minLength) {
          flags = 8;
        }
        else if (GameCanvas.keyQueue.inputText.length() >= minLength) {
          flags = 9;
        }
        break;
      }
    }
  }

  private void handlePointerEvents() {

    if (GameCanvas.pointerQueue == null) {
      return;
    }

    while (GameCanvas.pointerQueue.hasEvents) {

      // get event from event queue.
      GameCanvas.pointerQueue.poll();

      switch (GameCanvas.pointerQueue.eventType) {

      case 0: // pointer press
        System.out.println("===========");
        canvas.handlePointer(GameCanvas.pointerQueue.x, GameCanvas.pointerQueue.y, false, (byte) 2);
        cursor = GameCanvas.pointerData[4] - 60;
        GameCanvas.lastPointerY = GameCanvas.pointerQueue.y;
        // clear the position.
        GameCanvas.pointerQueue.x = GameCanvas.pointerQueue.y = -1;
        break;

      case 1: // pointer release
        if (dragCount < 8) {
          canvas.handlePointer(GameCanvas.pointerQueue.x, GameCanvas.pointerQueue.y, false, (byte) 2);

          // check see there is any pending dispatch data, if have, we will try to process it.
          dispatchPending();
        }

        // clear the event and position.
        GameCanvas.pointerQueue.eventType = -1;
        GameCanvas.lastPointerY = GameCanvas.pointerQueue.y;
        GameCanvas.pointerQueue.x = GameCanvas.pointerQueue.y = -1;

        dragCount = 0;
        break;

      case 2: // pointer drag

        // dispatch the drag direction.
        if (GameCanvas.pointerQueue.y > GameCanvas.lastPointerY) {
          canvas.handlePointer(GameCanvas.pointerQueue.x, GameCanvas.pointerQueue.y, true, (byte) 1);
        }
        else if (GameCanvas.pointerQueue.y < GameCanvas.lastPointerY) {
          canvas.handlePointer(GameCanvas.pointerQueue.x, GameCanvas.pointerQueue.y, true, (byte) 0);
        }

        // check see there is any pending dispatch data, if have, we will try to process it.
        dispatchPending();

        // clear the event and position.
        GameCanvas.pointerQueue.eventType = -1;
        GameCanvas.lastPointerY = GameCanvas.pointerQueue.y;
        GameCanvas.pointerQueue.x = GameCanvas.pointerQueue.y = -1;

        // increase the drag repeat count
        dragCount += 1;

        break;
      }
    }
  }

  private void dispatchPending() {
    if (GameCanvas.pointerData[4] != -1) {
      int key = GameCanvas.pointerData[4];
      GameCanvas.pointerData[4] = -1;
      canvas.dispatchTouch(key,
        GameCanvas.pointerData[6],
        GameCanvas.pointerData[7],
        GameCanvas.pointerData[8],
        GameCanvas.pointerData[9],
        GameCanvas.pointerData[10]);
    }
  }

  ///////////////////////////////////////////
  // key tick operation.
  ///////////////////////////////////////////
  private void handleKeyEvents() {

    if (GameCanvas.keyQueue == null) {
      return;
    }

    while (GameCanvas.keyQueue.hasEvents) {

      // scroll key up/down
      pendingScroll = -1;

      // Get an event from the queue and process it.
      char key = GameCanvas.keyQueue.poll();

      switch (GameCanvas.keyQueue.eventType) {
      case 0:
        switch (key) {
        case '\0':
          switch (mode) {
          case 0:
          case 2:
          case 3:
          case 9:
            if ((flags & 1) == 1) {
              if (mode == 3) {
                enteredText[0] = GameCanvas.keyQueue.inputText.toString();
                selection = 1;
              }
              running = false;
            }
            break;

          case 5:
            if ((flags & 1) == 1 && editingFirst) {
              // move on to the second input field
              editingFirst = false;
              enteredText[0] = GameCanvas.keyQueue.inputText.toString();
              GameCanvas.keyQueue.inputText = new StringBuffer();
            }
            else if ((flags & 1) == 1 && !editingFirst) {
              enteredText[1] = GameCanvas.keyQueue.inputText.toString();
              selection = 1;
              running = false;
            }
            break;
          }

          break;

        case '\u0001':
          switch (mode) {
          case 0:
          case 2:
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

        case '\u0002':
        case '5':

          switch (mode) {
          case 0:
          case 2:
          case 3:
          case 8:
          case 9:
            if ((flags & 1) == 1) {
              if (mode == 3) {
                enteredText[0] = GameCanvas.keyQueue.inputText.toString();
                selection = 1;
              }
              running = false;
            }
            break;

          case 1:
            selection = cursor == 0 ? 1 : 2;
            running = false;
            break;

          case 5:
            if ((flags & 1) == 1 && editingFirst) {
              // move on to the second input field
              editingFirst = false;
              enteredText[0] = GameCanvas.keyQueue.inputText.toString();
              GameCanvas.keyQueue.inputText = new StringBuffer();
            }
            else if ((flags & 1) == 1 && !editingFirst) {
              enteredText[1] = GameCanvas.keyQueue.inputText.toString();
              selection = 1;
              running = false;
            }
            break;

          case 6:
          case 7:
            running = false;
            break;
          }

          break;

        case '\u0005':
        case '2':

          switch (mode) {
          case 1:
            cursor = 0;
            break;

          case 5:
            if (!editingFirst) {
              editingFirst = true;
            }
            break;

          default:
            if (scroll) {
              pendingScroll = 1;
              pageUp();
            }
            break;
          }

          break;

        case '\u0006':
        case '8':
          switch (mode) {
          case 1:
            cursor = 1;
            break;

          case 5:
            if ((flags & 1) == 1 && editingFirst) {
              // move on to the second input field
              editingFirst = false;
              enteredText[0] = GameCanvas.keyQueue.inputText.toString();
              GameCanvas.keyQueue.inputText = new StringBuffer();
            }
            break;

          default:
            if (scroll) {
              pendingScroll = 2;
              pageDown();
            }
            break;
          }

          break;

        case '\t':
          switch (mode) {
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

    // only need to process one key.
    GameCanvas.keyQueue.eventType = -100;
  }

  ///////////////////////////////////////////
  // delete the last input char; with an empty field either go back
  // to the first input field or close the screen.
  ///////////////////////////////////////////
  private void deleteChar(boolean allowFieldSwitch) {
    if (GameCanvas.keyQueue.inputText.length() > 0) {
      GameCanvas.keyQueue.inputText.deleteCharAt(GameCanvas.keyQueue.inputText.length() - 1);
      return;
    }
    if (allowFieldSwitch && !editingFirst) {
      editingFirst = true;
      return;
    }
    running = false;
  }

  ///////////////////////////////////////////
  // scroll the screen down
  ///////////////////////////////////////////
  private void scrollDown() {
    scrollPos += 2;
    if (scrollPos >= (lineTable.length - visibleLines) * (font.lineHeight + font.lineSpacing)) {
      scrollPos = (lineTable.length - visibleLines) * (font.lineHeight + font.lineSpacing);
    }
  }

  ///////////////////////////////////////////
  // scroll the text page down
  ///////////////////////////////////////////
  public final void pageDown() {
    scrollPos += (2 << 4);
    pendingScroll = -1;
    if (scrollPos >= (lineTable.length - visibleLines) * (font.lineHeight + font.lineSpacing)) {
      scrollPos = (lineTable.length - visibleLines) * (font.lineHeight + font.lineSpacing);
    }
  }

  ///////////////////////////////////////////
  // scroll the text page up
  ///////////////////////////////////////////
  public final void pageUp() {
    scrollPos -= (2 << 4);
    pendingScroll = -1;
    if (scrollPos < 0) {
      scrollPos = 0;
    }
  }

  ///////////////////////////////////////////
  // the main loop function of the text page screen.
  ///////////////////////////////////////////
  private void runLoop() {

    GameCanvas.keyQueue.clear();

    GameCanvas.lastTickTime = System.currentTimeMillis();
    GameCanvas.elapsed = 0;

    running = true;

    // main loop, run until the screen is closed or the application quits.
    while (running && GameCanvas.appRunning) {

      // reset the repaint flag
      GameCanvas.repaintPending = false;

      GameCanvas.elapsed += GameCanvas.frameDelta();

      // update once for every 80 ms elapsed.
      while (GameCanvas.elapsed > GameCanvas.FRAME_MS &&
        running) {

        // set the repaint flag
        GameCanvas.repaintPending = true;

        // thread update.
        tick();

        // decrease the elapsed time for next loop update processing.
        GameCanvas.elapsed -= GameCanvas.FRAME_MS;
      }

      // the required repaint flag is set, we do repaint.
      if (GameCanvas.repaintPending) {
        // screen flush
        canvas.repaint();
        // synchronise all the repaintings that have been queued so far.
        canvas.serviceRepaints();
      }

      // process sleeping time here.
      try {
        // sleeping, release cpu for the system.
        Thread.sleep(5L);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // reset the input queues
    GameCanvas.keyQueue.clear();
    GameCanvas.pointerQueue.clear();

    // reset the touch areas
    GameCanvas.clearTouchAreas();

    // stop the input window.
    if (canvas.inputWindow != null) {
      canvas.inputWindow.close();
    }
  }
}
