/*
 * Loads game data from classpath resources into static tables and offers small int-array and math
 * helpers. Binary resources are read through openResource, with little-endian ints and single-byte
 * Cyrillic-coded strings. loadFrames fills per-sprite frame tables read by getFrameTable.
 * loadImages fills bit-packed images read by getImage and getPixel, which also depends on the
 * bitPacked flag that loadImages sets. loadLanguage picks a language code, and loadStrings fills
 * the strings array for getString from a big-endian UTF-8 string file. Each getter needs its
 * loader to have run first, since the tables start null and the clear methods reset them to null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
	/**
	 *  Hash table mapping sprite names to their frame tables
	 */
	private static Hashtable frameTables;
	
	/**
	 *  The images
	 */
	private static Hashtable imageTable;
	/**
	 * Stays -1 until loadImages reads its flag; getPixel decodes pixels only when this is 1.
	 */
	private static int bitPacked = -1;

	/**
	 * Reads an int count followed by that many key/value pairs, where the values are always
	 * strings. Only the runtime class of objkeys matters: an Integer selects little-endian int
	 * keys, a String selects string keys, and its value is ignored.
	 */
	public static final Hashtable readHashtable(DataInputStream dis, Object objkeys)
			throws IOException {
		int n = readIntLittle(dis);
		Hashtable ht = new Hashtable(n);

		for (int i = 0; i < n; i++) {
			Object key = null;

			if (objkeys instanceof Integer) {
				key = new Integer(readIntLittle(dis));
			} else if (objkeys instanceof String) {
				key = readString(dis);
			}

			Object value = readString(dis);
			ht.put(key, value);
		}

		return ht;
	}

	/**
	 * Maps one byte of a single-byte Cyrillic encoding to a char. Bytes 0xc0 to 0xff shift by
	 * 0x350, so 0xc0 becomes 0x410 and 0xff becomes 0x44f. The three listed bytes get their own
	 * code points, and all other values, ASCII included, pass through unchanged.
	 */
	private static final char decodeChar(int c) {
		if (c >= 0xc0 && c <= 0xff) {
			c += 0x350; // Cyrillic characters in UTF-16 begin at 0x410
		} else {
			switch (c) {
			case 0xa8:
				c = 1045; // Ё becomes Е
				break;

			case 0xb8:
				c = 1077; // ё becomes е
				break;

			case 0xb9:
				c = 8470; // №
				break;
			}
		}

		return (char) c;
	}

	public static final String readString(DataInputStream dis)
			throws IOException {
		int length = readIntLittle(dis);
		char[] cc = new char[length];

		for (int j = 0; j != length; j++) {
			cc[j] = decodeChar(dis.read());
		}

		return new String(cc);
	}

	/**
	 * DataInputStream.readInt is big-endian, so the four bytes are swapped back. Bytes 01 00 00 00
	 * read as 0x01000000, and the swap returns 1.
	 */
	public static final int readIntLittle(DataInputStream dis) throws IOException {
		int a = dis.readInt();

		return ((((a) & 0xff) << 24) | (((a >> 8) & 0xff) << 16)
				| (((a >> 16) & 0xff) << 8) | ((a >> 24) & 0xff));
	}

	/**
	 * Same byte swap for two bytes. Bytes ff 7f read as the short 0xff7f; the masks drop the sign
	 * extension, giving 0x7fff.
	 */
	public static final short readShortLittle(DataInputStream dis)
			throws IOException {
		short a = dis.readShort();

		return ((short) ((((a) & 0xff) << 8) | ((a >> 8) & 0xff)));
	}

	////////////////////////////////////////////////////////////////
	//
	//    Frames
	//
	////////////////////////////////////////////////////////////////

	/**
	 *  Accessor for frame definitions
	 *
	 *@param  sprite  the sprite whose frame table to get
	 *@return         the frame table
	 */
	public static Hashtable getFrameTable(String sprite) {
		// Throws NullPointerException until loadFrames has read a sprite count, because
		// frameTables is null before then; an unknown sprite returns null.
		return (Hashtable) frameTables.get(sprite);
	}
	
	/**
	 * The arithmetic shift keeps the sign, so this recovers the first short given to packShorts,
	 * negative values included.
	 */
	public static final int highWord(int n)
	{
		return n >> 16 ;
	}
 
	/**
	 * Undoes packShorts' sign-and-magnitude low word, where bit 15 is the sign and the low 15 bits
	 * the size. packShorts(3, -5) gives 0x00038005; here a is 0x8005, the sign bit is set, and the
	 * result is -5.
	 */
	public static final int lowSignedWord(int n)
	{
		int a = n & 0xFFFF ;
		if(0 != (a & 0x8000))
		{
			a = -(a ^ 0x8000) ;
		}
		
		return a ;
	}

	/**
	 * Reads an int sprite count, then per sprite a name and an int frame count, then per frame an
	 * int type, a key string, an int duration and an int next, followed by a payload that depends
	 * on the type. Each frame is stored as an int array with type, duration and next at indexes 0
	 * to 2. An IOException ends loading silently, keeping the sprites finished so far; a missing
	 * resource leaves frameTables null.
	 */
	public static final void loadFrames(String resource) {
		clearFrames();

		try {
			DataInputStream dis = openResource(resource);

			if (null != dis) {
				// Read frames
				String sprite;
				int s;
				Hashtable ft;
				int f;
				Object fkey;
				int type;
				int duration;
				int next;
				int frames[];
				int fa[];
				int hasFallback;
				int imageSize;
				int size;
				int len;
				int offset;

				s = ResourceLoader.readIntLittle(dis);
				frameTables = new Hashtable(s);

				for (int i = 0; i < s; i++) {
					sprite = ResourceLoader.readString(dis);
					f = ResourceLoader.readIntLittle(dis);
					ft = new Hashtable(f);

					for (int j = 0; j < f; j++) {
						type = ResourceLoader.readIntLittle(dis);
						fkey = ResourceLoader.readString(dis);
						frames = null;
						duration = ResourceLoader.readIntLittle(dis);
						next = ResourceLoader.readIntLittle(dis);

						// Each case must read exactly its own payload so the stream stays aligned
						// for the next frame; the file is expected to use types 1 to 5 only.
						switch (type) {
						case 1:
							frames = new int[3];

							break;

						// Types 2 and 3 carry one and two extra ints, stored at indexes 3 and 4.
						case 2:
							frames = new int[4];
							frames[3] = ResourceLoader.readIntLittle(dis);

							break;

						case 3:
							frames = new int[5];
							frames[3] = ResourceLoader.readIntLittle(dis);
							frames[4] = ResourceLoader.readIntLittle(dis);

							break;

						// Type 4 layout: index 3 unused, 4 the fallback flag, 5 the image entry
						// count, 6 the fallback count or 0, 7 the fallback start index or -1, then
						// image entries from index 8 with fallback entries after them. With 2
						// image entries and 1 fallback entry the array has 11 slots and index 7
						// holds 10.
						case 4:
							hasFallback = ResourceLoader.readIntLittle(dis);
							imageSize = ResourceLoader.readIntLittle(dis);
							fa = new int[imageSize];

							int[] fbi;
							for (int k = 0; k < imageSize; k++) {
								// Java evaluates arguments left to right, so the first short read
								// becomes the high word and the second the signed low word.
								fa[k] = packShorts(
										ResourceLoader.readShortLittle(dis),
										ResourceLoader.readShortLittle(dis));
							}

							size = 0;
							fbi = null;

							if (hasFallback != 0) {
								size = ResourceLoader.readIntLittle(dis);
								fbi = new int[size];

								for (int k = 0; k < size; k++) {
									fbi[k] = packShorts(
											ResourceLoader.readShortLittle(dis),
											ResourceLoader.readShortLittle(dis));
								}
							}

							len = 8 + imageSize + ((hasFallback != 0) ? size
									: 0);
							frames = new int[len];
							frames[7] = -1;
							frames[6] = size;
							frames[4] = hasFallback;
							frames[5] = imageSize;
							System.arraycopy(fa, 0, frames, 8, imageSize);

							offset = 8 + imageSize;

							if (hasFallback != 0) {
								frames[7] = offset;
								System.arraycopy(fbi, 0, frames, offset, size);
							}

							break;

						// Type 5 layout: 4 fallback flag, 5 collision flag, 6 collision-only flag,
						// 7 image count, 8 fallback count, 9 collision count, 10 and 11 the
						// fallback and collision start indexes or -1, entries from 12. With 2
						// image, 1 fallback and 3 collision entries the length is 18, index 10
						// holds 14 and index 11 holds 15.
						case 5:
							hasFallback = ResourceLoader.readIntLittle(dis);

							int hasCollision = ResourceLoader.readIntLittle(dis);
							int collisionOnly = ResourceLoader.readIntLittle(dis);

							imageSize = ResourceLoader.readIntLittle(dis);
							fa = new int[imageSize];

							for (int k = 0; k < imageSize; k++) {
								fa[k] = packShorts(
										ResourceLoader.readShortLittle(dis),
										ResourceLoader.readShortLittle(dis));
							}
							
							size = 0;
							fbi = null;

							if (hasFallback != 0) {
								size = ResourceLoader.readIntLittle(dis);
								fbi = new int[size];

								for (int k = 0; k < size; k++) {
									fbi[k] = packShorts(
											ResourceLoader.readShortLittle(dis),
											ResourceLoader.readShortLittle(dis));
								}
							}

							int chsize = 0;
							int ch[] = null;

							if (hasCollision != 0) {
								chsize = ResourceLoader.readIntLittle(dis);
								ch = new int[chsize];

								for (int k = 0; k < chsize; k++) {
									ch[k] = packShorts(
											ResourceLoader.readShortLittle(dis),
											ResourceLoader.readShortLittle(dis));
								}
							}

							len = 12 + imageSize + ((hasFallback != 0) ? size
									: 0) + ((hasCollision != 0) ? chsize : 0);
							frames = new int[len];
							frames[10] = -1;
							frames[11] = -1;
							frames[4] = hasFallback;
							frames[5] = hasCollision;
							frames[6] = collisionOnly;
							frames[7] = imageSize;
							frames[8] = size;
							frames[9] = chsize;
							System.arraycopy(fa, 0, frames, 12, imageSize);

							offset = 12 + imageSize;

							if (hasFallback != 0) {
								frames[10] = offset;
								System.arraycopy(fbi, 0, frames, offset, size);
								// Advancing offset here places collision entries right after the
								// fallback entries, or right after the image entries when there is
								// no fallback.
								offset += size;
							}

							if (hasCollision != 0) {
								frames[11] = offset;
								System.arraycopy(ch, 0, frames, offset, chsize);
							}

							break;
						}

						frames[0] = type;
						frames[1] = duration;
						frames[2] = next;
						// A repeated frame key replaces the earlier frame of the same sprite, and
						// a repeated sprite name below likewise replaces the earlier table.
						ft.put(fkey, frames);
					}

					frameTables.put(sprite, ft);
				}

				dis.close();
			}
		}
		catch (IOException e) {
		}
	} // end method loadFrames
	
	/**
	 * Packs two shorts into one int: n1 is shifted into the high 16 bits, where highWord's
	 * arithmetic shift restores its sign, and n2 is stored as sign bit 0x8000 plus magnitude. Read
	 * back with highWord and lowSignedWord.
	 */
	private static final int packShorts(short n1, short n2)
	{
		int packed = 0;
		packed |= n1;
		packed = packed << 16;
		if(n2 < 0)
		{
			packed |= 0x8000; // set sign bit
			// The compound assignment casts back to short, so n2 holds the magnitude for the OR
			// below.
			n2 *= -1;
		}
		
		packed |= n2;
		return packed;
	}

	/**
	 *  Free memory held by the frame tables
	 */
	public static final void clearFrames() {
		// After this, getFrameTable throws until loadFrames runs again; inner frame tables already
		// returned to callers are not emptied.
		if (null != frameTables) {
			frameTables.clear();
			frameTables = null;
		}
	}

	////////////////////////////////////////////////////////////////
	//
	//    Images
	//
	////////////////////////////////////////////////////////////////
	public static final void loadImages(String resource) {
		// Reads an int bitPacked flag and an int image count, then per image a name, width,
		// height, bits per pixel, pixel scale and a byte-count-prefixed byte array. Each image
		// becomes a five-element array: width, height, bpp and scale as Integers, then the bytes.
		// Any exception ends loading quietly, and finally always closes the stream.
		clearImages();
		DataInputStream dis = null;

		try {
			dis = ResourceLoader.openResource(resource);

			if (null != dis) {
				// Read images
				
				bitPacked = ResourceLoader.readIntLittle(dis);				
				// bitPacked is assigned before the count, so it keeps the new flag even if later
				// reads fail; a missing resource leaves its old value.
				int imageCount = ResourceLoader.readIntLittle(dis);
				imageTable = new Hashtable(imageCount);

				for (int i = 0; i < imageCount; i++) {
					// We hold each image as a bitfield in a byte array
					// The first two entries are the image dimensions in pixels
					// The third entry is the number of bits in each pixel

					Object info[] = new Object[5];
					String id = ResourceLoader.readString(dis);
					Integer w = new Integer(ResourceLoader.readIntLittle(dis));
					Integer h = new Integer(ResourceLoader.readIntLittle(dis));
					Integer bpp = new Integer(ResourceLoader
							.readIntLittle(dis));
					Integer pixsize = new Integer(ResourceLoader
							.readIntLittle(dis));
					int bytesize = ResourceLoader.readIntLittle(dis);
					byte b[] = new byte[bytesize];

					for (int j = 0; j < b.length; j++) {
						b[j] = dis.readByte();
					}

					info[0] = w;
					info[1] = h;
					info[2] = bpp;
					info[3] = pixsize;
					info[4] = b;

					imageTable.put(id, info);
				}
			}
		}
		catch (Exception e) {
		} // end catch
		finally {
			try {
				if (null != dis)
					dis.close();
			} catch (Exception e) {
			}
		}
	} // end method loadImages

	public static final void clearImages() {
		// After this, getImage throws NullPointerException until loadImages runs again.
		if (null != imageTable) {
			imageTable.clear();
			imageTable = null;
		}
	}

	/**
	 * Returns the pixel value at (x, y), or -1 when the point lies outside the image, when
	 * bitPacked is not 1, or when bpp is not 1, 2, 3 or 4. Coordinates are divided by the stored
	 * scale first, so with scale 2 the point (5, 3) reads image pixel (2, 1).
	 */
	public static final int getPixel(int x, int y, Object info[]) {
		int w = ((Integer) info[0]).intValue();
		int h = ((Integer) info[1]).intValue();
		int bpp = ((Integer) info[2]).intValue();
		int size = ((Integer) info[3]).intValue();
		x /= size;
		y /= size;
		byte b[] = (byte[]) info[4];

		if (x < 0 || x >= w || y < 0 || y >= h) {
			return -1;
		} else if (1 == bitPacked) {
			// pos is the pixel's row-major index and i the byte holding its first bit; pixels are
			// stored most significant bit first.
			int pos = y * w + x;
			int i = pos * bpp >> 3;

			if (1 == bpp) {
				// Shift binds tighter than &, so the byte is shifted and then masked, which also
				// drops its sign extension. For pos 10, i is 1 and the shift is 5.
				return b[i] >> (7 - (pos & 7)) & 1;
			} else if (2 == bpp) {
				// Multiplication binds tighter than the shift: for pos 5, i is 1 and the shift is
				// 4, selecting bits 5 and 4.
				return b[i] >> (3 - (pos & 3)) * 2 & 3;
			} else if (4 == bpp) {
				// For pos 3, i is 1 and the shift is 0, so odd positions take the low nibble.
				return b[i] >> (1 - (pos & 1)) * 4 & 0x0f;
			} else if (3 == bpp) {
				// A 3-bit pixel can straddle two bytes, so pos becomes the bit offset pos * 3 and
				// bits are read one at a time, the first as most significant. For pixel 2 the
				// offset is 6: bits 6 and 7 of byte 0 are read, i moves to byte 1 when the offset
				// reaches 8, and its top bit is taken.
				pos = (pos << 1) + pos;

				int pixel = 0;

				for (int j = 2; j >= 0; j--) {
					pixel |= (((b[i] & (0x80 >> (pos & 7))) >> (7 - (pos & 7))) << j);
					pos++;

					if (0 == (pos & 7)) {
						i++;
					}
				}

				return pixel;
			}

			return -1;
		}

		return -1;
	}

	/**
	 * Returns the five-element array built by loadImages, or null for an unknown id; throws
	 * NullPointerException if no images are loaded.
	 */
	public static final Object[] getImage(String id) {
		return (Object[]) imageTable.get(id);
	}

	////////////////////////////////////////////////////////////////
	//
	//    Localized strings
	//
	////////////////////////////////////////////////////////////////

	/**
	 *  Recognized language codes
	 */
	public static String[] languageCodes = { "en", "fr", "es", "it", "de", "ru",
			"ro", "pl", "sk", "nl" };

	/**
	 *  Load the localized strings for these resources
	 *
	 *@param  midlet  the midlet's application resources
	 */
	public static final void loadLanguage(MIDlet midlet) {
		// Each code whose .str resource is missing or empty is set to null, so callers of
		// languageCodes see null for unavailable languages; this pass does not affect the choice
		// below.
		for (int i = 0; i < languageCodes.length; i++) {
			byte[] table = readResourceBytes(languageCodes[i] + ".str");

			if (table.length == 0) {
				languageCodes[i] = null;
			}
		} // end for

		// Detection runs only while language is null, so a language set earlier is kept. The order
		// is the JAD Language property, then the first two letters of microedition.locale, then
		// ru; the first two are accepted only if their .str resource is non-empty.
		if (null == language) {
			String lang = null;

			// JAD override
			try {
				lang = midlet.getAppProperty("Language");
				byte[] locale = readResourceBytes(lang + ".str");

				if (locale.length == 0) {
					lang = null;
				}
			} catch (Exception e) {
			}

			if (lang == null) {
				String locale = null;

				try {
					locale = System.getProperty("microedition.locale");
				} catch (Exception ignored) {
				}

				if (null == locale) {
					// Nothing set in properties
					language = "ru";
				} else {
					lang = locale.substring(0, 2); // language part of the locale

					byte[] l = readResourceBytes(lang + ".str");

					if (l.length == 0) {
						lang = null;
					}

					if (null == lang) {
						language = "ru";
					} else {
						language = lang;
					}
				} // end else
			} else {
				language = lang;
			} // end else
		} // end if

		loadStrings(midlet, language + ".str");
	} // end method loadLanguage

	/**
	 * Expects a format byte of 2, otherwise returns with strings unchanged. Then come a binary
	 * flag byte, a big-endian 16-bit count, and per string a key short and flag byte (only when
	 * the flag is 1), a big-endian 16-bit byte length and that many UTF-8 bytes. Without the flag,
	 * stringKeys and stringFlags keep their previous arrays.
	 */
	private static void loadStrings(MIDlet midlet, String name) {
		byte[] bb = readResource(midlet, name);
		int i = 0;
		int format = bb[i++];
		if (format != 2)
			return;
		boolean binary = bb[i++] == 1;
		int nStrings = readUnsignedShort(bb, i);
		i += 2;
		strings = new String[nStrings];
		if (binary) {
			stringFlags = new byte[nStrings];
			stringKeys = new short[nStrings];
		}
		for (int j = 0; j < nStrings; j++) {
			if (binary) {
				stringKeys[j] = (short) readUnsignedShort(bb, i);
				i += 2;
				stringFlags[j] = bb[i++];
			}
			int sLen = readUnsignedShort(bb, i);
			i += 2;
			strings[j] = decodeUtf8(bb, i, sLen);
			i += sLen;
		}
	}

	/**
	 * Big-endian, unlike readIntLittle: bytes 01 02 give 0x0102, which is 258.
	 */
	private static int readUnsignedShort(byte[] bb, int i) {
		return (bb[i + 1] & 0xff) + ((bb[i] & 0xff) << 8);
	}

	/**
	 * Decodes len bytes starting at ofs. A lead byte starts a two-, three- or four-byte sequence
	 * only when enough bytes remain inside len; otherwise it is appended on its own. Bytes c3 a9
	 * give (0x03 << 6) | 0x29, which is 0xe9.
	 */
	private final static String decodeUtf8(byte[] utf8, int ofs, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int c = utf8[ofs + i];
			if ((c & 0xe0) == 0xc0 && i < len - 1) {
				c = ((c & 0x1f) << 6) |
						(utf8[ofs + ++i] & 0x3f);
			} else if ((c & 0xf0) == 0xe0 && i < len - 2) {
				c = ((c & 0x0f) << 12) |
						((utf8[ofs + ++i] & 0x3f) << 6) |
						(utf8[ofs + ++i] & 0x3f);
			} else if ((c & 0xf8) == 0xf0 && i < len - 3) {
				c = ((c & 0x07) << 18) |
						((utf8[ofs + ++i] & 0x3f) << 12) |
						((utf8[ofs + ++i] & 0x3f) << 6) |
						(utf8[ofs + ++i] & 0x3f);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Reads the whole resource one byte at a time, resolved through the MIDlet's class, and
	 * returns null on any exception, including a missing resource.
	 */
	private static byte[] readResource(MIDlet midlet, String name) {
		InputStream in = null;
		try {
			in = midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int c = in.read(); c >= 0; c = in.read())
				bos.write(c);
			return bos.toByteArray();
		} catch (Exception ignored) {
		} finally {
			try {
				if (null != in)
					in.close();
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	public static String language;

	public static String[] strings;

	public static byte[] stringFlags;

	public static short[] stringKeys;

	/**
	 *  Convenience method to return a localized string
	 *
	 *@param  key  the resource key whose value to return
	 *@return      the localized string
	 */
	public static final String getString(int key) {
		// Indexes the array from the last loadStrings; throws if strings was never loaded or key
		// is out of range.
		return strings[key];
	}

	/*
	 *  Convenience method to fetch an array of bytes
	 *
	 *@param  filename name of resource to read
	 *@return          array of 8-bit integers in the file
	 */
	private static final byte[] readResourceBytes(String filename) {
		DataInputStream is = openResource(filename);
		// Stays empty unless the whole read succeeds, so a missing resource or failed read returns
		// an empty array rather than null and callers can test length alone.
		byte b[] = new byte[0];

		if (null != is) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[512];
			int len = 0;

			try {
				do {
					len = is.read(buffer);

					if (len > (-1)) {
						baos.write(buffer, 0, len);
					}
				} while (len > (-1));

				b = baos.toByteArray();
			} catch (java.io.IOException ioe) {
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return b;
	}

	/**
	 *  Convenience method to return a resource opened for reading
	 *
	 *@param  filename  the filename to open for reading
	 *@return           the DataInputStream or null if it can't be opened
	 */
	public static final DataInputStream openResource(String filename) {
		try {
			InputStream inputstream = null;
			String identifier = filename;

			// The leading '/' makes the name resolve from the classpath root through
			// java.lang.Object's class. An empty name throws in charAt, and that or any other
			// exception returns null.
			if (identifier.charAt(0) != '/') {
				identifier = ('/') + identifier;
			}

			inputstream = Class.forName("java.lang.Object").getResourceAsStream(
					identifier);

			if (null == inputstream) {
				return null;
			} else {
				return new DataInputStream(inputstream);
			}
		} catch (Exception ex) {
			return null;
		}
	}

	// Utilities below
	public static final int clamp(int val, int min, int max) {
		// max is applied before min, so if min exceeds max the result is min: clamp(5, 10, 3)
		// gives 10.
		if (val > max) {
			val = max;
		}

		if (val < min) {
			val = min;
		}

		return val;
	}

	/**
	 *  Convenience method to convert a signed byte to its unsigned value
	 *
	 *@param  b  signed byte
	 *@return    unsigned byte
	 */
	public static final int unsignedByte(byte b) {
		int ib = b;

		// -1 becomes 255; 0 to 127 stay unchanged.
		if (ib < 0) {
			ib += 256;
		}

		return ib;
	}

	public static final short readShortBigEndian(byte bb[], int i) {
		short s = 0;

		// bb[i] is the high byte and bb[i + 1] the low byte; the compound += casts to short on
		// each pass, so ff 00 gives -256.
		for (int j = 0; j < 2; j++) {
			s += (bb[j + i] & 0xFF) << (8 * (1 - j));
		}

		return s;
	}

	public static final boolean inRect(int x, int y, int width, int height,
			int point_x, int point_y) {
		// Both edges are inclusive, so a rectangle at x 0 with width 10 contains point_x 10.
		return point_x >= x && point_x <= x + width && point_y >= y
				&& point_y <= y + height;
	}	

	public static final int readFully(byte[] buffer, InputStream stream)
			throws IOException {
		int count = 0;
		int len = 0;

		// Repeats reads until the buffer is full or the stream ends; the count is below
		// buffer.length only when the stream ended early.
		do {
			len = stream.read(buffer, count, buffer.length - count);
			if (len > (-1)) {
				count += len;
			}
		} while (len > (-1) && count < buffer.length);

		return count;
	}

	public static final int bitMask(int bit) {
		// Bit 0 is the most significant, matching the bit order getPixel uses; values outside 0 to
		// 7 give 0.
		switch (bit) {
		case 0:
			return 0x80;

		case 1:
			return 0x40;

		case 2:
			return 0x20;

		case 3:
			return 0x10;

		case 4:
			return 0x08;

		case 5:
			return 0x04;

		case 6:
			return 0x02;

		case 7:
			return 0x01;
		}

		return 0;
	}

	public static final int indexOf(int[] ints, int val) {
		for (int i = 0; i < ints.length; i++) {
			if (ints[i] == val) {
				return i;
			}
		}

		return -1;
	}

	public static final boolean containsValue(int[] ints, int val) {
		return indexOf(ints, val) > -1;
	}

	public static final int replaceValue(int[] ints, int newValue, int oldValue) {
		// Only the first occurrence of oldValue is replaced; returns its index or -1.
		int index = indexOf(ints, oldValue);

		if (index > -1) {
			ints[index] = newValue;
		}

		return index;
	}

	public static final void removeValue(int[] ints, int index, int value) {
		// Treats value as the marker ending the used part of the array: removes ints[index],
		// shifts the entries up to the first marker left by one and refills the vacated slot with
		// the marker. {5, 6, 7, 0, 0} with index 0 and value 0 copies to {6, 7, 7, 0, 0}, then
		// fills to {6, 7, 0, 0, 0}. index must lie before the first marker, or the copy length is
		// negative and arraycopy throws.
		if (index < (ints.length - 1)) {
			int srcPos = index + 1;
			int end = indexOf(ints, value);

			if (end < 0) {
				end = ints.length;
			}

			int length = end - srcPos;

			System.arraycopy(ints, srcPos, ints, index, length);

			index += length;
			end = indexOf(ints, value);

			if (end < 0) {
				end = ints.length;
			}

			fillRange(ints, value, index, end);
		} else {
			// The last slot has nothing after it to shift, so it is simply overwritten.
			ints[index] = value;
		}
	}

	private static void fillRange(int[] ints, int val, int start, int end) {
		// Fills from start inclusive to end exclusive.
		for (int i = start; i < end; i++) {
			ints[i] = val;
		}
	}

	public static final void fillArray(int[] ints, int val) {
		fillRange(ints, val, 0, ints.length);
	}

	/**
	 * Linear step from start toward end over duration time units, clamped at end. With start 0, end
	 * 100, 50 elapsed and duration 200 the result is 25. duration must be nonzero. A negative elapsed
	 * time returns start.
	 */
	public static final int interpolate(long time, long startTime,
			int start, int end, int duration) {
		int val = start;
		int elapsed = (int) (time - startTime);

		if (elapsed < 0) {
			return start;
		}

		// Going down works the same way: start 100, end 0, elapsed 50 and duration 200 give 25,
		// negated to -25, so the result is 75. Integer division truncates, so a step that rounds
		// to 0 returns start.
		int interpolator = (Math.abs(end - start) * elapsed);
		interpolator /= duration;

		if (interpolator > 0) {
			if (interpolator >= Math.abs(end - start)) {
				val = end;
			} else {
				interpolator *= (end > start) ? 1 : (-1);
				val = start + interpolator;
			}
		}

		return val;
	}
}
