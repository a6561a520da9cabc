package game.ui;

import javax.microedition.lcdui.Graphics;

import z.playw.InsultBox.Mid;

public final class PagedList
{
    public static int top;
    public static int height;
    public static int[] itemSizes;
    
    public int style;
    public static int left;
    public static int width;

    public int scrollMode;
    public int direction;
    private long lastTime;
    public boolean active;
    
    private static int gap;
    private static int totalSize;
    public int offset;

    public static int border;
    public int padding;
    public int arrowSize;
    public int currentIndex;
    public int firstVisible;
    public int lastVisible;

    static 
    {
        PagedList.border = 30;
    }
    
    /**
     * 创建列表
     */
    public PagedList()
    {
        this.padding = 2;
        this.arrowSize = PagedList.border - (this.padding << 1);
        this.direction = -1;
        this.offset = -1;
    }
    
    /**
     * 设置所有项尺寸相等的列表
     */
    public final void setUniform(int style, final int[] position, final int count,
            final int itemSize, final int itemGap, final boolean startCenter,
            final int scrollMode, final int firstItem, final int offset) 
    {
        int[] sizes = new int[count];
        for (int index = 0; index < sizes.length; ++index) {
            sizes[index] = itemSize;
        }
        this.layout(style, position, sizes, itemGap, startCenter, scrollMode, firstItem, offset);
    }

    /**
     * 设置项目尺寸不等的自定义列表布局
     */
    public final void setup(int style, final int[] position, final int[] itemSizes,
            final int itemGap, final boolean startCenter, final int scrollMode) 
    {
        this.layout(style, position, itemSizes, itemGap, startCenter, scrollMode, 0, -1);
    }

    private void layout(int style, final int[] position, final int[] itemSizes,
            final int itemGap, final boolean startCenter, final int scrollMode,
            final int firstItem, final int initialOffset) 
    {
        this.style = style;
        // Set up bounds.
        PagedList.left = position[0];
        PagedList.top = position[1];
        PagedList.width = position[2];
        PagedList.height = position[3];

        PagedList.top += PagedList.border;
        PagedList.height -= (PagedList.border << 1);

        PagedList.itemSizes = itemSizes;
        PagedList.gap = itemGap;
        
        this.scrollMode = scrollMode;
        this.active = true;
        
        if (this.scrollMode == 1) {
            this.active = true;
        }
        
        this.currentIndex = firstItem;
        this.firstVisible = 0;
        this.offset = initialOffset;
        
        // Keep track of total list height.
        PagedList.totalSize = this.measureUpTo(itemSizes.length - 1, true);
        
        // Check if list contains items with uniform dimensions.
        boolean uniform = true;
        int firstItemHeight = itemSizes[0];
        for (int index = 1; index < itemSizes.length && uniform; ++index) {
            if (firstItemHeight != itemSizes[index])
                uniform = false;
        }
        
        /* If the list is shorter than the viewport, center it vertically.
         * Otherwise, keep the given offset or start from the top. */
        if (PagedList.totalSize <= PagedList.height) 
        {
            this.offset = PagedList.top + (PagedList.height - PagedList.totalSize) / 2;
        } 
        else 
        {
            // Shrink the viewport to whole items and center it.
            if (startCenter && uniform) {
                int count = PagedList.height / (itemSizes[0] + itemGap);
                int newHeight = count * (itemSizes[0] + itemGap);
                // Check if bottom item can be completely fitted in.
                if (newHeight + itemSizes[0] <= PagedList.height) {
                    newHeight += itemSizes[0];
                } else {
                    newHeight -= itemGap; // No gap after last item.
                }
                PagedList.top += (PagedList.height - newHeight) / 2;
                PagedList.height = newHeight;
            }
            
            // If initial offset has not been set, start from top.
            if (this.offset == -1) {
                this.offset = PagedList.top - this.measureUpTo(this.firstVisible - 1, true);
            }
        }
        
        this.computeVisible();
        this.drawItems();
    }
    private void computeVisible() {
        this.firstVisible = -1;
        this.lastVisible = PagedList.itemSizes.length - 1;
        int currentOffset = this.offset;
        for (int index = 0; index < PagedList.itemSizes.length; ++index) {
            if (this.firstVisible == -1) {
                if (currentOffset + PagedList.itemSizes[index] > PagedList.top) {
                    this.firstVisible = index;
                }
            }
            if (currentOffset >= PagedList.top + PagedList.height) {
                this.lastVisible = index - 1;
                return;
            }
            currentOffset += PagedList.itemSizes[index] + PagedList.gap;
        }
    }
    
