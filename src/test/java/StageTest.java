/*
 * Plays levels through GameDriver key presses and checks Stage and GameCanvas state for picks,
 * scrolling, hints, finished worlds, time-outs and leaving a level. Each test begins with
 * GameDriver.newGame, and private Stage counters are read by name through the field helper. A
 * found target adds 100 to the score.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	static int field(Stage stage, String name) throws Exception {
		return (Integer) GameDriver.field(stage, name);
	}

	@Test
	public void aPickOnATargetScoresAndOneBesideItShakesTheView() throws Exception {
		Stage stage = GameDriver.newGame(0);
		int score = GameCanvas.score;
		GameDriver.hint();
		// After the hint, key 54 then a pick misses and only starts a shake that ends after the
		// current time; key 52 back then a pick finds the target, leaving 2 of the level's 3.
		GameDriver.key(54);
		GameDriver.key(53);
		assertEquals(score, GameCanvas.score);
		assertTrue(field(stage, "shakeEnd") > field(stage, "time"));
		GameDriver.key(52);
		GameDriver.key(53);
		assertEquals(score + 100, GameCanvas.score);
		assertEquals(2, field(stage, "left"));
	}

	@Test
	public void theDirectionsScrollTheViewInsideTheMap() throws Exception {
		GameDriver.newGame(0);
		// One press each of 54 and 56 scrolls 24 pixels on both axes; the second press of 50 finds
		// scrollY already 0 and stays there.
		GameDriver.key(54);
		GameDriver.key(56);
		assertEquals(24, SceneRenderer.scrollX);
		assertEquals(24, SceneRenderer.scrollY);
		GameDriver.key(50);
		GameDriver.key(50);
		assertEquals(0, SceneRenderer.scrollY);
	}

	@Test
	public void aHintMovesTheViewGraduallyToATargetAtACostInTime() throws Exception {
		Stage stage = GameDriver.newGame(0);
		int start = field(stage, "startTime");
		GameDriver.key(-6);
		GameDriver.answer(GameDriver.waitForDialog(6), 53);
		assertTrue(stage.locked);
		GameDriver.waitFor(() -> !stage.locked);
		// The hint costs 15000 in time by moving startTime back, and the view stays locked until
		// its move ends.
		assertEquals(start - 15000, field(stage, "startTime"));
		int score = GameCanvas.score;
		GameDriver.key(53);
		assertEquals(score + 100, GameCanvas.score);
	}

	@Test
	public void findingAllGoesOnToTheNextWorldWhichContinueResumes() throws Exception {
		Stage stage = GameDriver.newGame(0);
		GameDriver.findAll(stage);
		assertEquals(6, stage.mode);
		GameDriver.waitFor(() -> GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == 0);
		assertEquals(1, GameCanvas.worldIndex);
		// Play resumes in the next world with the score from all three targets kept, 3 × 100 =
		// 300.
		GameDriver.play();
		assertEquals(0, stage.mode);
		assertEquals(300, GameCanvas.score);
		// back on the main menu its first item continues
		GameDriver.leaveLevel();
		assertEquals(24, GameDriver.waitForMenu().getValue());
		// worldIndex is cleared so that continuing must bring back world 1 itself rather than read
		// it from this field.
		GameCanvas.worldIndex = 0;
		GameDriver.key(53);
		GameDriver.play();
		assertEquals(1, GameCanvas.worldIndex);
		assertEquals(300, GameCanvas.score);
	}

	@Test
	public void findingAllInTheLastWorldRecordsTheScoreAndReturnsToTheMenu() throws Exception {
		GameDriver.newGame(0);
		GameCanvas.setWorld(16);
		GameCanvas.saveRecords((byte)1);
		GameCanvas.score = 0;
		GameDriver.leaveLevel();
		GameDriver.waitForMenu();
		GameDriver.key(53);
		Stage stage = GameDriver.play();
		assertEquals(16, GameCanvas.worldIndex);
		GameDriver.findAll(stage);
		GameDriver.waitFor(() -> GameDriver.state() == 3);
		assertEquals(0, GameCanvas.worldIndex);
		// World 16 holds 3 + 16 % 3 = 4 targets, so its run scores 400 from the reset 0.
		assertEquals(400, ((int[]) GameDriver.get("highScores"))[0]);
	}

	// on Hard the time runs out after six hints
	static SlidePanel timeOut(Stage stage) throws Exception {
		// Hints are spent until the mode leaves 0; each wait ends on unlock or on a mode change.
		while(stage.mode == 0) {
			GameDriver.key(-6);
			GameDriver.answer(GameDriver.waitForDialog(6), 53);
			GameDriver.waitFor(() -> !stage.locked || stage.mode != 0);
		}
		assertEquals(7, stage.mode);
		return GameDriver.waitForDialog(8);
	}

	@Test
	public void aTimeOutAnsweredYesPlaysTheLevelAgain() throws Exception {
		Stage stage = GameDriver.newGame(2);
		int score = GameCanvas.score;
		GameDriver.hint();
		GameDriver.key(53);
		GameDriver.answer(timeOut(stage), 53);
		assertEquals(0, stage.mode);
		assertEquals(score, GameCanvas.score);
		assertEquals(3, field(stage, "left"));
		assertEquals(5, GameDriver.state());
		// the view is drawn afresh at the map's top left: a light cell, then the dark one beside it
		Field front = SceneRenderer.class.getDeclaredField("frontBuffer");
		front.setAccessible(true);
		CacheEntry tiles = ImageCache.find("level.obj", "level.png");
		// Cells are 32 pixels wide, so each is sampled at its centre, offset 16, in both the tile
		// frame and the front buffer.
		for(int cell = 0; cell < 2; cell++) {
			assertEquals(pixel(tiles.image, tiles.frames[cell].x + 16, tiles.frames[cell].y + 16), pixel((Image) front.get(null), cell * 32 + 16, 16));
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void aTimeOutAnsweredNoRecordsTheScoreAndReturnsToTheMenu() throws Exception {
		Stage stage = GameDriver.newGame(2);
		GameDriver.hint();
		GameDriver.key(53);
		SlidePanel retry = timeOut(stage);
		// Key 56 moves off the default choice so the answer declines the retry; the 100 from the
		// single pick must then appear among the high scores.
		GameDriver.key(56);
		GameDriver.answer(retry, 53);
		GameDriver.waitFor(() -> GameDriver.state() == 3);
		assertEquals(0, GameCanvas.worldIndex);
		assertTrue(java.util.stream.IntStream.of((int[]) GameDriver.get("highScores")).anyMatch(score -> score == 100));
	}

	@Test
	public void thePauseMenusMainMenuRestartsTheLevelAndLeavesIt() throws Exception {
		Stage stage = GameDriver.newGame(0);
		GameDriver.hint();
		GameDriver.key(53);
		assertEquals(100, GameCanvas.score);
		GameDriver.leaveLevel();
		assertEquals(0, GameCanvas.score);
		assertEquals(3, field(stage, "left"));
		GameDriver.waitFor(() -> GameDriver.state() == 3);
	}
}
