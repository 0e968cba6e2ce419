/*
 * Runs the main menu and its help, score and about panels as one screen, with the panel chosen by
 * the static state field. The constructor resets canvas flags and restores lastX and lastY from
 * save data, then setupState builds a ScrollMenu and a slide path for the current state. Each
 * update slides the panel by speed pixels, plays a short sine bounce, waits for a key and slides
 * it back; once home with a choice made, it switches panel through MainCanvas.setScene(2). draw
 * repaints background and menu each frame, but the corner labels only when needsRedraw is set.
 */
import javax.microedition.lcdui.Font;

public final class MenuScreen implements Screen {

    //游戏屏幕状态变量
    public static int state = 1;
    //菜单初始化位置
    private int homeX, homeY, endX, endY;
    //菜单的大小
    private int width, height;
    //菜单当前移动的位置
    private int curX, curY;
    /**
     * Labels of the panel currently built; setupState points it at mainItems, helpItems,
     * scoreLabels or aboutItems according to state.
     */
    public String[] items = null;

    public String[] mainItems = {"帮助", "成绩", "关于", "退出"};
    public String[] helpItems = {"左键：向左移", "右键：向右移"};
    public String[] scoreLabels = {" 状元： ", " 榜眼： ", " 探花： ", " 进士： ", " 举人： "};
    public String[] aboutItems = {"示例工作室荣誉出品", "示例发行-中国地区发行商", "www.publisher.example", "support@publisher.example", "010-55550100"};

    /**
     * Replaced by each setupState call; update moves it with setOrigin and draw paints it, so it
     * must be built before either runs.
     */
    private ScrollMenu menu;
    /**
     * Pixels moved per frame while sliding. A slide keeps stepping until it is past its target, so
     * it stops 1 to speed pixels beyond it.
     */
    private int speed = 20;
    /**
     * Bounce countdown, reset to rollStart when a slide begins and lowered by 9 per bounce frame:
     * 36 becomes 27, 18, 9 and 0, which gives four bounce frames before the panel counts as open.
     */
    private int rollRemaining = 0;
    private int rollStart = 36;
    private SpriteSheet background;
    private int bgX;
    private int bgY;
    /**
     * Cleared at the start of every update, so the bounce shift applies only on frames that
     * compute it and the panel settles back afterwards.
     */
    private int bounceOffset = 0;
    /**
     * Phase flags: moving alone means sliding in or bouncing, reversing alone means open and
     * reading keys, both mean sliding back out, and neither means closed and idle.
     */
    private boolean moving = false;
    private boolean reversing = false;
    /**
     * Set when the user confirms; checked once the panel is back home to choose between switching
     * panels and simply going idle.
     */
    private boolean selected = false;
    /**
     * Starts true and is set again on each frame that ends a slide or bounces; draw paints the
     * corner labels only then and clears it.
     */
    private boolean needsRedraw = true;
    /**
     * Corner label positions, computed from the canvas view rectangle and font height when the
     * screen is created. The right-hand x is a margin, and draw subtracts each label's measured
     * width from it.
     */
    private int startTextX = MainCanvas.viewX + 4;
    private int startTextY = MainCanvas.viewY + MainCanvas.viewHeight - FontRenderer.fontHeight - 4;
    private int menuTextX = MainCanvas.viewX + MainCanvas.viewWidth - 4;
    private int menuTextY = MainCanvas.viewY + MainCanvas.viewHeight - FontRenderer.fontHeight - 4;
    /**
     * Copy of menu.selected, refreshed on each update while the main menu is open and read when
     * the panel returns home.
     */
    private int selectedIndex = 0;

