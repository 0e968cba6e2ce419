import java.util.Random;

/**
 * Drops items down lanes and catches them on three stacks that sit on the player sprite. Runs of
 * three matching items are cleared. update() steps through the countdown, play, pause and
 * game-over states, and draw() paints the matching view.
 */
public final class MatchGame implements Screen {
    /**
     * Number of matches needed to leave each level, filled as 5 + 6 * index (5, 11, 17, ...). The
     * last slot is Integer.MAX_VALUE, so level stops rising before it can index past the array.
     * The field is static, so every instance rewrites the same table.
     */
    private static int[] levelThresholds = new int[75];
    /**
     * Indexed by level % 5 when dropTimer is reset, so a larger entry gives a shorter gap between
     * spawns.
     */
    private static int[] dropDelays = {4, 5, 6, 7, 8};
    /**
     * Height of each column in cells, about 80 percent of the view divided by 9. With viewHeight
     * 208 this is 1664 / 10 / 9 = 18.
     */
    private int cellSize = MainCanvas.viewHeight * 8 / 10 / 9;
    /**
     * Per column, the highest occupied row of columnCells, recomputed by recountColumns. A catch
     * fills rows from 1 upward, so 0 means the column is empty.
     */
    private int[] columnFill;
    /**
     * Per column, the indices into sprites of stacked items from row 1 upward. A value of 0 is an
     * empty cell and points at the placeholder sprites[0].
     */
    private int[][] columnCells;
    /**
     * Per column and row, a horizontal jitter of -1, 0 or 1 pixels. It is applied to stacked items
     * when a column is close to full and rotated by one row each frame.
     */
    private int[][] columnOffsets;
    /**
     * Three full columns plus 8 slots for items still falling or flying off. With cellSize 18 this
     * gives 18 * 3 + 8 = 62.
     */
    private final int spriteCount;
    private int stackSpacing;
    /**
     * Screen position of the combo label, set when a match extends a combo. draw() lowers bonusY
     * by one each frame, so the label drifts upward.
     */
    private int bonusX;
    private int bonusY;
    /**
     * Frames left for the next match to count toward the combo. It counts down in state 1 and is
     * reset to comboReset after each match.
     */
    private int comboTimer;
    private int comboReset;
    /**
     * Number of 18-pixel lanes across the view. columnStartX is half the leftover pixels so the
     * lanes are centred; viewWidth 176 gives 9 lanes starting at x = 7.
     */
    private int columnRange;
    private int columnStartX;
    private Random random;
    /**
     * Sprite slots in use, including the placeholder in slot 0.
     */
    private int activeCount;
    private int dropTimer;
    private int flashTimer;
    private int frameCount;
    private int score = 0;
    /**
     * Points earned during the current updateSprites pass, added to score at its end.
     */
    private int pendingScore;
    private int combo;
    /**
     * Counts match events, not items; it is compared against levelThresholds to raise the level.
     */
    private int matchCount;
    /**
     * Current phase: 6 countdown, 1 play, 2 paused, 4 game over. Both update() and draw() branch
     * on it.
     */
    private int state;
    private int stateTimer;
    private int speedLevel;
    private int level;
    private int screenHeight;
    private int startX;
    private int tileSize;
    /**
     * Frame of fontSprites shown during the countdown.
     */
    private int countdownFrame;
    private SpriteSheet background;
    private SpriteSheet objectSheet;
    private SpriteSheet menuSprites;
    private SpriteSheet fontSprites;
    private Sprite player;
    private Sprite[] sprites;
    private int[] spriteTimers;
    private int bgX;
    private int bgY;
    /**
     * Filled by loadSpriteRow from one spriteRows row and read by spawnSprite.
     */
    private int spriteType;
    private int spriteFrameIndex;
    private int spriteExtra;
    /**
     * Spawn table. Only entries 3 to 5 of each row are read, giving the item type, its objectSheet
     * frame and a third value.
     */
    private final int[][] spriteRows = new int[16][];
    private int spawnCount;
    /**
     * Passed to player.setMask. Each row has 13 entries, one for each frame added to the player in
     * initBoard.
     */
    private boolean[][] patternMask = new boolean[4][];

