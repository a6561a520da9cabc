package app.dialog;

import javax.microedition.lcdui.Graphics;

import z.playw.InsultBox.Mid;

public final class PagedList {
    private static int totalSize; // 所有项目加间距的总高度
    private static int itemSpacing; // 每个项目之间的间距（像素）
    public int mode; // 菜单模式：1、3 不绘制项目，4 按项目值选择图块
    public static int regionX; // 可见区域左上角的X坐标
    public static int regionY; // 可见区域左上角的Y坐标
    public static int regionWidth; // 可见区域的宽度
    public static int regionHeight; // 可见区域的高度
    public static int[] itemSizes; // 所有项目的高度数组（像素）
    public boolean active; // 分页列表是否处于激活（可交互）状态
    public int selected; // 当前选中项的索引（0-based）
    public int firstVisible; // 第一个可见项的索引
    public int lastVisible; // 最后一个可见项的索引
    public int scrollPos; // 当前滚动位置（像素偏移），用于绘制和滚动定位
    public static int padding; // 上下边距补偿（像素），即 regionY 向下位移的量
    public int pendingDir; // 待处理方向：-1=空闲, 0=下, 1=上
    private long lastInputTime; // 上次接收输入的时间戳（ms）
    public int navMode; // 导航模式：0=逐项选择, 1=平滑滚动
    public int arrowSize; // 箭头三角形的行数（像素）
    public int arrowOffset; // 箭头相对箭头区域顶部的偏移量（像素）


    static  {
        padding = 24;
    }

    public PagedList() {
        arrowOffset = 2;
        arrowSize = padding - (arrowOffset << 1);
        pendingDir = -1;
        scrollPos = -1;
    }

