import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The level that GameCanvas runs in state 5: the world's scene scrolls under a cursor at the
 * view's centre, and the targets hidden in the scene's focus layer are found by picking near them
 * before the time runs out.
 */
public final class Stage {
	// options, saved with GameCanvas's records
	public static boolean transitions = true, backlight = true, shaking = true;
	// 0 playing, 6 won, 7 lost, 8 gone on to the next script step
	public int mode;
	// below 3 until play begins, 3 while playing, 6 once the level is won or lost
	public int phase;
	// set while a hint moves the view
	public boolean locked;
	private GameCanvas canvas;
	private boolean sceneHeld;
	private int[] targetX, targetY;
	private boolean[] found;
	private int left, startScore, startTime, endTime, time, shakeEnd, backlightEnd;
	private int hintStart, hintFromX, hintFromY, hintToX, hintToY;
	// time limit by difficulty (GameCanvas.savedLevel)
	private static final int[] TIME_LIMITS = {180000, 120000, 90000};
	private static final int LAST_WORLD = 16, RADIUS = 20, STEP = 24, POINTS = 100, HINT_COST = 15000;
	// text ids: retry question, hint question, the HUD's words
	private static final int TEXT_RETRY = 42, TEXT_HINT = 43, TEXT_SCORE = 44, TEXT_TIME = 45, TEXT_LEFT = 46;

