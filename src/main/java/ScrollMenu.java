/**
 * Lays out and runs a framed, key-driven list, with optional wrapped text above the rows and an
 * optional scrollbar. Items live in parallel arrays whose slot 0 is a placeholder, so cursor and
 * scrollTop count real items from 0 while the arrays are indexed one higher. Every setter that
 * changes size, style, text or items calls layout, which computes relative offsets and row counts.
 * updateScroll then clamps the cursor and the window, and setOrigin turns the offsets into screen
 * positions. update reads one key per call and reports the outcome in selected, and draw paints
 * from those cached values.
 */
public final class ScrollMenu implements Screen {
    /**
     * When this is set and more items exist than fit, layout narrows the rows by scrollbarWidth
     * and draw paints a track and a thumb.
     */
    public static final int FLAG_SHOW_SCROLLBAR = 4;
    /**
     * When this is set, the constructor gives the single-step up and down masks the value 0 and
     * keeps the page, select and back masks.
     */
    public static final int FLAG_COMPACT_KEYS = 8;

    public int flags;
    /**
     * Zero-based position among real items; the item it marks sits at items[cursor + 1].
     */
    public int cursor = 0;
    /**
     * Result of the last update: -1 for nothing, -2 for back, otherwise the cursor at the moment
     * select was pressed.
     */
    public int selected;
    /**
     * Number of rows that fit, computed by layout; it can be larger than lastIndex.
     */
    public int visibleRows;
    /**
     * Zero-based index of the first real item shown; updateScroll keeps it between 0 and lastIndex
     * minus visibleRows.
     */
    public int scrollTop = 0;
    
    // Positioning
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    /**
     * Set in setFrames from the length of pens; layout subtracts it twice from both the width and
     * the height.
     */
    public int margin;
    public int iconAlign;
    public int cornerStyle;
    public int rowCornerStyle;
    public int textState;
    public int textAlign;
    
    // Main content
    public String[] lines = null;
    /**
     * Total height of the wrapped lines; layout takes it out of the space left for rows.
     */
    public int textHeight;
    public int lineHeight;
    /**
     * Slot 0 is a placeholder set by reset; real items start at index 1.
     */
    public String[] items;
    public int[] itemValues;
    public int[] itemTags;
    public int[] itemStates;
    public int[] itemAligns;
    public int[] itemIconAligns;
    /**
     * Count of real items, equal to items.length minus 1.
     */
    public int lastIndex;
    public int rowHeight;
    
    // Layout calculations
    public int contentWidth;
    /**
     * Vertical distance from one row to the next, rowHeight plus cellSpacing.
     */
    public int rowStep;
    public int cellSpacing;
    public int cellPadding;
    public int shadowOffset;
    public int iconSize;
    
    // Computed positions
    public int centerOffset;
    public int paddingTop;
    public int textX;
    public int textY;
    /**
     * contentInset and contentOffsetY are relative to the origin; setOrigin adds originX and
     * originY to them to get contentX and contentY.
     */
    public int contentInset;
    public int contentOffsetY;
    public int contentX;
    public int contentY;
    
    // Scrollbar
    public int scrollbarWidth;
    /**
     * Zero while no scrollbar is needed; otherwise the height of the visible row block.
     */
    public int trackHeight;
    public int scrollbarOffset;
    public int thumbSize;
    public int thumbPos;
    public int scrollbarX;
    public int thumbY;
    /**
     * Index 0 fills the track and index 1 fills the thumb.
     */
    public int[] scrollbarColors;
    
    // Sprites
    public SpriteSheet cornerSheet;
    /**
     * Its length sets margin, and pens[0] and pens[1] also go to the text drawing call.
     */
    public int[] pens;
    public SpriteSheet normalSheet;
    public int[] normalPens;
    public SpriteSheet focusSheet;
    public int[] focusPens;
    public SpriteSheet iconSheet;
    public SpriteSheet titleSheet;
    
    // Key masks: up, page up, down, page down, select, back
    public int[] keyMasks;

    /**
     * Picks key masks from the flags, then calls reset so that the item arrays exist before any
     * layout runs.
     */
    public ScrollMenu(int flags) {
        this.flags = flags;
        if ((this.flags & FLAG_COMPACT_KEYS) != 0) {
            this.keyMasks = new int[]{0, 20500, 0, 41280, 327714, 131208};
        } else {
            this.keyMasks = new int[]{4100, 16400, 8448, 32832, 327714, 131208};
        }
        // reset also runs layout, so every size starts from zero until setArea, setLayout and
        // setFrames are called.
        reset();
    }