    /**
     * Frame numbers used elsewhere are fixed by the order of these appendRegion calls. Font frames
     * 0 to 9 are the digits, and frames 10, 12 and 13 are drawn beside the score, combo and level.
     * initBoard runs last because it builds the player from objectSheet frames.
     */
    private void loadSprites() {
        int index = 0;
        this.fontSprites = new SpriteSheet(MainCanvas.loadImage("/font.png"), 20);
        // Ten 9-pixel cells side by side become font frames 0 to 9, which the countdown shows
        // directly as 3, 2 and 1.
        for (int col = 0; col < 10; col++) {
            this.fontSprites.appendRegion(0 + col * 9, 0, 9, 13);
        }
        this.fontSprites.appendRegion(90, 0, 15, 13);
        this.fontSprites.appendRegion(105, 0, 30, 13);
        this.fontSprites.appendRegion(0, 13, 48, 16);
        this.fontSprites.appendRegion(48, 13, 63, 16);
        this.fontSprites.appendRegion(111, 13, 33, 16);
        this.fontSprites.appendRegion(48, 13, 31, 16);
        FontRenderer.setDigitSet(this.fontSprites, 1);
        this.menuSprites = new SpriteSheet(MainCanvas.loadImage("/Menu.png"), 2);
        this.menuSprites.appendRegion(0, 0, 12, 10);
        this.menuSprites.appendRegion(12, 0, 14, 13);
        this.background = new SpriteSheet(MainCanvas.loadImage("/bg60_3.png"), 1);
        this.background.appendRegion(0, 0, 128, 128);

        // Centres the background horizontally and aligns its bottom with the bottom of the view.
        this.bgX = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (this.background.getFrameWidth(0) >> 1);
        this.bgY = MainCanvas.viewY + MainCanvas.viewHeight - this.background.getFrameHeight(0);
        // Frames 0 to 3 and 4 go to the player, 5 to 7 are empty, 8 to 11 are reused by the
        // player, and 12 to 26 are the item images named in spriteRows and by the special item.
        this.objectSheet = new SpriteSheet(MainCanvas.loadImage("/objs.png"), 32);
        this.objectSheet.appendRegion(0, 0, 25, 39);
        this.objectSheet.appendRegion(25, 0, 25, 39);
        this.objectSheet.appendRegion(50, 0, 25, 39);
        this.objectSheet.appendRegion(25, 0, 25, 39);
        this.objectSheet.appendRegion(123, 33, 64, 11);
        this.objectSheet.appendRegion(0, 0, 0, 0);
        this.objectSheet.appendRegion(0, 0, 0, 0);
        this.objectSheet.appendRegion(0, 0, 0, 0);
        this.objectSheet.appendRegion(75, 33, 12, 11);
        this.objectSheet.appendRegion(87, 33, 12, 11);
        this.objectSheet.appendRegion(99, 33, 12, 11);
        this.objectSheet.appendRegion(111, 33, 12, 11);
        this.objectSheet.appendRegion(75, 0, 18, 11);
        this.objectSheet.appendRegion(93, 0, 18, 11);
        this.objectSheet.appendRegion(111, 0, 18, 11);
        this.objectSheet.appendRegion(129, 0, 18, 11);
        this.objectSheet.appendRegion(147, 0, 18, 11);
        this.objectSheet.appendRegion(75, 11, 18, 11);
        this.objectSheet.appendRegion(93, 11, 18, 11);
        this.objectSheet.appendRegion(111, 11, 18, 11);
        this.objectSheet.appendRegion(129, 11, 18, 11);
        this.objectSheet.appendRegion(147, 11, 18, 11);
        this.objectSheet.appendRegion(75, 22, 18, 11);
        this.objectSheet.appendRegion(93, 22, 18, 11);
        this.objectSheet.appendRegion(111, 22, 18, 11);
        this.objectSheet.appendRegion(129, 22, 18, 11);
        this.objectSheet.appendRegion(147, 22, 18, 11);
        // Must come after objectSheet is filled, since the player's frames index into it.
        this.initBoard();
        System.gc();
        Thread.yield();
    }

