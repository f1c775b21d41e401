/*
 * Checks the main menu's ListPicker through GameDriver: stepping its value with keys, painting a
 * choice SlidePanel offscreen, and opening each item's dialog. The menu is fetched once and
 * shared, so every test selects its item first instead of relying on where another test left it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static ListPicker menu;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		menu = GameDriver.toMenu();
	}

	@Test
	public void theItemsMoveBothWaysAndWrapAround() throws Exception {
		// From 3, two presses of key 52 reach 8, so stepping below the lowest item 2 wraps to 8,
		// and key 54 from 8 wraps back to 2.
		GameDriver.select(menu, 2);
		GameDriver.key(54);
		assertEquals(3, menu.getValue());
		Thread.sleep(400);
		GameDriver.key(52);
		Thread.sleep(400);
		GameDriver.key(52);
		assertEquals(8, menu.getValue());
		Thread.sleep(400);
		GameDriver.key(54);
		assertEquals(2, menu.getValue());
		Thread.sleep(400);
	}

	@Test
	public void aChoiceDialogPaintsBeforeItHasText() throws Exception {
		// Painted at time 400 with no text set, under GameDriver.canvas's monitor; the panel must
		// not throw and must report itself entered.
		SlidePanel dialog = new SlidePanel(5, 288);
		dialog.setChoice(true);
		dialog.slideIn(0);
		synchronized(GameDriver.canvas) {
			dialog.paintFrame(Image.createImage(240, 320).getGraphics(), 400);
		}
		assertTrue(dialog.isEntered());
	}

	@Test
	public void eachItemOpensItsDialog() throws Exception {
		GameDriver.select(menu, 3);
		GameDriver.key(53);
		SlidePanel help = GameDriver.waitForDialog(0);
		// the help is longer than its box, and 8 pages on
		GameDriver.key(56);
		GameDriver.waitFor(() -> SlidePanel.mViewOffset > 0);
		GameDriver.answer(help, -6);
		GameDriver.select(menu, 5);
		GameDriver.key(53);
		SlidePanel options = GameDriver.waitForDialog(7);
		GameDriver.key(53);
		assertEquals(Boolean.TRUE, GameDriver.get("soundOn"));
		GameDriver.key(56);
		GameDriver.key(53);
		assertFalse(Stage.transitions);
		GameDriver.answer(options, -6);
		GameDriver.select(menu, 6);
		GameDriver.key(53);
		GameDriver.answer(GameDriver.waitForDialog(0), 53);
		GameDriver.select(menu, 8);
		GameDriver.key(53);
		SlidePanel exit = GameDriver.waitForDialog(4);
		GameDriver.key(56);
		GameDriver.answer(exit, 53);
		assertTrue(GameCanvas.isRunning());
		GameDriver.select(menu, 2);
		GameDriver.key(53);
		GameDriver.answer(GameDriver.waitForDialog(2), -6);
	}
}
