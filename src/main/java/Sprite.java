/**
 * Builds a multi-part sprite from up to capacity pieces, each a SpriteSheet frame at its own
 * offset with its own transform and enabled flag, plus up to capacity hit boxes. offsetX and
 * offsetY move the whole sprite. Which pieces draw is chosen either by cycling one piece through
 * order with setCurrent and advance, or by copying rows of frameMasks into enabledFlags with
 * setMask, showFrame and advanceFrame. transform mirrors or rotates pieces and hit boxes about the
 * pivot and composes transform codes through TRANSFORM_TABLE. spritesCollide shifts hit boxes by
 * the sprite offset before rectsOverlap, while draw adds drawOffsetX and drawOffsetY to pieces
 * only.
 */
public final class Sprite {
	/**
	 * Type given to hit box 0 when the first piece is added.
	 */
	public int type;
	public int offsetX;
	public int offsetY;
	public int firstWidth;
	public int firstHeight;
	/**
	 * Running composition of every transform applied to the whole sprite.
	 */
	public int transform;
	public int pivotX;
	public int pivotY;
	public int drawOffsetX;
	public int drawOffsetY;
	/**
	 * draw paints nothing while this is false; the shown code sets it true in the constructor,
	 * setAllEnabled and showFrame.
	 */
	public boolean dirty;
	public boolean enabled;
	public int flags;
	/**
	 * Fixed maximum for pieces and hit boxes; it also sizes every array.
	 */
	public int capacity;
	public int count;
	public int orderIndex;
	/**
	 * Added on every moveAtSpeed call; it starts at 1.
	 */
	public int speedX;
	public int speedY;
	public int[] widths;
	public int[] heights;
	public int[] xs;
	public int[] ys;
	public int[] frameIds;
	public int[] transforms;
	public boolean[] enabledFlags;
	public int hitCount;
	public int[] hitType;
	public int[] hitX;
	public int[] hitY;
	public int[] hitW;
	public int[] hitH;
	/**
	 * Piece index for each step of setCurrent and advance; addFrame fills it in the identity
	 * order.
	 */
	public int[] order;
	/**
	 * Row of frameMasks last copied into enabledFlags.
	 */
	public int frameIndex;
	/**
	 * Each row lists which pieces are enabled for one mask frame; every entry starts false.
	 */
	public boolean[][] frameMasks;

	/**
	 * Allocates every per-piece and per-hit-box array at capacity. The speeds start at 1 and dirty
	 * starts true, so the sprite draws from the start.
	 */
	public Sprite(int type, int capacity) {
		this.type = type;
		this.offsetX = 0;
		this.offsetY = 0;
		this.firstHeight = 0;
		this.firstWidth = 0;
		this.transform = 0;
		this.pivotX = 0;
		this.pivotY = 0;
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		this.dirty = true;
		this.enabled = true;
		this.flags = 0;
		this.capacity = capacity;
		this.count = 0;
		this.orderIndex = 0;
		this.speedX = 1;
		this.speedY = 1;
		this.widths = new int[capacity];
		this.heights = new int[capacity];
		this.xs = new int[capacity];
		this.ys = new int[capacity];
		this.frameIds = new int[capacity];
		this.transforms = new int[capacity];
		this.enabledFlags = new boolean[capacity];
		this.order = new int[capacity];
		this.hitType = new int[capacity];
		this.hitX = new int[capacity];
		this.hitY = new int[capacity];
		this.hitW = new int[capacity];
		this.hitH = new int[capacity];
		this.frameIndex = 0;
		this.frameMasks = new boolean[capacity][capacity];
	}

	/**
	 * Appends a piece whose size is taken from the sheet frame; calls beyond capacity are ignored.
	 * The first piece also adds hit box 0, with the sprite's type and the piece's bounds, so later
	 * pieces do not widen the collision area.
	 */
	public final void addFrame(int x, int y, SpriteSheet sheet, int frame) {
		if (this.count < this.capacity) {
			this.frameIds[this.count] = frame;
			this.enabledFlags[this.count] = true;
			this.heights[this.count] = sheet.getFrameHeight(frame);
			this.widths[this.count] = sheet.getFrameWidth(frame);
			if (this.count == 0) {
				this.firstHeight = this.heights[0];
				this.firstWidth = this.widths[0];
				addHitBox(this.type, x, y, this.widths[0], this.heights[0]);
			}
			this.xs[this.count] = x;
			this.ys[this.count] = y;
			this.order[this.count] = this.count;
			this.count++;
		}
	}

	/**
	 * Shows only the piece at order[index]. index is not checked, so it must be below count. A
	 * sprite with zero or one piece is left as it is.
	 */
	public final void setCurrent(int index) {
		if (this.count <= 1) return;
		setAllEnabled(false);
		this.orderIndex = index;
		setEnabled(true, this.order[this.orderIndex]);
	}

