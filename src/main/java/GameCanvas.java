/*
 * Runs a MIDP game on a single canvas. run() loops on updateTimers, dispatchKey and the tick()
 * state machine while holding the canvas lock, then repaints and waits until paint() has drawn the
 * frame before it starts the next round. The state array holds the current state id in slot 0 and
 * per-state data in slots 1 to 4. startState and startTransition park those slots in savedState
 * and go through the loading state (2) or the transition state (8), and both of those restore the
 * slots before entering the target. Dialogs are SlidePanels, built one at a time or taken from a
 * queue of (text id, portrait, kind) triples, and finishDialog reacts to the closed dialog's kind
 * and the current state. A per-world levelScript decides whether the next step plays a clip, shows
 * queued messages or loads a stage, and settings, scores and progress are kept in two record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Set to 0 by resetProgress and when runScript starts a stage in world 0; written to both
	 * record types and ranked by insertScore.
	 */
	public static int score;
	/**
	 * Value picked in the kind 2 dialog, stored in and restored from the game record.
	 */
	public static byte savedLevel;
	
	// graphical elements
	public static CacheEntry spriteSheet;
	/**
	 * Set up in loadResources from font1.png, font.png and font2.png, so they are null until state
	 * 1 has run once.
	 */
	public static TextRenderer fontLarge, fontSmall, fontTiny;
	/**
	 * offscreenImage holds the target state drawn for a transition and exists only while state 8
	 * is active; coverImage is the splash or menu background.
	 */
	private static Image offscreenImage, coverImage;
	private static Graphics offscreenGraphics;
	/**
	 * Both are 240x320 rectangles created in loadResources; screenRect is passed to
	 * SlidePanel.initLayout and sizes clips, transitions and the loading bar.
	 */
	private static Binding screenRect, viewport;
	/**
	 * Loaded once at loading step 15 of state 9 and then set to null.
	 */
	private static String[] soundNames = {"menu", "win", "lose"};
	/**
	 * Used for the display, app properties, platform requests and notifyDestroyed.
	 */
	static MIDlet midlet;
	/**
	 * Once a panel has entered and screenMode is still -1, tick switches keys to mode 1 so
	 * dispatchKey sends them here.
	 */
	public static SlidePanel currentDialog;
	/**
	 * Created lazily by runScript and kept for the rest of the run.
	 */
	private static Stage stage;
	
	// states variables
	private static int screenMode, gameTime, pausedTime, elapsedTotal, previousMode, pendingKey, releasedKey;
	/**
	 * Wall-clock time at the start of run(); updateTimers measures every step against it.
	 */
	private static long lastTickTime;
	/**
	 * painted is the handshake between the run loop and paint(): the loop clears it and waits,
	 * paint sets it and notifies.
	 */
	private static boolean previousMenuFlag, menuActive, running, painted, pendingAction, soundOn;
	/**
	 * Guards resumeGame against being re-entered while it is still running.
	 */
	private static boolean busy = false;
	/**
	 * Stored in the options record; when true the main menu shows entry 328 and hides entry 24.
	 */
	public static boolean hasGame = false;
	/**
	 * Main menu built by loading command 55 and dropped when leaving state 3.
	 */
	private static ListPicker menu;
	/**
	 * Slot 0 is the state id. In states 2 and 8, slot 1 is the target state. Slot 2 is the loading
	 * progress (0..100) or the transition effect. Slot 3 is the intro sub-state, the stripe
	 * direction, or in loading a flag where 0 means the loading ends through a transition. In
	 * loading, slot 4 set to 1 makes drawState fill the background.
	 */
	private static final int[] state = new int[5];
	/**
	 * Intro slide data: [0] start offset, [1] current offset, [2] target offset (menu row height),
	 * [3] start time, [4] duration in ms.
	 */
	private static int[] stateParams = new int[5];
	/**
	 * Game-time stamps: [0] entry into the current state, [1] last beginFade, [3] entry into the
	 * intro sub-state.
	 */
	private static final int[] stateStart = new int[state.length];
	/**
	 * Copy of state slots 1..4 taken while loading or a transition runs, copied back before the
	 * target is entered.
	 */
	private static final int[] savedState = new int[4];
	/**
	 * Four slots for held keys; 2147483642 marks a free slot and, in pendingKey and releasedKey,
	 * no key.
	 */
	private static int[] keyStates = new int[4];
	/**
	 * Soft key flags set by setKeyState; drawSoftKeys draws the left icon only when [0] is nonzero
	 * and the right icon only when [1] is nonzero.
	 */
	private static final int[] selected = new int[2];
	/**
	 * Flat array of triples, so triple i sits at indexes 3i, 3i+1 and 3i+2.
	 */
	private static int[] dialogQueue = new int[0];
	/**
	 * -1 when no queue is in use; otherwise the index of the triple being shown.
	 */
	private static int queueIndex = -1;
	/**
	 * Splash images shown in this order in state 1, 2500 ms each.
	 */
	private static String[] imageNames = new String[] { "logo.png", "cover.png" };
	// portrait for each message id starting at 62
	public static int[] portraits = new int[] {
				13, 14, 15, 13, 13, 14, 15, 15, 14, 14, 14, 15, 13, 13, 14, 15, 14, 13, 15, 14, 13, 15, 13, -1,
				15, 14, 13, 13, 14, 14, 15, 13, 14, 13, 13, 15, 14, 14, 15, 14, 13, 15, 14, 14, 13, 15, 13, 13, 14, 15,
				14, 13, 14, 15, 14, 13, 14, 15, 13, 15, 13, 14, 13, 15, 15, 14, 15, 14, 13, 13, 13, 14, 15, 14, 15, 13,
				15, -1, 13, -1, 15, -1, 15, 14, 13, 13, 14, 15, -1, 14, -1, 13, 15, 15, 14, 14, 15, 13, 15, 14, 14, 13,
				15, 14, 15, 14, 13, 14, 13, 14, 15, 14, 13, 15, 13, 14, 13, 14, 13, 13, 13, 14, 15, 13, 14, 13, 15, 13,
				14, 13, 15, 14, 14, 14, 14, 13, 15, 15, 15, 14, 15, 14, 14, 14, 13, 15, 14, 15, 13, 13, 14, 15, 13
				};	
	
	// data variables
	public static byte worldIndex = 0;
	/**
	 * Ten scores in descending order, kept that way by insertScore and saved in the options
	 * record.
	 */
	private static int[] highScores = new int[10];
	/**
	 * Position inside levelScript[worldIndex]; loading a record resets it to 0, so play resumes at
	 * the start of a world.
	 */
	private static byte savedStep;
	/**
	 * Each world lists its steps: 100..199 starts a stage, 200..999 shows message id minus 200,
	 * and 1000 or more plays a clip. For example, world 0 queues messages 264 and 268 (both
	 * portrait 1), then starts a stage with 101.
	 */
	private static int[][] levelScript = new int[][] {
		{464, 468, 101}, // world 0
		{469, 471, 102}, // world 1
		{103}, // world 2
		{538, 472, 473, 104}, // world 3
		{105}, // world 4
		{106}, // world 5
		{474, 475, 107}, // world 6
		{539, 476, 465, 478, 108}, // world 7
		{479, 481, 109}, // world 8
		{482, 483, 110}, // world 9
		{484, 483, 111}, // world 10
		{540, 487, 466, 488, 112}, // world 11
		{113}, // world 12
		{489, 490, 114}, // world 13
		{491, 492, 115}, // world 14
		{493, 495, 116}, // world 15
		{496, 498, 117}, // world 16
		};
	/**
	 * Read from the MoreGames-URL app property in run(); the main menu adds entry 329 only when
	 * the value is longer than three characters.
	 */
	private static String moreGamesUrl = null;
	private static byte[] levelCodes = new byte[] {60, 59, 58};
	
	public static void playMusic(byte track) {
		Sound.play(track);
	}
	
	// GameCanvas constructor
	public GameCanvas(MIDlet midlet) { GameCanvas.midlet = midlet; }

	// other methods
	public static byte getWorld() {
		return worldIndex;
	}
	
	/**
	 * Clearing the step makes runScript begin at the first entry of the new world.
	 */
	public static void setWorld(int index) {
		worldIndex = (byte)index;
		savedStep = 0;
	}
	
	/**
	 * One logic step, run under the canvas lock. SlidePanel handling comes first, so a closed dialog
	 * is finished before the state switch sees state.
	 */
	private final void tick() {
		// if a dialog is active, update it
		if(currentDialog != null) {
			// activateDialog left screenMode at -1, so keys stay ignored until the panel has
			// finished entering.
			if(currentDialog.isEntered() && screenMode == -1) {
				setScreenMode(1);
			}
			// if the dialog is closed, remove it
			if(currentDialog.isFinished()) {
				// if in a queue, try to activate the next dialog
				if(queueIndex >= 0) {
					// dialogQueue.length / 3 is the number of triples; with two queued messages,
					// the index goes 0, 1, 2, and at 2 the queue is cleared and the dialog
					// finished.
					queueIndex++;
					if(queueIndex < dialogQueue.length / 3) {
						// build the next dialog and activate it
						currentDialog = buildDialog(queueIndex);
						currentDialog.slideIn(elapsedTotal);
					} else {
						// there is no next dialog, clear the queue
						dialogQueue = new int[0];
						queueIndex = -1;
						// finish the dialog
						finishDialog();
					}
				} else {
					// finish the dialog
					finishDialog();
				}
			}
		}
		// game state machine
		switch(state[0]) {
			case 0:
				// State 0 is only a starting point and hands over to the splash state straight
				// away.
				changeState(1);
				return;
			case 1:
				// initialize the resources
				if(state[1] == 0) {
					// loadResources runs on the first tick and returns at once. changeState(1) has
					// already shown imageNames[0], so slot 1 becomes the index of the next image.
					loadResources();
					state[1]++;
					return ;
				}
				// if displayed time is enough, show the next image or go on
				if(gameTime - stateStart[0] > 2500) {
					// With two images, cover.png is loaded after 2500 ms and slot 1 becomes 2;
					// after another 2500 ms slot 1 equals the length and the sound prompt state
					// 500 follows.
					if(state[1] < imageNames.length) {
						clearCover();
						// load next image and reset the times
						coverImage = ImageCache.loadImage(imageNames[state[1]++]);
						stateStart[0] = gameTime;
						return;
					}
					changeState(500);
					return;
				}
				break;
			case 2:
				// if the loading finished, continue the previous operation
				if(state[2] >= 100) {
					// Keeps the full bar on screen for 300 ms before leaving.
					if(gameTime - stateStart[0] > 300) {
						// save the next step
						int aux = state[1];
						boolean isTransition = (state[3] == 0);
						// restore the saved state
						System.arraycopy(savedState, 0, state, 1, savedState.length);
						// go to the new state, with or without a gradual transition
						if(isTransition) {
							startTransition(aux);
						} else {
							changeState(aux);
						}
						return ;
					}
					break;
				}
				// advance the progress
				state[2] = runAction(state[1], state[2]);
				return;
			case 3:
				// update the info page
				updateIntro();
				return;
			case 4: {
				AnimationClip clip = AnimationClip.getClip(AnimationClip.getCurrentPath(), "" + levelCode(false));
				// Runs the script once the clip has started and its duration (getDuration) has passed
				// in game time.
				if(clip.elapsed >= 0 && gameTime - clip.elapsed >= clip.getDuration()) {
					runScript();
					return ;
				}
				break;
			}
			case 5:
				// if the level finished, continue the script
				if(!menuActive && stage.update(gameTime)) {
					beginFade(57);
					return ;
				}
				break;
			case 6:
				AnimationClip.getClip(AnimationClip.getCurrentPath(), "" + levelCode(true));
				return;
			case 8:
				// the middle key skips the transition
				if(pendingKey == KEY_NUM5) {
					// Moving the start back 300 ms makes the check below pass on this same tick.
					stateStart[0] = gameTime - 300;
				}
				if(gameTime - stateStart[0] >= 300) {
					int aux = state[1];
					// restore the saved state
					System.arraycopy(savedState, 0, state, 1, savedState.length);
					// transit the state
					changeState(aux);
				}
				break;
			case 500:
				// if done, show the message
				if(currentDialog == null) {
					// Runs once the sound prompt from state 500 is closed. Slot 3 becomes 1, so
					// the loading enters state 9 directly, and changeState(9) then starts the
					// transition to the main menu.
					startState(9, false, true);
					return ;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Puts back the screen mode and menu flag saved by activateDialog, then acts on the closed
	 * dialog's kind and, for most kinds, on the current state.
	 */
	private final void finishDialog() {
		SlidePanel toClose = currentDialog;
		currentDialog = null;
		setScreenMode(previousMode);
		menuActive = previousMenuFlag;
		// Kind 5 is the sound prompt from state 500: choice 0 turns sound on, and any other choice
		// turns it off and stops playback.
		if(toClose.kind == 5) {
			soundOn = (toClose.choice == 0);
			Sound.setEnabled(soundOn);
			if(!soundOn) {
				Sound.stop();
			}
			return ;
		}
		// if a level scheduled action was paused, continue it
		if(pendingAction) {
			pendingAction = false;
			runScript();
			return ;
		}
		if(toClose.kind == 7) {
			// Kind 7 is the options dialog; its toggles are saved when it closes.
			saveRecords((byte)0);
		}
		switch(state[0]) {
			case 3:
				switch(toClose.kind) {
					// Kind 1 is the new-game confirmation shown when a world is already saved.
					// Choice 0 clears the progress and opens the kind 2 selection.
					case 1:
						// confirmed a new game
						if(toClose.choice == 0) {
							resetProgress();
							int[] design = {0, 1, 2};
							String[] designTexts = {ResourceLoader.getString(33), ResourceLoader.getString(34), ResourceLoader.getString(35)};
							showMenu(2, ResourceLoader.getString(29), design, designTexts);
							return;
						}
						return;
					case 2:
						// keep the selected difficulty
						savedLevel = (byte)toClose.getSelectedValue();
						Sound.stop();
						runScript();
						return;
					case 4:
						// confirmed exiting
						if(toClose.choice == 0) {
							// Only ends the run loop; run() then saves the options and destroys
							// the MIDlet.
							stopGame();
							return;
						}
						return;
					default:
						return;
				}
			case 5:
				switch(toClose.kind) {
					case 3:
						// go the selected state
						switch(toClose.getSelectedValue()) {
							case 3:
								showMessage(2, 0, ResourceLoader.getString(3), ResourceLoader.getString(303));
								return;
							case 5: {
								int[] newItems = {0, 1, 2, 3};
								String[] designs = {ResourceLoader.getString(26) + " " + ResourceLoader.getString(soundOn ? 36 : 37), ResourceLoader.getString(31) + " " + ResourceLoader.getString(Stage.transitions ? 36 : 37), ResourceLoader.getString(324) + " " + ResourceLoader.getString(Stage.backlight ? 36 : 37), ResourceLoader.getString(41) + " " + ResourceLoader.getString(Stage.shaking ? 36 : 37)};
								showMenu(7, ResourceLoader.getString(5), newItems, designs);
								return;
							}
							// back to the main menu
							case 25:
								// Game record first, then options. startState(3, true, …) leaves
								// slot 3 at 0, so the loading ends through a transition.
								stage.restart();
								saveRecords((byte)1);
								saveRecords((byte)0);
								startState(3, true, false);
								return;
							default:
								return;
						}
					case 6:
						if(toClose.choice == 0) {
							// Choice 0 sends command 11 to the stage; other choices close the
							// dialog without one.
							stage.command(11);
						}
						// Scroll offsets are static on SlidePanel, so they are cleared here for the
						// next dialog.
						SlidePanel.mViewOffset = 0;
						SlidePanel.mSelected = 0;
						break;
					case 8:
						// Choice 0 restarts the level. Otherwise the stage is reset, world 0 is
						// set, the score is ranked and the options record is saved.
						if(toClose.choice == 0) {
							stage.restart();
							break;
						}
						stage.reset(0);
						startState(3, true, false);
						worldIndex = 0;
						insertScore();
						saveRecords((byte)0);
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}
	
	private static void advanceStep() {
		// manually increment step and track the index
		savedStep++;
		// For world 0 with three entries, step 2 becomes 3, which is past the end, so the step
		// wraps to 0 and the world moves to 1.
		if(savedStep > levelScript[worldIndex].length - 1) {
			savedStep = 0;
			worldIndex++;
		}
	}
	
	/**
	 * Maps a message id to a portrait: ids 264 and 268..277 give 1, 265 and 278..287 give 0, 266
	 * and 288..298 give 2, 62..214 use portraits[id - 62], else -1.
	 */
	public static final int lookupPortrait(int message) {
		int portrait = -1;
		if(message == 264 || (message >= 268 && message < 278)) {
			portrait = 1;
		} else if(message == 265 || (message >= 278 && message < 288)) {
			portrait = 0;
		} else if(message == 266 || (message >= 288 && message < 299)) {
			portrait = 2;
		} else if(message >= 62 && message <= 214) {
			// portraits must hold 153 entries to cover ids 62..214.
			portrait = portraits[message - 62];
		}
		return portrait;
	}
	
	public final void runScript() {
		// Message queueing below stops when advanceStep crosses into the next world.
		byte lastWorld = worldIndex;
		if(stage == null) {
			stage = new Stage(this);
		}
		// if showing an animation, make sure to increase the step index
		if(levelScript[worldIndex][savedStep] >= 1000) {
			// The step is advanced before the clip state starts, so the next runScript call
			// continues after the clip.
			advanceStep();
			// start the animation state
			startState(4, true, false);
			return ;
		}
		// if in a message sequence, fill the queue
		if(levelScript[worldIndex][savedStep] >= 200 && levelScript[worldIndex][savedStep] < 1000) {
			int index;
			// Queues every consecutive message entry of the same world. For world 1 that is 469
			// and 471 (messages 269 and 271); the loop stops at 102 with the step on it.
			do {
				index = 0;
				if(lastWorld == worldIndex && levelScript[worldIndex][savedStep] >= 200 && levelScript[worldIndex][savedStep] < 1000) {
					// enqueue the step
					int message = levelScript[worldIndex][savedStep] - 200;
					enqueueMessage(message, lookupPortrait(message));
					index = 1;
					advanceStep();
				}
			} while(index != 0);
			showFirstDialog();
			pendingAction = true;
			return;
		}
		// if in a level sequence, build and run a stage
		if(levelScript[worldIndex][savedStep] >= 100 && levelScript[worldIndex][savedStep] < 200) {
			// A stage started in world 0 begins with a score of 0.
			if(worldIndex == 0) {
				score = 0;
			}
			// start the level state
			startState(5, false, false);
		}
	}

	/**
	 * changeState(2) runs first so the old state is left and dialogs are closed. It does not touch
	 * slots 1..4, so the arraycopy still saves the old values before they are overwritten.
	 */
	public final void startState(int state, boolean keepMenu, boolean isTransition) {
		// go to the loading state
		changeState(2);
		// save the current state data
		System.arraycopy(GameCanvas.state, 1, savedState, 0, savedState.length);
		// start the new state
		GameCanvas.state[1] = state;
		GameCanvas.state[2] = 0;
		GameCanvas.state[3] = keepMenu ? 0 : 1;
		GameCanvas.state[4] = isTransition ? 1 : 0;
	}
	
	// loads a part of the given state and returns the new progress
	private final int runAction(int nextState, int progress) {
		switch(nextState) {
			case 3:
				runCommand(progress);
				break;
			case 4:
				// prepare the clip
				AnimationClip.open("" + levelCode(false), screenRect.width, screenRect.height);
				// jump to the end of the loading
				progress = 100;
				break;
			case 5: {
				// Below 20 the stage loads nothing and only the default 5-step increment applies:
				// 0, 5, 10, 15, 20.
				if(progress == 0 || progress < 20) {
					break;
				}
				// Progress above 20 is converted with ratioPercent over a span of 80 and rounded
				// down to a multiple of 5 for stage.load. The next step, scaled by mulPercent over
				// 80 and offset by 20, becomes the new progress, capped at 100.
				int value = MathUtil.ratioPercent(progress - 20, 80);
				int step = value - value % 5;
				stage.load(this, step);
				step += 5;
				int result;
				if((result = 20 + MathUtil.mulPercent(80, step)) > 100) {
					result = 100;
				}
				return result;
			}
			case 6:
				AnimationClip.open("" + levelCode(true), screenRect.width, screenRect.height);
				// jump to the end of the loading
				progress = 100;
				break;
			case 9:
				switch(progress) {
					case 5:
						ListPicker.loadResources();
						break;
					case 15:
						Sound.allocate(soundNames.length);
						for(int i = 0; i < soundNames.length; i++) {
							// The first sound (menu) is loaded with -1 as its last argument and
							// the others with 1.
							Sound.load("/" + soundNames[i], 0, (i == 0 ? -1 : 1));
						}
						// Sounds load only once; a second pass would fail here since soundNames is
						// then null.
						soundNames = null;
						break;
					default:
						break;
				}
				if(progress >= 20) {
					// From 20 on, the loading of the main menu (state 3) fills the rest of the
					// bar.
					return scaleProgress(3, 20, progress);
				}
				break;
			default:
				break;
		}
		if(progress < 96) {
			progress += 5;
		} else {
			progress = 100;
		}
		return progress;
	}
	
	// runs the given state's loading inside the range from start to 100
	private final int scaleProgress(int nextState, int start, int progress) {
		int limit = progress;
		int value = MathUtil.ratioPercent(progress - start, 100 - start);
		int result;
		if((result = start + MathUtil.mulPercent(100 - start, runAction(nextState, value - value % 5))) <= limit) {
			result++;
		}
		if(result > 100) {
			result = 100;
		}
		return result;
	}
	
	/**
	 * Called with each loading progress value; only 30 (options record and sound setting), 55
	 * (main menu) and 80 (cover image) do anything.
	 */
	private static final void runCommand(int command) {
		switch(command) {
			// load the options
			case 30:
				loadRecords((byte)0);
				Sound.setEnabled(soundOn);
				return;
			// build the menu
			case 55:
				menu = buildMenu((byte)1);
				return;
			// load cover
			case 80:
				coverImage = ImageCache.loadImage("cover.png");
				break;
			default:
				break;
		}
	}
	
	/**
	 * Walks up from the last place, moving lower scores down one slot until it finds an entry that
	 * is not smaller. Example: {50, 30, 10, 0, …} with score 20 gives {50, 30, 20, 10, …}. A score
	 * not above the last entry is dropped, and ties go after existing entries.
	 */
	public static final void insertScore() {
		int i;
		for(i = highScores.length - 1; i > -1; i--) {
			if(highScores[i] < score) {
				if(i + 1 < highScores.length) {
					highScores[i + 1] = highScores[i];
				}
				if(i == 0) { highScores[0] = score; }
			} else {
				if(i + 1 < highScores.length) {
					highScores[i + 1] = score;
				}
				break;
			}
		}
	}
	
	private static final ListPicker buildMenu(byte type) {
		String[] aux = new String[0];
		int[] ret = new int[0];
		int i = 0;
		switch(type) {
			case 1: {
				boolean hasSavedWorld = (worldIndex > 0);
				// The length matches the entries written below: a saved world adds a slot that
				// holds 24 when hasGame is false, or 328 when it is true; hasGame without a saved
				// world adds the 328 slot; a usable URL adds 329.
				int length = (hasSavedWorld ? 6 : 5);
				if(hasGame && !hasSavedWorld) {
					length++;
				}
				if(moreGamesUrl != null && moreGamesUrl.length() > 3) {
					length++;
				}
				aux = new String[length];
				ret = new int[aux.length];
				if(worldIndex > 0 && !hasGame) {
					ret[0] = 24;
					i++;
					aux[0] = ResourceLoader.getString(ret[0]);
				}
				ret[i] = 2;
				aux[i] = ResourceLoader.getString(ret[i++]);
				ret[i] = 3;
				aux[i] = ResourceLoader.getString(ret[i++]);
				ret[i] = 5;
				aux[i] = ResourceLoader.getString(ret[i++]);
				ret[i] = 6;
				aux[i] = ResourceLoader.getString(ret[i++]);
				if(hasGame) {
					ret[i] = 328;
					aux[i] = ResourceLoader.getString(ret[i++]);
				}
				if(moreGamesUrl != null && moreGamesUrl.length() > 3) {
					ret[i] = 329;
					aux[i] = ResourceLoader.getString(ret[i++]);
				}
				ret[i] = 8;
				aux[i] = ResourceLoader.getString(ret[i]);
				break;
			}
			default:
				break;
		}
		ListPicker menu = new ListPicker(type, aux, ret, 240, fontLarge);
		// Both soft key icons are enabled for the main menu.
		setKeyState(1, 2);
		return menu;
	}
	
	/**
	 * Starts intro sub-state 1: the menu offset slides from 0 to one menu row height over 350 ms,
	 * starting now.
	 */
	private static final void beginIntro() {
		state[3] = 1;
		stateStart[3] = gameTime;
		stateParams[0] = 0;
		stateParams[2] = ListPicker.getRowHeight();
		stateParams[3] = gameTime;
		stateParams[4] = 350;
	}
	
	private static final void clearCover() {
		coverImage = null;
	}
	
	private static void updateIntro() {
		// state machine
		switch(state[3]) {
			case 1:
				// slide the menu in until it reaches its place
				if(stateParams[1] != stateParams[2]) {
					// Not equal yet, so the offset is recomputed from the elapsed time and the
					// menu keeps sliding.
					stateParams[1] = ResourceLoader.interpolate(gameTime, stateParams[3], stateParams[0], stateParams[2], stateParams[4]);
					return ;
				}
				// Menu keys are enabled only once the slide has ended; music starts at the same
				// moment.
				setScreenMode(3);
				state[3] = 2;
				stateStart[3] = gameTime;
				playMusic((byte)0);
				break;
			default:
				break;
		}
	}
	
	private static final void drawIntro(Graphics original) {
		int offset = screenRect.height;
		// The subtraction binds before the shift, so the image is centred; anchor 20 is TOP |
		// LEFT.
		original.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 320 - coverImage.getHeight() >> 1, 20);
		// show the menu
		if((state[3] == 2 || state[3] == 1) && currentDialog == null) {
			// The menu is drawn above the bottom edge by the current slide offset, so it rises
			// into view and is hidden while a dialog is open.
			menu.paint(original, 0, offset - stateParams[1], gameTime - stateStart[0] + pausedTime);
		}
	}
	
	private static final void loadResources() {
		ImageCache.loadGroup("interface.obj");
		CacheEntry charset;
		ImageCache.acquire(charset = ImageCache.getOrLoad("font.obj", "font1.png"));
		fontLarge = new TextRenderer();
		fontLarge.setup(charset, '\u0431', (byte)0, (byte)0, false, true);
		fontSmall = new TextRenderer();
		ImageCache.acquire(charset = ImageCache.getOrLoad("font.obj", "font.png"));
		fontSmall.setup(charset, '\u0431', (byte)0, (byte)0, false, true);
		fontTiny = new TextRenderer();
		ImageCache.acquire(charset = ImageCache.getOrLoad("font.obj", "font2.png"));
		fontTiny.setup(charset, '0', (byte)0, (byte)1, false, false);
		// load the interface
		ImageCache.acquire(spriteSheet = ImageCache.getOrLoad("interface.obj", "interface.png"));
		// The language strings are loaded before any ResourceLoader.getString call in later
		// states.
		ResourceLoader.loadLanguage(midlet);
		// viewport
		viewport = new Binding(0, 0, 240, 320);
		// screenRect must exist before SlidePanel.initLayout, which receives it.
		screenRect = new Binding(0, 0, 240, 320);
		SlidePanel.initLayout(screenRect);
		// load the clip
		AnimationClip.load("interface.anm3");
	}
	
	/**
	 * Stores the given value in slot 1 with its time and sends keys to the stage (mode 2).
	 */
	private static void beginFade(int targetState) {
		state[1] = targetState;
		stateStart[1] = gameTime;
		setScreenMode(2);
	}
	
	private static final void resetProgress() {
		worldIndex = 0;
		savedStep = 0;
		score = 0;
		// The cleared progress is written at once, so a restart does not bring back the old world.
		saveRecords((byte)0);
	}

	/**
	 * Drops any dialog, clears input (screenMode becomes -1), lets the old state release its
	 * resources, then stamps the new state's start time.
	 */
	private final void changeState(int state) {
		// close the dialog, if any
		if(currentDialog != null) {
			currentDialog = null;
			menuActive = false;
		}
		resetInput();
		// leave the current state
		leaveState(GameCanvas.state[0]);
		// set the state
		GameCanvas.state[0] = state;
		stateStart[0] = gameTime;
		switch(state) {
			case 1:
				coverImage = null;
				coverImage = ImageCache.loadImage(imageNames[0]);
				break;
			case 3:
				beginIntro();
				break;
			case 5:
				beginFade(53);
				break;
			case 8: {
				// The target is entered first so its setup runs, then it is drawn into a 240x320
				// buffer. tick enters the target again when the effect ends, so its entry code
				// runs twice.
				state = GameCanvas.state[1];
				changeState(state);
				// render the target state into the offscreen buffer
				offscreenImage = null;
				offscreenImage = ImageCache.createImage(240, 320);
				offscreenGraphics = offscreenImage.getGraphics();
				offscreenGraphics.translate(0, 0);
				offscreenGraphics.setClip(0, 0, 240, 320);
				drawState(offscreenGraphics, state);
				// close the dialog, if any
				if(currentDialog != null) {
					currentDialog = null;
					menuActive = false;
				}
				if(queueIndex >= 0) {
					queueIndex = -1;
					dialogQueue = new int[0];
				}
				GameCanvas.state[0] = 8;
				GameCanvas.state[1] = state;
				// Slot 2 picks the drawTransition effect; 1 is the growing cells.
				GameCanvas.state[2] = 1;
				switch(GameCanvas.state[2]) {
					case 2:
					case 3:
						GameCanvas.state[3] = MathUtil.randomInt(1000) < 500 ? 1 : 0;
						Sound.stop();
						return;
					default:
						Sound.stop();
						return;
				}
			}
			case 9:
				startTransition(3);
				break;
			case 500:
				// Kind 5 with a yes/no choice; finishDialog sets sound from the answer. Only the
				// left soft key icon is enabled.
				showMessage(1, 5, ResourceLoader.getString(5), ResourceLoader.getString(22));
				setKeyState(1, 0);
				break;
			default:
				break;
		}
		Sound.stop();
	}
	
	/**
	 * Releases what the state being left holds; nothing is released for state 5 when a stage
	 * exists.
	 */
	private static final void leaveState(int state) {
		switch(state) {
			case 3:
				if(menu != null) {
					clearCover();
					menu = null;
					return;
				}
				break;
			case 4:
			case 6:
				AnimationClip.unloadAll();
				break;
			case 5:
				if(stage != null) {
					return;
				}
				break;
			case 8:
				offscreenImage = null;
				offscreenGraphics = null;
				return;
			default:
				break;
		}
	}
	
	public static void enqueueDialog(int message, int portrait, int kind) {
		appendQueue(message, portrait, kind);
	}
	
	private static void enqueueMessage(int message, int portrait) {
		appendQueue(message, portrait, 0);
	}
	
	public static void showFirstDialog(){
		// Shows triple 0; tick moves on through the queue as each dialog finishes.
		currentDialog = buildDialog(0);
		activateDialog();
	}
	
	// the queue holds triples of text id, portrait and dialog kind
	private static final SlidePanel buildDialog(int index) {
		SlidePanel dialog;
		if(dialogQueue[index * 3 + 2] == 9) {
			// Kind 9 panels get 80 minus the height of sprite frame 10; all other kinds get
			// mulPercent(320, 90).
			dialog = new SlidePanel(9, 80 - spriteSheet.frames[10].height);
		} else {
			dialog = new SlidePanel(dialogQueue[index * 3 + 2], MathUtil.mulPercent(320, 90));
		}
		dialog.setText(ResourceLoader.getString(dialogQueue[index * 3 + 0]));
		// A negative portrait id, e.g. -1 from lookupPortrait, leaves the dialog's default
		// portrait.
		if(dialogQueue[index * 3 + 1] >= 0) {
			dialog.portrait = dialogQueue[index * 3 + 1];
		}
		return dialog;
	}
	
	public static void showMessage(int type, int kind, String title, String text) {
		// An active queue is emptied but the index stays at 0. When this dialog closes, tick finds
		// no next triple, clears the queue and finishes the dialog normally.
		if(queueIndex >= 0) {
			// reset the queue
			queueIndex = 0;
			dialogQueue = new int[0];
		}
		currentDialog = new SlidePanel(kind, MathUtil.mulPercent(320, 90));
		switch(type) {
			case 1:
				// Type 1 gives the dialog a yes/no choice; other types show text only.
				currentDialog.setChoice(true);
				break;
			default:
				break;
		}
		currentDialog.setHint(title);
		currentDialog.setText(text);
		activateDialog();
	}
	
	private static final void activateDialog() {
		// previousMode is saved before resetInput sets screenMode to -1. In the other order,
		// finishDialog would put back -1 and keys would stay ignored.
		currentDialog.slideIn(elapsedTotal);
		previousMode = screenMode;
		resetInput();
		previousMenuFlag = menuActive;
		// Setting menuActive makes updateTimers count time as paused and stops stage updates while
		// the dialog is open.
		menuActive = true;
	}
	
	private static final void appendQueue(int first, int second, int third) {
		// The first enqueue after an idle queue drops the current dialog and starts at triple 0.
		// Each call copies the array into one three slots longer.
		if(queueIndex < 0) {
			currentDialog = null;
			queueIndex = 0;
		}
		int[] queue = new int[dialogQueue.length + 3];
		System.arraycopy(dialogQueue, 0, queue, 0, dialogQueue.length);
		queue[dialogQueue.length + 0] = first;
		queue[dialogQueue.length + 1] = second;
		queue[dialogQueue.length + 2] = third;
		dialogQueue = queue;
	}
	
	private static void showMenu(int dlgType, String message, int[] itemCommands, String[] itemTexts) {
		if(queueIndex >= 0) {
			// reset the queue
			queueIndex = 0;
			dialogQueue = new int[0];
		}
		currentDialog = new SlidePanel(dlgType, MathUtil.mulPercent(320, 90));
		currentDialog.setHint(message);
		currentDialog.setItems(itemCommands, itemTexts);
		activateDialog();
	}
	
	public static Binding getViewport(){
		return viewport;
	}

	public final void run() {
		// resumeGame does nothing here because menuActive starts false.
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		// reset the input
		resetInput();
		// start the state machine
		painted = false;
		running = true;
		resumeGame();
		lastTickTime = System.currentTimeMillis();
		gameTime = 0;
		pausedTime = 0;
		elapsedTotal = 0;
		// Read once at startup; buildMenu and command 329 check it.
		moreGamesUrl = midlet.getAppProperty("MoreGames-URL");
		// main loop
		while(running) {
			synchronized(this) {
				updateTimers();
				dispatchKey(pendingKey, releasedKey);
				// run game code
				tick();
				// clear the handled keys
				releasedKey = 2147483642;
				pendingKey = 2147483642;
				// allow a new round
				painted = false;
			}
			repaint();
			synchronized(this) {
				// wait for the interface to be painted
				try {
					while(!painted) {
						// Polls every 10 ms until paint() has drawn the frame; an exception from
						// wait ends the loop.
						wait(10L);
					}
				} catch(Exception e) {
					running = false;
				}
			}
		}
		// save the game state
		saveRecords((byte)0);
		// release the game objects
		shutdown();
		// stop any playing sound
		Sound.stop();
		midlet.notifyDestroyed();
	}
	
	private void dispatchKey(int key, int released) {
		// Mode 1 sends keys to the dialog, 2 to the stage, 3 to the main menu; in -1 and any other
		// mode, keys are ignored.
		switch(screenMode) {
			case 1:
				handleDialogKey(currentDialog, key, released);
				return;
			case 2:
				// the right soft key opens the pause menu
				if(key == -7 && stage.mode != 6 && stage.mode != 7 && stage.mode != 8 && !stage.locked) {
					showSaveMenu();
					return;
				}
				stage.keyEvent(key, released);
				return;
			case 3:
				switch(key) {
					case -7:
						showMessage(1, 4, "", ResourceLoader.getString(23));
						return;
					case -6:
					case KEY_NUM5:
						// 1 is the main menu's type, from buildMenu.
						handleMenuCommand(menu.type, menu.getValue());
						return;
					case KEY_NUM4:
						menu.step(false, gameTime - stateStart[0] + pausedTime);
						return;
					case KEY_NUM6:
						menu.step(true, gameTime - stateStart[0] + pausedTime);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}
	
	/**
	 * Pause menu of kind 3 with continue (24), help (3), options (5) and main menu (25);
	 * finishDialog handles the selection in state 5.
	 */
	private static void showSaveMenu() {
		int[] myelems;
		String[] commands;
		myelems = new int[4]; 
		commands = new String[myelems.length]; 
		myelems[0] = 24;
		commands[0] = ResourceLoader.getString(24);
		myelems[1] = 3;
		commands[1] = ResourceLoader.getString(3);
		myelems[2] = 5;
		commands[2] = ResourceLoader.getString(5);
		myelems[3] = 25;
		commands[3] = ResourceLoader.getString(25);
		showMenu(3, "", myelems, commands);
	}

	private final void handleMenuCommand(int type, int value) {
		switch(type) {
			case 1:
				switch(value) {
					case 2:
						// A new game at world 0 goes straight to the kind 2 selection; otherwise
						// kind 1 asks first, because it overwrites saved progress.
						if(worldIndex == 0) {
							int[] newItems = {0, 1, 2};
							String[] designs = {ResourceLoader.getString(33), ResourceLoader.getString(34), ResourceLoader.getString(35)};
							showMenu(2, ResourceLoader.getString(29), newItems, designs);
							return;
						}
						showMessage(1, 1, "", ResourceLoader.getString(327));
						return;
					case 3:
						showMessage(2, 0, ResourceLoader.getString(3), ResourceLoader.getString(303));
						return;
					case 5: {
						int[] items = {0, 1, 2, 3};
						String[] designs = {ResourceLoader.getString(26) + " " + ResourceLoader.getString(soundOn ? 36 : 37), ResourceLoader.getString(31) + " " + ResourceLoader.getString(Stage.transitions ? 36 : 37), ResourceLoader.getString(324) + " " + ResourceLoader.getString(Stage.backlight ? 36 : 37), ResourceLoader.getString(41) + " " + ResourceLoader.getString(Stage.shaking ? 36 : 37)};
						showMenu(7, ResourceLoader.getString(5), items, designs);
						return;
					}
					case 6:
						// The about text is followed by the MIDlet-Version app property.
						showMessage(2, 0, ResourceLoader.getString(6), ResourceLoader.getString(325) + midlet.getAppProperty("MIDlet-Version"));
						return;
					case 8:
						showMessage(1, 4, "", ResourceLoader.getString(23));
						return;
					case 24:
						// Continue restores the saved level, world and score, and runScript starts
						// at step 0 of that world.
						loadRecords((byte)1);
						runScript();
						return;
					case 329:
						try {
							// A failing platform request is ignored and the menu stays open.
							midlet.platformRequest(moreGamesUrl);
							return;
						} catch(Exception e) {
							return;
						}
					default:
						return;
				}
			default:
				break;
		}
	}
	
	private static final void handleDialogKey(SlidePanel dialog, int key, int released) {
		switch(key) {
			case -7:
				// With the stage in mode 6, 7 or 8 or locked and no choice on the dialog, the
				// right soft key drops the whole queue and goes to the stage.
				if(stage != null && (stage.mode == 6 || stage.mode == 7 || stage.mode == 8 || stage.locked) && dialog.choice == -1) {
					// drop the queue and pass the key on to the stage
					dialogQueue = new int[0];
					queueIndex = -1;
					// close the dialog
					dialog.slideOut(elapsedTotal);
					stage.keyEvent(key, released);
					resetInput();
					return;
				}
				break;
			case -6:
				// close the dialog
				dialog.slideOut(elapsedTotal);
				// resetInput sets screenMode to -1, so no more keys reach the dialog while it
				// slides out.
				resetInput();
				return;
			case KEY_NUM2:
				dialog.toggleChoice();
				SlidePanel.requestScroll(false);
				return;
			case KEY_NUM4:
			case KEY_NUM6:
				// options dialog
				if(dialog.kind == 7) {
					if(dialog.getSelectedValue() == 0) {
						soundOn = !soundOn;
						Sound.setEnabled(soundOn);
						if(!soundOn) {
							Sound.stop();
						} else if(menu != null && menu.type == 1) {
							playMusic((byte)0);
						}
						dialog.setSelectedLabel(ResourceLoader.getString(26) + " " + ResourceLoader.getString(soundOn ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 1) {
						Stage.transitions = !Stage.transitions;
						dialog.setSelectedLabel(ResourceLoader.getString(31) + " " + ResourceLoader.getString(Stage.transitions ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 2) {
						Stage.backlight = !Stage.backlight;
						dialog.setSelectedLabel(ResourceLoader.getString(324) + " " + ResourceLoader.getString(Stage.backlight ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 3) {
						Stage.shaking = !Stage.shaking;
						dialog.setSelectedLabel(ResourceLoader.getString(41) + " " + ResourceLoader.getString(Stage.shaking ? 36 : 37));
					}
				}
				break;
			case KEY_NUM5:
				// options dialog
				if(dialog.kind == 7) {
					if(dialog.getSelectedValue() == 0) {
						soundOn = !soundOn;
						Sound.setEnabled(soundOn);
						if(!soundOn) {
							Sound.stop();
						} else if(menu != null && menu.type == 1) {
							playMusic((byte)0);
						}
						dialog.setSelectedLabel(ResourceLoader.getString(26) + " " + ResourceLoader.getString(soundOn ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 1) {
						Stage.transitions = !Stage.transitions;
						dialog.setSelectedLabel(ResourceLoader.getString(31) + " " + ResourceLoader.getString(Stage.transitions ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 2) {
						Stage.backlight = !Stage.backlight;
						dialog.setSelectedLabel(ResourceLoader.getString(324) + " " + ResourceLoader.getString(Stage.backlight ? 36 : 37));
					}
					if(dialog.getSelectedValue() == 3) {
						Stage.shaking = !Stage.shaking;
						dialog.setSelectedLabel(ResourceLoader.getString(41) + " " + ResourceLoader.getString(Stage.shaking ? 36 : 37));
						return;
					}
					break;
				}
				// close the dialog
				dialog.slideOut(elapsedTotal);
				resetInput();
				return;
			case KEY_NUM8:
				dialog.toggleChoice();
				SlidePanel.requestScroll(true);
				return;
			default:
				break;
		}
	}
	
	private static void updateTimers() {
		// elapsedTotal is the time since run() began, so this is the time since the last update.
		// Example: started at 1000, now 1050 and elapsedTotal 30 give 20.
		int elapsed = (int)(System.currentTimeMillis() - lastTickTime - elapsedTotal);
		elapsedTotal += elapsed;
		// while paused or after a long stall, count the time as paused
		if(menuActive || elapsed > 2000) {
			pausedTime += elapsed;
			return ;
		}
		gameTime += elapsed;
	}
	
	private static final void setScreenMode(int mode) {
		// cleanup
		resetInput();
		screenMode = mode;
	}
		
	private static final void resetInput() {
		// prepare new input data
		screenMode = -1;
		releasedKey = 2147483642;
		pendingKey = 2147483642;
		ResourceLoader.fillArray(keyStates, 2147483642);
	}
	
	public final synchronized void keyPressed(int keyCode) {
		keyCode = mapKey(keyCode);
		// if key is not being held, store it in a free slot
		if(!ResourceLoader.containsValue(keyStates, keyCode) && ResourceLoader.replaceValue(keyStates, keyCode, 2147483642) > -1) {
			pendingKey = keyCode;
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		keyCode = mapKey(keyCode);
		// if the key is being held, release it
		int pos;
		// A release counts only for a key whose press was recorded.
		if((pos = ResourceLoader.indexOf(keyStates, keyCode)) > -1) {
			ResourceLoader.removeValue(keyStates, pos, 2147483642);
			releasedKey = keyCode;
		}
	}
	
	public final synchronized void paint(Graphics original) {
		// Draws once per loop round. A paint call that arrives after the frame was drawn in this
		// round draws nothing.
		if(!painted) {
			original.translate(0, 0);
			original.setClip(0, 0, 240, 320);
			drawState(original, state[0]);
			drawSoftKeys(original);
			painted = true;
			notifyAll();
			return;
		}
	}
	
	private static final void drawSoftKeys(Graphics original) {
		int pix = -1;
		if(stage != null && state[0] == 5) {
			// During play the stage draws its own soft key overlay, in phases from 3 on except 6,
			// or while a dialog is open.
			if(stage.phase >= 3 && stage.phase != 6 || currentDialog != null) {
				stage.paintOverlay(original);
			}
		} else {
			// left soft key
			if(selected[0] != 0) {
				if(screenMode == 3) {
					// Frame 88 is the left icon, shown in main menu mode or while the dialog is in
					// state 2; 3 px from the left, with its bottom at y 317.
					pix = 88;
				} else if(currentDialog != null && currentDialog.state == 2) {
					pix = 88;
				}
				if(pix != -1) {
					ImageCache.drawFrame(original, spriteSheet, pix, false, 3, 317 - spriteSheet.frames[pix].height);
				}
			}
			// right soft key
			int keyRgb = -1;
			if(selected[1] != 0) {
				if(screenMode == 3) {
					// Frame 10 is the right icon, shown only in main menu mode and placed 3 px
					// from the right edge.
					keyRgb = 10;
				}
				if(keyRgb != -1) {
					int x = 237 - spriteSheet.frames[keyRgb].width;
					ImageCache.drawFrame(original, spriteSheet, keyRgb, false, x, 317 - spriteSheet.frames[keyRgb].height);
					return;
				}
			}
		}
	}
	
	private static final void drawState(Graphics original, int state) {
		switch(state) {
			case 1:
				fillBackground(original, false);
				original.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 320 - coverImage.getHeight() >> 1, 20);
				break;
			case 2:
				if(GameCanvas.state[4] == 1) {
					fillBackground(original, true);
				}
				drawLoading(original, GameCanvas.state[2]);
				break;
			case 3:
				fillBackground(original, false);
				drawIntro(original);
				break;
			case 4:
			case 6:
				// State 6 uses the second level code and state 4 the first, centred on screenRect.
				AnimationClip.drawClip(original, "" + levelCode(state != 4), AnimationClip.getCurrentPath(), false, screenRect.x + (screenRect.width >> 1), screenRect.y + (screenRect.height >> 1), gameTime, -1L, false, true);
				break;
			case 5:
				stage.paint(original);
				break;
			case 8:
				drawTransition(original);
				break;
			case 500:
				fillBackground(original, true);
				break;
			default:
				break;
		}
		if(currentDialog != null) {
			currentDialog.paintFrame(original, elapsedTotal);
		}
		if(currentDialog != null) {
			currentDialog.paintFrame(original, elapsedTotal);
		}
	}
	
	private static final int levelCode(boolean second) {
		// Reads entry 1 of the current world's script, multiplies it by three and adds one when
		// second is set, giving the index into levelCodes.
		int index = levelScript[worldIndex][1] * 3;
		if(second) {
			index++;
		}
		return levelCodes[index];
	}

	// reveals the offscreen buffer with the effect chosen in state[2]
	private static final void drawTransition(Graphics original){
		switch(state[2]) {
			case 1: {
				// growing cells
				int cellWidth = screenRect.width / 10;
				int cellHeight = screenRect.height / 10;
				int width = ResourceLoader.interpolate(gameTime, stateStart[0], 0, cellWidth, 300);
				int height = ResourceLoader.interpolate(gameTime, stateStart[0], 0, cellHeight, 300);
				int offsetX = cellWidth - width >> 1;
				int offsetY = cellHeight - height >> 1;
				for(int y = screenRect.y; y < screenRect.y + screenRect.height; y += cellHeight) {
					for(int x = screenRect.x; x < screenRect.x + screenRect.width; x += cellWidth) {
						original.setClip(x + offsetX, y + offsetY, width, height);
						original.drawImage(offscreenImage, 0, 0, 20);
					}
				}
				return;
			}
			case 2: {
				// vertical stripes
				int stripe = screenRect.width / 15;
				int width = ResourceLoader.interpolate(gameTime, stateStart[0], 0, stripe, 300);
				for(int x = screenRect.x; x < screenRect.x + screenRect.width; x += stripe) {
					if(state[3] == 0) {
						original.setClip(x, screenRect.y, width, screenRect.height);
					} else {
						original.setClip(x + stripe - width, screenRect.y, width, screenRect.height);
					}
					original.drawImage(offscreenImage, 0, 0, 20);
				}
				return;
			}
			case 3: {
				// horizontal stripes
				int stripe = screenRect.height / 20;
				int height = ResourceLoader.interpolate(gameTime, stateStart[0], 0, stripe, 300);
				for(int y = screenRect.y; y < screenRect.y + screenRect.height; y += stripe) {
					if(state[3] == 0) {
						original.setClip(screenRect.x, y, screenRect.width, height);
					} else {
						original.setClip(screenRect.x, y + stripe - height, screenRect.width, height);
					}
					original.drawImage(offscreenImage, 0, 0, 20);
				}
				return;
			}
			default: {
				// slide in from the right
				int tempScreenRect;
				// Slides the snapshot from x 240 to 0 in 300 ms; the clamp holds it at 0 once the
				// time has passed.
				if((tempScreenRect = ResourceLoader.interpolate(gameTime, stateStart[0], 240, 0, 300)) < 0) {
					tempScreenRect = 0;
				}
				original.drawImage(offscreenImage, tempScreenRect, 0, 20);
				return;
			}
		}
	}
	
	private static final void drawLoading(Graphics original, int progress) {
		original.setColor(65793);
		original.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
		// Frame 173 is the empty bar, centred on the screen.
		int x = screenRect.width - spriteSheet.frames[173].width >> 1;
		int y = screenRect.height - spriteSheet.frames[173].height >> 1;
		ImageCache.drawFrame(original, spriteSheet, 173, false, x, y);
		// the filled part of the bar
		int filled = MathUtil.mulPercent(spriteSheet.frames[173].width, progress);
		// Frame 172 is drawn over it, clipped to the filled share of the bar's width; the clip is
		// reset afterwards for later drawing.
		ImageCache.drawFrame(original, spriteSheet, 172, false, x, y, x, 0, filled, screenRect.height);
		ImageCache.resetClip();
		original.setClip(0, 0, screenRect.width, screenRect.height);
	}
	
	private final int mapKey(int key) {
		// Codes 6 and 7 of either sign become the soft keys -6 and -7.
		if(Math.abs(key) == 6) {
			return -6;
		}
		if(Math.abs(key) == 7) {
			return -7;
		}
		if(key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR) {
			return key;
		}
		try {
			if(key == -11) {
				return -7;
			}
			// map the game actions onto the number keys
			switch(key = getGameAction(key)) {
				case UP: key = KEY_NUM2; break;
				case LEFT: key = KEY_NUM4; break;
				case RIGHT: key = KEY_NUM6; break;
				case DOWN: key = KEY_NUM8; break;
				case FIRE: key = KEY_NUM5; break;
				default: break;
			}
			return key;
		} catch(Throwable t) {
			return key;
		}
	}
		
	public static final void pauseGame() {
		Sound.stop();	
		// Setting menuActive makes updateTimers count time as paused.
		if(menuActive) { return ; }
		menuActive = true;
	}
	
	public static final void resumeGame() {
		if(!menuActive) { return ; }
		if(!busy) {
			busy = true;
			if(state[0] == 3) {
				playMusic((byte)0);
			}
			// The game stays paused while a dialog is open. In stage mode, where the stage allows
			// it, resuming opens the pause menu, which sets menuActive again.
			if(currentDialog == null) {
				// resume the game only if there is no current dialog
				menuActive = false;
				if(screenMode == 2 && stage != null && stage.mode != 6 && stage.mode != 7 && stage.mode != 8 && !stage.locked) {
					showSaveMenu();
				}
			}
			busy = false;
		}
	}
	
	public final synchronized void showNotify() { resumeGame(); }
	public final synchronized void hideNotify() { pauseGame(); }
	
	public static final void stopGame() { running = false; }

	private static final void shutdown() {
		// destroy objects
		AnimationClip.close();
		ListPicker.releaseResources();
		SlidePanel.reset();
	}
	
	public static final boolean isRunning() { return running; }
	
	/**
	 * Options record: hasGame, transitions, backlight (booleans), world (byte), score (int) and
	 * ten high scores (ints). Game record: savedLevel, world (bytes), score (int).
	 */
	private static final void loadRecords(byte type) {
		String storeName = null;
		// depending on file type, decide which file to read
		if(type == 0) {
			storeName = "options_db_rec";
		}
		if(type == 1) {
			// saved game
			storeName = "game_db_rec";
		}
		RecordStore rms = null;
		try {
			// if the file exists, records can be found
			rms = RecordStore.openRecordStore(storeName, true);
			if(rms.getNumRecords() > 0) {
				// enumerate the file and get the first record
				RecordEnumeration renum = rms.enumerateRecords(null, null, false);
				byte[] rec = renum.nextRecord();
				// open a data stream into the record
				DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rec));
				if(type == 0) {
					// settings
					hasGame = ds.readBoolean();
					Stage.transitions = ds.readBoolean();
					Stage.backlight = ds.readBoolean();
					worldIndex = ds.readByte();
					savedStep = 0;
					score = ds.readInt();
					for(int i = 0; i < 10; i++) {
						highScores[i] = ds.readInt();
					}
				}
				if(type == 1) {
					// progress
					savedLevel = ds.readByte();
					worldIndex = ds.readByte();
					savedStep = 0;
					score = ds.readInt();
				}
			}
		} catch(Exception e) {
			return;
		} finally {
			if(rms != null) {
				try{
					rms.closeRecordStore();
				} catch(RecordStoreException rse) { }
			}
		}
	}
	
	public static final void saveRecords(byte type) {
		String storeName = null;
		// depending on file type, decide which file to save
		if(type == 0) {
			// settings
			storeName = "options_db_rec";
		}
		if(type == 1) {
			storeName = "game_db_rec";
		}
		try {
			// The store is deleted first so that it holds exactly one record after the add below.
			RecordStore.deleteRecordStore(storeName);
		} catch(RecordStoreException rse) { }
		RecordStore rms = null;
		byte[] data = null;
		try {
			rms = RecordStore.openRecordStore(storeName, true);
			// initialize the output streams
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(os);
			// settings file
			if(type == 0) {
				// settings
				ds.writeBoolean(hasGame);
				ds.writeBoolean(Stage.transitions);
				ds.writeBoolean(Stage.backlight);
				// progress
				ds.writeByte(worldIndex);
				ds.writeInt(score);
				for(int i = 0; i < 10; i++) {
					ds.writeInt(highScores[i]);
				}
			}
			// if a game is in progress, save it
			if(type == 1 && stage != null && worldIndex != 0) {
				ds.writeByte(savedLevel); 
				ds.writeByte(worldIndex);
				ds.writeInt(score);
			}
			// store the result in the record store
			data = os.toByteArray();
			rms.addRecord(data, 0, data.length);
		} catch(Exception e) {
			return;
		} finally {
			if(rms != null) {
				try {
					// close the record store
					rms.closeRecordStore();
				} catch(RecordStoreException rse) { }
			}
		}
	}

	private static void setKeyState(int id, int state) {
		selected[0] = id;
		selected[1] = state;
	}
		
	/**
	 * Fills the 240x320 screen dark (1,1,1) when strong, otherwise light (254,254,254).
	 */
	private static final void fillBackground(Graphics original, boolean strong) {
		if(strong) {
			original.setColor(1, 1, 1);
		} else {
			original.setColor(254, 254, 254);
		}
		original.fillRect(0, 0, 240, 320);
	}
	
	private final void startTransition(int state) {
		// save the old state
		System.arraycopy(GameCanvas.state, 1, savedState, 0, savedState.length);
		GameCanvas.state[1] = state;
		// change to a transition state
		changeState(8);
		// Rendering the snapshot inside changeState(8) takes time. Updating the timers and then
		// restamping the start keeps the 300 ms effect from beginning part-way through.
		updateTimers();
		stateStart[0] = gameTime;
	}

	/**
	 * Keeps the last digits digits, padding with zeros; negatives count as 0. Example:
	 * padNumber(42, 4) gives "0042" and padNumber(12345, 3) gives "345".
	 */
	public static String padNumber(int n, int digits)
	{
	 String res = "";
	 if (n < 0)
	  n = 0;
	 for (int i = 0; i < digits; i++)
	 {
	  res = (n % 10) + res;
	  n /= 10;
	 }
	 return (res);
	}
	
	// draws a framed panel from the interface sprites in one of four styles
	public static void drawPanel(Graphics original, int x, int y, int width, int height, int icon, boolean fill, int style) {
		boolean hasCorners = true;
		int topLeft;
		int top;
		int topRight;
		int left;
		int center;
		int right;
		int bottomLeft;
		int bottom;
		int bottomRight;
		if(style == 0) {
			topLeft = 34;
			top = 124;
			topRight = 35;
			left = 121;
			center = -1;
			right = 122;
			bottomLeft = 37;
			bottom = 123;
			bottomRight = 36;
		} else if(style == 1) {
			topLeft = 43;
			top = 125;
			topRight = 44;
			left = 127;
			center = -1;
			right = 128;
			bottomLeft = 45;
			bottom = 126;
			bottomRight = 46;
		} else if(style == 2) {
			topLeft = -1;
			top = 118;
			topRight = 32;
			left = -1;
			center = -1;
			right = 120;
			bottomLeft = -1;
			bottom = 129;
			bottomRight = 119;
			// Style 2 has no left-side frames, so the left widths and heights below are zero and
			// the edges start at x and y.
			hasCorners = false;
		} else {
			topLeft = 75;
			top = 93;
			topRight = 76;
			left = 95;
			center = 97;
			right = 96;
			bottomLeft = 78;
			bottom = 94;
			bottomRight = 77;
		}
		int topLeftHeight;
		int topLeftWidth;
		int leftWidth;
		int bottomLeftHeight;
		int bottomLeftWidth;
		if(hasCorners) {
			topLeftHeight = spriteSheet.frames[topLeft].height;
			topLeftWidth = spriteSheet.frames[topLeft].width;
			leftWidth = spriteSheet.frames[left].width;
			bottomLeftHeight = spriteSheet.frames[bottomLeft].height;
			bottomLeftWidth = spriteSheet.frames[bottomLeft].width;
		} else {
			bottomLeftWidth = 0;
			leftWidth = 0;
			topLeftWidth = 0;
			bottomLeftHeight = 0;
			topLeftHeight = 0;
		}
		if(topLeft != -1) {
			ImageCache.drawFrame(original, spriteSheet, topLeft, false, x, y);
		}
		// Top edge tiles run from past the top-left corner up to where the top-right corner
		// starts.
		for(int px = x + topLeftWidth; px <= x + width - spriteSheet.frames[topRight].width; px += spriteSheet.frames[top].width) {
			ImageCache.drawFrame(original, spriteSheet, top, false, px, y, x, y, width - spriteSheet.frames[topRight].width, height);
		}
		ImageCache.drawFrame(original, spriteSheet, topRight, false, x + width - spriteSheet.frames[topRight].width, y);
		// Each row down the sides uses the height of the right edge frame and stops above the
		// bottom-right corner.
		for(int py = y + topLeftHeight; py < y + height - spriteSheet.frames[bottomRight].height; py += spriteSheet.frames[right].height) {
			if(left != -1) {
				ImageCache.drawFrame(original, spriteSheet, left, false, x, py);
			}
			if(fill) {
				for(int px = x + leftWidth; px <= x + width - spriteSheet.frames[right].width; px += spriteSheet.frames[center].width) {
					ImageCache.drawFrame(original, spriteSheet, center, false, px, py, x, y, width - spriteSheet.frames[right].width, height - spriteSheet.frames[right].height);
				}
			}
			ImageCache.drawFrame(original, spriteSheet, right, false, x + width - spriteSheet.frames[right].width, py);
		}
		if(bottomLeft != -1) {
			ImageCache.drawFrame(original, spriteSheet, bottomLeft, false, x, y + height - bottomLeftHeight);
		}
		for(int px = x + bottomLeftWidth; px <= x + width - spriteSheet.frames[bottomRight].width; px += spriteSheet.frames[bottom].width) {
			ImageCache.drawFrame(original, spriteSheet, bottom, false, px, y + height - spriteSheet.frames[bottomRight].height, x, y, width - spriteSheet.frames[bottomRight].width, height);
		}
		ImageCache.drawFrame(original, spriteSheet, bottomRight, false, x + width - spriteSheet.frames[bottomRight].width, y + height - spriteSheet.frames[bottomRight].height);
		if(icon > 0) {
			ImageCache.drawFrame(original, spriteSheet, icon, false, x + (width - spriteSheet.frames[icon].width >> 1), y + (height - spriteSheet.frames[icon].height >> 1));
		}
	}
}
