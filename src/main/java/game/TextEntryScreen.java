package game;

import javax.microedition.lcdui.Graphics;

/**
 * Popup screen that shows text and takes key input.
 */
public final class TextEntryScreen
{
	public int				pendingCommand;
	// the text confirmed in screen types 3 and 5: [0] the first field, [1] the second; static so that
	// the caller reads it after show returns, where a confirm gives 1 and a cancel 0
	public static String[]	enteredText = new String[2];
	public GameCanvas		game;
	
	// text entry variables
	public int				screenType;
	public int				mode;
	public TextRenderer		font;
	
	public char[]			text = new char[0];                  // the string that we want to display
	public char[]			altText = new char[0];               // the label of the second input field
	public StringBuffer		input = new StringBuffer();          // the key input for string mode
	public StringBuffer		secondInput = new StringBuffer();    // the second input for edit mode
	public short[][]		lines;               // the string converted into lines
	
	// layout values
	public char[]			title = new char[0];
	public int				originX;
	public int				originY;
	public int				width;
	public int				height;
	public int				top;
	public int				bottom;
	public int				padding2;
	public int				padding;
	public int				left;
	public int				textTop;
	public int				textWidth;
	public int				textHeight;
	public int				optionY;
	
	// scroll bar variables
	public static int		scrollDirection = -1;
	public boolean			scrollable;
	public int				scrollOffset;
	public int				visibleLines;
	
	public int				flags;
	
	// true while the first input field is active
	private boolean			firstFieldActive = true;
	
	// misc variables
	public int				toggleState;
	public long				lastTime = -1L;
	public int				frameCounter = 11;
	
	private boolean			running;
	
	
	// constructor
	private TextEntryScreen(int screenType, int mode, char[] text, char[] title, TextRenderer font, GameCanvas game, int flags)
	{
		init(screenType, mode, text, new char[0], title, font, game, flags);
	}
	
	
	private void init(int screenType, int mode, char[] text, char[] altText, char[] title, TextRenderer font, GameCanvas game,
			int flags)
	{
		// misc variables
		frameCounter = 0;

		lastTime = System.currentTimeMillis();

		// text entry variables
		this.screenType = screenType;
		this.mode = mode;
		this.text = text;
		this.altText = altText;
		this.title = title;
		this.flags = (byte)flags;
		this.font = font;
		this.game = game;
		
		// layout values
		scrollable = false;
		
		switch(mode)
		{
			case 0:
				
				originX = 0;
				originY = 0;
				
			break;
			
			case 1:
				
				originX = 0;
				originY = 40;
				
			break;
			
			case 2:
				
				originX = 0;
				originY = 40;
				
			break;
		}
		
		width = 320 - (originX * 2);
		height = 240 - originY - 29;
		top = originY + 2;
		bottom = originY + height - 2;
		padding = 5;
		padding2 = padding * 2;
		left = originX + 2;
		textTop = top + padding + 2;
		textWidth = width - 4;
		textHeight = (height - 4 - (padding * 2)) - 4;
		
		lines = font.wrapText(text, textWidth);
		
		int textLinesH = lines.length * (font.charHeight + font.lineGap) - font.lineGap;
		
		// scroll variables
		scrollDirection = -1;
		
		if(textLinesH > textHeight)
		{
			scrollable = true;
		}
		
		visibleLines = textHeight / (font.charHeight + font.lineGap);
		
		switch(mode)
		{
			case 2:
				
				textTop += (textHeight - textLinesH - 16 - 8) >> 1;
				optionY = textTop + textLinesH + 8;
				
			break;
		}
	} // end init
	
	
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		
		switch(mode)
		{
			case 0:
				
				// always write black to the screen
				g.setColor(0xFF000000);
				g.fillRect(0, 0, 320, 240);
				
			break;
			
			case 3:
				
				g.drawImage(GameCanvas.splashImage, 0, 0, 0);
				
				game.splashAnim.drawAnimation(g, 0, System.currentTimeMillis(), 160, 0, 0, true);
				game.splashAnim.drawAnimation(g, 1, System.currentTimeMillis(), 160, 240, 0, true);
				
			break;
			
			default:
				
				GameCanvas.drawMenuBackground(g);
				
			break;
		}
		