    /**
     * 计算列表中第一项到第toItem项之间的距离总和，也就是说，获取第toItem项离列表起始点的距离。
     */
    private static int measureUpTo(final int toItem, final boolean acceptPartial) {
        // Find distance to the end of item toItem.
        int height = 0;
        for (int index = 0; index <= toItem && index < PagedList.itemSizes.length; ++index) {
            // Add item height.
            height += PagedList.itemSizes[index];
            // Add the gap after this item, unless it's the last item of the list.
            if (index < PagedList.itemSizes.length - 1) {
                if (index < toItem || acceptPartial) {
                    height += PagedList.gap;
                }
            }
        }
        return height;
    }
    
    public final void tick(long time)
    {
        if (this.direction == -1)
            return;
        else
        {
            if (this.scrollMode == 0)
            {
                if ((time - this.lastTime) > 400)
                    this.advance(time, this.direction);
            }
            else if (this.scrollMode == 1)
                this.advance(time, this.direction);
        }
    }
    public final void advance(long time,int direction)
    {
        this.lastTime = time;
        this.direction = direction;
        if (this.scrollMode == 0) // Button scrolling.
        {
            if (this.direction == 0) // 向下
            {
                if (this.currentIndex < (PagedList.itemSizes.length - 1))
                {
                    MainCanvas.textScroll = 0;
                    this.currentIndex++;
                }
                
                if (PagedList.totalSize > PagedList.height
                        && this.currentIndex >= this.lastVisible)
                {
                    this.lastVisible = this.currentIndex + 1;
                    if (this.lastVisible > PagedList.itemSizes.length - 1) {
                        this.lastVisible = PagedList.itemSizes.length - 1;
                    }
                }
                else if (this.currentIndex < (this.lastVisible - 1)
                        || (this.offset + this.measureUpTo(this.lastVisible, false) <= PagedList.top + PagedList.height))
                    return;
                this.offset = PagedList.top + PagedList.height - this.measureUpTo(this.lastVisible, false);
                
                // Offset of previous item.
                int previousOffset = this.measureUpTo(this.currentIndex - 1, true);
                
                if (this.offset + previousOffset < PagedList.top) {
                    this.offset = PagedList.top - previousOffset;
                }
                if (this.offset > PagedList.top) {
                    this.offset = PagedList.top;
                }       
            }
            else if (this.direction == 1)
            {
                if (this.currentIndex > 0) {
                    MainCanvas.textScroll = 0;
                    this.currentIndex--;
                }
                
                if (PagedList.totalSize > PagedList.height
                        && this.currentIndex <= this.firstVisible) {
                    this.firstVisible = this.currentIndex - 1;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                } else if ((this.currentIndex != this.firstVisible + 1)
                        || (this.offset + this.measureUpTo(this.firstVisible - 1, false) >= PagedList.top)) {
                    return;
                }
                this.offset = PagedList.top - this.measureUpTo(this.firstVisible - 1, true);
                
                // End of the current item.
                int lastMeasurement = this.measureUpTo(this.currentIndex, false);
                if (this.offset + lastMeasurement > PagedList.top + PagedList.height) {
                    this.offset = PagedList.top + PagedList.height - lastMeasurement;
                }
                if (this.offset + PagedList.totalSize < PagedList.top + PagedList.height) {
                    this.offset = PagedList.top;
                }
            }
        }
        else if (this.scrollMode == 1)
        {
            if (PagedList.totalSize > PagedList.height)
            {
                if (this.direction == 0)
                {
                    this.offset -= 2;
                    if ((this.offset + PagedList.totalSize) < (PagedList.top + PagedList.height)) {
                        this.offset = PagedList.top + PagedList.height - PagedList.totalSize;
                    }
                }
                else if (this.direction == 1)
                {
                    this.offset += 2;
                    if (this.offset > PagedList.top) {
                        this.offset = PagedList.top;
                    }
                }
            }
        }
        this.computeVisible();
        this.drawItems();
    }

