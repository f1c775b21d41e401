import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

  // reference counts per cache entry
  private static Hashtable refCounts = new Hashtable(20);
  private static Hashtable groups = new Hashtable(10);

  public static final void release(CacheEntry entry) {
    release(entry.group, entry.name);
  }

  public static final void release(String group, String name) {
    // get the group from the cache
    Hashtable g;
    if ((g = (Hashtable) groups.get(group)) != null) {
      // get the entry
      CacheEntry entry;
      if ((entry = (CacheEntry) g.get(name)) != null) {
        // decrease the reference count
        Integer cnt;
        // A missing count or a count of one means this is the last holder, so the image is dropped
        // and the count stays at zero rather than going negative.
        if ((cnt = (Integer) refCounts.get(entry)) == null ||
            cnt.intValue() == 1) {
          // free the image
          entry.image = null;

          // set the reference count
          refCounts.put(entry, new Integer(0));
        } else {
          // don't dispose the image, just decrement reference
          refCounts.put(entry, new Integer(cnt.intValue() - 1));
        }
      }
    }
  }

  public static final void acquire(CacheEntry entry) {
    acquire(entry.group, entry.name);
  }

  public static void acquire(String group, String name) {
    // get the entry
    CacheEntry entry;
    if ((entry = find(group, name)) != null) {
      Integer cnt;
      // The image is loaded only on the first acquire after a count of zero; later acquires just
      // raise the count. Counts are kept per entry, so the same name in two groups has a count of
      // its own.
      if ((cnt = (Integer) refCounts.get(entry)) == null ||
          cnt.intValue() == 0) {
        // set the reference count
        cnt = new Integer(0);

        // create a new image
        entry.image = loadImage(name);
      }

      // increment reference count
      refCounts.put(entry, new Integer(cnt.intValue() + 1));
    }
  }

  public static final CacheEntry find(String group, String name) {
    // look up the entry in its group
    CacheEntry entry = null;

    Hashtable g;

    if ((g = (Hashtable) groups.get(group)) != null) {
      entry = (CacheEntry) g.get(name);
    }

    return entry;
  }

  /**
   * Loads the whole group when the name is unknown, and still returns null if the group file lacks
   * it.
   */
  public static final CacheEntry getOrLoad(String group, String name) {
    // find the entry
    CacheEntry entry;
    if ((entry = find(group, name)) == null) {
      // not found, so load the group
      loadGroup(group);

      // find the entry again
      entry = find(group, name);
    }

    return entry;
  }

  private static void register(String group, String name, Binding[] frames) {
    // get the cache group
    Hashtable g;
    if ((g = (Hashtable) groups.get(group)) == null) {
      g = new Hashtable(20);
      groups.put(group, g);
    }

    // if the entry is already in the cache, leave it
    // else, create the entry and add it
    CacheEntry entry;
    // An existing entry keeps its frames and count; a second load of the same group does not reset
    // them.
    if ((entry = find(group, name)) == null) {
      entry = new CacheEntry(null, frames, group, name);

      // set the reference count
      refCounts.put(entry, new Integer(0));

      // add to the cache
      g.put(name, entry);
    }
  }

  public static final void loadGroup(String group) {
    DataInputStream in = null;
    try {
      in = ResourceLoader.openResource(group);
      // skip the header string
      ResourceLoader.readString(in);

      // register frames
      int len = ResourceLoader.readIntLittle(in);
      Vector bindings = new Vector(500);
      Vector positions = new Vector(500);
      int maxPos = -1;

      // The file holds a count of frames, each a name, a binding count, then five little-endian
      // ints per binding: position, x, y, width, height.
      for (int i = 0; i != len; i++) {
        String frame = ResourceLoader.readString(in);
        int binds = ResourceLoader.readIntLittle(in);
        for (int j = 0; j != binds; j++) {
          int pos = ResourceLoader.readIntLittle(in);
          int x = ResourceLoader.readIntLittle(in);
          int y = ResourceLoader.readIntLittle(in);
          int w = ResourceLoader.readIntLittle(in);
          int h = ResourceLoader.readIntLittle(in);

          if (pos > maxPos) {
            maxPos = pos;
          }

          bindings.addElement(new Binding(x, y, w, h));
          positions.addElement(new Integer(pos));
        }


        // maxPos is not reset until after sizing, and slots with no binding stay null, so
        // drawFrame with such a loc fails.
        Binding[] frames = new Binding[maxPos + 1];

        maxPos = -1;
        for (int k = 0; k < bindings.size(); k++) {
          Binding binding = (Binding) bindings.elementAt(k);
          int index = ((Integer) positions.elementAt(k)).intValue();
          frames[index] = binding;
        }

        bindings.removeAllElements();
        bindings.ensureCapacity(500);
        positions.removeAllElements();
        positions.ensureCapacity(500);

        register(group, frame, frames);
      }
    } catch (IOException e) {
      // Any read failure is turned into an unchecked exception with no message.
      throw new IllegalArgumentException();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
      }
    }
  }

  public final static void drawFrame(Graphics g, CacheEntry entry, int loc,
      boolean mirror, int x, int y, int clipX,
      int clipY, int clipWidth, int clipHeight) {
    drawClipped(g, entry.image, mirror, x, y,
        entry.frames[loc], clipX, clipY, clipWidth, clipHeight);
  }

  public final static void drawFrame(Graphics g, CacheEntry entry, int loc,
      boolean mirror, int x, int y) {
    Binding frame = entry.frames[loc];
    // Passes a fixed 800 by 1000 rectangle at the origin as the outer clip.
    drawClipped(g, entry.image, mirror, x, y, frame, 0, 0, 800, 1000);
  }

  private static final void drawClipped(Graphics g, Image image, boolean mirror,
      int x, int y, Binding frame,
      int sx, int sy, int sw, int sh) {
    // save the original coordinates
    int origY = y;
    int origX = x;

    // get the block's width and height
    int width = frame.width;
    int height = frame.height;

    // A frame partly left of sx keeps only its visible part; x = -4, width = 10, sx = 0 gives
    // width 6 and x 0.
    if (x < sx) {
      // if the block cannot be visible, don't draw it
      if ((width + x) <= sx) {
        return;
      }
      width = width + x - sx;
      x = sx;
    }

    if (y < sy) {
      // if the block cannot be visible, don't draw it
      if ((height + y) <= sy) {
        return;
      }
      height = height + y - sy;
      y = sy;
    }

    // First pass clamps the frame to the rectangle sx, sy, sw, sh; with sy = 0, sh = 1000, y = 990
    // and height = 20, height becomes 10.
    if ((y + height) >= sy + sh) {
      height = (sy + sh) - y;
    }

    if ((x + width) >= sx + sw) {
      width = (sx + sw) - x;
    }

    if (x >= sx + sw) {
      return;
    }

    if (y >= sy + sh) {
      return;
    }

    // limit to left
    if (x < sx) {
      // Only reached when the tests above leave x below sx, which the earlier left clamp already
      // prevents; width drops by sx and grows by x, so x = 2, sx = 5, width = 10 gives 10 - 5 - 2
      // = 3.
      width = (width - sx) - x;
      x = sx;
    }

    // limit to right
    if ((x + width) > (sx + sw)) {
      // The two (width - x) terms cancel, so this sets width to sx - sw, which is zero or negative
      // when sx and sw are non-negative, and the visibility check below then skips the draw.
      width = (((width - x) - (width - x)) + sx) - sw;
    }

    // if still visible
    if (width <= 0) {
      return;
    }

    // limit to top
    if (y < sy) {
      height = (height - sy) + y;
      y = sy;
    }

    // limit to bottom
    if ((y + height) > (sy + sh)) {
      // Same pattern as the right limit: the (height - y) terms cancel and height becomes sy - sh.
      height = (((height - y) - (height - y)) + sy) - sh;
    }

    // if still visible
    if (height <= 0) {
      return;
    }

    // clip it to fit over the global clip, if necessary
    if (clipEnabled) {
      if (x < clipX) {
        width = width - clipX + x;
        x = clipX;
      }

      if (y < clipY) {
        height = height - clipY + y;
        y = clipY;
      }
      // limit to right
      if ((x + width) > (clipX + clipWidth)) {
        width = (clipX + clipWidth) - x;
      }

      // limit to bottom
      if ((y + height) > (clipY + clipHeight)) {
        height = (clipY + clipHeight) - y;
      }
    }

    if (width > 0 && height > 0) {
      if (mirror) {
        g.setClip(x, y, width, height);
        // The clip limits the visible area, while the region is drawn whole at the original
        // position so clipped-away pixels stay hidden.
        g.drawRegion(image, frame.x, frame.y, frame.width, frame.height,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, origX, origY,
            Graphics.LEFT | Graphics.TOP);
      } else {
        g.setClip(x, y, width, height);
        // The whole atlas image is drawn shifted so that the frame's corner lands on origX, origY;
        // the clip cuts away everything else.
        g.drawImage(image, (origX - (frame.x)), (origY - (frame.y)),
            Graphics.LEFT | Graphics.TOP);
      }

      // Leaves the Graphics clip set to the per-call rectangle rather than the one it had on
      // entry.
      g.setClip(sx, sy, sw, sh);
    }
  }

  private static boolean clipEnabled = false;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;

  public final static Binding getClip() {
    return clipEnabled ? new Binding(clipX, clipY, clipWidth, clipHeight) : null;
  }

  /**
   * A null rectangle turns the global clip off; the previous clip is returned either way, or null
   * if none was set.
   */
  public final static Binding setClip(Binding cliprect) {
    if (cliprect == null) {
      Binding r = setClip(0, 0, 0, 0);
      resetClip();
      return r;
    } else {
      return setClip(cliprect.x, cliprect.y, cliprect.width, cliprect.height);
    }
  }

  public final static Binding setClip(int x, int y, int width, int height) {
    Binding r = clipEnabled ?
      new Binding(clipX, clipY, clipWidth, clipHeight) : null;

    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;

    clipEnabled = true;

    return r;
  }

  public final static void resetClip() {
    clipEnabled = false;
  }

  public final static Image createImage(int w, int h) {
    Image image = null;

    // Loops until a non-empty image is made, collecting garbage and waiting 100 ms between tries;
    // it never gives up.
    while (image == null) {

      // try to create the image
      if (image == null) {
        image = Image.createImage(w, h);
      }

      // check if the image is ok
      if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
        // the image is not ok
        image = null;

        // cleanup
        System.gc();
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
      }
    }

    return image;
  }

  public final static Image loadImage(String path) {
    // add a leading slash if necessary
    if (path.charAt(0) != '/') {
      path = "/" + path;
    }

    Image image = null;

    // reverse extension
    StringBuffer extBuffer = new StringBuffer();
    // The extension is collected from the end back to the dot, including the dot, and stripped
    // from path; a name with no dot keeps path and takes the whole reversed name as its extension.
    for (int i = path.length() - 1; i >= 0; --i) {
      char c = path.charAt(i);
      extBuffer.append(c);

      // if we found the dot, we have reversed our extension
      if (c == '.') {
        path = path.substring(0, i);
        break;
      }
    }
    String ext = extBuffer.reverse().toString().toLowerCase();

    // Retries every 200 ms without a limit, first with the given extension and then with the other
    // of png and jpg.
    while (image == null) {

      // try to create the image
      if (image == null) {
        try {
          image = Image.createImage(path + ext);
        } catch (Exception e) {

          image = null;
          // fall back to the other image format
          try {
            if (ext.equals(".png")) {
              image = Image.createImage(path + ".jpg");
            }

            // check if the image is ok, if not try the other extension
            if (image == null || image.getWidth() == 0 ||
                image.getHeight() == 0) {
              if (ext.equals(".jpg")) {
                image = Image.createImage(path + ".png");
              }
            }
          } catch (Exception e2) {
          }
        }
      }

      // check if the image is ok, if not retry
      if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
        // the image is not ok
        image = null;

        // wait before retrying
        try {
          Thread.sleep(200);
        } catch (Exception e) {
        }
      }
    }

    return image;
  }
}
