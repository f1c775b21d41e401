/*
 * Draws a sliding message panel on a 240x320 screen and runs its enter and leave animation and its
 * scrolling. `slideIn` or `slideOut` set a state and start time, and each `paintFrame` call moves
 * `posY` toward `Y_FINAL`, draws the frame and content, and returns true once the panel has left.
 * Text given to `setText` is wrapped lazily on the next paint. `setItems` instead turns the panel
 * into a selectable list. The scroll offset, selection and pending key (`mViewOffset`,
 * `mSelected`, `mKeysPressed`) are static, so all panels share one cursor and only one should be
 * active at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SlidePanel {
	private static final int STATE_ENTER = 1;
	private static final int STATE_ENTERED = 2;
	private static final int STATE_LEAVE = 3;
	private static final int STATE_LEFT = 4;
	private static boolean INITED = false;
	private static int MARGIN;
	private static int WIDTH;
	/**
	 * Set by each constructor, so creating a panel changes the height used by every existing
	 * panel.
	 */
	private static long HEIGHT_FIXED;
	private static long STEP_FIXED;
	private static long ANIM_FIXED;
	private static int SPACE_W;
	private static long DURATION_FIXED = MathUtil.toFixed(400);
	/**
	 * -1 until `slideIn` runs, so `paintFrame` draws without animating and never reports finished.
	 */
	public byte state = -1;
	private long stateTime;
	private String hintText = null;
	private short hintWidth;
	/**
	 * -1 hides the two-option choice; 0 or 1 marks which option is selected.
	 */
	public byte choice = -1;
	public int kind = -1;
	private String PANEL_TEXT;
	private String[] lines;
	private String[] subLines;
	public static int mViewOffset;
	public static int mSelected;
	/**
	 * Pending scroll request: negative is back, positive is forward, 0 is none; consumed by the
	 * next paint.
	 */
	public static byte mKeysPressed;
	public int portrait = -1;
	private int[] values;
	private int startY;
	private int posY;
	private int Y_FINAL;
	private int ANIM_TIME;
	private int[] panelCache;
	private Image picture = null;

	/**
	 * The panel starts just above the screen, and its target is centered vertically: a height of
	 * 120 gives Y_FINAL = (320 - 120) >> 1 = 100.
	 */
	public SlidePanel(int kind, int height) {
		this.kind = kind;
		ANIM_FIXED = MathUtil.toFixed(height);
		HEIGHT_FIXED = ANIM_FIXED;
		startY = posY = -height;
		Y_FINAL = (320 - MathUtil.fromFixed(HEIGHT_FIXED)) >> 1;
		ANIM_TIME = 400;
	}

	// Tiles a frame horizontally from left to right at the given y.
	private static final void drawHLine(Graphics g, CacheEntry res, int left, int right, int y, int id) {
		// Full tiles stop one frame width short of `right`, and the last tile is placed flush
		// against `right`, so the run ends exactly there even when the span is not a multiple of
		// the frame width.
		for (int i = 0; i < right - left - res.frames[id].width; i += res.frames[id].width) {
			ImageCache.drawFrame(g, res, id, false, left + i, y, left, y, right - left - res.frames[id].width, res.frames[id].height);
		}
		ImageCache.drawFrame(g, res, id, false, right - res.frames[id].width, y, left, y, right, res.frames[id].height);
		// Both clips are restored to the full screen, so later drawing is not cut to this line.
		ImageCache.setClip(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
	}

	// Tiles a frame vertically from top to bottom at the given x.
	private static final void drawVLine(Graphics g, CacheEntry res, int left, int top, int bottom, int id) {
		for (int i = 0; i < bottom - top - res.frames[id].height; i += res.frames[id].height) {
			ImageCache.drawFrame(g, res, id, false, left, top + i, left, top, res.frames[id].width, bottom - top - res.frames[id].height);
		}
		ImageCache.drawFrame(g, res, id, false, left, bottom - res.frames[id].height, left, top, res.frames[id].width, bottom);
		ImageCache.setClip(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Content layout for kind 9: an optional framed portrait on the left, with wrapped, pageable
	 * text beside it. Returns true only once the panel has left.
	 */
	private final boolean drawContent(Graphics g) {
		int picX = 0;
		int picY = 0;
		int h = MathUtil.fromFixed(HEIGHT_FIXED) - 10;
		int top = posY + 5;
		int bottom = top + h;
		// In each visible state the portrait is centered vertically in the panel's inner height
		// (panel height minus 10).
		if (portrait >= 0 && state == STATE_ENTER) {
			picX = MARGIN;
			picY = (h - GameCanvas.spriteSheet.frames[portrait].height >> 1) + posY;
		}
		else if (portrait >= 0 && state == STATE_ENTERED) {
			picX = MARGIN;
			picY = (bottom - top - GameCanvas.spriteSheet.frames[portrait].height >> 1) + posY;
		}
		else if (portrait >= 0 && state == STATE_LEAVE) {
			picX = MARGIN;
			picY = (h - GameCanvas.spriteSheet.frames[portrait].height >> 1) + posY;
		}
		if (portrait >= 0 && (state == STATE_ENTER || state == STATE_ENTERED || state == STATE_LEAVE)) {
			GameCanvas.drawPanel(g, picX - 2, picY - 2, GameCanvas.spriteSheet.frames[portrait].width + 4, GameCanvas.spriteSheet.frames[portrait].height + 4, 0, false, 3);
			ImageCache.drawFrame(g, GameCanvas.spriteSheet, portrait, false, picX, picY);
		}
		// Wrapping happens once: the raw text is cleared after wrapping, and later paints reuse
		// `lines` until `setText` is called again.
		if (PANEL_TEXT != null) {
			if (portrait >= 0) {
				lines = GameCanvas.fontSmall.wrapText(PANEL_TEXT, SPACE_W - GameCanvas.spriteSheet.frames[portrait].width - WIDTH - (MARGIN << 1));
			} else {
				lines = GameCanvas.fontSmall.wrapText(PANEL_TEXT, SPACE_W - MARGIN - (WIDTH << 1));
			}
			PANEL_TEXT = null;
		}
		if (lines != null) {
			int textHeight = lines.length * GameCanvas.fontSmall.lineHeight;
			int viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
			boolean needsEllipsis = false;
			int textX;
			int textWidth;
			if (portrait < 0) {
				textX = MARGIN + WIDTH;
				textWidth = SPACE_W - MARGIN - (WIDTH << 1);
			} else {
				textX = (MARGIN << 1) + GameCanvas.spriteSheet.frames[portrait].width;
				textWidth = SPACE_W - (MARGIN << 1) - GameCanvas.spriteSheet.frames[portrait].width - WIDTH;
			}
			// When the text overflows, room for one row of arrow frames plus 1 pixel is reserved,
			// and `viewCapacity` becomes the number of whole lines that fit.
			if (textHeight > bottom - top) {
				textHeight = bottom - top - GameCanvas.spriteSheet.frames[3].height - 1;
				viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
				// Frame 3 shows that earlier lines exist and frame 2 that later lines exist. Both
				// are placed as a centered pair, each offset by the width of frame 3. They reflect
				// the offset before this frame's key handling.
				if (mViewOffset != 0) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 3, false, textX + (textWidth - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2, bottom - GameCanvas.spriteSheet.frames[3].height);
				}
				if (mViewOffset + viewCapacity < lines.length) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 2, false, textX + (textWidth - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2 + GameCanvas.spriteSheet.frames[3].width,
							bottom - GameCanvas.spriteSheet.frames[3].height);
				}
			}
			// Paging moves by one view. Forward paging past the end is undone, so with 10 lines
			// and a capacity of 4 the offset goes 0, 4, 8, then stays at 8.
			if (mKeysPressed < 0) {
				mViewOffset -= viewCapacity;
				if (mViewOffset < 0) mViewOffset = 0;
				mKeysPressed = 0;
			} else if (mKeysPressed > 0) {
				mViewOffset += viewCapacity;
				if (mViewOffset >= lines.length) {
					mViewOffset -= viewCapacity;
				}
				mKeysPressed = 0;
			}
			// Text is centered vertically in the space left after any arrow row and is clamped so
			// it never starts above y = 1.
			int textY = top + (bottom - top - (needsEllipsis ? GameCanvas.spriteSheet.frames[3].height + 1 : 0) - textHeight >> 1);
			if (textY < 1) textY = 1;
			GameCanvas.fontSmall.drawLines(g, lines, textX, textY, textWidth, textHeight, mViewOffset, true, null);
		}
		if (state == STATE_LEFT) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the animation, draws the panel and its content for the given time, and returns true
	 * only when the panel is in the left state. Call it once per frame with a time that does not
	 * decrease.
	 */
	public final boolean paintFrame(Graphics g, long time) {
		int W = SPACE_W;
		switch (state) {
		// Cases 1 and 3 are STATE_ENTER and STATE_LEAVE. The state changes only when the
		// interpolated position exactly equals the target, and the change time is recorded for the
		// next state.
		case 1:
			posY = ResourceLoader.interpolate(time, stateTime, startY, Y_FINAL, ANIM_TIME);
			if (posY == Y_FINAL) {
				state = STATE_ENTERED;
				stateTime = time;
			}
			break;
		case 3:
			posY = ResourceLoader.interpolate(time, stateTime, startY, Y_FINAL, ANIM_TIME);
			if (posY == Y_FINAL) {
				state = STATE_LEFT;
				stateTime = time;
			}
			break;
		default:
			break;
		}
		int h = MathUtil.fromFixed(HEIGHT_FIXED);
		int y = posY;
		int width = W;
		int left = W - width >> 1;
		int right = left + width;
		int top = y;
		// The panel spans the full screen width at x = 0. Vertical border lines are then drawn at
		// x = 7 and 9 pixels in from the right edge, extending half a border frame past the
		// content area at top and bottom.
		panelCache = drawPanel(g, W, h, GameCanvas.spriteSheet, 0, y, panelCache, null, null, true);
		int contentTop = y + GameCanvas.spriteSheet.frames[4].height;
		int contentBottom = top + h - GameCanvas.spriteSheet.frames[31].height;
		drawVLine(g, GameCanvas.spriteSheet, 7, contentTop - GameCanvas.spriteSheet.frames[4].height / 2, contentBottom + GameCanvas.spriteSheet.frames[31].height / 2, 38);
		drawVLine(g, GameCanvas.spriteSheet, W - 7 - 2, contentTop - GameCanvas.spriteSheet.frames[4].height / 2, contentBottom + GameCanvas.spriteSheet.frames[31].height / 2, 38);
		if (kind == 9) {
			return drawContent(g);
		}
		// The hint is centered using the width cached by `setHint`. It pushes the content down by
		// one large-font line plus 6 pixels.
		if (hintText != null && hintText.length() > 0) {
			int x = W - hintWidth >> 1;
			GameCanvas.fontLarge.drawString(g, x, contentTop, hintText);
			contentTop += GameCanvas.fontLarge.lineHeight + 3;
			contentTop += 3;
		}
		drawHLine(g, GameCanvas.spriteSheet, left, right, contentTop, 39);
		contentTop += 3;
		if (portrait >= 0) {
			// The picture is loaded once and cached, so changing portrait afterwards does not swap
			// it. portrait must be 0 to 2 here, because it indexes the three-name array.
			if (picture == null) {
				picture = ImageCache.loadImage(new String[] { "pic1.jpg",
						"pic2.jpg", "pic3.jpg" }[portrait]);
			}
			int x = W - picture.getWidth() >> 1;
			y = contentTop + 2;
			g.drawImage(picture, x, y, 20);
			y += picture.getHeight() + 2;
			drawHLine(g, GameCanvas.spriteSheet, left, right, y, 39);
			y += 3;
			contentTop = y;
		}
		// The two option strings sit at the bottom. With `blockHeight` = (lineHeight + 3) * 2 and
		// a lineHeight of 12, the block is 30, so option 0 is drawn at bottom - 30 and option 1 at
		// bottom - 15. `markY` matches these rows, and the marker frame 89 is drawn just left of
		// the selected string.
		if (choice >= 0) {
			String[] s = { ResourceLoader.getString(11), ResourceLoader.getString(12) };
			int markY = contentBottom - GameCanvas.fontSmall.lineHeight - 3;
			if (choice == 0) {
				markY -= GameCanvas.fontSmall.lineHeight + 3;
			}
			int markX = left + (width - GameCanvas.fontSmall.stringWidth(s[choice]) >> 1);
			ImageCache.drawFrame(g, GameCanvas.spriteSheet, 89, false, markX - (GameCanvas.spriteSheet.frames[89].width + 2), markY + (GameCanvas.fontSmall.lineHeight - GameCanvas.spriteSheet.frames[89].height) / 2);
			int blockHeight = GameCanvas.fontSmall.lineHeight + 3 << 1;
			for (int i = 0; i < s.length; i++) {
				int lineX = left + (width - GameCanvas.fontSmall.stringWidth(s[i]) >> 1);
				GameCanvas.fontSmall.drawString(g, lineX, contentBottom - (blockHeight >> 1) * (2 - i), s[i]);
			}
			// The options' space, a separator and padding are removed from the bottom so the text
			// cannot overlap them.
			contentBottom -= blockHeight + 5;
			drawHLine(g, GameCanvas.spriteSheet, left, right, contentBottom, 39);
			contentBottom -= 3;
		}
		if (PANEL_TEXT != null) {
			if (portrait < 0) {
				lines = GameCanvas.fontSmall.wrapText(PANEL_TEXT, width - (WIDTH + MARGIN << 1));
			} else {
				lines = GameCanvas.fontSmall.wrapText(PANEL_TEXT, width - WIDTH - MARGIN);
			}
			PANEL_TEXT = null;
		}
		// `lines` is read unconditionally below, so this branch relies on `lines` being set
		// whenever `subLines` is.
		if (lines != null || subLines != null) {
			boolean hasIndices = (subLines != null);
			int textHeight = lines.length * GameCanvas.fontSmall.lineHeight;
			int viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
			// In item mode each row is 8 pixels taller than a text line, so height and capacity
			// use that larger pitch.
			if (values != null) {
				textHeight = lines.length * (GameCanvas.fontSmall.lineHeight + 8);
				viewCapacity = textHeight / (GameCanvas.fontSmall.lineHeight + 8);
			}
			boolean needsEllipsis = false;
			if (textHeight > contentBottom - contentTop) {
				textHeight = contentBottom - contentTop - GameCanvas.spriteSheet.frames[3].height - 1;
				if (values != null) {
					viewCapacity = textHeight / (GameCanvas.fontSmall.lineHeight + 8);
				} else {
					viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
				}
				if (mViewOffset != 0) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 3, false, left + (width - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2, contentBottom - GameCanvas.spriteSheet.frames[3].height);
				}
				if (mViewOffset + viewCapacity < lines.length) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 2, false, left + (width - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2 + GameCanvas.spriteSheet.frames[3].width,
							contentBottom - GameCanvas.spriteSheet.frames[3].height);
				}
			}
			// With item values the keys move the selection, otherwise they page the text.
			if (mKeysPressed < 0) {
				// Selection moves one row and is clamped to the list. The view follows it: with a
				// capacity of 3 and an offset of 0, moving to row 3 sets the offset to 3 - 3 + 1 =
				// 1, so the selection becomes the last visible row.
				if (values != null) {
					--mSelected;
					if (mSelected < 0) mSelected = 0;
					if (mSelected < mViewOffset) mViewOffset = mSelected;
				} else {
					mViewOffset -= viewCapacity;
					if (mViewOffset < 0) mViewOffset = 0;
				}
				mKeysPressed = 0;
			} else if (mKeysPressed > 0) {
				if (values != null) {
					++mSelected;
					if (mSelected == lines.length) --mSelected;
					if (mSelected >= mViewOffset + viewCapacity) mViewOffset = mSelected - viewCapacity + 1;
				} else {
					mViewOffset += viewCapacity;
					if (mViewOffset >= lines.length) {
						mViewOffset -= viewCapacity;
					}
				}
				mKeysPressed = 0;
			}
			int textY = contentTop + (contentBottom - contentTop - (needsEllipsis ? GameCanvas.spriteSheet.frames[3].height + 1 : 0) - textHeight >> 1);
			if (values != null) {
				int markX = left + (width - GameCanvas.fontSmall.stringWidth(lines[mSelected])) / 2;
				// The offset is negative when the selection is below the first visible row, so
				// subtracting it moves the marker down (selected - offset) rows of the item pitch.
				int markOffset = (mViewOffset - mSelected) * (GameCanvas.fontSmall.lineHeight + 8);
				ImageCache.drawFrame(g, GameCanvas.spriteSheet, 89, false, markX - (GameCanvas.spriteSheet.frames[89].width + 2),
						textY - markOffset + (GameCanvas.fontSmall.lineHeight - GameCanvas.spriteSheet.frames[89].height) / 2);
			}
			int textX;
			int textWidth;
			if (portrait < 0) {
				textX = left + WIDTH;
				textWidth = width - (WIDTH << 1);
			} else {
				textX = left + MARGIN;
				textWidth = width - (WIDTH + MARGIN);
			}
			// Column layout when sub-lines exist, gapped rows for items, otherwise plain wrapped
			// text.
			if (hasIndices) {
				GameCanvas.fontSmall.drawColumns(g, lines, subLines, textX, textY, textWidth, textHeight, mViewOffset);
			} else if (values != null) {
				GameCanvas.fontSmall.drawLinesWithGap(g, lines, textX, textY, textWidth, textHeight, mViewOffset, 8, true, null);
			} else {
				GameCanvas.fontSmall.drawLines(g, lines, textX, textY, textWidth, textHeight, mViewOffset, true, null);
			}
			int lineY = contentBottom - 3;
			if (needsEllipsis) {
				lineY -= GameCanvas.spriteSheet.frames[3].height;
			}
			// The closing separator is skipped when options are shown, because the option block
			// already drew its own.
			if (choice < 0) {
				drawHLine(g, GameCanvas.spriteSheet, left, right, lineY, 39);
			}
		}
		if (state == STATE_LEFT) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the enter animation. The panel drops from just above the screen to the vertical
	 * center over 400 time units.
	 */
	public final void slideIn(long time) {
		state = STATE_ENTER;
		stateTime = time;
		startY = posY = -MathUtil.fromFixed(HEIGHT_FIXED);
		Y_FINAL = (320 - MathUtil.fromFixed(HEIGHT_FIXED)) >> 1;
		// Portraits above 2 slide up from the bottom edge instead, and stop 1.5 times the height of
		// frame 10 above the bottom.
		if (portrait > 2) {
			// With a height of 100 and frame 10 being 20 high, the target is 320 - 100 - 30 = 190.
			startY = 320;
			Y_FINAL = startY - MathUtil.fromFixed(HEIGHT_FIXED) - 3 * GameCanvas.spriteSheet.frames[10].height / 2;
		}
		ANIM_TIME = 400;
	}

	/**
	 * Starts the leave animation from wherever the panel currently is, moving down to y = 320, the
	 * bottom edge of the screen. Once it arrives, `paintFrame` and `isFinished` report true.
	 */
	public final void slideOut(long time) {
		state = STATE_LEAVE;
		stateTime = time;
		startY = posY;
		Y_FINAL = 320;
		ANIM_TIME = 400;
	}

	/**
	 * Computes the shared layout from the screen width, only on the first call after startup or
	 * after `reset`. Panels painted before this use zero margins and width.
	 */
	public static final void initLayout(Binding screen) {
		if (INITED) {
			return;
		}
		STEP_FIXED = MathUtil.toFixed(4);
		SPACE_W = screen.width;
		MARGIN = MathUtil.mulPercent(screen.width, 5);
		WIDTH = MathUtil.mulPercent(screen.width, 0);
		INITED = true;
	}

	/**
	 * Clearing the flag makes the next `initLayout` recompute, for example for a different screen.
	 */
	public static final void reset() {
		if (!INITED) {
			return;
		}
		INITED = false;
		mKeysPressed = 0;
	}

	/**
	 * The width is measured here so each paint can center the hint without measuring it again.
	 */
	public final void setHint(String s) {
		hintText = s;
		hintWidth = (short) GameCanvas.fontLarge.stringWidth(hintText);
	}

	/**
	 * Not allowed while item values are set; call `setItems(null, ...)` first. An empty string is
	 * treated as no text. The shared scroll state is reset because all panels share it.
	 */
	public final void setText(String s) {
		if (values != null) {
			throw new IllegalStateException();
		}
		subLines = null;
		if (s.length() == 0) {
			s = null;
		}
		PANEL_TEXT = s;
		lines = null;
		mViewOffset = 0;
		mKeysPressed = 0;
	}

	public static final void requestScroll(boolean forward) {
		// This only records the request. The next paint uses it and clears it. Forward maps to
		// positive.
		mKeysPressed = (byte) (forward ? 1 : -1);
	}

	/**
	 * True shows the choice with the first option selected; false hides it.
	 */
	public final void setChoice(boolean b) {
		choice = (byte) (b ? 0 : -1);
	}

	/**
	 * Swaps between the two options and does nothing when the choice is hidden.
	 */
	public final void toggleChoice() {
		if (choice == 0) {
			choice = 1;
			return;
		}
		if (choice == 1) {
			choice = 0;
		}
	}

	public final boolean isFinished() {
		if (state == STATE_LEFT) {
			return true;
		}
		return false;
	}

	public final boolean isEntered() {
		if (state == STATE_ENTERED) {
			return true;
		}
		return false;
	}

	/**
	 * Copies both arrays so later changes by the caller do not affect the panel. `lines` must be
	 * at least as long as `values` for the selection indices to be valid. Passing null values
	 * leaves item mode and clears the labels.
	 */
	public final void setItems(int[] values, String[] lines) {
		subLines = null;
		this.lines = null;
		PANEL_TEXT = null;
		if (values == null) {
			this.values = null;
			this.lines = null;
		} else {
			this.values = new int[values.length];
			System.arraycopy(values, 0, this.values, 0, values.length);
			this.lines = new String[lines.length];
			System.arraycopy(lines, 0, this.lines, 0, lines.length);
		}
		mKeysPressed = 0;
		mViewOffset = 0;
		mSelected = 0;
	}

	/**
	 * Returns -1 when no items are set; otherwise returns the value at the shared selection index.
	 */
	public final int getSelectedValue() {
		if (values == null) {
			return -1;
		}
		return values[mSelected];
	}

	/**
	 * Replaces the label of the currently selected row.
	 */
	public final void setSelectedLabel(String s) {
		lines[mSelected] = s;
	}

	// Draws the panel frame and background, plus an optional title and scrollable text.
	private static int[] drawPanel(Graphics g, int w, int h, CacheEntry res, int x0, int y0, int[] cache, String title, String text,
			boolean flat) {
		// The cache array is passed through unchanged and returned, so callers can keep assigning
		// the result.
		int[] result = cache;
		int top = y0;
		// A non-flat panel is shifted down 1 pixel, and its body is 3 pixels shorter.
		int inset = flat ? 0 : 1;
		int innerW = w;
		int left = x0 + (w - innerW >> 1);
		int right = left + innerW;
		int bodyTop = top + inset;
		int bodyH = h - 3 * inset;
		// Top edge: frame 87 at the left, frame 4 tiled across, frame 4 flush at the right end.
		// Decorations at the fifths follow: frame 21 at 1/5 and 3/5, frame 20 at 2/5, frame 22 at
		// 4/5.
		ImageCache.drawFrame(g, res, 87, false, left, bodyTop, x0, y0, w, h);
		for (int x = left + res.frames[87].width; x < right - res.frames[4].width; x += res.frames[4].width) {
			ImageCache.drawFrame(g, res, 4, false, x, bodyTop, x0, y0, w, h);
		}
		ImageCache.drawFrame(g, res, 4, false, right - res.frames[4].width, top + inset, x0, y0, w, h);
		for (int i = 1; i < 5; i++) {
			int frame;
			if (i != 1 && i != 3) {
				if (i == 2) {
					frame = 20;
				} else {
					frame = 22;
				}
			} else {
				frame = 21;
			}
			ImageCache.drawFrame(g, res, frame, false, left + innerW * i / 5, bodyTop, x0, y0, w, h);
		}
		int rowY = bodyTop + res.frames[4].height;
		int row = 0;
		// Interior rows of frame 4 are tiled downward until the bottom border would begin. Frame
		// 28 is drawn once, just above the fourth row.
		for (; rowY < bodyTop + bodyH - res.frames[31].height; rowY += res.frames[4].height) {
			ImageCache.drawFrame(g, res, 4, false, left, rowY, x0, bodyTop, innerW, bodyH - res.frames[31].height);
			for (int x = left + res.frames[4].width; x < right; x += res.frames[4].width) {
				ImageCache.drawFrame(g, res, 4, false, x, rowY, x0, bodyTop, innerW, bodyH - res.frames[31].height);
			}
			if (row == 3) {
				ImageCache.drawFrame(g, res, 28, false, left, rowY - res.frames[28].height, x0, bodyTop, innerW, bodyH - res.frames[31].height);
			}
			row++;
			ImageCache.drawFrame(g, res, 4, false, right - res.frames[4].width, rowY, x0, bodyTop, w, bodyH - res.frames[31].height);
		}
		// Bottom edge: frame 23 at the left, frame 5 tiled, frame 31 at the right, with frames 24
		// and 25 at one and two thirds of the width, aligned to the bottom of frame 31.
		int bottomY = bodyTop + bodyH - res.frames[31].height;
		ImageCache.drawFrame(g, res, 23, false, left, bottomY, x0, y0, w, h);
		for (int x = left + res.frames[23].width; x < right - res.frames[31].width; x += res.frames[5].width) {
			ImageCache.drawFrame(g, res, 5, false, x, bottomY, x0, y0, w, h);
		}
		ImageCache.drawFrame(g, res, 31, false, right - res.frames[31].width, bottomY, x0, y0, w, h);
		ImageCache.drawFrame(g, res, 24, false, left + innerW / 3, bottomY + res.frames[31].height - res.frames[24].height, x0, y0, w, h);
		ImageCache.drawFrame(g, res, 25, false, left + innerW * 2 / 3, bottomY + res.frames[31].height - res.frames[25].height, x0, y0, w, h);
		int textTop = bodyTop + res.frames[4].height;
		if (title != null && title.length() > 0) {
			int titleX = x0 + (innerW - GameCanvas.fontSmall.stringWidth(title) >> 1);
			GameCanvas.fontSmall.drawString(g, titleX, textTop, title);
			textTop += GameCanvas.fontSmall.lineHeight + 3;
			g.setColor(16711165);
			drawHLine(g, res, left, right, textTop, 39);
			textTop += 3;
		}
		int textBottom = bodyTop + bodyH - res.frames[31].height;
		String[] wrapped = null;
		// Text is wrapped to the inner width less 4 pixels per side. Its scrolling uses the same
		// shared offset and paging rules as the panel content.
		if (text != null) {
			wrapped = GameCanvas.fontSmall.wrapText(text, innerW - 4 - 4);
		}
		if (wrapped != null) {
			int textHeight = wrapped.length * GameCanvas.fontSmall.lineHeight;
			int viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
			boolean needsEllipsis = false;
			if (textHeight > textBottom - textTop) {
				textHeight = textBottom - textTop - GameCanvas.spriteSheet.frames[3].height - 1;
				viewCapacity = textHeight / GameCanvas.fontSmall.lineHeight;
				if (mViewOffset != 0) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 3, false, left + (innerW - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2, textBottom - GameCanvas.spriteSheet.frames[3].height);
				}
				if (mViewOffset + viewCapacity < wrapped.length) {
					needsEllipsis = true;
					ImageCache.drawFrame(g, GameCanvas.spriteSheet, 2, false, left + (innerW - (GameCanvas.spriteSheet.frames[3].width << 1)) / 2 + GameCanvas.spriteSheet.frames[3].width,
							textBottom - GameCanvas.spriteSheet.frames[3].height);
				}
			}
			if (mKeysPressed < 0) {
				mViewOffset -= viewCapacity;
				if (mViewOffset < 0) mViewOffset = 0;
				mKeysPressed = 0;
			} else if (mKeysPressed > 0) {
				mViewOffset += viewCapacity;
				if (mViewOffset >= wrapped.length) {
					mViewOffset -= viewCapacity;
				}
				mKeysPressed = 0;
			}
			int arrowSpace = needsEllipsis ? GameCanvas.spriteSheet.frames[3].height + 1 : 0;
			GameCanvas.fontSmall.drawLines(g, wrapped, left + 4, textTop + (textBottom - textTop - arrowSpace - textHeight >> 1), innerW - 8, textHeight, mViewOffset, true, null);
		}
		ImageCache.setClip(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		return result;
	}

}