	/**
	 * Disables only the current piece before enabling the next, so it relies on a single piece
	 * being on, as setCurrent leaves it.
	 */
	public final void advance() {
		if (this.count <= 1) return;
		setEnabled(false, this.order[this.orderIndex]);
		// Wraps to 0 after the last added frame.
		if (this.orderIndex < this.count - 1) {
			this.orderIndex++;
		} else {
			this.orderIndex = 0;
		}
		setEnabled(true, this.order[this.orderIndex]);
	}

	/**
	 * arraycopy copies row references into the new outer array, so the rows are the caller's
	 * arrays and later edits to masks show through; the inner arrays allocated just before are
	 * replaced. masks needs at least one row.
	 */
	public final void setMask(boolean[][] masks, int frameIndex) {
		this.frameMasks = null;
		this.frameMasks = new boolean[masks.length][masks[0].length];
		System.arraycopy(masks, 0, this.frameMasks, 0, masks.length);
		showFrame(frameIndex);
	}

	/**
	 * Copies the mask row over the first entries of enabledFlags. The row must be no longer than
	 * capacity, and entries past its end keep their values.
	 */
	public final void showFrame(int frameIndex) {
		this.dirty = true;
		this.frameIndex = frameIndex;
		System.arraycopy(this.frameMasks[this.frameIndex], 0, this.enabledFlags, 0, this.frameMasks[this.frameIndex].length);
	}

	public final void advanceFrame() {
		if (this.count <= 1) return;
		// Clears all pieces first, so a mask row shorter than count leaves the remaining pieces
		// off.
		setAllEnabled(false);
		// Wraps to row 0 after the last mask row.
		if (this.frameIndex < this.frameMasks.length - 1) {
			this.frameIndex++;
		} else {
			this.frameIndex = 0;
		}
		showFrame(this.frameIndex);
	}

	/**
	 * Unlike moveAtSpeed, adds only dx and dy.
	 */
	public final void moveBy(int dx, int dy) {
		this.offsetX += dx;
		this.offsetY += dy;
	}

	public final void moveAtSpeed(int dx, int dy) {
		// Moves by the speed plus dx and dy; for example dx 3 with the default speedX 1 moves 4.
		this.offsetX += dx + this.speedX;
		this.offsetY += dy + this.speedY;
	}