    /**
     * Loads the background and rebuilds the menu for the current state. Each case sets the slide
     * path (home, end and current position), the phase flags and the item list. The setArea and
     * setOrigin calls after the switch rely on width, height, curX and curY being set there, so
     * any new case must set them too.
     */
    private void setupState() {
        background = new SpriteSheet(MainCanvas.loadImage("/Menubg60.png"), 1);
        background.appendRegion(0, 0, 128, 128);
        bgX = 0;
        bgY = 0;

        int i;
        switch (state) {
            case 1:
                // Main menu: parked at the right edge of the view and sliding left by its width.
                // It starts closed, because moving is false, until the open key is pressed.
                menu = new ScrollMenu(1);
                menu.keyMasks = new int[]{4100, 0, 8448, 0, 65538, 0};
                moving = false;
                reversing = false;
                selected = false;
                rollRemaining = rollStart;
                width = 64;
                height = FontRenderer.fontHeight * 6;
                homeX = MainCanvas.viewX + MainCanvas.viewWidth;
                // Puts the bottom of the menu 20 pixels above the bottom of the view, clear of the
                // strip that draw leaves for the labels.
                homeY = MainCanvas.viewY + MainCanvas.viewHeight - 20 - height;
                endX = homeX - width;
                endY = homeY;
                curX = homeX;
                curY = homeY;
                menu.setFrames(0, null, new int[]{0xff000000, 0, 0, 0xffff9900, 0xff000000, 0xffff9900, 0xff000000}, 0, null, new int[]{0xff000000, 0, 0, 0}, null, new int[]{0xff000000, 0, 0, Integer.MAX_VALUE}, null, 16, 0, 0);
                menu.setLayout(FontRenderer.fontHeight, 2, 2, 2, 0, 0, 0);
                items = mainItems;
                menu.addItems(items);
                break;
            case 2:
                menu = new ScrollMenu(9);
                menu.keyMasks = new int[]{4100, 0, 8448, 0, 65538, 0};
                // Side panels start with moving set, so they drop in as soon as they are built.
                moving = true;
                reversing = false;
                selected = false;
                rollRemaining = rollStart;
                width = 120;
                // One row per help line, each the font height plus 8 pixels.
                height = (FontRenderer.font.getHeight() + 8) * helpItems.length;
                homeX = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (width >> 1);
                // Parked fully above the view: homeY = -height - 8 and endY = -8. The panel slides
                // down until it passes endY.
                homeY = -height - 8;
                endX = homeX;
                endY = homeY + height;
                curX = homeX;
                curY = homeY;
                menu.setFrames(0, null, new int[]{0xff000000, 0, 0, 0xffff9900, 0xff000000, 0xffff9900, 0xff000000}, 0, null, new int[]{0xff000000, 0, 0, 0}, null, new int[]{0xff000000, 0, 0, Integer.MAX_VALUE}, null, 16, 0, 0);
                menu.setLayout(FontRenderer.fontHeight, 2, 2, 2, 0, 0, 0);
                menu.keyMasks = new int[]{4100, 0, 8448, 0, 49152, 0};
                items = helpItems;
                menu.addItems(items);
                break;
            case 3:
                int[] scores = new int[5];
                String[] texts = new String[5];
                for (i = 0; i < 5; i++) {
                    // The five stored scores are read from offsets 32, 36, 40, 44 and 48.
                    scores[i] = MainCanvas.readInt(32 + i * 4);
                }
                SineTable.sortInts(scores, '>');
                for (i = 0; i < 5; i++) {
                    texts[i] = String.valueOf(scores[i]);
                }
                moving = true;
                reversing = false;
                selected = false;
                rollRemaining = rollStart;
                width = 100;
                height = 100;
                homeX = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (width >> 1);
                // With height 100, homeY = -116 and endY = -16; stepping by 20, curY runs -116,
                // -96, ..., -16 and takes one more step to 4, where the bounce starts.
                homeY = -height - 16;
                endX = homeX;
                endY = homeY + height;
                curX = homeX;
                curY = homeY;
                menu = new ScrollMenu(1);
                menu.keyMasks = new int[]{4100, 0, 8448, 0, 65538, 0};
                menu.setFrames(0, null, new int[]{0xff000000, 0, 0, 0xffff9900, 0xff000000, 0xffff9900, 0xff000000}, 0, null, new int[]{0xff000000, 0, 0, 0}, null, new int[]{0xff000000, 0, 0, 0}, null, 16, 6, 6);
                menu.setLayout(FontRenderer.fontHeight, 2, 2, 2, 0, 0, 0);
                items = scoreLabels;
                menu.setFirstItem(-1, 16, 0, 0);
                // Each rank label is joined with the score at the same index after sorting, so the
                // rows follow the sorted order.
                for (i = 0; i < items.length; i++) {
                    menu.addItem(items[i] + texts[i]);
                }
                menu.setArea(width, height);
                menu.setOrigin(curX, curY);
                menu.setWrappedText("排行榜");
                break;
            case 4:
                menu = new ScrollMenu(9);
                menu.keyMasks = new int[]{4100, 0, 8448, 0, 65538, 0};
                moving = true;
                reversing = false;
                selected = false;
                rollRemaining = rollStart;
                width = 124;
                height = 100;
                homeX = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (width >> 1);
                homeY = -height - 16;
                endX = homeX;
                endY = homeY + height;
                curX = homeX;
                curY = homeY;
                menu.setFrames(0, null, new int[]{0xff000000, 0, 0, 0xffff9900, 0xff000000, 0xffff9900, 0xff000000}, 0, null, new int[]{0xff000000, 0, 0, 0}, null, new int[]{0xff000000, 0, 0, 0}, null, 16, 0, 0);
                menu.setLayout(FontRenderer.fontHeight, 2, 2, 2, 0, 0, 0);
                items = aboutItems;
                menu.addItems(items);
                break;
                default:
                break;
        }
        menu.setArea(width, height);
        menu.setOrigin(curX, curY);
    }

