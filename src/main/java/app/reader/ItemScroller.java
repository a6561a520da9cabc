/*
 * Lays out a vertical list of items with given pixel heights inside a screen rectangle, scrolls
 * it, and rebuilds the canvas objects for the items that are fully in view. setup stores the
 * geometry and item sizes in static fields, picks a starting scroll position, then calls
 * computeVisible and drawItems. onKey moves once and sets pendingDir. update repeats that move,
 * and each move shifts the selection or the scroll offset, recomputes the visible range and
 * rebuilds the objects. paint draws the up and down arrows only while some item is out of view.
 * The layout fields are static, so all instances share the layout of the most recent setup call.
 */
package app.reader;

import javax.microedition.lcdui.Graphics;

import z.playw.InsultBox.Mid;

public final class ItemScroller
{

    /**
     * In mode 0 each move changes the selection by one item, and update repeats it at most once
     * per 400 ms. In mode 1 each move scrolls 2 pixels and leaves the selection alone. onKey
     * always switches back to 0.
     */
    public int scrollMode;                               //The mode of arrow dipsplay and control for roller

    public boolean active;

    /**
     * Set on every moveSelection call; update measures the 400 ms repeat delay of mode 0 from this
     * time.
     */
    private long lastTouch;                              // last time the selected button was pressed

    public int selected;                                 // index of the selected item

    /**
     * Index of the first item whose bottom edge lies below viewTop, so it may be partly hidden; -1
     * if no item reaches the view.
     */
    public int firstVisible;                             // index of first item visible

    /**
     * -1 means no pending move, 0 moves down towards higher indexes, and 1 moves up towards index
     * 0; update keeps repeating whatever is stored here.
     */
    public int pendingDir                   = -1;        //The direction and position moving destination

    /**
     * Screen y of the top of item 0; item i starts at scrollPos + totalSizeUpTo(i - 1, true).
     * Passing -1 into setup asks it to compute a start value.
     */
    public int scrollPos                    = -1;        //The position of the roller view

    /**
     * The rectangle height minus one margin at the top and one at the bottom, later possibly
     * trimmed to whole items by setup.
     */
    public static int viewHeight;                        // number of pixels available for the scrolling area

    public static int viewWidth;

    public static int viewLeft;                          // x position of left edge

    public static int viewTop;                           // y position of top edge

    /**
     * Space kept free above and below the view for the arrows; setup subtracts it twice from the
     * rectangle height.
     */
    public static int   margin        = 30;             // height of arrow buttons, in pixels

    /**
     * Holds the very array passed to setup, so changing that array later changes the layout.
     */
    public static int[] itemSizes;                       // height of all items, in pixels

    /**
     * Sum of all item heights plus one spacing between each pair of neighbours, with none after
     * the last; set only in setup.
     */
    private static int totalSize;                        // total size of all items

    private static int spacing;

    //arrows show the existence of the roller;
    public int gap           = 2;

    /**
     * Computed once when the instance is created: with margin 30 and gap 2 this is 26 rows.
     * Changing margin afterwards leaves it unchanged.
     */
    public int arrowSize     = margin - (gap << 1);     // rows of arrow

    /**
     * Index of the last item whose top is above the bottom edge of the view, so it may be partly
     * hidden; it is the final index when the list ends inside the view.
     */
    public int lastVisible;                              // index of last item visible

    /**
     * drawItems adds no per-item objects when this is 1 or 3, and derives the object type from the
     * option value when it is 4.
     */
    public int mode;

    /**
     * Builds an array of numItems equal heights and passes it to the full setup together with the
     * given selection and scroll position.
     */
    public final void setupFilled(int mode, int[] rect, int numItems, int itemSize, int spacing, boolean forceMargin,
            int advanceMethod, int selected, int scrollPos)
    {
        int[] sizes = new int[numItems];
        for (int i = 0; i < sizes.length; i++)
        {
            sizes[i] = itemSize;
        }
        setup(mode, rect, sizes, spacing, forceMargin, advanceMethod, selected, scrollPos);
    }

