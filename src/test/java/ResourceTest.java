/*
 * Loads the image groups, language strings, interface animation clip and every world scene after
 * GameDriver.host rather than a full start, and checks each holds what the game reads from it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.host();
	}

	/**
	 * Loads the group, then requires exactly count frames for the named entry, each with positive
	 * width and height.
	 */
	static void assertFrames(String group, String name, int count) {
		ImageCache.loadGroup(group);
		Binding[] frames = ImageCache.find(group, name).frames;
		assertEquals(count, frames.length);
		for(int i = 0; i < count; i++) {
			assertTrue(frames[i].width > 0 && frames[i].height > 0);
		}
	}

	@Test
	public void theImageGroupsBindEveryFrameTheCodeDraws() {
		assertFrames("interface.obj", "interface.png", 174);
		for(String font : new String[] {"font.png", "font1.png", "font2.png"}) {
			assertFrames("font.obj", font, 291);
		}
	}

	@Test
	public void theLanguageHoldsEveryTextTheGameReads() throws Exception {
		ResourceLoader.loadLanguage(org.microemu.MIDletBridge.getCurrentMIDlet());
		assertEquals("en", ResourceLoader.language);
		int[] ids = {2, 3, 5, 6, 8, 11, 12, 22, 23, 24, 25, 26, 29, 31, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46, 303, 324, 325, 327, 328, 329};
		for(int i = 0; i < ids.length; i++) {
			assertTrue(ResourceLoader.getString(ids[i]).length() > 0);
		}
		// Walks ids 62 to 340 but jumps from 214 straight to 264, so 215 through 263 are not
		// checked.
		for(int id = 62; id <= 340; id = id == 214 ? 264 : id + 1) {
			assertTrue(ResourceLoader.getString(id).length() > 0);
		}
	}

	@Test
	public void theInterfaceClipFileLoads() throws Exception {
		AnimationClip.load("interface.anm3");
		// The clip table is a private static field, so it is read by reflection with get(null).
		Field clipsByName = AnimationClip.class.getDeclaredField("clipsByName");
		clipsByName.setAccessible(true);
		assertNotNull(((Hashtable) clipsByName.get(null)).get("interface.anm3"));
	}

	@Test
	public void everyWorldsSceneLoadsWithItsTargets() throws Exception {
		for(int world = 0; world < 17; world++) {
			SceneRenderer.load("/level" + world + ".scn");
			assertEquals(480, SceneRenderer.mapWidth);
			// Two offsets per entry; worlds 0, 1 and 2 give 3, 4 and 5 entries, repeating every
			// three worlds.
			assertEquals(3 + world % 3, SceneRenderer.focusLayer.entryOffsets.length / 2);
			assertNotNull(ImageCache.find("level.obj", "level.png").image);
			SceneRenderer.release();
		}
	}
}