		if(title != null && title.length > 0)
		{
			GameCanvas.largeFont.drawText(g, title, 160, 0, Graphics.TOP | Graphics.HCENTER);
		}
		
		switch(screenType)
		{
			case 0:
			case 1:
			case 2:
			case 7:
				
				// draw the text on it's own
				g.setClip(left, textTop, textWidth, textHeight);
				
				if(scrollable)
				{
					font.drawLines(g, text, lines, left, textTop + font.lineGap - (scrollOffset % (font.charHeight + font.lineGap)),
							textWidth, 1,
							scrollOffset / (font.charHeight + font.lineGap), visibleLines + 1);
				}
				else
				{
					font.drawTextBox(g, text, left, textTop + font.lineGap, textWidth, textHeight, 3);
				}
				
				g.setClip(0, 0, 320, 240);
				
			break;
			
			case 3:
				
				font.drawTextBox(g, text, left, textTop, textWidth, textHeight, 17);
				
				g.drawRect(4, optionY, 311, 15);
				
				GameCanvas.keyInput.buffer = input;
				
				font.drawStringBox(g, GameCanvas.keyInput.buffer.toString(), 4, optionY, 312, 16, 3);
				
			break;
			
			case 5:      // two input fields
				
				drawEditor(g);
				
			break;
			
			case 6:      // blinking text
				
				if((frameCounter % 20) > 10)
				{
					font.drawTextBox(g, text, 0, 120, 320, 120, 3);
				}
				
				++frameCounter;
				
			break;
			
			case 8:
				
				// draw the text on it's own
				g.setClip(left, textTop, textWidth, textHeight);
				
				if(scrollable)
				{
					font.drawLines(g, text, lines, left, textTop - (scrollOffset % (font.charHeight + font.lineGap)),
							textWidth, 1,
							scrollOffset / (font.charHeight + font.lineGap), visibleLines + 1);
				}
				else
				{
					font.drawTextBox(g, text, left, textTop, textWidth, textHeight, 3);
				}
				
				g.setClip(0, 0, 320, 240);
				font.drawText(g, GameCanvas.texts[96], 160,
						(240 - font.charHeight - font.lineGap), 17);
				
			break;
			
			case 9:
				
				// draw the text on it's own
				// scroll through all the text
				g.setClip(left, textTop, textWidth, textHeight);
				
				if(scrollable)
				{
					font.drawLines(g, text, lines, left, textTop - (scrollOffset % (font.charHeight + font.lineGap)),
							textWidth, 1,
							scrollOffset / (font.charHeight + font.lineGap), visibleLines + 1);
				}
				else
				{
					font.drawTextBox(g, text, left, textTop, textWidth, textHeight, 3);
				}
				
				g.setClip(0, 0, 320, 240);
				
				// scroll the text slowly
				scrollDown();
				
			break;
		}
		