    public MenuScreen() {
        // Polling state is cleared before the menu is shown. The font size is set before
        // setupState because setupState sizes panels from FontRenderer font heights.
        MainCanvas.clearPollState();
        MainCanvas.lastX = MainCanvas.saveData[11];
        MainCanvas.lastY = MainCanvas.saveData[12];

        GameMIDlet.frameDelay = 50;
        
        MainCanvas.running = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.paintEnabled = true;
        MainCanvas.frameCount = 0;
        FontRenderer.setFontSize(Font.SIZE_SMALL);
        setupState();
    }

    /**
     * Advances the slide or reads keys for the current state. While the panel is moving, each
     * branch moves it and returns before any menu input is handled.
     */
    public final void update() {
        bounceOffset = 0;
        // Whenever neither phase flag is set, this key clears the canvas actors and switches to
        // scene 11.
        if (!reversing && !moving && MainCanvas.isPressed(65538)) {
            MainCanvas.actors = null;
            MainCanvas.setScene(11);
        }
        switch (state) {
            case 1:
                // The open key restarts the slide-in and its bounce countdown.
                if (MainCanvas.isPressed(131080)) {
                    moving = true;
                    rollRemaining = rollStart;
                }
                if (moving) {
                    if (reversing) {
                        // Sliding back out to the right: from homeX - 80 the panel steps to homeX
                        // + 20, and the next frame acts on the choice.
                        if (curX <= homeX) {
                            curX += speed;
                        } else {
                            needsRedraw = true;
                            if (selected) {
                                // Items 0 to 2 set state to 2, 3 or 4 and call setScene(2).
                                // Because state is static, any MenuScreen built later reads the
                                // new value in setupState. Item 3 sets GameMIDlet.exiting instead.
                                switch (selectedIndex) {
                                    case 0:
                                        state = 2;
                                        MainCanvas.setScene(2);
                                        break;
                                    case 1:
                                        state = 3;
                                        MainCanvas.setScene(2);
                                        break;
                                    case 2:
                                        state = 4;
                                        MainCanvas.setScene(2);
                                        break;
                                    case 3:
                                        System.out.println("exit");
                                    GameMIDlet.exiting = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                moving = false;
                                reversing = false;
                            }
                        }
                    } else if (curX >= endX) {
                        curX -= speed;
                    } else {
                        needsRedraw = true;
                        // Each bounce frame offsets the menu by sineValue(rollRemaining) / 128.
                        // When the countdown reaches 0 the panel is open and waits for a choice.
                        if (rollRemaining > 0) {
                            rollRemaining -= 9;
                            bounceOffset = SineTable.sineValue(rollRemaining) / 128;
                        } else {
                            moving = false;
                            reversing = true;
                        }
                    }
                    menu.setOrigin(curX + bounceOffset, curY);
                    return;
                }
                // Open: the menu handles navigation itself and the highlighted index is copied.
                // The confirm key starts the slide out with selected set.
                if (reversing) {
                    menu.update();
                    selectedIndex = menu.selected;
                    if (MainCanvas.isPressed(65538)) {
                        selected = true;
                        moving = true;
                        return;
                    }
                }
                break;
            case 2:
                // The help panel goes through the same phases vertically: down from homeY past
                // endY, bounce, wait, then back up past homeY.
                if (moving) {
                    if (reversing) {
                        if (curY >= homeY) {
                            curY -= speed;
                        } else {
                            needsRedraw = true;
                            if (selected) {
                                // The help panel writes MainCanvas.saveData back before returning
                                // to the main menu.
                                MainCanvas.writeSave(MainCanvas.saveData);
                                state = 1;
                                MainCanvas.setScene(2);
                            } else {
                                moving = false;
                                reversing = false;
                            }
                        }
                    } else if (curY <= endY) {
                        curY += speed;
                    } else {
                        needsRedraw = true;
                        if (rollRemaining > 0) {
                            rollRemaining -= 9;
                            bounceOffset = SineTable.sineValue(rollRemaining) / 128;
                        } else {
                            moving = false;
                            reversing = true;
                        }
                    }
                    menu.setOrigin(curX, curY + bounceOffset);
                    return;
                }
                if (reversing) {
                    if (MainCanvas.isPressed(196608)) {
                        selected = true;
                        moving = true;
                    }
                    menu.update();
                    return;
                }
                break;
            // The score and about panels share this path. They differ from help in their close
            // key, in not calling menu.update, and in not writing save data.
            case 3:
            case 4:
                if (moving) {
                    if (reversing) {
                        if (curY >= homeY) {
                            curY -= speed;
                        } else {
                            needsRedraw = true;
                            if (selected) {
                                state = 1;
                                MainCanvas.setScene(2);
                            } else {
                                moving = false;
                                reversing = false;
                            }
                        }
                    } else if (curY <= endY) {
                        curY += speed;
                    } else {
                        needsRedraw = true;
                        if (rollRemaining > 0) {
                            rollRemaining -= 9;
                            bounceOffset = SineTable.sineValue(rollRemaining) / 128;
                        } else {
                            moving = false;
                            reversing = true;
                        }
                    }
                    menu.setOrigin(curX, curY + bounceOffset);
                    return;
                }
                if (reversing && MainCanvas.isPressed(458752)) {
                    selected = true;
                    moving = true;
                }
                break;
                default:
                break;
        }
    }

    /**
     * Repaints the background and menu every frame; the labels are painted only on frames flagged
     * by needsRedraw.
     */
    public final void draw() {
        if (needsRedraw) {
            background.drawFrame(0, bgX, bgY);
        } else {
        // On other frames the clip excludes the bottom 20 pixels of the view. The background then
        // leaves that strip alone, and the labels sit inside it whenever the font is at most 16
        // pixels high.
        MainCanvas.graphics.setClip(MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight - 20);
            background.drawFrame(0, bgX, bgY);
        }
        menu.draw();
        if (needsRedraw) {
            needsRedraw = false;
            // Left label text follows the phase: one text when closed and idle, another when open
            // and waiting, and none while sliding.
            if (!reversing && !moving) {
            FontRenderer.drawFontText(MainCanvas.graphics, "开始", startTextX, startTextY, 0xffffffff, 0xff000000, 87056);
            }
            if (reversing && !moving) {
            FontRenderer.drawFontText(MainCanvas.graphics, "确定", startTextX, startTextY, 0xffffffff, 0xff000000, 87056);
            }
            // Right label: the main menu shows one text and every other panel another, each
            // right-aligned by subtracting its measured width.
            if (state == 1) {
            FontRenderer.drawFontText(MainCanvas.graphics, "菜单", menuTextX - FontRenderer.measureWidth("菜单"), menuTextY, 0xffffffff, 0xff000000, 87056);
                return;
            }
            FontRenderer.drawFontText(MainCanvas.graphics, "返回", menuTextX - FontRenderer.measureWidth("返回"), menuTextY, 0xffffffff, 0xff000000, 87056);
        }
    }
}
