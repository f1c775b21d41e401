import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the JAD starts it, and
 * drives it by keys as a player would.
 */
public final class GameDriver {
	static GameCanvas canvas;

	// a MIDlet that only hosts the engine for tests that call it directly
	public static final class Host extends MIDlet {
		protected void startApp() { }
		protected void pauseApp() { }
		protected void destroyApp(boolean unconditional) { }
	}

	static void host() throws Exception {
		// With the system class loader the game's classes are the test's, so tests see the
		// engine's static state.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameDriver$Host", "--propertiesjad", "game.jad"});
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// returns when the start-up sound question is ready for keys
	static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet", "--propertiesjad", "game.jad"});
		// Waits until startApp has made the canvas; the field is private, so it is read by
		// reflection.
		waitFor(() -> GameCanvas.midlet != null && field(GameCanvas.midlet, "canvas") != null);
		canvas = (GameCanvas) field(GameCanvas.midlet, "canvas");
		waitForDialog(5);
	}

	static void waitFor(Condition condition) throws Exception {
		// Gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	// waits until a dialog of the kind has slid in and takes keys
	static SlidePanel waitForDialog(int kind) throws Exception {
		waitFor(() -> GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == kind && GameCanvas.currentDialog.isEntered());
		// Gives the dialog a moment after it enters before keys are sent.
		Thread.sleep(100);
		return GameCanvas.currentDialog;
	}

	// closes the dialog with the middle key and waits until it is gone
	static void answer(SlidePanel dialog, int key) throws Exception {
		key(key);
		waitFor(() -> GameCanvas.currentDialog != dialog);
		// the tick that closed it may still be acting on the answer
		Thread.sleep(100);
	}

	static void key(int code) throws Exception {
		// The key is called on the canvas from the test thread; the 80 ms pauses let a game tick
		// see the press and then the release.
		canvas.keyPressed(code);
		Thread.sleep(80);
		canvas.keyReleased(code);
		Thread.sleep(80);
	}

	static int state() throws Exception {
		// state is an int array whose element 0 is the current state.
		return ((int[]) get("state"))[0];
	}

	static Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// steps the menu forward to the item
	static void select(ListPicker menu, int value) throws Exception {
		while(menu.getValue() != value) {
			// 54 is KEY_NUM6; the menu gets 400 ms to move before its value is read again.
			key(54);
			Thread.sleep(400);
		}
	}

	// from the start-up question to the main menu, sound off
	static ListPicker toMenu() throws Exception {
		SlidePanel question = waitForDialog(5);
		// KEY_NUM8 moves to the next answer, and KEY_NUM5 (53) confirms it.
		key(56);
		answer(question, 53);
		return waitForMenu();
	}

	static Stage stage() throws Exception {
		return (Stage) get("stage");
	}

	// from wherever the game is to a new game's first level, its story and first line closed
	static Stage newGame(int difficulty) throws Exception {
		// 500 is the start-up question.
		if(state() == 500) {
			toMenu();
		}
		if(state() == 5) {
			play();
			leaveLevel();
		}
		select(waitForMenu(), 2);
		key(53);
		// A world already under way brings a dialog of kind 1 first.
		if(GameCanvas.worldIndex != 0) {
			answer(waitForDialog(1), 53);
		}
		SlidePanel design = waitForDialog(2);
		// Each KEY_NUM8 moves the difficulty one step down the list.
		for(int i = 0; i < difficulty; i++) {
			key(56);
		}
		answer(design, 53);
		return play();
	}

	// closes the story and the level's first line until the level plays
	static Stage play() throws Exception {
		// The level plays once the stage is in phase 3 with no dialog open and screenMode is 2.
		while(!(state() == 5 && stage().phase == 3 && GameCanvas.currentDialog == null && (Integer) get("screenMode") == 2)) {
			SlidePanel dialog = GameCanvas.currentDialog;
			if(dialog != null && dialog.isEntered() && (Integer) get("screenMode") == 1) {
				// Story dialogs in screenMode 1 are closed with -6.
				answer(dialog, -6);
			}
			Thread.sleep(20);
		}
		return stage();
	}

	static SlidePanel openPauseMenu() throws Exception {
		// -7 opens the pause menu.
		key(-7);
		return waitForDialog(3);
	}

	// the pause menu's last item, back to the main menu
	static void leaveLevel() throws Exception {
		SlidePanel pause = openPauseMenu();
		// Three steps down reach the fourth and last item.
		for(int i = 0; i < 3; i++) {
			key(56);
		}
		answer(pause, 53);
	}

	static ListPicker waitForMenu() throws Exception {
		// state[3] is 2 once the menu takes keys.
		waitFor(() -> state() == 3 && ((int[]) get("state"))[3] == 2);
		return (ListPicker) get("menu");
	}

	// asks for a hint, answers yes and waits until the view has moved
	static void hint() throws Exception {
		key(-6);
		answer(waitForDialog(6), 53);
		waitFor(() -> !stage().locked);
	}

	// hints and picks until every target is found
	static void findAll(Stage stage) throws Exception {
		// Each hint centres the first unfound target and KEY_NUM5 picks it; the loop ends when the
		// mode leaves 0, which is a loss if the 15 s hint costs use up the time.
		while(stage.mode == 0) {
			hint();
			key(53);
		}
	}
}
