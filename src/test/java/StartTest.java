/*
 * Starts the game, then answers the sound question with key 53 and expects the menu on item 2 with
 * sound on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheSplashThenTheSoundQuestionAndTheMenu() throws Exception {
		GameDriver.start();
		assertEquals(500, GameDriver.state());
		assertEquals("Play with sound?", ResourceLoader.getString(22));
		GameDriver.answer(GameDriver.waitForDialog(5), 53);
		ListPicker menu = GameDriver.waitForMenu();
		assertEquals(2, menu.getValue());
		assertEquals(Boolean.TRUE, GameDriver.get("soundOn"));
	}
}
