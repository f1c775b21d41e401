import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheSplashThenTheSoundQuestionAndTheMenu() throws Exception {
		GameDriver.start();
		assertEquals(500, GameDriver.state());
		assertEquals("Play with sound?", ResourceLoader.getString(22));
		ListPicker menu = GameDriver.toMenu();
		assertEquals(2, menu.getValue());
		assertEquals(Boolean.FALSE, GameDriver.get("soundOn"));
	}
}