    public final void drawItems() 
    {
        // Reset the hotspot list.
        MainCanvas.clearObjects();
        
        // If list is loading, exit.
        if (MainCanvas.loading)
            return;

        if(MainCanvas.screenState!=1)
        {
            MainCanvas.addObject(0, 640-MainCanvas.buttonSize, 180, MainCanvas.buttonSize, 0, 1, -1, -1, -1, -1, -1);
        }
        if(MainCanvas.screenState!=2||MainCanvas.subState!=7)
        {
            MainCanvas.addObject(240, 640-MainCanvas.buttonSize, 120, MainCanvas.buttonSize, 1, 1, -1, -1, -1, -1, -1);
        }
        MainCanvas.addObject(PagedList.left, PagedList.top, PagedList.width, PagedList.height, 31, 1, -1, -1, -1, -1, 0);
        MainCanvas.addObject(PagedList.left, PagedList.top, PagedList.width, PagedList.height, 32, 1, -1, -1, -1, -1, 1);

        // Scroll arrows drawn in paint().
        
        if(style==1||style==3)return;
        // Add a hotspot for each item that lies fully inside the viewport.
        for (int index = 0; index < MainCanvas.currentItems.length; ++index)
        {
            if (this.offset + measureUpTo(index - 1, true) >= PagedList.top &&
                this.offset + PagedList.itemSizes[index] + measureUpTo(index - 1, true) <= PagedList.top + PagedList.height)
            {
                if(MainCanvas.menuState==4)
                {
                    MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],28,1,-1,-1,-1,MainCanvas.currentItems[index],-1);
                }
                else if(style == 4)
                {
                    MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],34+MainCanvas.currentItems[index],1,-1,-1,-1,-1,-1);

                }
                else
                {
                    switch(MainCanvas.currentItems[index])
                    {
                        case 1:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],59,1,-1,-1,-1,-1,-1);
                            break;
                        case 59:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],56,1,-1,-1,-1,-1,-1);
                            break;
                        case 58:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],55,1,-1,-1,-1,-1,-1);
                            break;
                        case 2:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],17,1,-1,-1,-1,-1,-1);
                            break;

                        case 5:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],8,1,5,-1,0,-1,-1);
                            break;
                        case 6:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],8,1,6,5,0,-1,-1);
                            break;
                        case 13:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],8,1,13,5,0,-1,-1);
                            break;
                        case 14:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],33,1,-1,-1,-1,-1,-1);
                            break;
                        case 23:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],19,1,-1,-1,-1,-1,-1);
                            break;
                        case 20:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],13,1,-1,-1,-1,-1,-1);
                            break;
                        case 19:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],22,1,-1,-1,-1,-1,-1);
                            break;
                        case 21:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],27,1,-1,-1,-1,-1,-1);
                            break;
                        case 32:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],20,1,-1,-1,-1,-1,-1);
                            break;
                        case 33:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],21,1,-1,-1,-1,-1,-1);
                            break;

                        case 3:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],8,1,3,5,0,-1,-1);
                            break;
                        case 4:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],8,1,4,-1,0,-1,-1);
                            break;
                        case 7:
                            MainCanvas.addObject(PagedList.left, this.offset + measureUpTo(index - 1, true),10+MainCanvas.fontMain.charsWidth(MainCanvas.strings[MainCanvas.currentItems[index]].toCharArray()), PagedList.itemSizes[index],8,1,7,5,0,-1,-1);
                            break;
                        case 26:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],10,1,-1,-1,-1,-1,-1);
                            break;
                        case 22:
                            MainCanvas.addObject(PagedList.left, this.offset + measureUpTo(index - 1, true),10+MainCanvas.fontMain.charsWidth(MainCanvas.strings[MainCanvas.currentItems[index]].toCharArray()), PagedList.itemSizes[index],18,1,-1,-1,-1,-1,-1);
                            break;
                        case 10:
                            MainCanvas.addObject(PagedList.left, this.offset + measureUpTo(index - 1, true),10+MainCanvas.fontMain.charsWidth(MainCanvas.strings[MainCanvas.currentItems[index]].toCharArray()), PagedList.itemSizes[index],16,1,-1,-1,-1,-1,-1);
                            break;
                        case 9:
                            MainCanvas.addObject(PagedList.left, this.offset + measureUpTo(index - 1, true),10+MainCanvas.fontMain.charsWidth(MainCanvas.strings[MainCanvas.currentItems[index]].toCharArray()), PagedList.itemSizes[index],15,1,-1,-1,-1,-1,-1);
                            break;
                        case 8:
                            MainCanvas.addObject(PagedList.left, this.offset + measureUpTo(index - 1, true),10+MainCanvas.fontMain.charsWidth(MainCanvas.strings[MainCanvas.currentItems[index]].toCharArray()), PagedList.itemSizes[index],14,1,-1,-1,-1,-1,-1);
                            break;
                        case 25:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],9,1,-1,-1,-1,-1,-1);
                            break;
                        case 27:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],11,1,-1,-1,-1,-1,-1);
                            break;
                        case 28:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],12,1,-1,-1,-1,-1,-1);
                            break;
                        case 76:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],57,1,-1,-1,-1,-1,-1);
                            break;
                        case 77:
                            MainCanvas.addObject(0,this.offset + measureUpTo(index - 1, true),360,itemSizes[index],58,1,-1,-1,-1,-1,-1);
                            break;


                    }
                }
            }
        }
    }
    
    public final void onKey(char key, long time)
    {
        this.direction = -1;
        switch (key) 
        {
            case '\u0006':
            case '8':
                this.scrollMode = 0;
                MainCanvas.pendingAdvance = true;
                this.advance(time, 0);
                this.direction = 0;
                break;
            case '\u0005':
            case '2':
                this.scrollMode = 0;
                MainCanvas.pendingAdvance = true;
                this.advance(time, 1);
                this.direction = 1;
                break;
        }
    }
    public final void cancel() {
        this.direction = -1;
    }
    public final int getScrollOffset() {
        int itemOffset = this.offset;
        for (int index = 0; index < this.firstVisible; ++index) {
            itemOffset += PagedList.itemSizes[index] + PagedList.gap;
        }
        return itemOffset;
    }
    public static int getItemStep(final int index) {
        return PagedList.itemSizes[index] + PagedList.gap;
    }
    public final void paint(final Graphics g) 
    {
        // Nothing to scroll when every item is visible.
        if (this.lastVisible - this.firstVisible >= PagedList.itemSizes.length - 1) 
        {
            return;
        }
        
        if (Mid.canvas.itemList != null)
        {
            Mid.canvas.itemList.drawItems();
        }
        
        g.setClip(0, 0, 360, 640);
        
        int x = PagedList.left + (PagedList.width >> 1);
        int arrowShift = 6;
        
        if (this.firstVisible >= 0 && this.currentIndex != 0) 
        {
            this.drawArrow(g, x, PagedList.top - PagedList.border + this.padding, this.arrowSize, true, 16750848);
            MainCanvas.addObject(PagedList.left + (PagedList.width >> 1)-PagedList.border,
                    PagedList.top - PagedList.border, PagedList.border*2,  PagedList.border, 5, 1,-1,-1,-1,-1,-1);
            
        }

        if (this.lastVisible <= PagedList.itemSizes.length - 1 && this.currentIndex != PagedList.itemSizes.length - 1) 
        {
            this.drawArrow(g, x, PagedList.top + PagedList.height + this.padding+arrowShift, this.arrowSize, false, 16750848);
            MainCanvas.addObject(PagedList.left + (PagedList.width >> 1)-PagedList.border,
                    PagedList.top + PagedList.height + this.padding,PagedList.border*2, PagedList.border, 6, 1,-1,-1,-1,-1,-1);
            
        }
        g.setColor(-16777216);
    }
    
    private static void drawArrow(final Graphics g, final int x, final int top,
            int size, final boolean up, final int color) {
        g.setColor(color);
        int endOffset = 0;
        if (!up) {
            endOffset = size - 1;
        }
        for (int index = 0; index < size; ++index) {
            g.drawLine(x - (endOffset - index), top + index, x + (endOffset - index),
                    top + index);
        }
    }
}