    /**
     * 初始化（所有项目统一高度）
     * @param mode 菜单模式
     * @param region 可见区域 {x, y, w, h}
     * @param itemCount 项目数量
     * @param itemHeight 每个项目的统一高度（像素）
     * @param spacing 项目之间的间距（像素）
     * @param autoFitHeight 是否在滚动模式下自动裁剪高度使其对齐到整数倍项目高度
     * @param navMode 导航模式（0=逐项选择, 1=平滑滚动）
     * @param selIdx 初始选中项的索引
     * @param scrollPx 初始滚动位置（-1 表示自动计算）
     */
    public final void setUniformItems(int mode, int[] region, int itemCount, int itemHeight, int spacing,
                                      boolean autoFitHeight, int navMode, int selIdx, int scrollPx) {
        int[] sizes = new int[itemCount];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = itemHeight;
        }
        setup(mode, region, sizes, spacing, autoFitHeight, navMode, selIdx, scrollPx);
    }

    /**
     * 初始化（项目高度不一致）
     * @param mode 菜单模式
     * @param region 可见区域 {x, y, w, h}
     * @param itemHeights 每个项目的高度数组（像素）
     * @param spacing 项目之间的间距（像素）
     * @param autoFitHeight 是否在滚动模式下自动裁剪高度使其对齐到整数倍项目高度
     * @param navMode 导航模式（0=逐项选择, 1=平滑滚动）
     */
    public final void setItems(int mode, int[] region, int[] itemHeights, int spacing, boolean autoFitHeight, int navMode) {
        setup(mode, region, itemHeights, spacing, autoFitHeight, navMode, 0, -1);
    }

    private void setup(int mode, int[] region, int[] itemHeights, int spacing, boolean autoFitHeight, int navMode,
                       int selIdx, int scrollPx) {
        this.mode = mode;
        regionX = region[0];
        // 上下各留出箭头区域
        regionY = region[1] + PagedList.padding;
        regionWidth = region[2];
        regionHeight = region[3] - (PagedList.padding << 1);
        itemSizes = itemHeights;
        PagedList.itemSpacing = spacing;
        this.navMode = navMode;
        active = true;
        if (this.navMode == 1) {
            active = true;
        }

        selected = selIdx;
        firstVisible = 0;
        scrollPos = scrollPx;
        totalSize = sumSizes(itemHeights.length - 1, true);
        boolean isUniform = true;
        int first = itemHeights[0];
        for (int i = 1; i < itemHeights.length && isUniform; i++) {
            if (first != itemHeights[i]) {
                isUniform = false;
            }
        }
        if (totalSize <= PagedList.regionHeight) {
            scrollPos = regionY + (regionHeight - totalSize >> 1);
        } else {
            if (autoFitHeight && isUniform) {
                int count = PagedList.regionHeight / (itemHeights[0] + spacing);
                int fitHeight = count * (itemHeights[0] + spacing);
                if (fitHeight + itemHeights[0] <= regionHeight) {
                    fitHeight += itemHeights[0];
                } else {
                    fitHeight -= spacing;
                }
                int diff = regionHeight - fitHeight >> 1;
                regionY += diff;
                regionHeight = fitHeight;
            }

            if (scrollPos == -1) {
                scrollPos = regionY - sumSizes(firstVisible - 1, true);
            }
        }

        computeVisible();
        drawItems();
    }

    private void computeVisible() {
        firstVisible = -1;
        lastVisible = itemSizes.length - 1;
        int pos = scrollPos;

        for (int i = 0; i < itemSizes.length; i++) {
            if (firstVisible == -1 && pos + itemSizes[i] > regionY) {
                firstVisible = i;
            }

            if (pos >= regionY + regionHeight) {
                lastVisible = i - 1;
                break;
            }

            pos += itemSizes[i] + itemSpacing;
        }
    }

    private static int sumSizes(int last, boolean trailing) {
        int sum = 0;

        for (int i = 0; i <= last && i < itemSizes.length; i++) {
            sum += itemSizes[i];
            if (i < itemSizes.length - 1 && (i < last || trailing)) {
                sum += itemSpacing;
            }
        }

        return sum;
    }

    public final void tick(long time) {
        if (pendingDir != -1 && (navMode == 0 && time - lastInputTime > 400L || navMode == 1)) {
            handleDirection(time, pendingDir);
        }
    }

    public final void handleDirection(long time, int dir) {

        lastInputTime = time;
        pendingDir = dir;
        if (navMode == 0) {
            if (pendingDir == 0) {
                if (selected < itemSizes.length - 1) {
                    GameCanvas.textScroll = 0;
                    selected++;
                }

                if (totalSize > regionHeight && selected >= lastVisible) {
                    lastVisible = selected + 1;
                    if (lastVisible > itemSizes.length - 1) {
                        lastVisible = itemSizes.length - 1;
                    }
                } else if (selected < lastVisible - 1 || scrollPos + sumSizes(lastVisible, false) <= regionY + regionHeight) {
                    return;
                }

                scrollPos = regionY + regionHeight - sumSizes(lastVisible, false);
                int prevSize = sumSizes(selected - 1, true);

                if (scrollPos + prevSize < regionY) {
                    scrollPos = regionY - prevSize;
                }

                if (scrollPos > regionY) {
                    scrollPos = regionY;
                }
            } else if (pendingDir == 1) {
                if (selected > 0) {
                    GameCanvas.textScroll = 0;
                    selected--;
                }

                if (totalSize > regionHeight && selected <= firstVisible) {
                    firstVisible = selected - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (!(selected == firstVisible + 1) || scrollPos + sumSizes(firstVisible - 1, false) >= regionY) {
                    return;
                }

                scrollPos = regionY - sumSizes(firstVisible - 1, true);
                int nextSize = sumSizes(selected, false);

                if (scrollPos + nextSize > regionY + regionHeight) {
                    scrollPos = regionY + regionHeight - nextSize;
                }

                if (scrollPos + totalSize < regionY + regionHeight) {
                    scrollPos = regionY;
                }
            }
        } else if (navMode == 1 && totalSize > regionHeight) {
            if (pendingDir == 0) {
                scrollPos -= 2;
                if (scrollPos + totalSize < regionY + regionHeight) {
                    scrollPos = regionY + regionHeight - totalSize;
                }
            } else if (pendingDir == 1) {
                scrollPos += 2;
                if (scrollPos > regionY) {
                    scrollPos = regionY;
                }
            }
        }

        computeVisible();
        drawItems();
    }

    public final void drawItems() {
        GameCanvas.clearSprites();
        if (GameCanvas.loading) {
            return;
        }
        if (GameCanvas.screenState != 1) {
            GameCanvas.addSprite(0, 348 - GameCanvas.buttonOffset, 120, GameCanvas.buttonOffset, 0, 1, -1, -1, -1, -1,
                    -1);
        }
        if (GameCanvas.screenState != 2 || GameCanvas.phase != 7) {
            GameCanvas.addSprite(160, 348 - GameCanvas.buttonOffset, 80, GameCanvas.buttonOffset, 1, 1, -1, -1,
                    -1, -1, -1);
        }

        GameCanvas.addSprite(regionX, regionY, regionWidth, regionHeight, 31, 1, -1, -1, -1, -1, 0);
        GameCanvas.addSprite(regionX, regionY, regionWidth, regionHeight, 32, 1, -1, -1, -1, -1, 1);
        if (mode == 1 || mode == 3) {
            return;
        }
        for (int i = 0; i < GameCanvas.currentItems.length; i++) {
            if (scrollPos + sumSizes(i - 1, true) >= regionY &&
                    scrollPos + itemSizes[i] + sumSizes(i - 1, true) <= regionY + regionHeight) {
                if (GameCanvas.menuItem == 4) {
                    GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 28, 1, -1,
                            -1, -1, GameCanvas.currentItems[i], -1);
                } else if (mode == 4) {
                    GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i],
                            34 + GameCanvas.currentItems[i], 1, -1, -1, -1, -1, -1);
                } else {
                    switch (GameCanvas.currentItems[i]) {
                        case 1:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 59, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 2:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 17, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 3:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 8, 1, 3, 5, 0,
                                    -1, -1);
                            break;
                        case 4:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 8, 1, 4,
                                    -1, 0, -1, -1);
                            break;
                        case 5:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 8, 1, 5,
                                    -1, 0, -1, -1);
                            break;
                        case 6:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 8, 1, 6, 5,
                                    0, -1, -1);
                            break;
                        case 7:
                            GameCanvas.addSprite(regionX, scrollPos + sumSizes(i - 1, true),
                                    10 + GameCanvas.mainFont.measure(GameCanvas.strings[GameCanvas.currentItems[i]].toCharArray()),
                                    itemSizes[i], 8, 1, 7, 5, 0, -1, -1);
                            break;
                        case 8:
                            GameCanvas.addSprite(regionX, scrollPos + sumSizes(i - 1, true),
                                    10 + GameCanvas.mainFont.measure(GameCanvas.strings[GameCanvas.currentItems[i]].toCharArray()),
                                    itemSizes[i], 14, 1, -1, -1, -1, -1, -1);
                            break;
                        case 9:
                            GameCanvas.addSprite(regionX, scrollPos + sumSizes(i - 1, true),
                                    10 + GameCanvas.mainFont.measure(GameCanvas.strings[GameCanvas.currentItems[i]].toCharArray()),
                                    itemSizes[i], 15, 1, -1, -1, -1, -1, -1);
                            break;
                        case 10:
                            GameCanvas.addSprite(regionX, scrollPos + sumSizes(i - 1, true),
                                    10 + GameCanvas.mainFont.measure(GameCanvas.strings[GameCanvas.currentItems[i]].toCharArray()),
                                    itemSizes[i], 16, 1, -1, -1, -1, -1, -1);
                            break;
                        case 13:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 8, 1, 13, 5,
                                    0, -1, -1);
                            break;
                        case 14:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 33, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 19:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 22, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 20:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 13, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 21:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 27, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 22:
                            GameCanvas.addSprite(regionX, scrollPos + sumSizes(i - 1, true),
                                    10 + GameCanvas.mainFont.measure(GameCanvas.strings[GameCanvas.currentItems[i]].toCharArray()),
                                    itemSizes[i], 18, 1, -1, -1, -1, -1, -1);
                            break;
                        case 23:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 19, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 25:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 9, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 26:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 10, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 27:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 11, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 28:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 12, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 32:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 20, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 33:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 21, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 58:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 55, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 59:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 56, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 76:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 57, 1, -1,
                                    -1, -1, -1, -1);
                            break;
                        case 77:
                            GameCanvas.addSprite(0, scrollPos + sumSizes(i - 1, true), 240, itemSizes[i], 58, 1, -1,
                                    -1, -1, -1, -1);
                    }
                }
            }
        }
    }

    public final void onKey(char key, long time) {
        pendingDir = -1;

        switch (key) {
            case '\u0005':
            case '2':
                navMode = 0;
                GameCanvas.menuChanged = true;

                this.handleDirection(time, 1);
                pendingDir = 1;
                break;
            case '\u0006':
            case '8':
                navMode = 0;
                GameCanvas.menuChanged = true;

                this.handleDirection(time, 0);
                pendingDir = 0;
        }

    }

    public final void cancelPending() {
        pendingDir = -1;
    }

    public final int getFirstVisiblePos() {
        int pos = scrollPos;

        for (int i = 0; i < firstVisible; i++) {
            pos += itemSizes[i] + itemSpacing;
        }

        return pos;
    }

    public static int getItemStride(int index) {
        return itemSizes[index] + itemSpacing;
    }

    public final void paint(Graphics g) {
        if (lastVisible - firstVisible >= itemSizes.length - 1) {
            return;
        }

        if (Mid.canvas.menuList != null) {
            Mid.canvas.menuList.drawItems();
        }
        g.setClip(0, 0, 240, 348);
        if (firstVisible >= 0 && selected != 0) {
            drawArrow(g, regionX + (regionWidth >> 1), regionY - padding + arrowOffset, arrowSize, true, 16750848);
            GameCanvas.addSprite(regionX + (regionWidth >> 1) - padding, regionY - padding, padding << 1, padding, 5, 1,
                    -1, -1, -1, -1, -1);
        }
        if (lastVisible <= itemSizes.length - 1 && selected != itemSizes.length - 1) {
            drawArrow(g, regionX + (regionWidth >> 1), regionY + regionHeight + arrowOffset + 4, arrowSize, false, 16750848);
            GameCanvas.addSprite(regionX + (regionWidth >> 1) - padding, regionY + regionHeight + arrowOffset, padding << 1,
                    padding, 6, 1, -1, -1, -1, -1, -1);
        }
        g.setColor(-16777216);
    }

    private static void drawArrow(Graphics g, int cx, int top, int size, boolean up, int color) {
        g.setColor(color);
        int firstHalfWidth = 0;
        if (!up) {
            firstHalfWidth = size - 1;
        }
        for (int i = 0; i < size; i++) {
            g.drawLine(cx - (firstHalfWidth - i), top + i, cx + (firstHalfWidth - i), top + i);
        }
    }
}