    /**
     * Starts with item 0 selected and scrollPos -1, so the private setup chooses the starting
     * position itself.
     */
    public final void setup(int mode, int[] rect, int[] size, int spacing, boolean forceMargin, int advanceMethod)
    {
        setup(mode, rect, size, spacing, forceMargin, advanceMethod, 0, -1);
    }

    /**
     * rect holds left, top, width, height. Example: {0, 100, 480, 600} with margin 30 gives
     * viewTop 130 and viewHeight 540.
     */
    private void setup(int mode, int[] rect, int[] size, int spacing, boolean forceMargin, int advanceMethod,
            int select,
            int scroll)
    {
        this.mode = mode;
        viewLeft = rect[0];
        viewTop = rect[1] + margin;

        viewWidth = rect[2];
        viewHeight = rect[3] - (margin << 1);
        itemSizes = size;
        ItemScroller.spacing = spacing;
        scrollMode = advanceMethod;
        active = true;

        if (scrollMode == 1)
        {
            active = true;
        }

        selected = select;
        firstVisible = 0;
        scrollPos = scroll;
        // Example: heights {50, 50, 50} with spacing 10 give 50+10+50+10+50 = 170.
        totalSize = totalSizeUpTo(itemSizes.length - 1, true);
        // Trimming the view to a whole number of rows below is only valid when every item has the
        // height of item 0.
        boolean all_same = true;
        int lastsize = size[0];
        for (int i = 1; i < size.length && all_same; i++)
        {
            if (lastsize != size[i])
            {
                all_same = false;
            }
        }
        //if the roller can be shown in one screen
        if (totalSize <= viewHeight)
            //move the scrollPos to the center screen          
        {
            // A list that fits is centred and any scroll position passed in is ignored. Example:
            // viewTop 130, viewHeight 540 and totalSize 170 give 130 + 185 = 315.
            scrollPos = viewTop + ((viewHeight - totalSize) >> 1);
        }
        else
        {
            if (forceMargin && all_same)
            {
                // Shrinks the view to whole rows and splits the leftover evenly above and below.
                // Example: height 50, spacing 10, viewHeight 595 gives 9 rows = 540. Another item
                // fits without its spacing (590 ≤ 595), so the view becomes 590 and viewTop moves
                // down 2. With viewHeight 540, 540 + 50 does not fit, so the view becomes 530.
                int new_num_items = viewHeight / (size[0] + spacing);
                int new_view_height = new_num_items * (size[0] + spacing);
                if (new_view_height + size[0] <= viewHeight)
                {
                    new_view_height += size[0];
                }
                else
                {
                    new_view_height -= spacing;
                }
                viewTop += (viewHeight - new_view_height) >> 1;
                viewHeight = new_view_height;
            }
            // firstVisible was just set to 0, and totalSizeUpTo(-1, true) is 0, so this places the
            // top of item 0 at viewTop.
            if (scrollPos == -1)
            {
                scrollPos = viewTop - totalSizeUpTo(firstVisible - 1, true);
            }
        }

        // The visible range must be current before paint or the next moveSelection reads
        // firstVisible and lastVisible.
        computeVisible();
        drawItems();
    }

    /**
     * Walks the items downward from scrollPos, adding each height and the spacing. Example:
     * scrollPos 130, viewTop 130, viewHeight 170, heights 50, spacing 10 give tops 130, 190, 250,
     * 310. Item 0 is the first visible. Item 3 starts at 310 ≥ 300, so lastVisible becomes 2 and
     * the walk stops.
     */
    private void computeVisible()
    {
        firstVisible = -1;
        lastVisible = itemSizes.length - 1;

        int y = scrollPos;
        for (int i = 0; i < itemSizes.length; i++)
        {
            if (firstVisible == -1 && (y + itemSizes[i]) > viewTop)
            {
                firstVisible = i;
            }

            if (y >= viewTop + viewHeight)
            {
                lastVisible = i - 1;
                return;
            }

            y += itemSizes[i] + spacing;
        }
    }