	public final void setPosition(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Hit boxes beyond capacity are ignored.
	 */
	public final void addHitBox(int type, int x, int y, int w, int h) {
		if (this.hitCount == this.capacity) return;
		this.hitType[this.hitCount] = type;
		this.hitX[this.hitCount] = x;
		this.hitY[this.hitCount] = y;
		this.hitW[this.hitCount] = w;
		this.hitH[this.hitCount] = h;
		this.hitCount++;
	}

	/**
	 * Overwrites any slot below capacity without changing hitCount, so a slot at or above hitCount
	 * is stored but skipped by transform.
	 */
	public final void setHitBox(int index, int type, int x, int y, int w, int h) {
		this.hitType[index] = type;
		this.hitX[index] = x;
		this.hitY[index] = y;
		this.hitW[index] = w;
		this.hitH[index] = h;
	}

	/**
	 * Only transform uses the pivot, so set it before transforming.
	 */
	public final void setPivot(int pivotX, int pivotY) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	/**
	 * Only pieces below count change, and the sprite is marked dirty.
	 */
	public final void setAllEnabled(boolean flag) {
		this.dirty = true;
		for (int i = this.count - 1; i >= 0; i--) {
			this.enabledFlags[i] = flag;
		}
	}

	/**
	 * Does not touch dirty, unlike setAllEnabled.
	 */
	public final void setEnabled(boolean flag, int index) {
		this.enabledFlags[index] = flag;
	}

	/**
	 * Returns true when a corner of either rectangle lies inside or on an edge of the other, so
	 * rectangles that only touch count as overlapping; for example, x1 0 with w1 10 and x2 10
	 * overlap along x.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int right1 = x1 + w1;
		int bottom1 = y1 + h1;
		int right2 = x2 + w2;
		int bottom2 = y2 + h2;

		if (x2 >= x1 && x2 <= right1 && y2 >= y1 && y2 <= bottom1) return true;
		if (x2 >= x1 && x2 <= right1 && bottom2 >= y1 && bottom2 <= bottom1) return true;
		if (right2 >= x1 && right2 <= right1 && y2 >= y1 && y2 <= bottom1) return true;
		if (right2 >= x1 && right2 <= right1 && bottom2 >= y1 && bottom2 <= bottom1) return true;
		if (x1 >= x2 && x1 <= right2 && y1 >= y2 && y1 <= bottom2) return true;
		if (x1 >= x2 && x1 <= right2 && bottom1 >= y2 && bottom1 <= bottom2) return true;
		if (right1 >= x2 && right1 <= right2 && y1 >= y2 && y1 <= bottom2) return true;
		if (right1 >= x2 && right1 <= right2 && bottom1 >= y2 && bottom1 <= bottom2) return true;

		// These repeat the corner checks for boxes whose right and bottom come before their left
		// and top, as with a negative width and height.
		if (x2 >= right1 && x2 <= x1 && y2 >= bottom1 && y2 <= y1) return true;
		if (x2 >= right1 && x2 <= x1 && bottom2 >= bottom1 && bottom2 <= y1) return true;
		if (right2 >= right1 && right2 <= x1 && y2 >= bottom1 && y2 <= y1) return true;
		if (right2 >= right1 && right2 <= x1 && bottom2 >= bottom1 && bottom2 <= y1) return true;
		if (x1 >= right2 && x1 <= x2 && y1 >= bottom2 && y1 <= y2) return true;
		if (x1 >= right2 && x1 <= x2 && bottom1 >= bottom2 && bottom1 <= y2) return true;
		if (right1 >= right2 && right1 <= x2 && y1 >= bottom2 && y1 <= y2) return true;

		return right1 >= right2 && right1 <= x2 && bottom1 >= bottom2 && bottom1 <= y2;
	}

	/**
	 * Compares hit box index1 of one sprite with hit box index2 of the other, each shifted by its
	 * own sprite's offset but not by drawOffset.
	 */
	public static final boolean spritesCollide(Sprite sprite1, int index1, Sprite sprite2, int index2) {
		// Sprites whose enabled values differ never collide; equal values, true or false, go on to
		// the box test.
		if (sprite1.enabled != sprite2.enabled) return false;
		return rectsOverlap(
			sprite1.offsetX + sprite1.hitX[index1],
			sprite1.offsetY + sprite1.hitY[index1],
			sprite1.hitW[index1],
			sprite1.hitH[index1],
			sprite2.offsetX + sprite2.hitX[index2],
			sprite2.offsetY + sprite2.hitY[index2],
			sprite2.hitW[index2],
			sprite2.hitH[index2]
		);
	}

	/**
	 * Only draw uses this offset.
	 */
	public final void setDrawOffset(int offsetX, int offsetY) {
		this.drawOffsetX = offsetX;
		this.drawOffsetY = offsetY;
	}

	// Mirrors or rotates every frame and hit box about the pivot
	public final void transform(int transformType) {
		// Both the sprite's overall code and each piece's code below are composed with the new
		// one, so repeated calls build up.
		this.transform = combineTransforms(this.transform, transformType);

		for (int i = this.count - 1; i >= 0; i--) {
			// Centre of the piece relative to the pivot; each case maps this centre and rebuilds
			// the top-left corner from the mapped centre.
			int centerX = this.xs[i] + (this.widths[i] >> 1) - this.pivotX;
			int centerY = this.ys[i] + (this.heights[i] >> 1) - this.pivotY;

			// Case 1 negates the centre's y, 2 its x and 3 both; cases 4 to 7 swap width and
			// height and map (cx, cy) to (cy, cx), (-cy, cx), (cy, -cx) and (-cy, -cx). For
			// example, pivot 0, x 10 and width 4 under case 2 give centre 12 and new x -14, so the
			// piece spans -14 to -10.
			switch (transformType) {
				case 1:
					this.ys[i] = this.pivotY - centerY - (this.heights[i] >> 1);
					break;
				case 2:
					this.xs[i] = this.pivotX - centerX - (this.widths[i] >> 1);
					break;
				case 3:
					this.xs[i] = this.pivotX - centerX - (this.widths[i] >> 1);
					this.ys[i] = this.pivotY - centerY - (this.heights[i] >> 1);
					break;
				case 4:
					int tempWidth = this.widths[i];
					this.widths[i] = this.heights[i];
					this.heights[i] = tempWidth;
					this.xs[i] = this.pivotX + centerY - (this.widths[i] >> 1);
					this.ys[i] = this.pivotY + centerX - (this.heights[i] >> 1);
					break;
				case 5:
					tempWidth = this.widths[i];
					this.widths[i] = this.heights[i];
					this.heights[i] = tempWidth;
					this.xs[i] = this.pivotX - centerY - (this.widths[i] >> 1);
					this.ys[i] = this.pivotY + centerX - (this.heights[i] >> 1);
					break;
				case 6:
					tempWidth = this.widths[i];
					this.widths[i] = this.heights[i];
					this.heights[i] = tempWidth;
					this.xs[i] = this.pivotX + centerY - (this.widths[i] >> 1);
					this.ys[i] = this.pivotY - centerX - (this.heights[i] >> 1);
					break;
				case 7:
					tempWidth = this.widths[i];
					this.widths[i] = this.heights[i];
					this.heights[i] = tempWidth;
					this.xs[i] = this.pivotX - centerY - (this.widths[i] >> 1);
					this.ys[i] = this.pivotY - centerX - (this.heights[i] >> 1);
					break;
			}
			this.transforms[i] = combineTransforms(this.transforms[i], transformType);
		}

		// Hit boxes follow the same mapping but keep no transform code of their own.
		for (int i = this.hitCount - 1; i >= 0; i--) {
			int centerX = this.hitX[i] + (this.hitW[i] >> 1) - this.pivotX;
			int centerY = this.hitY[i] + (this.hitH[i] >> 1) - this.pivotY;

			switch (transformType) {
				case 1:
					this.hitY[i] = this.pivotY - centerY - (this.hitH[i] >> 1);
					break;
				case 2:
					this.hitX[i] = this.pivotX - centerX - (this.hitW[i] >> 1);
					break;
				case 3:
					this.hitX[i] = this.pivotX - centerX - (this.hitW[i] >> 1);
					this.hitY[i] = this.pivotY - centerY - (this.hitH[i] >> 1);
					break;
				case 4:
					int tempWidth = this.hitW[i];
					this.hitW[i] = this.hitH[i];
					this.hitH[i] = tempWidth;
					this.hitX[i] = this.pivotX + centerY - (this.hitW[i] >> 1);
					this.hitY[i] = this.pivotY + centerX - (this.hitH[i] >> 1);
					break;
				case 5:
					tempWidth = this.hitW[i];
					this.hitW[i] = this.hitH[i];
					this.hitH[i] = tempWidth;
					this.hitX[i] = this.pivotX - centerY - (this.hitW[i] >> 1);
					this.hitY[i] = this.pivotY + centerX - (this.hitH[i] >> 1);
					break;
				case 6:
					tempWidth = this.hitW[i];
					this.hitW[i] = this.hitH[i];
					this.hitH[i] = tempWidth;
					this.hitX[i] = this.pivotX + centerY - (this.hitW[i] >> 1);
					this.hitY[i] = this.pivotY - centerX - (this.hitH[i] >> 1);
					break;
				case 7:
					tempWidth = this.hitW[i];
					this.hitW[i] = this.hitH[i];
					this.hitH[i] = tempWidth;
					this.hitX[i] = this.pivotX - centerY - (this.hitW[i] >> 1);
					this.hitY[i] = this.pivotY - centerX - (this.hitH[i] >> 1);
					break;
			}
		}
	}

	/**
	 * Swaps codes 1 and 2 and codes 4 and 6, and keeps 0, 3, 5 and 7. Any other value gives -1,
	 * which makes combineTransforms index outside the table.
	 */
	public static final int mapTransform(int transformType) {
		switch (transformType) {
			case 0: return 0;
			case 1: return 2;
			case 2: return 1;
			case 3: return 3;
			case 4: return 6;
			case 5: return 5;
			case 6: return 4;
			case 7: return 7;
			default: return -1;
		}
	}

	/**
	 * Both codes pass through mapTransform before the lookup; for example, combining 0 with 1
	 * reads row 0, column 2, which holds 1.
	 */
	public static final int combineTransforms(int currentTransform, int newTransform) {
		return TRANSFORM_TABLE[mapTransform(currentTransform)][mapTransform(newTransform)];
	}

	public static final short[][] TRANSFORM_TABLE = {
		{0, 2, 1, 3, 6, 5, 4, 7},
		{2, 0, 3, 1, 4, 7, 6, 5},
		{1, 3, 0, 2, 7, 4, 5, 6},
		{3, 1, 2, 0, 5, 6, 7, 4},
		{6, 7, 4, 5, 3, 0, 2, 1},
		{5, 4, 7, 6, 0, 3, 1, 2},
		{4, 5, 6, 7, 1, 2, 0, 3},
		{7, 6, 5, 4, 2, 1, 3, 0}
	};

	/**
	 * Draws each enabled piece with its own transform at the sprite offset plus the piece position
	 * plus drawOffset, in the order the pieces were added.
	 */
	public final void draw(SpriteSheet spriteSheet) {
		if (this.dirty) {
			for (int i = 0; i < this.count; i++) {
				if (this.enabledFlags[i]) {
					spriteSheet.drawFrameFlipped(
						this.frameIds[i],
						this.offsetX + this.xs[i] + this.drawOffsetX,
						this.offsetY + this.ys[i] + this.drawOffsetY,
						this.transforms[i]
					);
				}
			}
		}
	}
}