    public MatchGame() {
        String[] labels = {" ", "3", "2", "1", "开始"};
        this.speedLevel = 2;
        this.level = 0;
        this.screenHeight = MainCanvas.viewHeight;
        this.startX = MainCanvas.viewWidth >> 1;
        this.tileSize = 4;
        this.countdownFrame = 0;
        this.columnFill = new int[3];
        this.columnCells = new int[3][this.cellSize];
        this.columnOffsets = new int[3][this.cellSize];
        // Sizes sprites and spriteTimers, which loadSprites then fills through initBoard, so they
        // must exist before loadSprites runs.
        this.spriteCount = this.cellSize * 3 + 8;
        this.stackSpacing = 9;
        this.comboTimer = 0;
        this.comboReset = this.cellSize;
        this.columnRange = MainCanvas.viewWidth / 18;
        this.columnStartX = MainCanvas.viewWidth % 18 >> 1;
        this.random = new Random();
        this.frameCount = 0;
        this.pendingScore = 0;
        this.combo = 0;
        this.matchCount = 0;
        this.sprites = new Sprite[this.spriteCount];
        this.spriteTimers = new int[this.spriteCount];

        // Row i gives type i + 1 and objectSheet frame 12 + i. spawnSprite picks a random row
        // among the first 3 + level / 5.
        this.spriteRows[0] = new int[]{0, 0, 0, 1, 12, 0};
        this.spriteRows[1] = new int[]{0, 0, 0, 2, 13, 0};
        this.spriteRows[2] = new int[]{0, 0, 0, 3, 14, 0};
        this.spriteRows[3] = new int[]{0, 0, 0, 4, 15, 0};
        this.spriteRows[4] = new int[]{0, 0, 0, 5, 16, 0};
        this.spriteRows[5] = new int[]{0, 0, 0, 6, 17, 0};
        this.spriteRows[6] = new int[]{0, 0, 0, 7, 18, 0};
        this.spriteRows[7] = new int[]{0, 0, 0, 8, 19, 0};
        this.spriteRows[8] = new int[]{0, 0, 0, 9, 20, 0};
        this.spriteRows[9] = new int[]{0, 0, 0, 10, 21, 0};
        this.spriteRows[10] = new int[]{0, 0, 0, 11, 22, 0};
        this.spriteRows[11] = new int[]{0, 0, 0, 12, 23, 0};
        this.spriteRows[12] = new int[]{0, 0, 0, 13, 24, 0};
        this.spriteRows[13] = new int[]{0, 0, 0, 14, 25, 0};
        this.spriteRows[14] = new int[]{0, 0, 0, 15, 26, 0};
        this.spriteRows[15] = new int[]{0, 0, 0, -1, 26, 0};

        this.spawnCount = 0;

        // Each row marks one of frames 0 to 3, frame 4, one of frames 5 to 8 and one of frames 9
        // to 12 of the player.
        this.patternMask[0] = new boolean[]{true, false, false, false, true, true, false, false, false, true, false, false, false};
        this.patternMask[1] = new boolean[]{false, true, false, false, true, false, true, false, false, false, true, false, false};
        this.patternMask[2] = new boolean[]{false, false, true, false, true, false, false, true, false, false, false, true, false};
        this.patternMask[3] = new boolean[]{false, false, false, true, true, false, false, false, true, false, false, false, true};

        for (int idx = 0; idx < levelThresholds.length; idx++) {
            // Gives 5, 11, 17, 23, ...; for example, index 3 is 5 + 15 + 3 = 23 matches.
            levelThresholds[idx] = 5 + idx * 5 + idx * 1;
        }
        levelThresholds[levelThresholds.length - 1] = Integer.MAX_VALUE;
        GameMIDlet.frameDelay = 50;
        MainCanvas.running = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.paintEnabled = true;
        // Resetting the shared frame counter to 0 starts the 40-frame countdown that update() runs
        // before play.
        MainCanvas.frameCount = 0;
        loadSprites();
        state = 1;
        // Restores MainCanvas.lastX and lastY from saveData slots 11 and 12.
        MainCanvas.lastX = MainCanvas.saveData[11];
        MainCanvas.lastY = MainCanvas.saveData[12];
    }