    /**
     * Adds the heights of items 0 to y, clamped to the array, plus a spacing after each item
     * before y. It also adds one after y when inclusive, but never after the final item. So (i -
     * 1, true) is the offset of item i's top and (i, false) the offset of item i's bottom. With
     * heights 50 and spacing 10, (1, true) = 120 and (1, false) = 110; any y below 0 gives 0.
     */
    private static int totalSizeUpTo(int y, boolean inclusive)
    {
        int total = 0;
        for (int i = 0; i <= y && i < itemSizes.length; i++)
        {
            total += itemSizes[i];
            if (i < itemSizes.length - 1)
            {
                if (i < y || inclusive)
                    total += spacing;
            }
        }
        return total;
    }

    /**
     * In mode 0 the move repeats only once more than 400 ms have passed since the last one,
     * because moveSelection resets lastTouch each time. In mode 1 it moves on every call, 2 pixels
     * at a time. A pendingDir of -1 does nothing.
     */
    public final void update(long curTime)
    {
        //no pending direction, nothing to do
        if (pendingDir == -1)
            return;

        //normal mode (the arrow exists)
        if (scrollMode == 0)
        {
            //repeat the move only after 400ms
            if ((curTime - lastTouch) > 400)
            {
                moveSelection(curTime, pendingDir);
            }
        }
        else if (scrollMode == 1)
            moveSelection(curTime, pendingDir);
    }

    //called from update() and onKey()
    public final void moveSelection(long curTime, int direction)
    {
        // Stores the time and direction, so both a key press and a repeat from update restart the
        // repeat delay.
        lastTouch = curTime;
        pendingDir = direction;

        //Move the selected position
        if (scrollMode == 0)
        {
            // Moving down: the selection stops at the last index, but the scroll checks below
            // still run.
            if (pendingDir == 0)
            {
                if (selected < itemSizes.length - 1)
                {
                    //select the next one from the selected
                    GameCanvas.textScroll = 0;
                    selected++;
                }
                // When the list overflows and the selection has reached lastVisible, lastVisible
                // is pushed one item past it, clamped to the end, so one item of lookahead appears
                // below. Otherwise the method returns early, with no redraw, unless the selection
                // is just above lastVisible and lastVisible's bottom still hangs below the view.
                if (totalSize > viewHeight && selected >= lastVisible)
                {
                    lastVisible = selected + 1;
                    if (lastVisible > itemSizes.length - 1)
                        lastVisible = itemSizes.length - 1;
                }
                else
                {
                    //if jump to the bottom but it still can not show the last one
                    if ((selected < lastVisible - 1) || (scrollPos + totalSizeUpTo(lastVisible, false) <= viewTop
                            + viewHeight))
                        return;
                }
                // Aligns the bottom of lastVisible with the bottom of the view. Example: viewTop
                // 130, viewHeight 170, heights 50, spacing 10, lastVisible 3: totalSizeUpTo(3,
                // false) = 230, so scrollPos = 300 - 230 = 70 and item 3 spans 250 to 300.
                scrollPos = (viewTop + viewHeight) - (totalSizeUpTo(lastVisible, false));

                //make sure the selected item is always show on the screen
                int selectedY = totalSizeUpTo(selected - 1, true);
                // If bottom-aligning pushed the selected item's top above the view, scrolling is
                // pulled back so the selected item starts at viewTop.
                if (scrollPos + selectedY < viewTop)
                    scrollPos = viewTop - selectedY;

                // Item 0 is never moved below viewTop.
                if (scrollPos > viewTop)
                    scrollPos = viewTop;

            }
            else if (pendingDir == 1)
            {
                // Moving up: the selection stops at 0, but the scroll checks below still run.
                if (selected > 0)
                {
                    //select the previous one from the selected
                    GameCanvas.textScroll = 0;
                    selected--;
                }
                // The mirror of the down case: firstVisible is pulled to one item above the
                // selection, clamped to 0. Otherwise the method returns early unless the selection
                // is just below firstVisible and the point one spacing above firstVisible's top
                // lies above viewTop.
                if (totalSize > viewHeight && selected <= firstVisible)
                {
                    firstVisible = selected - 1;
                    if (firstVisible < 0)
                        firstVisible = 0;
                }
                else
                {
                    //still can not show the top item
                    if (selected != firstVisible + 1
                            || (scrollPos + totalSizeUpTo(firstVisible - 1, false) >= viewTop))
                        return;
                }
                // Aligns the top of firstVisible with viewTop.
                scrollPos = viewTop - totalSizeUpTo(firstVisible - 1, true);

                // selectedY is the offset of the selected item's bottom; scrolling is limited so
                // that bottom stays inside the view.
                int selectedY = totalSizeUpTo(selected, false);
                if (scrollPos + selectedY > viewTop + viewHeight)
                    scrollPos = viewTop + viewHeight - selectedY;

                // If the end of the list would rise above the bottom of the view, scrollPos falls
                // back to viewTop.
                if (scrollPos + totalSize < viewTop + viewHeight)
                    scrollPos = viewTop;
            }
        }
        //auto scroll mode (the arrow does not exist)
        else if (scrollMode == 1)
        {
            //if it has roller for vertical list
            if (totalSize > viewHeight)
            {

                if (pendingDir == 0)
                {
                    // Moves the content up 2 pixels, only when the list overflows. It is clamped
                    // so the last item's bottom never rises above the bottom of the view.
                    scrollPos = scrollPos - 2;

                    //if the last one is out of displayable area
                    if (scrollPos + totalSize < viewTop + viewHeight)
                        scrollPos = viewTop + viewHeight - totalSize;
                }
                else if (pendingDir == 1)
                {
                    // Moves the content down 2 pixels, clamped so item 0 never starts below
                    // viewTop.
                    scrollPos = scrollPos + 2;

                    //if the first item out of the screen
                    if (scrollPos > viewTop)
                        scrollPos = viewTop;
                }
            }
        }

        // Early returns in the mode 0 branches skip this, so a move that changes nothing leaves
        // the visible range and objects as they were.
        computeVisible();
        drawItems();
    }

