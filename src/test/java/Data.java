import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes test data in the engine's file formats into the test classes folder, which the test JVM
 * patches into java.base so that ResourceLoader.openResource finds it.
 */
final class Data {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Data b(int... values) {
		for(int v : values) {
			out.write(v);
		}
		return this;
	}

	Data le(int v) {
		// Low byte first; write keeps only the low 8 bits of each int.
		return b(v, v >> 8, v >> 16, v >> 24);
	}

	Data le16(int v) {
		return b(v, v >> 8);
	}

	Data be16(int v) {
		// High byte first, e.g. 0x1234 writes 0x12 then 0x34.
		return b(v >> 8, v);
	}

	Data str(String s) {
		// A 4-byte length, then one byte per char; a char above 0xff loses its high bits.
		le(s.length());
		for(int i = 0; i < s.length(); i++) {
			b(s.charAt(i));
		}
		return this;
	}

	// a byte length, then the characters
	Data name(String s) {
		b(s.length());
		for(int i = 0; i < s.length(); i++) {
			b(s.charAt(i));
		}
		return this;
	}

	Data bytes(byte[] data) {
		out.write(data, 0, data.length);
		return this;
	}

	int size() {
		return out.size();
	}

	void save(String name) throws IOException {
		// The path is relative to the working directory, so tests must run from the project root.
		try(FileOutputStream file = new FileOutputStream("target/test-classes/" + name)) {
			file.write(out.toByteArray());
		}
	}

	/**
	 * One clip of an AnimationClip file: elements in its data, each with an x and a y key list
	 * (or two raw entries), and one visibility row per element.
	 */
	static final class Clip {
		final String name;
		final int lastFrame;
		int anchor = -1;
		final Data data = new Data();
		final List<Integer> elements = new ArrayList<>();
		final List<Integer> offsets = new ArrayList<>();
		final List<Integer> visible = new ArrayList<>();

		Clip(String name, int lastFrame) {
			this.name = name;
			this.lastFrame = lastFrame;
		}

		// type, source, start (calls), names; returns the element's index
		int element(int type, int source, int start, String... names) {
			elements.add(data.size());
			// Type byte, source short, two zero bytes, start short, then the names.
			data.b(type).be16(source).b(0, 0).be16(start);
			for(String name : names) {
				data.name(name);
			}
			return elements.size() - 1;
		}

		// frame, value pairs for x, then for y
		Clip keys(int[] x, int[] y) {
			for(int[] keys : new int[][] {x, y}) {
				offsets.add(data.size());
				// The count is in pairs: {0, 0, 4, 40} writes 2 keys.
				data.b(keys.length / 2).b(keys);
			}
			return this;
		}

		Clip raw(int[] first, int[] second) {
			offsets.add(data.size());
			data.b(first);
			offsets.add(data.size());
			data.b(second);
			return this;
		}

		// the element is shown on the given frames
		Clip show(int element, int... frames) {
			for(int frame : frames) {
				// A row is ((lastFrame + 1) >> 3) + 1 bytes, with frame 0 in bit 0x80; lastFrame 4
				// gives 1-byte rows, and frame 3 sets 0x10.
				visible.add(element * (((lastFrame + 1) >> 3) + 1) + (frame >> 3));
				visible.add(0x80 >> (frame & 7));
			}
			return this;
		}

		void write(Data file) {
			// anchor is written as one byte, so -1 becomes 0xff.
			file.str(name).le16(lastFrame).b(anchor, 0);
			file.le(data.size()).bytes(data.out.toByteArray());
			file.le(elements.size());
			for(int e : elements) {
				file.le16(e);
			}
			byte[] visibility = new byte[(((lastFrame + 1) >> 3) + 1) * elements.size()];
			for(int i = 0; i < visible.size(); i += 2) {
				visibility[visible.get(i)] |= visible.get(i + 1);
			}
			file.le(visibility.length).bytes(visibility);
			file.le(offsets.size());
			for(int o : offsets) {
				file.le16(o);
			}
		}
	}

	// a clip file on the interface sheet
	static Data clips(Clip... clips) {
		Data file = new Data().le(41).str("interface.obj").str("interface.png").b(clips.length);
		for(Clip clip : clips) {
			clip.write(file);
		}
		return file;
	}
}