	public Stage(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Called with progress 0, 5, ..., 95 while the loading bar runs; the scene loads at 0.
	 */
	public void load(GameCanvas canvas, int progress) {
		// Only the call at progress 0 does work; the later calls only advance the bar.
		if(progress != 0) {
			return;
		}
		// A scene held from an earlier load is released first, so a reload never holds two.
		releaseScene();
		try {
			SceneRenderer.load("/level" + GameCanvas.getWorld() + ".scn");
		} catch(IOException e) {
			// An unreadable level file becomes an unchecked exception.
			throw new IllegalArgumentException();
		}
		sceneHeld = true;
		Binding view = GameCanvas.getViewport();
		SceneRenderer.setViewSize(view.width, view.height);
		// one target per entry of the focus layer, at the position SceneRenderer decodes for it
		SpriteInfo layer = SceneRenderer.focusLayer;
		// entryOffsets holds one big-endian short per entry, so two bytes make one target.
		targetX = new int[layer.entryOffsets.length >> 1];
		targetY = new int[targetX.length];
		for(int i = 0; i < targetX.length; i++) {
			// The +1 skips the entry's leading type byte to reach its position.
			int pos = ResourceLoader.readShortBigEndian(layer.entryOffsets, i << 1) + 1;
			// Grid step 1 stores x and y as shorts; otherwise they are unsigned bytes in grid
			// steps, e.g. byte 5 with step 10 gives 50.
			if(layer.gridStep == 1) {
				targetX[i] = ResourceLoader.readShortBigEndian(layer.entries, pos);
				targetY[i] = ResourceLoader.readShortBigEndian(layer.entries, pos + 2);
			} else {
				targetX[i] = ResourceLoader.unsignedByte(layer.entries[pos]) * layer.gridStep;
				targetY[i] = ResourceLoader.unsignedByte(layer.entries[pos + 1]) * layer.gridStep;
			}
		}
		// The score on entering, so that restart takes back points won in a failed try.
		startScore = GameCanvas.score;
		restart();
	}

	/**
	 * The same level from its start: targets, time, mode, phase and the score it had then.
	 */
	public void restart() {
		// Needs load to have run first, since targetX comes from the scene.
		found = new boolean[targetX.length];
		left = found.length;
		GameCanvas.score = startScore;
		mode = 0;
		// Phase 0 makes the next update start the clock and show the world's line.
		phase = 0;
		locked = false;
		SceneRenderer.setScroll(SceneRenderer.minX, SceneRenderer.minY);
	}

	public void reset(int world) {
		releaseScene();
		GameCanvas.setWorld(world);
		mode = 0;
		phase = 0;
		locked = false;
	}

	private void releaseScene() {
		if(sceneHeld) {
			SceneRenderer.release();
			sceneHeld = false;
		}
	}

	/**
	 * Returns true on the tick the level is won.
	 */
	public boolean update(int time) {
		// Kept for timeLeft, pick and paint, which run between ticks.
		this.time = time;
		if(phase < 3) {
			// play begins with the world's line
			phase = 3;
			startTime = time;
			// Each world's line is 9 ids after the last one: world 2 gives 62 + 18 = 80.
			int line = 62 + GameCanvas.getWorld() * 9;
			GameCanvas.enqueueDialog(line, GameCanvas.lookupPortrait(line), 9);
			GameCanvas.showFirstDialog();
			return false;
		}
		// Waits one second after the win before leaving the level.
		if(mode == 6 && time - endTime > 1000) {
			// go on to the next world's story and level, or after the last back to the menu
			mode = 8;
			int world = GameCanvas.getWorld();
			if(world < LAST_WORLD) {
				GameCanvas.setWorld(world + 1);
				GameCanvas.saveRecords((byte)1);
				GameCanvas.saveRecords((byte)0);
				canvas.runScript();
			} else {
				GameCanvas.insertScore();
				GameCanvas.setWorld(0);
				GameCanvas.saveRecords((byte)0);
				canvas.startState(3, true, false);
			}
			return false;
		}
		if(mode != 0) {
			return false;
		}
		if(locked) {
			// The view moves over 600 ms from where the hint began; it unlocks once both
			// coordinates equal the hint's end point.
			SceneRenderer.scrollX = ResourceLoader.interpolate(time, hintStart, hintFromX, hintToX, 600);
			SceneRenderer.scrollY = ResourceLoader.interpolate(time, hintStart, hintFromY, hintToY, 600);
			locked = SceneRenderer.scrollX != hintToX || SceneRenderer.scrollY != hintToY;
		}
		// Flashes for 5 s and renews every 4 s, so each flash starts before the last one ends.
		if(backlight && time >= backlightEnd) {
			Display.getDisplay(GameCanvas.midlet).flashBacklight(5000);
			backlightEnd = time + 4000;
		}
		// The win is checked before the time, so finding the last target on the final tick still
		// wins.
		if(left == 0) {
			mode = 6;
			phase = 6;
			endTime = time;
			GameCanvas.playMusic((byte)1);
			return true;
		}
		if(timeLeft() == 0) {
			// Mode 7 makes later ticks return early, so the loss is shown only once.
			mode = 7;
			phase = 6;
			GameCanvas.playMusic((byte)2);
			GameCanvas.showMessage(1, 8, "", ResourceLoader.getString(TEXT_RETRY));
		}
		return false;
	}

	private int timeLeft() {
		// savedLevel must be 0, 1 or 2.
		int limit = TIME_LIMITS[GameCanvas.savedLevel];
		if(phase < 3) {
			return limit;
		}
		// Hints move startTime back, so each one costs 15 s here; never below 0. With limit
		// 120000, 30 s played and one hint: 120000 - 45000 = 75000.
		return Math.max(0, limit - (time - startTime));
	}

	public void keyEvent(int key, int releasedKey) {
		// Keys are ignored outside play and while a hint moves the view.
		if(mode != 0 || phase != 3 || locked) {
			return;
		}
		switch(key) {
			case Canvas.KEY_NUM2:
				scrollTo(SceneRenderer.scrollX, SceneRenderer.scrollY - STEP);
				return;
			case Canvas.KEY_NUM8:
				scrollTo(SceneRenderer.scrollX, SceneRenderer.scrollY + STEP);
				return;
			case Canvas.KEY_NUM4:
				scrollTo(SceneRenderer.scrollX - STEP, SceneRenderer.scrollY);
				return;
			case Canvas.KEY_NUM6:
				scrollTo(SceneRenderer.scrollX + STEP, SceneRenderer.scrollY);
				return;
			case Canvas.KEY_NUM5:
				pick();
				return;
			case -6:
				GameCanvas.showMessage(1, 6, "", ResourceLoader.getString(TEXT_HINT));
				return;
			default:
				return;
		}
	}

	// the scroll that puts (x, y) at the view's top left, kept inside the map
	private static int clampX(int x) {
		// The upper bound is the map size less the view size, e.g. map width 480 with view width
		// 240 keeps the scroll at 240 or less.
		return ResourceLoader.clamp(x, SceneRenderer.minX, SceneRenderer.mapWidth - GameCanvas.getViewport().width);
	}

	private static int clampY(int y) {
		return ResourceLoader.clamp(y, SceneRenderer.minY, SceneRenderer.mapHeight - GameCanvas.getViewport().height);
	}

	private static void scrollTo(int x, int y) {
		SceneRenderer.scrollX = clampX(x);
		SceneRenderer.scrollY = clampY(y);
	}

	// a target near the cursor is found; a pick that finds nothing shakes the view
	private void pick() {
		Binding view = GameCanvas.getViewport();
		// The cursor is the view's centre in map coordinates.
		int x = SceneRenderer.scrollX + (view.width >> 1);
		int y = SceneRenderer.scrollY + (view.height >> 1);
		// Only the first unfound target in reach is taken; a second one nearby needs another pick.
		for(int i = 0; i < found.length; i++) {
			int dx = targetX[i] - x;
			int dy = targetY[i] - y;
			if(!found[i] && MathUtil.sqrt(dx * dx + dy * dy) <= RADIUS) {
				found[i] = true;
				left--;
				GameCanvas.score += POINTS;
				return;
			}
		}
		if(shaking) {
			// The view shakes for 300 ms; with shaking off, a missed pick does nothing.
			shakeEnd = time + 300;
		}
	}

	/**
	 * 11: a hint, the view moved to a target not yet found at a cost in time.
	 */
	public void command(int id) {
		if(id != 11) {
			return;
		}
		for(int i = 0; i < found.length; i++) {
			if(!found[i]) {
				// The time is charged even if the view is already there; the hint goes to the
				// first unfound target in index order.
				startTime -= HINT_COST;
				Binding view = GameCanvas.getViewport();
				// This scroll centres the target; near a map edge the clamp leaves the target off
				// centre.
				hintToX = clampX(targetX[i] - (view.width >> 1));
				hintToY = clampY(targetY[i] - (view.height >> 1));
				if(transitions) {
					locked = true;
					hintStart = time;
					hintFromX = SceneRenderer.scrollX;
					hintFromY = SceneRenderer.scrollY;
				} else {
					// Without transitions the view jumps at once and locked stays false.
					scrollTo(hintToX, hintToY);
				}
				return;
			}
		}
	}

	public void paint(Graphics g) {
		Binding view = GameCanvas.getViewport();
		int shake = 0;
		if(time < shakeEnd) {
			// The view moves 4 px left or right, switching every 40 ms; the shake is horizontal
			// only.
			shake = ((time / 40) & 1) == 0 ? 4 : -4;
		}
		g.setColor(0);
		g.fillRect(view.x, view.y, view.width, view.height);
		SceneRenderer.paint(g, view.x + shake, view.y, time);
		// found targets are ringed, the cursor is a cross at the centre
		g.setColor(0xffff00);
		for(int i = 0; i < found.length; i++) {
			if(found[i]) {
				// The ring is a 2 * RADIUS box centred on the target, in screen coordinates.
				g.drawArc(view.x + targetX[i] - SceneRenderer.scrollX - RADIUS, view.y + targetY[i] - SceneRenderer.scrollY - RADIUS, RADIUS << 1, RADIUS << 1, 0, 360);
			}
		}
		int x = view.x + (view.width >> 1);
		int y = view.y + (view.height >> 1);
		g.setColor(0xffffff);
		g.drawLine(x - 8, y, x + 8, y);
		g.drawLine(x, y - 8, x, y + 8);
	}

	// the HUD: score, seconds left and targets left
	public void paintOverlay(Graphics g) {
		TextRenderer font = GameCanvas.fontTiny;
		int height = font.lineHeight + 16;
		GameCanvas.drawPanel(g, 0, 0, 240, height, 0, true, 3);
		font.drawString(g, 8, 8, ResourceLoader.getString(TEXT_SCORE) + " " + GameCanvas.padNumber(GameCanvas.score, 5));
		// timeLeft is in ms; the HUD shows whole seconds, e.g. 75900 shows 75.
		font.drawString(g, 104, 8, ResourceLoader.getString(TEXT_TIME) + " " + GameCanvas.padNumber(timeLeft() / 1000, 3));
		font.drawString(g, 180, 8, ResourceLoader.getString(TEXT_LEFT) + " " + GameCanvas.padNumber(left, 2));
	}
}