    /**
     * Stores row, cell, scrollbar and icon sizes, then recomputes everything that depends on them.
     */
    public final void setLayout(int rowHeight, int cellPadding, int cellSpacing, int scrollbarWidth, int dummy, int shadowOffset, int iconSize) {
        this.cellPadding = cellPadding;
        this.cellSpacing = cellSpacing;
        this.rowHeight = rowHeight;
        this.scrollbarWidth = scrollbarWidth;
        this.shadowOffset = shadowOffset;
        this.iconSize = iconSize;
        layout();
    }

    /**
     * Stores frame sheets, pens and text style, derives margin and recomputes the layout.
     * textState, textAlign and iconAlign become the defaults for items added afterwards.
     */
    public final void setFrames(int cornerStyle, SpriteSheet cornerSheet, int[] pens, int rowCornerStyle,
                                SpriteSheet normalSheet, int[] normalPens, SpriteSheet focusSheet, int[] focusPens, int[] scrollbarColors, int textState, int textAlign, int iconAlign) {
        this.scrollbarColors = scrollbarColors;
        this.cornerSheet = cornerSheet;
        this.pens = pens;
        this.normalSheet = normalSheet;
        this.normalPens = normalPens;
        this.focusSheet = focusSheet;
        this.focusPens = focusPens;
        // Derived from the length of pens, for example 8 entries give a margin of 4.
        this.margin = this.pens.length - 4;
        this.cornerStyle = cornerStyle;
        this.rowCornerStyle = rowCornerStyle;
        this.textState = textState;
        this.textAlign = textAlign;
        this.iconAlign = iconAlign;
        layout();
    }

    /**
     * Fills the placeholder slot 0; draw passes itemStates[0] to the text drawing call.
     */
    public final void setFirstItem(int tag, int state, int align, int iconAlign) {
        // Writes into the current arrays, and addItemValue copies index 0 into each grown array,
        // so this may run before or after items are added; reset discards it.
        this.itemTags[0] = tag;
        this.itemStates[0] = state;
        this.itemAligns[0] = align;
        this.itemIconAligns[0] = iconAlign;
    }