		drawScrollBars(g);              // draw the scroll bars if needed
		GameCanvas.drawSoftKeys(g, flags);
	} // end paint
	
	
	private void drawScrollBars(Graphics g)
	{
		// if scrolling is needed, draw the top and bottom scroll buttons
		if(scrollable)
		{
			g.setColor(0xFF9000);
			
			int j, k;
			
			for(int i = 0; i < padding; i++)    // loop to create a triangular array
			{
				j = padding2 - (2 * i);
				k = (320 - j) >> 1;        // center the array in the middle of the screen horizontally
				
				if((scrollOffset + 2) < ((lines.length - visibleLines) * (font.charHeight + font.lineGap)))  // draw the scroll arrow at the bottom of the box only if there's more text to scroll
				{
					g.drawLine(k, bottom - padding + i, (k + j) - 1, bottom - padding + i);     // draw the lowest line, then go up from there
				}
				
				if((scrollOffset - 2) >= 0)                                       // draw the scroll arrow at the top of the box only if the text is not stuck at the top of the box
				{
					g.drawLine(k, top + padding - i - 1, (k + j) - 1, top + padding - i - 1);   // draw a line from left to right, then go down from there
				}
			}
		}
	}
	
	
	private void drawEditor(Graphics g)
	{
		font.drawTextBox(g, text, left, textTop - 40, textWidth, textHeight, 17);
		
		g.drawRect(4, optionY - 40, 311, 15);
		
		if(firstFieldActive)
		{
			GameCanvas.keyInput.buffer = input;
		}
		font.drawStringBox(g, input.toString(), 4, optionY - 40, 312, 16, 3);
		
		if(!firstFieldActive)
		{
			GameCanvas.clearScreen(g);
		}
		
		font.drawTextBox(g, altText, left, textTop + 40, textWidth, textHeight, 17);
		
		g.drawRect(4, optionY + 40, 311, 15);
		
		if(!firstFieldActive)
		{
			GameCanvas.keyInput.buffer = secondInput;
		}
		
		// mask the second field with X's instead of the real characters
		String maskedText = "";
		for(int i = 0; i < secondInput.length(); i++)
		{
			maskedText = maskedText + "X";
		}
		
		font.drawStringBox(g, maskedText, 4, optionY + 40, 312, 16, 3);
		
		if(firstFieldActive)
		{
			GameCanvas.clearScreen(g);
		}
	} // end drawEditor
	
	
	public static int show(int screenType, int mode, char[] text, char[] title, TextRenderer font, GameCanvas game, int flags)
	{
		GameCanvas.popup = new TextEntryScreen(screenType, mode, text, title, font, game, flags);
		GameCanvas.popup.runLoop();
		
		int returnVal = GameCanvas.popup.pendingCommand;
		
		GameCanvas.popup = null;
		
		System.gc();
		
		return returnVal;
	}
	
	
	private void update()
	{
		// close the blinking screen after 5 seconds
		if(screenType == 6 && (System.currentTimeMillis() - lastTime) > 5000L)
		{
			running = false;
		}
		
		processInput();
		
		// scroll the text
		if(scrollable)
		{
			if(scrollDirection == 1)
			{
				scrollUp();
			}
			else if(scrollDirection == 2)
			{
				scrollPageDown();
			}
		}
			
		switch(screenType)
		{
			case 3:
			case 5:
				
				int minLength = firstFieldActive ? 2 : 4;
				
				if(GameCanvas.keyInput.buffer.length() == 0)
				{
					flags = 4;
				}
				else if(GameCanvas.keyInput.buffer.length() < minLength)
				{
					flags = 8;
				}
				else if(GameCanvas.keyInput.buffer.length() >= minLength)
				{
					flags = 9;
				}
				
			break;
		}
	} // end update
	
	
	private void processInput()
	{
		if(GameCanvas.keyInput == null)          // no keys have been pushed at all
		{
			return;                              // no input
		}
		
		while(GameCanvas.keyInput.hasEvents)                  // process all key events in the buffer
		{
			scrollDirection = -1;
			
			// get the key event and remove it from the queue
			char keyCode = GameCanvas.keyInput.nextKey();
			
			switch(GameCanvas.keyInput.eventType)                     // the type of event that was found
			{
				case 1:
					
					scrollDirection = -1;                // stop scrolling the screen
					
				break;
				
				
				case 0:
					
					switch(keyCode)
					{
						case '\0':
							
							switch(screenType)
							{
								case 0:
								case 3:
								case 9:
									
									if((flags & 1) == 1)
									{
										if(screenType == 3)
										{
											enteredText[0] = GameCanvas.keyInput.buffer.toString();
											pendingCommand = 1;
										}
										running = false;
									}
									
								break;
								
								case 1:
									pendingCommand = 1;
									running = false;
									
								break;
								
								case 5:
									
									if(((flags & 1) == 1) && firstFieldActive)
									{
										// move on to the second input field
										firstFieldActive = false;
										enteredText[0] = GameCanvas.keyInput.buffer.toString();
										GameCanvas.keyInput.buffer = new StringBuffer();
									}
									else if(((flags & 1) == 1) && !firstFieldActive)
									{
										enteredText[1] = GameCanvas.keyInput.buffer.toString();
										pendingCommand = 1;
										running = false;
									}
									
								break;
							}
							
						break;
						
						
						case '\u0001':
							
							switch(screenType)
							{
								case 0:
								case 9:
									
									if((flags & 4) == 4)
									{
										running = false;
									}
									
								break;
								
								case 1:
									pendingCommand = 2;
									running = false;
									
								break;
								
								case 3:
									
									backspace(false);
									
								break;
								
								case 5:
									
									backspace(true);
									
								break;
							}
							
						break;
						
						
						case '\u0002':
						case '5':
							
							switch(screenType)
							{
								case 0:
								case 3:
								case 8:
								case 9:
									
									if((flags & 1) == 1)
									{
										if(screenType == 3)
										{
											enteredText[0] = GameCanvas.keyInput.buffer.toString();
											pendingCommand = 1;
										}
										running = false;
									}
									
								break;
								
								case 1:
									
									pendingCommand = (toggleState == 0) ? 1 : 2;
									running = false;
									
								break;
								
								case 5:
									
									if(((flags & 1) == 1) && firstFieldActive)
									{
										firstFieldActive = false;
										enteredText[0] = GameCanvas.keyInput.buffer.toString();
										GameCanvas.keyInput.buffer = new StringBuffer();
									}
									else if(((flags & 1) == 1) && !firstFieldActive)
									{
										enteredText[1] = GameCanvas.keyInput.buffer.toString();
										pendingCommand = 1;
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
							
							switch(screenType)
							{
								case 5:
									
									if(!firstFieldActive)
									{
										firstFieldActive = true;
									}
									
								break;
								
								default:
									
									if(scrollable)    // if scrolling is needed
									{
										scrollDirection = 1;  // -1 = not scrolling, 1 = up, 2 = down
										scrollUp();
									}
									
								break;
							}
							
						break;
						
						
						case '\u0006':
						case '8':
							
							switch(screenType)
							{
								case 5:
									
									if(((flags & 1) == 1) && firstFieldActive)
									{
										firstFieldActive = false;
										enteredText[0] = GameCanvas.keyInput.buffer.toString();
										GameCanvas.keyInput.buffer = new StringBuffer();
									}
									
								break;
								
								default:
									
									if(scrollable)    // if scrolling is needed
									{
										scrollDirection = 2;  // -1 = not scrolling, 1 = up, 2 = down
										scrollPageDown();
									}
									
								break;
							}
							
						break;
						
						
						case '\t':
							
							switch(screenType)
							{
								case 3:
									
									backspace(false);
									
								break;
								
								case 5:
									
									backspace(true);
									
								break;
							}
							
						break;
					}
					
				break;
			}
		}
		
		GameCanvas.keyInput.eventType = -100;  // clear the key event
	} // end processInput
	
	
	private void backspace(boolean twoFields)
	{
		if(GameCanvas.keyInput.buffer.length() > 0)
		{
			// delete the last character
			GameCanvas.keyInput.buffer.deleteCharAt(GameCanvas.keyInput.buffer.length() - 1);
		}
		
		else if(twoFields && !firstFieldActive)
		{
			// the second field is empty, so switch back to the first field
			firstFieldActive = true;
		}
		else
		{
			running = false;
		}
	}
	
	
	private void scrollDown()
	{
		scrollOffset += 2;
		
		if(scrollOffset >= ((lines.length - visibleLines) * (font.charHeight + font.lineGap)))
		{
			scrollOffset = ((lines.length - visibleLines) * (font.charHeight + font.lineGap));
		}
	}
	
	
	private void scrollPageDown()
	{
		scrollOffset += 2;
		
		if(scrollOffset >= ((lines.length - visibleLines) * (font.charHeight + font.lineGap)))
		{
			scrollOffset = ((lines.length - visibleLines) * (font.charHeight + font.lineGap));
		}
	}
	
	
	private void scrollUp()
	{
		scrollOffset -= 2;
		if(scrollOffset < 0)
		{
			scrollOffset = 0;
		}
	}
	
	
	private void runLoop()
	{
		GameCanvas.keyInput.clear();
		
		GameCanvas.lastTickTime = System.currentTimeMillis();
		GameCanvas.frameAccumulator = 0;
		
		running = true;
		
		// main loop
		while(running && GameCanvas.running)
		{
			GameCanvas.frameDone = false;
			
			// run the update in fixed steps of 80 ms
			for(GameCanvas.frameAccumulator += GameCanvas.elapsedFrameTime(); GameCanvas.frameAccumulator > 80 && running; GameCanvas.frameAccumulator -= 80)
			{
				GameCanvas.frameDone = true;
				
				update();
			}
			
			if(GameCanvas.frameDone)
			{
				game.repaint();
				game.serviceRepaints();
			}
			
			// time slice
			try
			{
				Thread.sleep(5L);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		GameCanvas.keyInput.clear();
	}
}