    //the heart of the menu draw function.
    public final void drawItems()
    {
        // The object list is emptied on every call, so every object must be added again here.
        // While loading the list is left empty.
        GameCanvas.clearObjects();

        //nothing is added while loading
        if (GameCanvas.loading)
            return;

        //the two buttons at the bottom of the screen
        if (GameCanvas.screenState != 1)
        	GameCanvas.addObject(0, 800 - GameCanvas.buttonSize, 480 / 2, GameCanvas.buttonSize, 0,
                1, -1, -1, -1, -1, -1);
        // The second object is skipped only when screenState is 2 and menuState is 7 at the same
        // time.
        if (GameCanvas.screenState != 2 || GameCanvas.menuState != 7)
        	GameCanvas.addObject(320, 800 - GameCanvas.buttonSize, 480 / 3, GameCanvas.buttonSize,
                    1, 1, -1, -1, -1, -1, -1);

        //draw the main part for drawing menu items: bg
        GameCanvas.addObject(viewLeft, viewTop, viewWidth, viewHeight, 31, 1, -1, -1, -1,
                -1, 0);
        //draw the main part for drawing menu items: fg
        GameCanvas.addObject(viewLeft, viewTop, viewWidth, viewHeight, 32, 1, -1, -1,
                -1, -1, 1);

        // Modes 1 and 3 show only the fixed objects above, with no per-item ones.
        if (mode != 1 && mode != 3)
        {
            // itemSizes must have at least as many entries as GameCanvas.currentOptions. An item
            // gets an object only if it lies wholly inside the view: its top is at or below
            // viewTop and its bottom at or above viewTop + viewHeight. Partly hidden items are
            // skipped. Each item's y is scrollPos plus the offset of its top.
            for (int i = 0; i < GameCanvas.currentOptions.length; i++)
            {
                //the item is visible on the screen
                if ((scrollPos + totalSizeUpTo(i - 1, true)) >= viewTop
                        && (scrollPos + itemSizes[i] + totalSizeUpTo(i - 1, true)) <= viewTop + viewHeight)
                {
                    //pass all options
                    if (GameCanvas.subState == 4)
                    {
                    	// In subState 4 every visible item uses one object type and passes its
                    	// option value through as an argument.
                    	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                28, 1, -1, -1, -1, GameCanvas.currentOptions[i],
                                -1);
                    }
                    //pass info to items
                    else
                    {
                        if (mode == 4)
                        {
                            // The object type is 34 plus the option value, so option 2 gives type
                            // 35.
                            GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                    34 + GameCanvas.currentOptions[i], 1, -1, -1, -1, -1, -1);
                        }
                        else
                        {
                            // Each listed option value maps to a fixed object type. Any value not
                            // listed adds no object, so the row stays empty.
                            switch (GameCanvas.currentOptions[i])
                            {
                                case 1:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            59, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 2:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            17, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 3:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            8, 1, 3, 5, 0, -1, -1);
                                    break;
                                }
                                case 4:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            8, 1, 4, -1, 0, -1, -1);
                                    break;
                                }
                                case 5:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            8, 1, 5, -1, 0, -1, -1);
                                    break;
                                }
                                case 6:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            8, 1, 6, 5, 0, -1, -1);
                                    break;
                                }
                                case 7:
                                {
                                	// This and cases 8, 9, 10 and 22 start at viewLeft rather than
                                	// 0. Their width is 10 plus the pixel width in mainFont of the
                                	// item's string, instead of the full 480.
                                	GameCanvas.addObject(viewLeft, scrollPos + totalSizeUpTo(i - 1, true),
                                            10 + GameCanvas.mainFont.charsWidth(GameCanvas.strings[GameCanvas.currentOptions[i]].toCharArray()),
                                            itemSizes[i], 8, 1, 7, 5, 0, -1, -1);
                                    break;
                                }
                                case 8:
                                {
                                	GameCanvas.addObject(viewLeft, scrollPos + totalSizeUpTo(i - 1, true),
                                            10 + GameCanvas.mainFont.charsWidth(GameCanvas.strings[GameCanvas.currentOptions[i]].toCharArray()),
                                            itemSizes[i], 14, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 9:
                                {
                                	GameCanvas.addObject(viewLeft, scrollPos + totalSizeUpTo(i - 1, true),
                                            10 + GameCanvas.mainFont.charsWidth(GameCanvas.strings[GameCanvas.currentOptions[i]].toCharArray()),
                                            itemSizes[i], 15, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 10:
                                {
                                	GameCanvas.addObject(viewLeft, scrollPos + totalSizeUpTo(i - 1, true),
                                            10 + GameCanvas.mainFont.charsWidth(GameCanvas.strings[GameCanvas.currentOptions[i]].toCharArray()),
                                            itemSizes[i], 16, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 13:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            8, 1, 13, 5, 0, -1, -1);
                                    break;
                                }
                                case 14:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            33, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 19:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            22, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 20:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            13, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 21:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            27, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 22:
                                {
                                	GameCanvas.addObject(viewLeft, scrollPos + totalSizeUpTo(i - 1, true),
                                            10 + GameCanvas.mainFont.charsWidth(GameCanvas.strings[GameCanvas.currentOptions[i]].toCharArray()),
                                            itemSizes[i], 18, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 23:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            19, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 25:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            9, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 26:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            10, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 27:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            11, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 28:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            12, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 32:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            20, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 33:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            21, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 58:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            55, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 59:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            56, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 76:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            57, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                case 77:
                                {
                                	GameCanvas.addObject(0, scrollPos + totalSizeUpTo(i - 1, true), 480, itemSizes[i],
                                            58, 1, -1, -1, -1, -1, -1);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any key first cancels the pending move, so an unhandled key stops a repeat. Key 6 or '8'
     * moves down at once and key 5 or '2' moves up. Both switch to mode 0 and leave pendingDir set
     * so update keeps repeating.
     */
    public final void onKey(char key, long curTime)
    {
        pendingDir = -1;  // cancel the direction at first

        switch (key)
        {

            case 6:
            case '8':
                scrollMode = 0;
                GameCanvas.menuReset = true;
                moveSelection(curTime, 0);
                pendingDir = 0;
                break;

            case 5:
            case '2':
                scrollMode = 0;
                GameCanvas.menuReset = true;
                moveSelection(curTime, 1);
                pendingDir = 1;
                break;
        }
    }

    /**
     * Stops update from repeating a move.
     */
    public final void cancelPending()
    {
        pendingDir = -1;  //The direction and position moving destination
    }

    /**
     * Screen y of the top of firstVisible, found by adding each earlier item's height and spacing
     * to scrollPos. Example: scrollPos 70, heights 50, spacing 10, firstVisible 1 give 130. A
     * firstVisible of 0 or -1 returns scrollPos unchanged.
     */
    public final int computeOffset()
    {
        int offset = scrollPos;

        for (int i = 0; i < firstVisible; i++)
        {
            offset += itemSizes[i] + spacing;
        }

        return offset;
    }

    /**
     * Distance from the top of item i to the top of the next item.
     */
    public static int itemStep(int i)
    {
        return itemSizes[i] + spacing;
    }

    /**
     * Returns when the visible range covers every item. With 5 items that means firstVisible 0 and
     * lastVisible 4, since 4 - 0 ≥ 4.
     */
    public final void paint(Graphics g)
    {
        //everything fits, no arrows needed
        if (lastVisible - firstVisible >= itemSizes.length - 1)
            return;

        if (Mid.canvas.menu != null)
            Mid.canvas.menu.refresh();

        //use the whole screen
        g.setClip(0, 0, 480, 800);

        //draw arrows for it shows the list and choice part
        if (firstVisible >= 0 && selected != 0)
        {
            // The up arrow and its touch area sit in the top margin, centred on the view. The area
            // is two margins wide and is left out while item 0 is selected.
            drawArrow(g, viewLeft + (viewWidth >> 1), viewTop - margin + gap, arrowSize, true,
                    0xFF9800);
            GameCanvas.addObject(viewLeft + (viewWidth >> 1) - margin, viewTop - margin, margin << 1, margin,
            		5, 1, -1, -1, -1, -1, -1);
        }

        if (lastVisible <= itemSizes.length - 1 && selected != itemSizes.length - 1)
        {
            // The down arrow is drawn 10 pixels lower than its touch area in the bottom margin,
            // and both are left out while the last item is selected.
            drawArrow(g, viewLeft + (viewWidth >> 1), viewTop + viewHeight + gap + 10, arrowSize, false,
                    0xFF9800);
            GameCanvas.addObject(viewLeft + (viewWidth >> 1) - margin, viewTop + viewHeight + gap, margin << 1, margin,
            		6, 1, -1, -1, -1, -1, -1);
        }

        //change back to black for other images
        g.setColor(0xFF000000);
    }

    //the heart function for draw arrow
    private static void drawArrow(Graphics g, int x, int y, final int rows, final boolean dir, final int color)
    {
        //dir true points up, false points down
        g.setColor(color);
        // Draws one horizontal line per row centred on x, with half-width |ex - i|. Pointing up,
        // row 0 is a single pixel and the last row the widest. Pointing down, it is the reverse.
        // With 26 rows the wide end spans x - 25 to x + 25.
        final int ex = dir ? 0 : rows - 1;
        for (int i = 0; i < rows; i++)
        {
            g.drawLine(x - (ex - i), y + i, x + (ex - i), y + i);
        }
    }

}