    /**
     * Breaks text at any character, not at spaces, so each line is as long as fits in areaWidth
     * minus (margin + 1) on both sides; for example, areaWidth 100 and margin 4 allow 90 pixels.
     * setArea and setFrames must run first because both feed that width. Null text leaves the
     * current lines as they are.
     */
    public final void setWrappedText(String text) {
        if (text != null) {
            this.lines = null;
            // Holds at most one line per font height of the screen; text that does not fit is
            // dropped by the break below.
            String[] tempLines = new String[MainCanvas.screenHeight / FontRenderer.fontHeight];
            int lineCount = 0;
            int charIndex = 0;
            StringBuffer lineBuffer = new StringBuffer();
            int maxLineWidth = this.areaWidth - ((this.margin + 1) << 1);
            while (charIndex < text.length()) {
                lineBuffer.append(text.charAt(charIndex));
                int lineWidth = FontRenderer.measureWidth(lineBuffer.toString());
                charIndex++;
                // The character that overflowed is removed and charIndex steps back, so that
                // character starts the next line on the following pass.
                if (lineWidth > maxLineWidth) {
                    lineBuffer.setLength(lineBuffer.length() - 1);
                    charIndex--;
                    tempLines[lineCount] = lineBuffer.toString();
                    lineBuffer = new StringBuffer();
                    lineCount++;
                }
                // Flushes the last partial line once every character has been used.
                if (charIndex == text.length() && lineBuffer.length() > 0) {
                    tempLines[lineCount] = lineBuffer.toString();
                    lineCount++;
                }
                // Stops once the buffer is full, and any characters not yet read are dropped.
                if (lineCount >= tempLines.length) {
                    break;
                }
            }
            // Copies only the filled part, so lines.length is the real line count.
            this.lines = new String[lineCount];
            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i] = tempLines[i];
            }
            // Adds two pixels of spacing per line; textHeight then reduces the room that layout
            // gives to rows.
            this.lineHeight = FontRenderer.fontHeight + 2;
            this.textHeight = this.lineHeight * this.lines.length;
            layout();
        }
    }

    /**
     * Empties the list down to the placeholder slot 0, with tag -1, and clears titleSheet. cursor
     * and scrollTop keep their values, and updateScroll wraps or clamps them once items exist
     * again.
     */
    public final void reset() {
        this.items = new String[]{""};
        this.itemValues = new int[1];
        this.titleSheet = null;
        this.itemTags = new int[]{-1};
        this.itemStates = new int[1];
        this.itemAligns = new int[1];
        this.itemIconAligns = new int[1];
        this.lastIndex = 0;
        layout();
    }

    /**
     * Returns a new array one element longer, with value in the last slot. A null array counts as
     * empty, so the result then holds only value. The caller must store the returned array.
     */
    public final int[] appendInt(int[] arr, int value) {
        int[] newArr;
        if (arr == null) {
            newArr = new int[1];
        } else {
            newArr = new int[arr.length + 1];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
        }
        newArr[newArr.length - 1] = value;
        return newArr;
    }

    /**
     * Uses the same growth rule as appendInt, for strings.
     */
    public final String[] appendString(String[] arr, String value) {
        String[] newArr;
        if (arr == null) {
            newArr = new String[1];
        } else {
            newArr = new String[arr.length + 1];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
        }
        newArr[newArr.length - 1] = value;
        return newArr;
    }

    /**
     * Adds an item with value 0 and tag -1.
     */
    public final void addItem(String item) {
        addItemValue(item, 0, -1);
    }

    public final void addItems(String[] strings) {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                addItem(strings[i]);
            }
        }
    }

    /**
     * All six parallel arrays grow together so that one index addresses the same item in each. The
     * current textState, textAlign and iconAlign are copied into the new item, so set them with
     * setFrames before adding items.
     */
    public final void addItemValue(String item, int value, int tag) {
        this.items = appendString(this.items, item);
        this.itemValues = appendInt(this.itemValues, value);
        this.itemTags = appendInt(this.itemTags, tag);
        this.itemStates = appendInt(this.itemStates, this.textState);
        this.itemAligns = appendInt(this.itemAligns, this.textAlign);
        this.itemIconAligns = appendInt(this.itemIconAligns, this.iconAlign);
        this.lastIndex = this.items.length - 1;
        // Each add reruns layout, so adding n items one at a time copies the arrays and recomputes
        // the layout n times; addItems works the same way.
        layout();
    }

    public final void setArea(int width, int height) {
        this.areaWidth = width;
        this.areaHeight = height;
        layout();
    }

    /**
     * Only adds the origin to offsets cached by layout and updateScroll, so moving the menu needs
     * no new layout. contentY is set before thumbY because thumbY is built from it.
     */
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        this.contentX = this.originX + this.contentInset;
        this.contentY = this.originY + this.contentOffsetY;
        this.scrollbarX = this.originX + this.scrollbarOffset;
        this.thumbY = this.contentY + this.thumbPos;
        this.textX = this.originX + this.centerOffset;
        this.textY = this.originY + this.paddingTop;
    }

    /**
     * Derives the row count, row width, vertical centring and scrollbar size from the area,
     * margin, text height and item count, then hands over to updateScroll.
     */
    private void layout() {
        // Guards the division when rowHeight and cellSpacing are both 0, as they are before
        // setLayout runs.
        if (this.rowHeight + this.cellSpacing == 0) {
            this.visibleRows = 0;
        } else {
            // Rows fit in the height left after the text and both margins; for example, areaHeight
            // 200, textHeight 0, margin 4, cellSpacing 2 and rowHeight 20 give (200 - 8 - 2) / 22
            // = 8.
            this.visibleRows = ((this.areaHeight - this.textHeight - (this.margin << 1)) - this.cellSpacing) / (this.rowHeight + this.cellSpacing);
            if (this.visibleRows < 0) {
                this.visibleRows = 0;
            }
        }
        int rowsToShow = 0;
        int scrollbarGap = 0;
        this.trackHeight = 0;
        // When every item fits, no scrollbar is used and the number of rows shrinks to the item
        // count.
        if (this.visibleRows >= this.lastIndex) {
            rowsToShow = this.lastIndex;
        } else {
            if ((this.flags & FLAG_SHOW_SCROLLBAR) != 0) {
                scrollbarGap = this.scrollbarWidth;
                // Set to 1 only as a marker that a scrollbar is needed; the real height is filled
                // in below.
                this.trackHeight = 1;
            }
            rowsToShow = this.visibleRows;
        }
        // Rows span the area minus margin and padding on both sides and, when a scrollbar is
        // shown, minus its width.
        this.contentWidth = (this.areaWidth - scrollbarGap) - ((this.margin + this.cellPadding) << 1);
        this.rowStep = this.rowHeight + this.cellSpacing;
        this.contentInset = this.margin + this.cellPadding;
        // The shift applies to the whole sum. It centres the row block in the area and pushes it
        // down by half the text height; with the example above and 8 rows, (200 + 0 - 176 + 2) >>
        // 1 = 13.
        this.contentOffsetY = (this.areaHeight + this.textHeight - (rowsToShow * this.rowStep)) + this.cellSpacing >> 1;
        if (this.trackHeight > 0) {
            // The track covers the row block, and the thumb is the shown share of it; for example,
            // 8 of 20 items on a 174-pixel track give 8 * 174 / 20 = 69.
            this.trackHeight = (this.rowStep * rowsToShow) - this.cellSpacing;
            this.thumbSize = (rowsToShow * this.trackHeight) / this.lastIndex;
            // Places the scrollbar at the right edge, inside the margin.
            this.scrollbarOffset = this.areaWidth - this.margin - scrollbarGap;
        }
        if (this.lines != null) {
            int maxTextWidth = 0;
            for (int i = 0; i < this.lines.length; i++) {
                int textWidth;
                if ((textWidth = FontRenderer.measureWidth(this.lines[i])) > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
            }
            // Centres the widest line horizontally; paddingTop puts the first line just below the
            // margin.
            this.centerOffset = this.areaWidth - maxTextWidth >> 1;
            this.paddingTop = this.margin + 1;
        }
        updateScroll();
    }

    /**
     * Keeps cursor and scrollTop consistent after any change, then refreshes absolute positions
     * through setOrigin. With no items or no visible rows it only calls setOrigin.
     */
    private void updateScroll() {
        if (this.lastIndex > 0 && this.visibleRows > 0) {
            // Moving past either end wraps the cursor to the other end.
            if (this.cursor >= this.lastIndex) {
                this.cursor = 0;
            } else if (this.cursor < 0) {
                this.cursor = this.lastIndex - 1;
            }
            // Scrolls just enough to keep the cursor inside the window of visibleRows rows, then
            // clamps the window to the list.
            if (this.scrollTop > this.cursor) {
                this.scrollTop = this.cursor;
            } else if (this.scrollTop < (this.cursor - this.visibleRows) + 1) {
                this.scrollTop = (this.cursor - this.visibleRows) + 1;
            }
            if (this.scrollTop > this.lastIndex - this.visibleRows) {
                this.scrollTop = this.lastIndex - this.visibleRows;
            }
            if (this.scrollTop < 0) {
                this.scrollTop = 0;
            }
            if ((this.flags & FLAG_SHOW_SCROLLBAR) != 0 && this.trackHeight > 0) {
                // Moves the thumb in proportion to scrollTop. The divisor is positive because a
                // track exists only when visibleRows is below lastIndex. For example, scrollTop 12
                // out of a maximum of 12, a track of 174 and a thumb of 69 give 105, which puts
                // the thumb at the bottom.
                this.thumbPos = (this.scrollTop * (this.trackHeight - this.thumbSize)) / (this.lastIndex - this.visibleRows);
                this.thumbY = this.contentY + this.thumbPos;
            }
            setOrigin(this.originX, this.originY);
            return;
        }
        setOrigin(this.originX, this.originY);
    }

    /**
     * Handles at most one key per call, in the order back, up, down, page up, page down, select.
     * It resets selected to -1 first, so a result lasts for one call only.
     */
    @Override
    public final void update() {
        this.selected = -1;
        if (MainCanvas.isPressed(this.keyMasks[5])) {
            this.selected = -2;
            return;
        }
        // Navigation and select are ignored while the list is empty; back still works.
        if (this.lastIndex > 0) {
            if (MainCanvas.isPressed(this.keyMasks[0])) {
                this.cursor--;
                updateScroll();
                return;
            }
            if (MainCanvas.isPressed(this.keyMasks[2])) {
                this.cursor++;
                updateScroll();
                return;
            }
            if (MainCanvas.isPressed(this.keyMasks[1])) {
                // Page up moves the window and the cursor together by one page. If the window hits
                // the top, only the window is clamped, and the cursor is pulled into the first
                // page if it lies below it.
                this.scrollTop -= this.visibleRows;
                if (this.scrollTop < 0) {
                    this.scrollTop = 0;
                    if (this.cursor >= this.scrollTop + this.visibleRows) {
                        this.cursor = (this.scrollTop + this.visibleRows) - 1;
                    }
                } else {
                    this.cursor -= this.visibleRows;
                }
                updateScroll();
                return;
            }
            if (MainCanvas.isPressed(this.keyMasks[3])) {
                // Page down mirrors page up; for example, 20 items, 8 rows, scrollTop 8 and cursor
                // 10 give a window clamped to 12 and a cursor pulled up to 12.
                this.scrollTop += this.visibleRows;
                if (this.scrollTop > this.lastIndex - this.visibleRows) {
                    this.scrollTop = this.lastIndex - this.visibleRows;
                    if (this.cursor < this.scrollTop) {
                        this.cursor = this.scrollTop;
                    }
                } else {
                    this.cursor += this.visibleRows;
                }
                updateScroll();
                return;
            }
            if (MainCanvas.isPressed(this.keyMasks[4])) {
                // Reports the zero-based cursor, so the chosen text is items[selected + 1].
                this.selected = this.cursor;
            }
        }
    }

    /**
     * Paints the outer frame, the wrapped text, each visible row with focus or normal styling, and
     * then the scrollbar, in that order, so later parts cover earlier ones.
     */
    public final void draw() {
        FontRenderer.drawScrollFrame(MainCanvas.graphics,
                                     this.originX, this.originY, this.areaWidth, this.areaHeight, this.cornerStyle,
                                     0, null, 16, 16, this.titleSheet,
                                     0, 0, 16, null, 0,
                                     this.cornerSheet, this.pens);
        if (this.lines != null) {
            int textY = this.textY;
            for (int i = 0; i < this.lines.length; i++) {
                // All text lines share the state in slot 0, which setFirstItem can change.
                FontRenderer.drawFontText(MainCanvas.graphics, this.lines[i], this.textX, textY, this.pens[0], this.pens[1], this.itemStates[0]);
                textY += this.lineHeight;
            }
        }
        int currentY = this.contentY;
        for (int row = 0; row < this.visibleRows; row++) {
            if (this.scrollTop + row < this.lastIndex) {
                // Adds 1 to skip the placeholder slot 0 in every item array.
                int itemIndex = (this.scrollTop + row) + 1;
                SpriteSheet rowSheet;
                int[] rowPens;
                if (this.scrollTop + row == this.cursor) {
                    rowSheet = this.focusSheet;
                    rowPens = this.focusPens;
                } else {
                    rowSheet = this.normalSheet;
                    rowPens = this.normalPens;
                }
                FontRenderer.drawScrollFrame(MainCanvas.graphics,
                                             this.contentX, currentY, this.contentWidth, this.rowHeight, this.rowCornerStyle,
                                             this.shadowOffset, this.items[itemIndex], this.itemStates[itemIndex], this.itemAligns[itemIndex], this.titleSheet,
                                             itemIndex, this.iconSize, this.itemIconAligns[itemIndex], this.iconSheet, this.itemTags[itemIndex],
                                             rowSheet, rowPens);
                // currentY moves only for rows that are drawn, so the rows stay packed from
                // contentY down.
                currentY += this.rowStep;
            }
        }
        if ((this.flags & FLAG_SHOW_SCROLLBAR) != 0 && this.trackHeight > 0) {
            // Draws the track first, then the thumb over it.
            FontRenderer.fillRect(MainCanvas.graphics, this.scrollbarX, this.contentY, this.scrollbarWidth, this.trackHeight, this.scrollbarColors[0]);
            FontRenderer.fillRect(MainCanvas.graphics, this.scrollbarX, this.thumbY, this.scrollbarWidth, this.thumbSize, this.scrollbarColors[1]);
        }
    }
}
