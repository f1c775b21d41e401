/*
 * Exercises engine calls directly, with the engine hosted by GameDriver but no game running.
 * start() writes the shared clip file walk.anm3, and some tests write further files of their own
 * before loading them. Drawing tests share one static image and its Graphics: fresh() replaces
 * both, clear() whitens them, and pixel() and assertFrameAt() read the result back, so fresh()
 * must run before any of those in a test. Tests that take image references read refCount before
 * and after and release everything they load, so each leaves the cache counts as it found them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's calls that the game does not reach, on data each test writes in the format that
 * the code reads.
 */
public class EngineTest {
	/**
	 * The colour that frame 0 of the interface sheet paints; pixel() drops alpha so comparisons
	 * against it use 24 bits.
	 */
	static final int SHEET = 0x2a3f7a;
	/**
	 * Both stay null until the first fresh(), so clear(), draw() and pixel() fail before it.
	 */
	static Image image;
	static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		// Runs the engine inside the headless emulator under a MIDlet that starts nothing, so the
		// game's own states never touch the data written here.
		GameDriver.host();
		// walk: frame 0 of the sheet moving x 0..40 over frames 0..4, hidden on frame 3
		Data.Clip walk = new Data.Clip("walk", 4);
		// Type 1, source frame 0, start 0; its x keys put x 0 at frame 0 and 40 at frame 4, its
		// single y key holds y at 10.
		walk.element(1, 0, 0, "IMG");
		walk.keys(new int[] {0, 0, 4, 40}, new int[] {0, 10}).show(0, 0, 1, 2, 4);
		// link: draws walk's element through a link
		Data.Clip link = new Data.Clip("link", 4);
		// A type 5 element whose two raw entries are one zero byte each; the test expects it to
		// draw walk's element.
		link.element(5, 0, 0, "L");
		link.raw(new int[] {0}, new int[] {0});
		// A clip file holds a header, the interface group and image names, the clip count, then
		// each clip's name, last frame, data, element offsets, visibility rows and key offsets.
		Data.clips(walk, link).save("walk.anm3");
	}

	/**
	 * The clip is reset first so that one left by a previous draw cannot limit the fill.
	 */
	static void clear() {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
	}

	static Image fresh() {
		image = Image.createImage(240, 320);
		g = image.getGraphics();
		clear();
		return image;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// the sheet's 8x8 frame drawn with its left edge at x, top at y
	static void assertFrameAt(int x, int y) {
		// Two opposite corners inside and one pixel beyond each side, so a frame shifted by one
		// pixel fails.
		assertEquals(SHEET, pixel(x, y));
		assertEquals(SHEET, pixel(x + 7, y + 7));
		assertNotEquals(SHEET, pixel(x - 1, y));
		assertNotEquals(SHEET, pixel(x + 8, y));
	}

	/**
	 * Reads ImageCache's private count table, keyed by the entry that find() returns; an entry
	 * with no count yields null and intValue() then throws.
	 */
	static int refCount(String name) throws Exception {
		Field counts = ImageCache.class.getDeclaredField("refCounts");
		counts.setAccessible(true);
		return ((Integer) ((Hashtable) counts.get(null)).get(ImageCache.find("interface.obj", name))).intValue();
	}

	/**
	 * Draws at reference point (100, 50) with setTime on, so the first call for a clip sets its
	 * start time.
	 */
	static boolean draw(String anim, boolean mirror, long time, boolean loop) {
		clear();
		return AnimationClip.drawClip(g, anim, "walk.anm3", mirror, 100, 50, time, -1, loop, true);
	}

	@Test
	public void clipsInterpolateKeysMirrorHideLoopAndFinish() throws Exception {
		fresh();
		AnimationClip.load("walk.anm3");
		// The draws below fit 50 ms a frame: at 1150, 150 ms in, x would be 30, and frame 3 is
		// hidden, so pixel (130, 60) stays white.
		assertEquals(200, AnimationClip.getClip("walk.anm3", "walk").getDuration());
		// the first draw starts the clip
		draw("walk", false, 1000, false);
		// Time zero: x 0, y 10, so the frame's corner is at (100, 60).
		assertFrameAt(100, 60);
		draw("walk", false, 1025, false);
		// 25 ms of the 200 ms clip gives 40 * 25 / 200 = 5.
		assertFrameAt(105, 60);
		draw("walk", false, 1100, false);
		assertFrameAt(120, 60);
		// mirrored around the reference point, as a nested draw (setTime off) takes it
		clear();
		AnimationClip.drawClip(g, "walk", "walk.anm3", true, 100, 50, 1100, -1, false, false);
		// Mirrored, the offset of 20 goes left of the reference and the 8-wide frame is flipped
		// too: 100 - 20 - 8 = 72.
		assertFrameAt(72, 60);
		draw("walk", false, 1150, false);
		assertEquals(0xffffff, pixel(130, 60));
		// Looping, 300 ms wraps within five 50 ms frames to 50 ms, x 10, so the frame sits at 110
		// and the clip is not reported finished.
		assertFalse(draw("walk", false, 1300, true));
		assertFrameAt(110, 60);
		// Not looping, the clip holds its last key, x 40, and drawClip returns true as finished.
		assertTrue(draw("walk", false, 1300, false));
		assertFrameAt(140, 60);
		// setTime restarts the clip at 2000, so the draw at 2100 is 100 ms in and x is 20.
		AnimationClip.setTime("walk.anm3", "walk", 2000);
		draw("walk", false, 2100, false);
		assertFrameAt(120, 60);
		draw("link", false, 5000, false);
		draw("link", false, 5100, false);
		// The link, started at 5000, shows walk's frame where walk itself stands 100 ms in.
		assertFrameAt(120, 60);
		AnimationClip.release("walk.anm3");
	}

	@Test
	public void aClipFileIsReleasedWithItsLastReference() throws Exception {
		// Two loads of one file add a single sheet reference; only the second release drops the
		// clip and that reference.
		int sheet = refCount("interface.png");
		AnimationClip.load("walk.anm3");
		AnimationClip.load("walk.anm3");
		assertEquals(sheet + 1, refCount("interface.png"));
		AnimationClip.release("walk.anm3");
		assertNotNull(AnimationClip.getClip("walk.anm3", "walk"));
		AnimationClip.release("walk.anm3");
		assertNull(AnimationClip.getClip("walk.anm3", "walk"));
		assertEquals(sheet, refCount("interface.png"));
	}

	@Test
	public void anImageNamedInTwoGroupsLoadsForEach() throws Exception {
		for(String group : new String[] {"one.obj", "two.obj"}) {
			// Each group names pic1.jpg with one frame: index 0 at (0, 0), 8 by 8.
			new Data().str(group).le(1).str("pic1.jpg").le(1).le(0).le(0).le(0).le(8).le(8).save(group);
			ImageCache.loadGroup(group);
		}
		ImageCache.acquire("one.obj", "pic1.jpg");
		ImageCache.acquire("two.obj", "pic1.jpg");
		assertNotNull(ImageCache.find("two.obj", "pic1.jpg").image);
		// Each group holds its own entry and reference, so releasing one group's reference empties
		// only that entry's image.
		ImageCache.release("one.obj", "pic1.jpg");
		assertNull(ImageCache.find("one.obj", "pic1.jpg").image);
		assertNotNull(ImageCache.find("two.obj", "pic1.jpg").image);
		ImageCache.release("two.obj", "pic1.jpg");
	}

	@Test
	public void aClipsValuesAreReadByElement() throws Exception {
		Data.Clip clip = new Data.Clip("values", 10);
		clip.element(4, 0, 0, "TEXT");
		// A count of 2, then per value a byte number and a length-prefixed string; the numbers 3
		// and 4 come back from getInts as 150 and 200.
		clip.raw(new int[] {2, 3, 5, 'h', 'e', 'l', 'l', 'o', 4, 2, 'h', 'i'}, new int[] {0});
		clip.element(2, 0, 0, "LOCATOR");
		clip.keys(new int[] {0, 10, 10, 110}, new int[] {0, 20});
		clip.element(1, 0, 0, "IMG");
		clip.keys(new int[] {0, 7}, new int[] {0, 8});
		Data.clips(clip).save("values.anm3");
		AnimationClip.load("values.anm3");
		AnimationClip values = AnimationClip.getClip("values.anm3", "values");
		assertArrayEquals(new String[] {"hello", "hi"}, AnimationClip.getStrings(values));
		assertArrayEquals(new int[] {150, 200}, AnimationClip.getInts(values));
		// 250 ms is frame 5, halfway between the x keys (0, 10) and (10, 110): 10 + 100 * 5 / 10 =
		// 60; y has the single key 20.
		assertEquals(60, AnimationClip.getValueByName(values, true, 250, "LOCATOR", true));
		assertEquals(20, AnimationClip.getValueByName(values, false, 250, "LOCATOR", true));
		assertEquals(0, AnimationClip.getValueByName(values, true, 0, "IMG", true));
		assertEquals(7, AnimationClip.getValueByName(values, true, 0, "IMG", false));
		AnimationClip.release("values.anm3");
	}

	// a scene of one layer: the sheet's frame 0 at (x, y), or a clip entry of walk.anm3 there;
	// positions are shorts with grid 1, else bytes in grid steps
	static void scene(String name, boolean clip, int x, int y, int grid) throws Exception {
		// Type byte 2 marks a clip entry, 1 a picture; the position follows, then the clip's name
		// bytes or frame number 0.
		Data entry = new Data().b(clip ? 2 : 1);
		if(grid == 1) {
			entry.be16(x).be16(y);
		} else {
			entry.b(x / grid, y / grid);
		}
		if(clip) {
			entry.b(5, 0).b(4).b('w', 'a', 'l', 'k');
		} else {
			entry.be16(0);
		}
		Data file = new Data().b(2).le16(480).le16(640).b(0, 0).b(1).str("interface.obj").str("interface.png");
		if(clip) {
			file.le(1).str("walk.anm1");
		} else {
			file.le(0);
		}
		// One layer with a one-entry offset table holding the big-endian short 0; readers step
		// past the type byte at that offset, as Stage.load does.
		file.b(1)
			.b(grid, clip ? 2 : 0, 0, 0).le16(32).le16(32).b(0)
			.le(entry.size()).bytes(entry.out.toByteArray()).le(2).be16(0).le(0)
			.save(name);
	}

	@Test
	public void aCutSceneDumpOpensAnOverlayOrAScrollingSceneAndReleasesThem() throws Exception {
		int sheet = refCount("interface.png");
		Data.Clip intro = new Data.Clip("intro", 4);
		intro.element(3, 0, 0, "C", "walk");
		intro.keys(new int[] {0, 30}, new int[] {0, 0}).show(0, 0, 1, 2, 3, 4);
		Data.Clip map = new Data.Clip("map", 4);
		map.anchor = 0;
		map.element(2, 0, 0, "LOCATOR");
		map.keys(new int[] {0, 100}, new int[] {0, 120});
		// more names than a signed byte counts
		Data dump = Data.clips(intro, map).le(2).str("intro").str("pic1.jpg").str("map").str("cut.dmp").b(130).str("walk.anm");
		for(int i = 1; i < 130; i++) {
			dump.str("name" + i);
		}
		dump.save("cut.dmp");
		scene("cut.dmp2", false, 70, 100, 1);
		AnimationClip.loadDump("cut.dmp");
		assertEquals("cut.dmp", AnimationClip.getCurrentPath());
		fresh();
		AnimationClip.open("intro", 240, 320);
		assertNotNull(AnimationClip.getClip("walk.anm3", "walk"));
		// The overlay picture is drawn at the reference point (20, 30); the called walk clip, at x
		// key 30 plus walk's y 10, lands at (50, 40).
		AnimationClip.drawClip(g, "intro", "cut.dmp", false, 20, 30, 0, -1, false, true);
		// the overlay picture at the reference point, the called clip on it
		assertNotEquals(0xffffff, pixel(21, 31));
		assertNotEquals(SHEET, pixel(21, 31));
		assertFrameAt(50, 40);
		// the scene's view of 80x60 centred on the LOCATOR at (100, 120)
		AnimationClip.open("map", 80, 60);
		// Opening the scene clip releases the walk file that the overlay clip had loaded.
		assertNull(AnimationClip.getClip("walk.anm3", "walk"));
		assertEquals(60, SceneRenderer.scrollX);
		assertEquals(90, SceneRenderer.scrollY);
		clear();
		AnimationClip.drawClip(g, "map", "cut.dmp", false, 40, 30, 0, -1, false, true);
		assertFrameAt(10, 10);
		AnimationClip.unloadAll();
		// unloadAll releases the scene, which leaves mapWidth at -1.
		assertEquals(-1, SceneRenderer.mapWidth);
		// once the scene is released a clip draws on its own again
		AnimationClip.load("walk.anm3");
		draw("walk", false, 0, false);
		assertFrameAt(100, 60);
		AnimationClip.release("walk.anm3");
		AnimationClip.close();
		assertNull(AnimationClip.getClip("cut.dmp", "intro"));
		// close drops the dump, clears the current path and gives back every sheet reference the
		// test took.
		assertEquals("", AnimationClip.getCurrentPath());
		assertEquals(sheet, refCount("interface.png"));
	}

	@Test
	public void aScenesClipEntriesAnimateOnTop() throws Exception {
		// Grid 1 stores the position as shorts, grid 10 as bytes in steps; both must place the
		// entry at (50, 60).
		for(int grid : new int[] {1, 10}) {
			scene("anim.scn", true, 50, 60, grid);
			SceneRenderer.load("/anim.scn");
			SceneRenderer.setViewSize(240, 320);
			SceneRenderer.setScroll(0, 0);
			fresh();
			SceneRenderer.animate(1000);
			SceneRenderer.paint(g, 0, 0, 1100);
			assertFrameAt(75, 70);
			// animate sets the clips' start, so painting at 1100 after animate(1050) is 50 ms in
			// instead of 100, ten pixels further left.
			SceneRenderer.animate(1050);
			SceneRenderer.paint(g, 0, 0, 1100);
			assertFrameAt(65, 70);
			SceneRenderer.release();
			assertNull(AnimationClip.getClip("walk.anm3", "walk"));
		}
	}

	@Test
	public void frameTablesHoldEachTypesValues() throws Exception {
		new Data().le(1).str("hero").le(5)
			.le(1).str("a").le(100).le(1)
			.le(2).str("b").le(100).le(2).le(7)
			.le(3).str("c").le(100).le(3).le(8).le(9)
			.le(4).str("d").le(100).le(4).le(1).le(2).le16(3).le16(-5).le16(-2).le16(4).le(1).le16(1).le16(2)
			.le(5).str("e").le(100).le(0).le(0).le(1).le(1).le(1).le16(6).le16(7).le(1).le16(-8).le16(-9)
			.save("frames.bin");
		ResourceLoader.loadFrames("frames.bin");
		Hashtable hero = ResourceLoader.getFrameTable("hero");
		assertArrayEquals(new int[] {1, 100, 1}, (int[]) hero.get("a"));
		assertArrayEquals(new int[] {2, 100, 2, 7}, (int[]) hero.get("b"));
		assertArrayEquals(new int[] {3, 100, 3, 8, 9}, (int[]) hero.get("c"));
		int[] d = (int[]) hero.get("d");
		assertEquals(11, d.length);
		assertEquals(10, d[7]);
		// Type 4 packs pairs of shorts into ints: d[8] holds 3 in its high word and -5 in its low.
		assertEquals(3, ResourceLoader.highWord(d[8]));
		assertEquals(-5, ResourceLoader.lowSignedWord(d[8]));
		assertEquals(-2, ResourceLoader.highWord(d[9]));
		assertEquals(4, ResourceLoader.lowSignedWord(d[9]));
		assertEquals(2, ResourceLoader.lowSignedWord(d[d[7]]));
		int[] e = (int[]) hero.get("e");
		assertEquals(-1, e[10]);
		assertEquals(13, e[11]);
		assertEquals(-8, ResourceLoader.highWord(e[e[11]]));
		assertEquals(-9, ResourceLoader.lowSignedWord(e[e[11]]));
		ResourceLoader.clearFrames();
		assertThrows(NullPointerException.class, () -> ResourceLoader.getFrameTable("hero"));
	}

	@Test
	public void bitPackedImagesReadEveryDepthAndScale() throws Exception {
		// Each image is name, width, height, bit depth, scale and byte count, then bits read from
		// the high bit down.
		new Data().le(1).le(4)
			.str("one").le(10).le(1).le(1).le(1).le(2).b(0xa0, 0x40)
			.str("two").le(4).le(1).le(2).le(1).le(1).b(0x1b)
			.str("three").le(3).le(1).le(3).le(2).le(2).b(0xaf, 0x00)
			.str("four").le(2).le(2).le(4).le(1).le(2).b(0x12, 0x3f)
			.save("images.bin");
		ResourceLoader.loadImages("images.bin");
		Object[] one = ResourceLoader.getImage("one");
		// In "one", 0xa0 sets bit 0 and 0x40 sets bit 9, so pixels 0 and 9 are 1 and pixel 10,
		// past the width, gives -1.
		assertEquals(1, ResourceLoader.getPixel(0, 0, one));
		assertEquals(0, ResourceLoader.getPixel(1, 0, one));
		assertEquals(1, ResourceLoader.getPixel(9, 0, one));
		assertEquals(-1, ResourceLoader.getPixel(10, 0, one));
		Object[] two = ResourceLoader.getImage("two");
		assertEquals(2, ResourceLoader.getPixel(2, 0, two));
		assertEquals(3, ResourceLoader.getPixel(3, 0, two));
		Object[] three = ResourceLoader.getImage("three");
		// In "three", scale 2 halves each coordinate: the 3-bit values 5, 3, 6 read at x 1, 2 and
		// 5.
		assertEquals(5, ResourceLoader.getPixel(1, 0, three));
		assertEquals(3, ResourceLoader.getPixel(2, 0, three));
		assertEquals(6, ResourceLoader.getPixel(5, 0, three));
		Object[] four = ResourceLoader.getImage("four");
		assertEquals(2, ResourceLoader.getPixel(1, 0, four));
		assertEquals(15, ResourceLoader.getPixel(1, 1, four));
		ResourceLoader.clearImages();
		assertThrows(NullPointerException.class, () -> ResourceLoader.getImage("one"));
	}

	@Test
	public void columnsAlignLeftAndRight() throws Exception {
		CacheEntry glyphs = ImageCache.getOrLoad("font.obj", "font.png");
		ImageCache.acquire(glyphs);
		TextRenderer font = new TextRenderer();
		font.setup(glyphs, '\u0431', (byte)0, (byte)0, false, true);
		fresh();
		// Returns the rows drawn; the left column starts at x 10, the right is aligned to the
		// right edge.
		assertEquals(2, font.drawColumns(g, new String[] {"ab", "c"}, new String[] {"d", "ef"}, 10, 20, 100, 40, 0));
		assertEquals(0xf0f0f0, pixel(10, 20));
		assertEquals(0xf0f0f0, pixel(102, 20));
		assertEquals(0xffffff, pixel(101, 20));
		assertEquals(0xf0f0f0, pixel(94, 31));
		assertEquals(0xffffff, pixel(93, 31));
		// A height of 12 leaves room for one row only.
		assertEquals(1, font.drawColumns(g, new String[] {"ab", "c"}, new String[] {"d", "ef"}, 10, 20, 100, 12, 0));
		ImageCache.release(glyphs);
	}

	@Test
	public void textMeasuresAndWrapsWithinItsWidth() throws Exception {
		// glyph 2 the fallback, 8 wide; glyph 7 the capital Io, 3 wide
		new Data().str("glyphs.obj").le(1).str("glyphs.png").le(2)
			.le(2).le(0).le(0).le(8).le(11).le(7).le(0).le(0).le(3).le(11).save("glyphs.obj");
		ImageCache.loadGroup("glyphs.obj");
		TextRenderer font = new TextRenderer();
		font.setup(ImageCache.find("glyphs.obj", "glyphs.png"), '\u0431', (byte)0, (byte)0, false, true);
		assertEquals(3, font.stringWidth("\u0401"));
		// every glyph 8 wide, and the wrap counts 9 a character
		font.setup(ImageCache.getOrLoad("font.obj", "font.png"), '\u0431', (byte)0, (byte)0, false, true);
		// At 9 a character, "ab cd" needs 45 of 36 and breaks at the space; "abcdef" fits 18 in 20
		// but not 27, so it splits every two.
		assertArrayEquals(new String[] {"ab", "cd"}, font.wrapText("ab cd", 36));
		assertArrayEquals(new String[] {"ab", "cd", "ef"}, font.wrapText("abcdef", 20));
	}

	@Test
	public void randomNumbersStayInTheirRange() {
		for(int n = 1; n < 50; n++) {
			for(int i = 0; i < 20; i++) {
				int r = MathUtil.randomInt(n);
				assertTrue(r >= 0 && r < n);
			}
		}
		// A bound of 0 returns 0 rather than failing.
		assertEquals(0, MathUtil.randomInt(0));
	}
}