    public final void update() {
        // Shows frame 3, 2 and 1 for 10 frames each, then frame 11 until frame 40. Returning early
        // keeps every sprite still.
        if (MainCanvas.frameCount < 40) {
            this.state = 6;
            if (MainCanvas.frameCount < 10) {
                this.countdownFrame = 3;
                return;
            }
            if (MainCanvas.frameCount < 20) {
                this.countdownFrame = 2;
                return;
            }
            if (MainCanvas.frameCount < 30) {
                this.countdownFrame = 1;
                return;
            }
            if (MainCanvas.frameCount < 40) {
                this.countdownFrame = 11;
            }
            return;
        }
        // Play starts exactly at frame 40, which switches out of the countdown state.
        if (MainCanvas.frameCount == 40) {
            this.state = 1;
        }
        switch (this.state) {
            case 1:
                this.dropTimer--;
                this.comboTimer--;
                this.flashTimer--;
                // On level up, every item still falling is knocked away (flags 9). Both timers are
                // set to 30, so the level banner shows for 30 frames and the next spawn waits as
                // long.
                if (this.matchCount >= levelThresholds[this.level]) {
                    this.level++;
                    this.dropTimer = 30;
                    this.flashTimer = 30;
                    for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
                        if (this.sprites[idx].flags == 1) {
                            this.sprites[idx].enabled = false;
                            this.sprites[idx].flags = 9;
                            this.sprites[idx].speedX = this.random.nextInt() % 4;
                            this.sprites[idx].speedY = -8 - Math.abs(this.random.nextInt() % 8);
                        }
                    }
                }
                if (this.dropTimer < 0) {
                    // Level 0 gives 12 - 4 + 0..3 = 8 to 11 frames, and level 4 gives 12 - 8 +
                    // 0..3 = 4 to 7. Slots are freed before spawning, so a freed slot can be used
                    // at once.
                    this.dropTimer = 12 - dropDelays[this.level % 5] + Math.abs(this.random.nextInt() % 4);
                    this.removeOffscreen();
                    this.spawnSprite();
                }
                if (this.comboTimer < 0) {
                    this.combo = 0;
                }
                // Pauses when the canvas is hidden or key mask 196618 is pressed.
                if (MainCanvas.hidden) {
                    this.state = 2;
                }
                if (MainCanvas.isPressed(196618)) {
                    this.state = 2;
                }
                if (MainCanvas.isHeld(16400)) {
                    // Both bounds test hit box 2, the middle column's box. Movement stops when its
                    // left edge reaches 0 or its right side reaches viewWidth.
                    if (this.player.offsetX + this.player.hitX[2] > 0) {
                        this.moveCursor(-1, 0);
                    }
                } else if (MainCanvas.isHeld(32832)) {
                    if (this.player.offsetX + this.player.hitX[2] < MainCanvas.viewWidth - this.player.hitW[2]) {
                        this.moveCursor(1, 0);
                    }
                }
                this.frameCount++;
                break;
            case 2:
                // Returns before updateSprites, so nothing moves while paused. One key mask
                // resumes and clears hidden; the other moves to the game-over state.
                if (MainCanvas.isPressed(65538)) {
                    this.state = 1;
                    MainCanvas.hidden = false;
                }
                if (MainCanvas.isPressed(131080)) {
                    this.state = 4;
                }
                return;
            case 4:
                // stateTimer counts down from the value set when the game ended (60 when a column
                // fills). At 30 the player is transformed. At 0 the score is recorded and the
                // scene becomes 7 if MainCanvas.initialized, otherwise 10.
                MainCanvas.hidden = false;
                this.stateTimer--;
                if (this.stateTimer == 30) {
                    this.player.transform(0);
                }
                if (this.stateTimer <= 0) {
                    if (MainCanvas.initialized) {
                        MainCanvas.insertScore(this.score);
                        MainCanvas.setScene(7);
                        break;
                    }
                    MainCanvas.setScene(10);
                }
                break;
            default:
                break;
        }
        // Reached only from the play and game-over states.
        updateSprites();
    }

    /**
     * Each frame this compacts the columns and resolves matches, moves falling items and catches
     * them, then lays out the stacks and adds the frame's points. Items use flags 1 for falling, 7
     * for stacked, 8 for cleared and flying and 9 for knocked away.
     */
    private void updateSprites() {
        this.pendingScore = 0;
        this.settleColumns();
        for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
            switch (this.sprites[idx].flags) {
                case 1:
                    this.sprites[idx].advance();
                    // Recounts before each test, so columnFill reflects catches and clears made
                    // earlier in this same loop.
                    this.recountColumns();
                    // Falls 1 + speedLevel pixels a frame, which is 3 with speedLevel 2.
                    this.sprites[idx].moveBy(0, 1 + this.speedLevel);
                    for (int col = this.columnCells.length - 1; col >= 0; col--) {
                        boolean caught;
                        // An empty column tests against the player's hit box col + 1. Otherwise
                        // the test is against hit box 0 of the item on top of that column.
                        if (this.columnFill[col] <= 0) {
                            caught = Sprite.spritesCollide(this.player, col + 1, this.sprites[idx], 0);
                        } else {
                            caught = Sprite.spritesCollide(this.sprites[this.columnCells[col][this.columnFill[col]]], 0, this.sprites[idx], 0);
                        }
                        if (caught) {
                            // Stacks only while at least two cells remain. The new item takes row
                            // columnFill and is placed stackSpacing pixels above the row below.
                            if (this.columnFill[col] <= this.columnCells[col].length - 2) {
                                this.columnFill[col]++;
                                this.columnCells[col][this.columnFill[col]] = idx;
                                this.sprites[idx].flags = 7;
                                this.sprites[idx].setPosition(this.player.offsetX + this.player.hitX[col + 1], this.player.offsetY + this.player.hitY[col + 1] - 2 - this.columnFill[col] * this.stackSpacing);
                                // clearChain runs before the triple check, so a special item is
                                // resolved first. If either call cleared anything, the fill drops
                                // by one here and recountColumns corrects it on the next pass.
                                boolean chained = clearChain(col, this.columnFill[col]);
                                if (this.matchAndClear() || chained) {
                                    this.columnFill[col]--;
                                }
                            }
                            // Reaching length - 2 ends the game: state 4 for 60 frames, and every
                            // item is scattered.
                            if (this.columnFill[col] >= this.columnCells[col].length - 2) {
                                this.state = 4;
                                this.stateTimer = 60;
                                this.scatterSprites();
                            }
                        }
                    }
                    break;
                case 8:
                    // speedY starts negative and grows by one per frame. A start of -12, for
                    // example, reaches 0 after 12 frames.
                    this.sprites[idx].speedY++;
                    this.sprites[idx].moveAtSpeed(0, 1);
                    break;
                case 9:
                    // Knocked-away items speed up each frame like cleared ones but move with
                    // different moveAtSpeed arguments.
                    this.sprites[idx].speedY++;
                    this.sprites[idx].moveAtSpeed(0, 0);
                    break;
                default:
                    break;
            }
        }
        this.recountColumns();
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            // Columns within three cells of the limit take the columnOffsets jitter, so their
            // items shake. Other columns stack straight above their hit box.
            if (this.columnFill[col] >= this.columnCells[col].length - 3) {
                for (int row = 1; row <= this.columnFill[col]; row++) {
                    this.sprites[this.columnCells[col][row]].setPosition(this.player.offsetX + this.player.hitX[1 + col] + this.columnOffsets[col][row], this.player.offsetY + this.player.hitY[1 + col] - 2 - row * this.stackSpacing);
                }
            } else {
                for (int row = 1; row <= this.columnFill[col]; row++) {
                    this.sprites[this.columnCells[col][row]].setPosition(this.player.offsetX + this.player.hitX[1 + col], this.player.offsetY + this.player.hitY[1 + col] - 2 - row * this.stackSpacing);
                }
            }
        }
        // Shifts each column's offsets down one row and wraps row 0 to the top. With the pattern
        // -1, 0, 1, 0, each row's offset cycles through those values frame by frame.
        for (int col = 0; col < this.columnOffsets.length; col++) {
            int top = this.columnOffsets[col][0];
            for (int row = 0; row < this.columnOffsets[col].length - 1; row++) {
                this.columnOffsets[col][row] = this.columnOffsets[col][row + 1];
            }
            this.columnOffsets[col][this.columnOffsets[col].length - 1] = top;
        }
        this.score += this.pendingScore;
    }

    /**
     * Sets each fill to the highest row holding a non-zero index, scanning down from the top; a
     * column of all zeros gives 0.
     */
    private void recountColumns() {
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            this.columnFill[col] = 0;
            for (int row = this.columnCells[col].length - 1; row >= 0; row--) {
                if (this.columnCells[col][row] != 0) {
                    this.columnFill[col] = row;
                    break;
                }
            }
        }
    }

    /**
     * Finds three-in-a-row among stacked items of non-zero type in four directions: vertical in
     * one column, across one row of all three columns, and both diagonals over columns 0 to 2.
     * Each run flags its items 8, launches them and adds 3 to pendingScore. Cells no longer
     * holding a flags-7 item are then emptied, and settleColumns closes the gaps on later frames.
     */
    private boolean matchAndClear() {
        boolean found = false;
        int count = 0;
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            for (int row = this.columnCells[col].length - 1; row >= 2; row--) {
                if (this.sprites[this.columnCells[col][row]].type != 0 && this.sprites[this.columnCells[col][row]].type == this.sprites[this.columnCells[col][row - 1]].type && this.sprites[this.columnCells[col][row]].type == this.sprites[this.columnCells[col][row - 2]].type) {
                    this.sprites[this.columnCells[col][row - 0]].flags = 8;
                    this.sprites[this.columnCells[col][row - 1]].flags = 8;
                    this.sprites[this.columnCells[col][row - 2]].flags = 8;
                    // count alternates the sign of speedX over the cleared items: the first is
                    // negative, the next positive, and so on.
                    this.sprites[this.columnCells[col][row - 0]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                    this.sprites[this.columnCells[col][row - 1]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                    this.sprites[this.columnCells[col][row - 2]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                    this.sprites[this.columnCells[col][row - 0]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                    this.sprites[this.columnCells[col][row - 1]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                    this.sprites[this.columnCells[col][row - 2]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                    this.pendingScore += 3;
                    // A fourth item of the same type at row - 3 is cleared too, for another 3
                    // points.
                    if (this.sprites[this.columnCells[col][row]].type == this.sprites[this.columnCells[col][row - 3]].type) {
                        this.sprites[this.columnCells[col][row - 3]].flags = 8;
                        this.sprites[this.columnCells[col][row - 3]].speedX = this.random.nextInt() % 2;
                        this.sprites[this.columnCells[col][row - 3]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                        this.pendingScore += 3;
                    }
                    found = true;
                }
            }
        }
        // Horizontal run: the same row in columns 0, 1 and 2.
        for (int row = this.columnCells[0].length - 1; row >= 0; row--) {
            if (this.sprites[this.columnCells[0][row]].type != 0 && this.sprites[this.columnCells[0][row]].type == this.sprites[this.columnCells[1][row]].type && this.sprites[this.columnCells[0][row]].type == this.sprites[this.columnCells[2][row]].type) {
                this.sprites[this.columnCells[0][row]].flags = 8;
                this.sprites[this.columnCells[1][row]].flags = 8;
                this.sprites[this.columnCells[2][row]].flags = 8;
                this.sprites[this.columnCells[0][row]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[1][row]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[2][row]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[0][row]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[1][row]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[2][row]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.pendingScore += 3;
                found = true;
            }
        }
        // Diagonal with column 0 highest: row in column 0, row - 1 in column 1, row - 2 in column
        // 2.
        for (int row = this.columnCells[0].length - 1; row >= 2; row--) {
            if (this.sprites[this.columnCells[0][row - 0]].type != 0 && this.sprites[this.columnCells[0][row - 0]].type == this.sprites[this.columnCells[1][row - 1]].type && this.sprites[this.columnCells[0][row - 0]].type == this.sprites[this.columnCells[2][row - 2]].type) {
                this.sprites[this.columnCells[0][row - 0]].flags = 8;
                this.sprites[this.columnCells[1][row - 1]].flags = 8;
                this.sprites[this.columnCells[2][row - 2]].flags = 8;
                this.sprites[this.columnCells[0][row - 0]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[1][row - 1]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[2][row - 2]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[0][row - 0]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[1][row - 1]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[2][row - 2]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.pendingScore += 3;
                found = true;
            }
        }
        // Diagonal with column 2 highest: row, row + 1 and row + 2 in columns 0, 1 and 2.
        for (int row = this.columnCells[0].length - 3; row >= 0; row--) {
            if (this.sprites[this.columnCells[0][row + 0]].type != 0 && this.sprites[this.columnCells[0][row + 0]].type == this.sprites[this.columnCells[1][row + 1]].type && this.sprites[this.columnCells[0][row + 0]].type == this.sprites[this.columnCells[2][row + 2]].type) {
                this.sprites[this.columnCells[0][row + 0]].flags = 8;
                this.sprites[this.columnCells[1][row + 1]].flags = 8;
                this.sprites[this.columnCells[2][row + 2]].flags = 8;
                this.sprites[this.columnCells[0][row + 0]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[1][row + 1]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[2][row + 2]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (count++ % 2 == 1 ? 1 : -1);
                this.sprites[this.columnCells[0][row + 0]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[1][row + 1]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.sprites[this.columnCells[2][row + 2]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                this.pendingScore += 3;
                found = true;
            }
        }
        int col = this.columnCells.length - 1;
        while (true) {
            if (col < 0) {
                // Counts as one match event however many runs were found. If comboTimer is still
                // positive the combo grows. Points are then doubled once per combo step (3 with
                // combo 2 becomes 3 << 2 = 12), and the window restarts.
                if (found) {
                    this.matchCount++;
                    if (this.comboTimer > 0) {
                        this.combo++;
                        this.bonusX = MainCanvas.viewX + this.player.offsetX + this.player.hitX[1];
                        this.bonusY = MainCanvas.viewY + this.player.offsetY - 16;
                    }
                    this.pendingScore <<= this.combo;
                    this.comboTimer = this.comboReset;
                }
                return found;
            }
            // Empties every cell whose item has left the stack, including those just flagged 8.
            for (int row = this.columnCells[col].length - 1; row >= 0; row--) {
                if (this.sprites[this.columnCells[col][row]].flags != 7) {
                    this.columnCells[col][row] = 0;
                }
            }
            col--;
        }
    }

    /**
     * Handles a special item (type -1) just placed at row of col: it flies off and its cell
     * empties. Every stacked item in any column whose type matches the item beneath it is then
     * cleared for 1 point each. Returns false for a normal item, true when the item beneath is
     * type 0, and otherwise whether anything matched.
     */
    private boolean clearChain(int col, int row) {
        if (this.sprites[this.columnCells[col][row]].type != -1) {
            return false;
        }
        int matchType = this.sprites[this.columnCells[col][row - 1]].type;
        // A random start picks the first launch side, and each later cleared item takes the
        // opposite side.
        int sign = Math.abs(this.random.nextInt() % 10);
        boolean found = false;
        this.sprites[this.columnCells[col][row]].flags = 8;
        this.sprites[this.columnCells[col][row]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (sign++ % 2 == 1 ? 1 : -1);
        this.sprites[this.columnCells[col][row]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
        this.columnCells[col][row] = 0;
        if (matchType == 0) {
            return true;
        }
        int c2 = this.columnCells.length - 1;
        while (true) {
            if (c2 < 0) {
                // Uses the same match-count, combo and shift scoring as matchAndClear.
                if (found) {
                    this.matchCount++;
                    if (this.comboTimer > 0) {
                        this.combo++;
                        this.bonusX = MainCanvas.viewX + this.player.offsetX + this.player.hitX[1];
                        this.bonusY = MainCanvas.viewY + this.player.offsetY - 16;
                    }
                    this.pendingScore <<= this.combo;
                    this.comboTimer = this.comboReset;
                }
                return found;
            }
            // Stops at row 1; row 0 never holds a caught item.
            for (int r = this.columnCells[c2].length - 1; r >= 1; r--) {
                if (this.sprites[this.columnCells[c2][r]].type == matchType) {
                    this.sprites[this.columnCells[c2][r]].flags = 8;
                    this.sprites[this.columnCells[c2][r]].speedX = (8 + Math.abs(this.random.nextInt() % 8)) * (sign++ % 2 == 1 ? 1 : -1);
                    this.sprites[this.columnCells[c2][r]].speedY = -12 - Math.abs(this.random.nextInt() % 4);
                    this.columnCells[c2][r] = 0;
                    this.pendingScore++;
                    found = true;
                }
            }
            c2--;
        }
    }

    /**
     * Scanning bottom up, each item above an empty cell moves down one row, so a whole stack drops
     * one row per frame. An item at row 3 over empty rows 1 and 2 reaches row 2 now and row 1 next
     * frame. matchAndClear then checks the new layout.
     */
    private void settleColumns() {
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            for (int row = 1; row < this.columnCells[col].length - 1; row++) {
                if (this.columnCells[col][row + 1] != 0 && this.columnCells[col][row] == 0) {
                    this.columnCells[col][row] = this.columnCells[col][row + 1];
                    this.columnCells[col][row + 1] = 0;
                }
            }
        }
        this.matchAndClear();
    }

    /**
     * Disables every sprite and knocks it away (flags 9) with a sideways speed of -3 to 3 and an
     * upward speed of -8 to -15. Then it empties all columns and sets every fill to 0.
     */
    private void scatterSprites() {
        for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
            this.sprites[idx].enabled = false;
            this.sprites[idx].flags = 9;
            this.sprites[idx].speedX = this.random.nextInt() % 4;
            this.sprites[idx].speedY = -8 - Math.abs(this.random.nextInt() % 8);
        }
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            for (int row = this.columnFill[col]; row >= 1; row--) {
                this.sprites[this.columnCells[col][row]].flags = 9;
                this.sprites[this.columnCells[col][row]].speedX = this.random.nextInt() % 4;
                this.sprites[this.columnCells[col][row]].speedY = -8 - Math.abs(this.random.nextInt() % 8);
                this.columnCells[col][row] = 0;
            }
            this.columnFill[col] = 0;
        }
    }

    private void drawBackground() {
        this.background.drawFrame(0, this.bgX, this.bgY);
    }

    /**
     * Draws the player, then stacked items column by column from the bottom, then all other
     * sprites, so falling and flying items appear over the stacks.
     */
    private void drawSprites() {
        this.player.draw(this.objectSheet);
        for (int col = this.columnCells.length - 1; col >= 0; col--) {
            for (int row = 1; row <= this.columnFill[col]; row++) {
                if (this.sprites[this.columnCells[col][row]].flags == 7) {
                    this.sprites[this.columnCells[col][row]].draw(this.objectSheet);
                }
            }
        }
        for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
            if (this.sprites[idx].flags != 7) {
                this.sprites[idx].draw(this.objectSheet);
            }
        }
    }

    @Override
    public final void draw() {
        drawBackground();
        drawSprites();
        if (this.state == 6) {
            // Centres the countdown frame, bobbing one pixel as frameCount % 4 >> 1 runs 0, 0, 1,
            // 1.
            this.fontSprites.drawFrame(this.countdownFrame, MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (this.fontSprites.getFrameWidth(this.countdownFrame) >> 1), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) - 4 - (MainCanvas.frameCount % 4 >> 1));
            return;
        }
        if (this.state == 2) {
            // Puts the two pause labels at the bottom-left and bottom-right corners; the right one
            // is aligned by its measured width.
            int x1 = MainCanvas.viewX + 4;
            int y1 = MainCanvas.viewY + MainCanvas.viewHeight - FontRenderer.fontHeight - 2;
            int x2 = MainCanvas.viewX + MainCanvas.viewWidth - 4;
            int y2 = MainCanvas.viewY + MainCanvas.viewHeight - FontRenderer.fontHeight - 2;
            FontRenderer.drawFontText(MainCanvas.graphics, "继续", x1, y1, -1, -16777216, 87056);
            FontRenderer.drawFontText(MainCanvas.graphics, "退出", x2 - FontRenderer.measureWidth("退出"), y2, -1, -16777216, 87056);
            return;
        }
        if (this.flashTimer > 0) {
            // Level banner: frame 13 is centred on x = 64, with the level number 2 pixels to its
            // right.
            this.fontSprites.drawFrame(13, 64 - (this.fontSprites.getFrameWidth(13) >> 1), 60 - (MainCanvas.frameCount % 4 >> 1));
            FontRenderer.drawDigits(MainCanvas.graphics, String.valueOf(this.level), 64 - (this.fontSprites.getFrameWidth(13) >> 1) + this.fontSprites.getFrameWidth(13) + 2, 60 - (MainCanvas.frameCount % 4 >> 1));
        }
        FontRenderer.drawDigits(MainCanvas.graphics, String.valueOf(this.score), MainCanvas.viewX + 3, MainCanvas.viewY + 3 + (MainCanvas.frameCount % 4 >> 1));
        // Frame 10 goes after the score digits. score * 10 has one more digit than score, so 42
        // gives "420" and 3 * 10 + 4 = 34 pixels right of viewX.
        this.fontSprites.drawFrame(10, MainCanvas.viewX + 4 + String.valueOf(this.score * 10).length() * 10, MainCanvas.viewY + 3);
        if (this.combo > 0) {
            this.fontSprites.drawFrame(12, this.bonusX, this.bonusY);
            // The bonusY-- in the argument moves the combo label up one pixel every drawn frame.
            FontRenderer.drawDigits(MainCanvas.graphics, String.valueOf(this.combo), this.bonusX + 50, this.bonusY--);
        }
    }

    /**
     * Steps the player's animation and moves it dx * (speedLevel + 2) pixels, 4 per call with
     * speedLevel 2.
     */
    private void moveCursor(int dx, int dy) {
        this.player.advanceFrame();
        this.player.moveBy(dx * (this.speedLevel + 2), dy);
    }

    private void loadSpriteRow(int row) {
        this.spriteType = this.spriteRows[row][3];
        this.spriteFrameIndex = this.spriteRows[row][4];
        this.spriteExtra = this.spriteRows[row][5];
    }

    private void spawnSprite() {
        // Returns when activeCount has reached spriteCount or no slot is free. Otherwise it takes
        // the highest slot whose dirty flag is false, so the placeholder in slot 0, marked dirty,
        // is skipped.
        if (this.activeCount >= this.spriteCount) {
            return;
        }
        int idx = this.spriteCount - 1;
        while (true) {
            if (idx < 0) {
                return;
            }
            if (!this.sprites[idx].dirty) {
                break;
            }
            idx--;
        }
        // Variety grows with level: rows 0 to 2 at level 0, and one more row every 5 levels.
        int range = 3 + this.level / 5;
        this.loadSpriteRow(Math.abs(this.random.nextInt() % range) % 15);
        // The remainder ranges from -49 to 49, so 7 comes up about once in 99 spawns. That item
        // has type -1 and cycles objectSheet frames 12 to 16.
        if (this.random.nextInt() % 50 == 7) {
            this.sprites[idx] = new Sprite(-1, 5);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, 12);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, 13);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, 14);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, 15);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, 16);
            this.sprites[idx].setCurrent(0);
        } else {
            this.sprites[idx] = new Sprite(this.spriteType, 1);
            this.sprites[idx].addFrame(0, 0, this.objectSheet, this.spriteFrameIndex);
        }
        this.spawnCount++;
        // Picks one of columnRange lanes 18 pixels apart, centres the item on it and starts it
        // fully above the view.
        int x = this.columnStartX + Math.abs(this.random.nextInt() % this.columnRange) * 18;
        this.sprites[idx].setPosition(x - (this.sprites[idx].firstWidth >> 1), -this.sprites[idx].firstHeight);
        this.sprites[idx].setDrawOffset(MainCanvas.viewX, MainCanvas.viewY);
        this.sprites[idx].setHitBox(0, 1, this.sprites[idx].firstWidth >> 2, this.sprites[idx].firstHeight - 4, this.sprites[idx].firstWidth >> 1, 4);
        // flags 1 makes updateSprites move it as a falling item.
        this.sprites[idx].flags = 1;
        this.sprites[idx].speedY = -16;
        this.sprites[idx].speedX = 0;
        this.spriteTimers[idx] = 0;
        this.activeCount++;
    }

    private void removeOffscreen() {
        for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
            // Frees slots whose sprite is dirty and has reached viewHeight, and lowers activeCount
            // so spawnSprite can reuse them.
            if (this.sprites[idx].dirty && this.sprites[idx].offsetY >= MainCanvas.viewHeight) {
                this.sprites[idx].enabled = false;
                this.sprites[idx].dirty = false;
                this.sprites[idx].flags = 0;
                this.activeCount--;
            }
        }
    }

    private void initBoard() {
        // Builds the player from 13 frames. Frames 4 and up sit at fixed offsets from its
        // position, matching the three hit boxes added below.
        this.player = new Sprite(0, 16);
        this.player.addFrame(0, 0, this.objectSheet, 0);
        this.player.addFrame(0, 0, this.objectSheet, 1);
        this.player.addFrame(0, 0, this.objectSheet, 2);
        this.player.addFrame(0, 0, this.objectSheet, 3);
        this.player.addFrame(-56, 24, this.objectSheet, 4);
        this.player.addFrame(-50, 28, this.objectSheet, 8);
        this.player.addFrame(-50, 28, this.objectSheet, 9);
        this.player.addFrame(-50, 28, this.objectSheet, 10);
        this.player.addFrame(-50, 28, this.objectSheet, 11);
        this.player.addFrame(-16, 28, this.objectSheet, 8);
        this.player.addFrame(-16, 28, this.objectSheet, 9);
        this.player.addFrame(-16, 28, this.objectSheet, 10);
        this.player.addFrame(-16, 28, this.objectSheet, 11);
        this.player.setMask(this.patternMask, 0);
        System.out.println("sequence length = " + this.player.frameMasks.length);
        System.out.println("sub sequence length = " + this.player.frameMasks[0].length);
        // Starts centred at startX with its bottom 2 pixels above screenHeight.
        this.player.setPosition(this.startX, this.screenHeight - this.player.firstHeight - 2);
        this.player.setPivot(this.player.firstWidth >> 1, this.player.firstHeight >> 1);
        // Hit boxes 1 to 3 are 20 pixels apart. Columns 0 to 2 catch items on them and stack above
        // them.
        this.player.addHitBox(1, -56, 28, 18, 8);
        this.player.addHitBox(1, -36, 28, 18, 8);
        this.player.addHitBox(1, -16, 28, 18, 8);
        this.player.setDrawOffset(MainCanvas.viewX, MainCanvas.viewY);
        this.player.speedX = this.tileSize;
        // Puts a fresh sprite in every slot, disabled and not dirty, so spawnSprite can claim it.
        for (int idx = this.spriteCount - 1; idx >= 0; idx--) {
            this.sprites[idx] = new Sprite(0, 1);
            this.sprites[idx].setPosition(0, 0);
            this.sprites[idx].enabled = false;
            this.sprites[idx].dirty = false;
            this.spriteTimers[idx] = 0;
        }
        // sprite 0 is a placeholder: empty column cells refer to it
        this.sprites[0].dirty = true;
        this.sprites[0].enabled = false;
        this.sprites[0].offsetX = -32;
        // flags -1 matches no case in updateSprites, so the placeholder never moves. activeCount
        // starts at 1 to count it.
        this.sprites[0].flags = -1;
        this.activeCount = 1;
        // Builds the jitter pattern -1, 0, 1, 0, repeated up each column.
        int[] pattern = new int[4];
        pattern[0] = -1;
        pattern[2] = 1;
        for (int col = 0; col < this.columnCells.length; col++) {
            for (int row = 0; row < this.columnCells[col].length; row++) {
                this.columnCells[col][row] = 0;
                this.columnOffsets[col][row] = pattern[row % pattern.length];
            }
        }
    }

}
