/*
 * Loads a layered scene from a resource and draws it through a scrolling view backed by two
 * off-screen images. load reads the map size, the image pairs and clip names it acquires from
 * ImageCache and AnimationClip, and each layer's entries, offset table and cell blocks; release
 * undoes this once every load has been matched. Both load and, unless noBuffer is set, setViewSize
 * must run before setScroll or paint. A redraw copies the previous image shifted by the scroll
 * change, draws only the strips that the shift uncovers, and swaps the two images. paint then
 * shows the front image and draws the type 2 layers' clips on top, whose times animate sets; all
 * state is static, so one scene is held at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer {
   /**
    * One entry per layer in file order; the buffer pass draws them in this order, so later layers
    * cover earlier ones.
    */
   private static SpriteInfo[] layers;
   /**
    * load sets every entry to true; a false entry keeps a layer out of the buffer pass only, since
    * the overlay pass does not check it.
    */
   private static boolean[] layerVisible;
   /**
    * Read from the first byte of the scene: above 1 the file carries minX and minY, and from 3 on
    * gridStep is a short; release sets it to -1.
    */
   public static byte formatVersion;
   /**
    * The last layer flagged in the file; the buffer pass skips it.
    */
   public static SpriteInfo focusLayer;
   /**
    * Map size in pixels; paint keeps scrollX at most mapWidth - viewWidth and scrollY at most
    * mapHeight - viewHeight.
    */
   public static short mapWidth;
   public static short mapHeight;
   /**
    * Lowest scroll values paint allows; they are read only when formatVersion is above 1.
    */
   public static int minX;
   public static int minY;
   /**
    * Map position of the view's top-left corner; paintFrame subtracts it from every entry position
    * to get screen coordinates.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * View size in pixels, which is also the size of both buffers.
    */
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Set only by a complete load; paint clamps the scroll only when this is true and a Graphics is
    * given.
    */
   private static boolean loaded;
   /**
    * Flat list of string pairs handed to ImageCache together; pair i sits at 2i and 2i + 1.
    */
   private static String[] imagePairs;
   /**
    * Clip file names, indexed by a layer's clipSet.
    */
   private static String[] clipNames;
   /**
    * Frame set per layer, found through the layer's frameSet; it is null for a negative frameSet,
    * and the buffer pass skips such layers.
    */
   private static CacheEntry[] layerFrameSets;
   /**
    * The two off-screen images; frontBuffer and backBuffer each point at one of them and change
    * places after every redraw.
    */
   private static Image bufferA;
   private static Image bufferB;
   private static Image frontBuffer;
   private static Image backBuffer;
   /**
    * Scroll position the front image was drawn for; its difference to scrollX and scrollY is the
    * shift for the next redraw.
    */
   private static int lastScrollX;
   private static int lastScrollY;
   /**
    * Scratch holder for the clip name read from an entry.
    */
   private static String currentName;
   /**
    * When true, no buffers are made and paint draws every layer straight to the given Graphics on
    * each call.
    */
   private static boolean noBuffer;
   /**
    * Number of load calls not yet matched by release.
    */
   private static byte refCount;
   /**
    * Enables the pass in paint that draws the type 2 layers' clips over the copied image.
    */
   private static boolean overlayEnabled;

   /**
    * Keeps all clips in step, since the random offset is off.
    */
   public static final void animate(long time) {
      animateLayers(time, false);
   }

   /**
    * Sets the time of every clip referenced by a layer whose type is 2. With randomOffset
    * each clip starts at a random point within its duration, so copies do not move in step. Negative
    * times and an unloaded scene are ignored.
    */
   private static void animateLayers(long time, boolean randomOffset) {
      if(time >= 0L && layers != null && layers.length != 0) {
         for(int i = 0; i < layers.length; ++i) {
            SpriteInfo layer;
            if((layer = layers[i]).type == 2) {
               // clipSet picks the clip file; the entry holds the clip's name within it.
               String clipName = clipNames[layer.clipSet];
               byte[] data = layer.entries;

               // entryOffsets holds big-endian shorts, each an offset into entries where an entry begins
               // with its type byte.
               for(int k = 0; k < layer.entryOffsets.length; k += 2) {
                  int pos = ResourceLoader.readShortBigEndian(layer.entryOffsets, k);
                  // Only type 2 entries name a clip; other entries are skipped.
                  if(data[pos++] == 2) {
                     // skip the position and offset bytes of the entry; positions take two shorts
                     // with gridStep 1, else two bytes
                     pos += layer.gridStep == 1 ? 6 : 4;
                     byte length = data[pos++];
                     // The length byte is followed by that many name bytes, decoded with the
                     // platform default charset.
                     currentName = new String(data, pos, length);
                     if(randomOffset) {
                        int duration = AnimationClip.getClip(clipName, currentName).getDuration();
                        int offset = MathUtil.randomInt(duration);
                        // Each clip gets the time minus its own random offset.
                        AnimationClip.setTime(clipName, currentName, time - offset);
                     } else {
                        AnimationClip.setTime(clipName, currentName, time);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Must run before setScroll or a buffered paint, since both draw into these images. The front
    * image starts black, and the back image is the one the next redraw fills.
    */
   public static final void setViewSize(int width, int height) {
      viewWidth = width;
      viewHeight = height;
      bufferB = null;
      bufferA = null;
      if(!noBuffer) {
         bufferA = ImageCache.createImage(width, height);
         bufferB = ImageCache.createImage(width, height);
         Graphics graphics;
         (graphics = (frontBuffer = bufferA).getGraphics()).setColor(0);
         graphics.fillRect(0, 0, viewWidth, viewHeight);
         backBuffer = bufferB;
      }

      // Matching the last scroll to the current one means a following paint only copies the black
      // front image, unless clamping moves the scroll; setScroll is what triggers the first full
      // draw.
      lastScrollX = scrollX;
      lastScrollY = scrollY;
   }

   /**
    * Only the call that drops the count to zero frees the scene and releases every clip file and
    * image group it acquired. Extra calls at zero do nothing.
    */
   public static final void release() {
      // A release with no load outstanding does nothing.
      if(refCount == 0) {
         return;
      } else if(--refCount != 0) {
         return;
      } else {
         // The view size and scroll are set to -1, so setViewSize and setScroll must run again
         // after the next load.
         layers = null;
         formatVersion = -1;
         mapHeight = mapWidth = -1;
         scrollY = viewHeight = (scrollX = viewWidth = -1);
         bufferB = (bufferA = frontBuffer = (backBuffer = null));
         focusLayer = null;

         // Each clip file is released once, matching the single AnimationClip.load per name.
         for(int i = 0; i < clipNames.length; ++i) {
            AnimationClip.release(clipNames[i]);
         }

         // imagePairs.length >> 1 is the number of pairs, so 6 strings give 3 release calls, one
         // per acquire made in load.
         for(int i = 0; i < imagePairs.length >> 1; ++i) {
            ImageCache.release(imagePairs[i << 1], imagePairs[(i << 1) + 1]);
         }

         layerFrameSets = null;
         imagePairs = clipNames = null;
      }
   }

   /**
    * Only the first of nested calls reads the file; later calls just raise the count, even with a
    * different name, and each needs its own release. An IOException is thrown when the resource
    * cannot be opened.
    */
   public static final void load(String name) throws IOException {
      if(refCount++ != 0) {
         return;
      } else {
         DataInputStream stream;
         if((stream = ResourceLoader.openResource(name)) == null) {
            throw new IOException();
         } else {
            // Header: a version byte, then width and height as little-endian shorts.
            formatVersion = stream.readByte();
            mapWidth = ResourceLoader.readShortLittle(stream);
            mapHeight = ResourceLoader.readShortLittle(stream);
            if(formatVersion > 1) {
               // Read as unsigned bytes, so each lies between 0 and 255.
               minX = ResourceLoader.unsignedByte(stream.readByte());
               minY = ResourceLoader.unsignedByte(stream.readByte());
            }

            // Each pair is two strings read one after the other.
            byte pairCount = stream.readByte();
            imagePairs = new String[ResourceLoader.unsignedByte(pairCount) * 2];

            for(int i = 0; i < pairCount; ++i) {
               imagePairs[i * 2] = ResourceLoader.readString(stream);
               imagePairs[i * 2 + 1] = ResourceLoader.readString(stream);
            }

            // A little-endian int gives the number of clip names.
            clipNames = new String[ResourceLoader.readIntLittle(stream)];

            for(int i = 0; i < clipNames.length; ++i) {
               clipNames[i] = ResourceLoader.readString(stream);
               // The last character of each clip name is replaced with "3", so "intro1" becomes
               // "intro3".
               clipNames[i] = clipNames[i].substring(0, clipNames[i].length() - 1);
               clipNames[i] = (new StringBuffer()).append(clipNames[i]).append("3").toString();
            }

            // Clips are loaded only after every name has been rewritten, so AnimationClip receives
            // the rewritten names.
            for(int i = 0; i < clipNames.length; ++i) {
               AnimationClip.load(clipNames[i]);
            }

            // When a pair is not cached yet, the whole group named by its first string is loaded.
            // Each pair is then acquired once, matched by one ImageCache.release in release.
            for(int i = 0; i < imagePairs.length; i += 2) {
               if(ImageCache.find(imagePairs[i], imagePairs[i + 1]) == null) {
                  ImageCache.loadGroup(imagePairs[i]);
                  ImageCache.find(imagePairs[i], imagePairs[i + 1]);
               }

               ImageCache.acquire(imagePairs[i], imagePairs[i + 1]);
            }

            // Per layer the file holds gridStep, type, frameSet, clipSet, cell size and a focus
            // flag, then three byte arrays, each preceded by a little-endian length: entries,
            // entryOffsets and cells.
            byte layerCount = stream.readByte();
            layers = new SpriteInfo[ResourceLoader.unsignedByte(layerCount)];
            layerVisible = new boolean[layers.length];
            layerFrameSets = new CacheEntry[layers.length];

            for(int i = 0; i < layerCount; ++i) {
               layerVisible[i] = true;
               layers[i] = new SpriteInfo();
               SpriteInfo layer = layers[i];
               // Versions before 3 store gridStep in one byte, later ones in a little-endian
               // short.
               if(formatVersion < 3) {
                  layer.gridStep = stream.readByte();
               } else {
                  layer.gridStep = ResourceLoader.readShortLittle(stream);
               }
               layer.type = stream.readByte();
               layer.frameSet = stream.readByte();
               layer.clipSet = stream.readByte();
               layer.cellWidth = ResourceLoader.readShortLittle(stream);
               layer.cellHeight = ResourceLoader.readShortLittle(stream);
               // frameSet selects an image pair (index * 2). A negative value means the layer
               // has no frame set and is never drawn by the buffer pass.
               if(layer.frameSet >= 0) {
                  layerFrameSets[i] = ImageCache.find(imagePairs[layer.frameSet << 1], imagePairs[(layer.frameSet << 1) + 1]);
               }

               // A later flagged layer replaces an earlier one as focusLayer.
               if(stream.readBoolean()) {
                  focusLayer = layer;
               }

               int entriesLength = ResourceLoader.readIntLittle(stream);
               layer.entries = new byte[entriesLength];

               // read may return fewer bytes than asked, so the loop repeats until the array is
               // full.
               for(int read = 0; read != entriesLength; read += stream.read(layer.entries, read, entriesLength - read)) {
               }

               int offsetsLength = ResourceLoader.readIntLittle(stream);
               layer.entryOffsets = new byte[offsetsLength];

               for(int read = 0; read != offsetsLength; read += stream.read(layer.entryOffsets, read, offsetsLength - read)) {
               }

               int cellsLength = ResourceLoader.readIntLittle(stream);
               layer.cells = new byte[cellsLength];

               for(int read = 0; read != cellsLength; read += stream.read(layer.cells, read, cellsLength - read)) {
               }
            }

            stream.close();
            // Set only after every layer has been read.
            loaded = true;
         }
      }
   }

   /**
    * Needs load and, unless noBuffer is set, setViewSize first. With the last scroll equal to the
    * new one the shift is zero, so paint(null) redraws every frame whole into the back image,
    * which then becomes the front. The clamp in paint is skipped with a null Graphics, so x and y
    * are used as given; the next paint with a Graphics clamps them and redraws the strips that the
    * change uncovers.
    */
   public static final void setScroll(int x, int y) {
      scrollX = x;
      scrollY = y;
      lastScrollX = x;
      lastScrollY = y;
      if(noBuffer) {
         return;
      } else {
         paint((Graphics)null, 0, 0, 0L);
      }
   }

   /**
    * Draws the scene with its top-left at (x, y) of graphics. A redraw happens only when the
    * scroll changed since the last call, when noBuffer is set, or when graphics is null; otherwise
    * the front image from the last redraw is shown again.
    */
   public static final void paint(Graphics graphics, int x, int y, long time) {
      if(graphics != null && loaded) {
         // The scroll is clamped first to minX and minY, then so that the view stops at the map's
         // right and bottom edges.
         if(scrollX < minX) {
            scrollX = minX;
         }

         if(scrollY < minY) {
            scrollY = minY;
         }

         // With mapWidth 800, viewWidth 240 and scrollX 700, 100 < 240, so scrollX becomes 560.
         // This clamp runs last, so on a map narrower than the view it wins over minX.
         if(mapWidth - scrollX < viewWidth) {
            scrollX = mapWidth - viewWidth;
         }

         if(mapHeight - scrollY < viewHeight) {
            scrollY = mapHeight - viewHeight;
         }
      }

      if(lastScrollX != scrollX || lastScrollY != scrollY || noBuffer || graphics == null) {
         int shiftX = 0;
         int shiftY = 0;
         Graphics target;
         if(noBuffer) {
            target = graphics;
         } else {
            // The shift is how far the old image moves: scrolling from 100 to 108 gives shiftX -8,
            // so the old frame lands 8 pixels to the left and leaves an 8-pixel strip at the right
            // to fill.
            shiftX = lastScrollX - scrollX;
            shiftY = lastScrollY - scrollY;
            (target = backBuffer.getGraphics()).setClip(0, 0, viewWidth, viewHeight);
            // Clearing to black first leaves any part that the shifted copy does not cover black
            // until it is redrawn.
            target.setColor(0);
            target.fillRect(0, 0, viewWidth, viewHeight);
            // reuse the previous frame, moved by the scroll delta
            target.drawImage(frontBuffer, shiftX, shiftY, 20);
         }

         for(int i = 0; i < layers.length; ++i) {
            SpriteInfo layer = layers[i];
            CacheEntry frames = layerFrameSets[i];
            // Layers that are hidden, lack a frame set or are the focus layer are skipped. Only
            // type 1 entries are drawn here, since paintFrame gets kind 1.
            if(layerVisible[i] && frames != null && layer != focusLayer) {
               // A non-empty cells array holds blocks of [unsigned block length, row, column,
               // frame indices...]. Each index selects a big-endian short in entryOffsets, which is an
               // offset into entries.
               if(layer.cells != null && layer.cells.length != 0) {
                  // the layer is split into cells; only cells inside the view are drawn
                  int firstColumn = scrollX / layer.cellWidth;
                  // With scrollX 100, viewWidth 240 and cellWidth 64, columns 1 to 5 are visible,
                  // since 340 / 64 is 5.
                  int lastColumn = (scrollX + viewWidth) / layer.cellWidth;
                  int firstRow = scrollY / layer.cellHeight;
                  int lastRow = (scrollY + viewHeight) / layer.cellHeight;
                  int blockSize;

                  for(int pos = 0; pos < layer.cells.length; pos += blockSize) {
                     byte row = layer.cells[pos + 1];
                     byte column = layer.cells[pos + 2];
                     int blockEnd;
                     // The block length counts the three header bytes too, so the indices run from
                     // pos + 3 up to pos + length. It is read unsigned, from 0 to 255.
                     if((blockEnd = layer.cells[pos]) < 0) {
                        blockEnd += 256;
                     }

                     if(column >= firstColumn && column <= lastColumn && row >= firstRow && row <= lastRow) {
                        int cellX = column * layer.cellWidth;
                        int cellY = row * layer.cellHeight;

                        for(int k = pos + 3; k < pos + blockEnd; ++k) {
                           int index;
                           if((index = layer.cells[k]) < 0) {
                              index += 256;
                           }

                           // Each frame is clipped to its cell's rectangle, so a frame larger than
                           // the cell is cut at the cell edge.
                           paintFrame(target, layer, frames, layer.entryOffsets[index + index] << 8 | layer.entryOffsets[index + index + 1] & 255, shiftX, shiftY, (byte)1, time, cellX, cellY, layer.cellWidth, layer.cellHeight);
                        }
                     }

                     // The same unsigned length steps to the next block.
                     if((blockSize = layer.cells[pos]) < 0) {
                        blockSize += 256;
                     }
                  }
               } else {
                  // Without cells every entry is drawn, clipped only to the whole map.
                  for(int k = 0; k < layer.entryOffsets.length; k += 2) {
                     paintFrame(target, layer, frames, ResourceLoader.readShortBigEndian(layer.entryOffsets, k), shiftX, shiftY, (byte)1, time, 0, 0, mapWidth, mapHeight);
                  }
               }
            }
         }

         // The swap makes the image just drawn the front. The old front becomes the back, and the
         // next redraw draws into it.
         if(frontBuffer == bufferA) {
            backBuffer = bufferA;
            frontBuffer = bufferB;
         } else {
            backBuffer = bufferB;
            frontBuffer = bufferA;
         }
      }

      if(graphics != null) {
         if(!noBuffer) {
            // The clip limits the copy to the view rectangle at (x, y).
            graphics.setClip(x, y, viewWidth, viewHeight);
            graphics.drawImage(frontBuffer, x, y, 20);
         }

         // Overlay clips are drawn straight onto graphics after the copy, on every paint, so they
         // animate without a redraw of the buffers. x and y go in as the shift and place them
         // relative to the view's screen origin, and hidden layers are included.
         if(overlayEnabled) {
            for(int i = 0; i < layers.length; ++i) {
               SpriteInfo layer = layers[i];
               CacheEntry frames = layerFrameSets[i];
               if(layer.type == 2) {
                  for(int k = 0; k < layer.entryOffsets.length; k += 2) {
                     paintFrame(graphics, layer, frames, layer.entryOffsets[k] << 8 | layer.entryOffsets[k + 1] & 255, x, y, (byte)2, time, 0, 0, mapWidth, mapHeight);
                  }
               }
            }
         }

         // On the way out the clip is reset to a fixed 240 by 320 area.
         graphics.setClip(0, 0, 240, 320);
      }

      // Recorded after clamping, so the next shift is measured from the scroll the front image
      // shows.
      lastScrollX = scrollX;
      lastScrollY = scrollY;
   }

   /**
    * Draws one entry of a layer's entries at the given byte offset, only if its type byte
    * equals kind (1 = image frame, 2 = animation clip). With a zero shift the whole frame is
    * drawn, clipped to the area. Otherwise only the parts that fall in the strips newly uncovered
    * by the scroll are drawn.
    */
   private static final void paintFrame(Graphics graphics, SpriteInfo layer, CacheEntry frames, int offset, int shiftX, int shiftY, byte kind, long time, int areaX, int areaY, int areaWidth, int areaHeight) {
      byte[] data = layer.entries;
      byte type;
      // From here offset points past the type byte.
      if((type = data[offset++]) != kind) {
         return;
      }

      int posX;
      int posY;
      // A gridStep of 1 means positions are stored as two big-endian shorts. Any other value is a
      // grid step: positions are two unsigned bytes multiplied by it, so byte 200 with gridStep 16
      // gives 3200.
      if(layer.gridStep == 1) {
         posX = ResourceLoader.readShortBigEndian(data, offset);
         offset += 2;
         posY = ResourceLoader.readShortBigEndian(data, offset);
         offset += 2;
      } else {
         int gridX;
         if((gridX = data[offset++]) < 0) {
            gridX += 256;
         }

         posX = gridX * layer.gridStep;
         int gridY;
         if((gridY = data[offset++]) < 0) {
            gridY += 256;
         }

         posY = gridY * layer.gridStep;
      }

      // Screen position of the entry, and the area moved into screen coordinates.
      int x = posX - scrollX;
      int y = posY - scrollY;
      int left = areaX - scrollX;
      int top = areaY - scrollY;
      // The area is cut at the screen edge: with areaX 0, scrollX 100 and areaWidth 800, left
      // becomes 0 and areaWidth 700, so right is 700.
      if(left < 0) {
         areaWidth += left;
         left = 0;
      }

      if(top < 0) {
         areaHeight += top;
         top = 0;
      }

      int right = areaWidth + left;
      int bottom = areaHeight + top;
      switch(type) {
      case 1: {
         // A frame entry then holds a big-endian short indexing frames.frames.
         short frameIndex = ResourceLoader.readShortBigEndian(data, offset);
         Binding frame = frames.frames[frameIndex];
         if(shiftX == 0 && shiftY == 0) {
            int drawX = x;
            int drawY = y;
            int drawWidth = frame.width;
            int drawHeight = frame.height;
            // The frame's rectangle is intersected with the area, and the frame is skipped when
            // nothing is left.
            if(drawX < left) {
               drawWidth -= left - drawX;
               drawX = left;
            }

            if(drawY < top) {
               drawHeight -= top - drawY;
               drawY = top;
            }

            if(drawX + drawWidth > right) {
               drawWidth = right - drawX;
            }

            if(drawY + drawHeight > bottom) {
               drawHeight = bottom - drawY;
            }

            if(drawWidth > 0 && drawHeight > 0) {
               graphics.setClip(drawX, drawY, drawWidth, drawHeight);
               // The image is placed so that the frame's source rectangle at (frame.x, frame.y)
               // lands at (x, y), and the clip keeps the rest of the sheet hidden; anchor 20 is
               // TOP | LEFT.
               graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
               return;
            }
            break;
         }

         // after a scroll only the newly uncovered strips at the edges are redrawn
         if(shiftX <= 0 && shiftY < 0) {
            int frameBottom;
            if((frameBottom = y + frame.height) > 0 && y < viewHeight) {
               int stripLeft = viewWidth + shiftX;
               if(x + frame.width > stripLeft && x < viewWidth && shiftX != 0) {
                  // With viewWidth 240 and shiftX -8 the strip starts at 232, so a frame at x 220
                  // that is 32 wide is clipped to x 232 with width min(252, 240) - 232 = 8.
                  int clipLeft = x > stripLeft ? x : stripLeft;
                  int frameRight = x + frame.width;
                  int clipWidth = (frameRight < viewWidth ? frameRight : viewWidth) - clipLeft;
                  int clipTop = y < 0 ? 0 : y;
                  int clipHeight = (frameBottom < viewHeight ? frameBottom : viewHeight) - clipTop;
                  // Each strip rectangle is then cut to the area, the same way as in the
                  // whole-frame case.
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                  }
               }

               // Bottom strip, across the full view width: with viewHeight 320 and shiftY -4, rows
               // 316 to 319.
               int stripTop = viewHeight + shiftY;
               int lowerEdge = y + frame.height;
               if(x + frame.width > 0 && x < viewWidth && lowerEdge > stripTop) {
                  int clipTop = y > stripTop ? y : stripTop;
                  int clipHeight = (lowerEdge < viewHeight ? lowerEdge : viewHeight) - clipTop;
                  int clipLeft = x < 0 ? 0 : x;
                  int frameRight = x + frame.width;
                  int clipWidth = (frameRight < viewWidth ? frameRight : viewWidth) - clipLeft;
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                     return;
                  }
               }
            }
            break;
         }

         // The view moved down and left, or only down: the left strip is columns 0 up to shiftX,
         // and the bottom strip is as above.
         if(shiftX >= 0 && shiftY < 0) {
            int frameBottom = y + frame.height;
            int frameRight = x + frame.width;
            if(frameBottom > 0 && y < viewHeight) {
               // A zero shiftX means no left strip, only the bottom one.
               if(frameRight > 0 && x < shiftX && shiftX != 0) {
                  int clipTop = y < 0 ? 0 : y;
                  int clipHeight = (frameBottom < viewHeight ? frameBottom : viewHeight) - clipTop;
                  int clipLeft = x > 0 ? x : 0;
                  int clipWidth = (frameRight < shiftX ? frameRight : shiftX) - clipLeft;
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                  }
               }

               int stripTop = viewHeight + shiftY;
               int rightEdge = x + frame.width;
               if(x < viewWidth && rightEdge > 0 && y + frame.height > stripTop) {
                  int clipTop = y > stripTop ? y : stripTop;
                  int lowerEdge = y + frame.height;
                  int clipHeight = (lowerEdge < viewHeight ? lowerEdge : viewHeight) - clipTop;
                  int clipLeft = x < 0 ? 0 : x;
                  int clipWidth = (rightEdge < viewWidth ? rightEdge : viewWidth) - clipLeft;
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                     return;
                  }
               }
            }
            break;
         }

         // The view moved right, and up or not at all: there is a right strip as in the first
         // branch, plus a top strip of rows 0 up to shiftY.
         if(shiftX < 0 && shiftY >= 0) {
            int frameBottom;
            if((frameBottom = y + frame.height) > 0 && y < viewHeight) {
               int stripLeft = viewWidth + shiftX;
               if(x + frame.width > stripLeft && x < viewWidth) {
                  int clipLeft = x > stripLeft ? x : stripLeft;
                  int frameRight = x + frame.width;
                  int clipWidth = (frameRight < viewWidth ? frameRight : viewWidth) - clipLeft;
                  int clipTop = y < 0 ? 0 : y;
                  int clipHeight = (frameBottom < viewHeight ? frameBottom : viewHeight) - clipTop;
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                  }
               }

               int rightEdge = x + frame.width;
               // A zero shiftY leaves no top strip.
               if(x < viewWidth && rightEdge > 0 && y < shiftY && shiftY != 0) {
                  int clipLeft = x < 0 ? 0 : x;
                  int clipWidth = (rightEdge < viewWidth ? rightEdge : viewWidth) - clipLeft;
                  int clipTop = y > 0 ? y : 0;
                  int lowerEdge = y + frame.height;
                  int clipHeight = (lowerEdge < shiftY ? lowerEdge : shiftY) - clipTop;
                  if(clipLeft < left) {
                     clipWidth -= left - clipLeft;
                     clipLeft = left;
                  }

                  if(clipTop < top) {
                     clipHeight -= top - clipTop;
                     clipTop = top;
                  }

                  if(clipLeft + clipWidth > right) {
                     clipWidth = right - clipLeft;
                  }

                  if(clipTop + clipHeight > bottom) {
                     clipHeight = bottom - clipTop;
                  }

                  if(clipWidth > 0 && clipHeight > 0) {
                     graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                     graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                     return;
                  }
               }
            }
            break;
         }

         // Remaining case, with both shifts at least zero and not both zero: a left strip of width
         // shiftX and a top strip of height shiftY.
         int frameBottom = y + frame.height;
         int frameRight = x + frame.width;
         if(frameBottom > 0 && y < viewHeight) {
            if(frameRight > 0 && x < shiftX && shiftX != 0) {
               int clipTop = y < 0 ? 0 : y;
               int clipHeight = (frameBottom < viewHeight ? frameBottom : viewHeight) - clipTop;
               int clipLeft = x > 0 ? x : 0;
               int clipWidth = (frameRight < shiftX ? frameRight : shiftX) - clipLeft;
               if(clipLeft < left) {
                  clipWidth -= left - clipLeft;
                  clipLeft = left;
               }

               if(clipTop < top) {
                  clipHeight -= top - clipTop;
                  clipTop = top;
               }

               if(clipLeft + clipWidth > right) {
                  clipWidth = right - clipLeft;
               }

               if(clipTop + clipHeight > bottom) {
                  clipHeight = bottom - clipTop;
               }

               if(clipWidth > 0 && clipHeight > 0) {
                  graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                  graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
               }
            }

            int rightEdge = x + frame.width;
            if(x < viewWidth && rightEdge > 0 && y < shiftY && shiftY != 0) {
               int clipLeft = x < 0 ? 0 : x;
               int clipWidth = (rightEdge < viewWidth ? rightEdge : viewWidth) - clipLeft;
               int clipTop = y > 0 ? y : 0;
               int lowerEdge = y + frame.height;
               int clipHeight = (lowerEdge < shiftY ? lowerEdge : shiftY) - clipTop;
               if(clipLeft < left) {
                  clipWidth -= left - clipLeft;
                  clipLeft = left;
               }

               if(clipTop < top) {
                  clipHeight -= top - clipTop;
                  clipTop = top;
               }

               if(clipLeft + clipWidth > right) {
                  clipWidth = right - clipLeft;
               }

               if(clipTop + clipHeight > bottom) {
                  clipHeight = bottom - clipTop;
               }

               if(clipWidth > 0 && clipHeight > 0) {
                  graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                  graphics.drawImage(frames.image, x - frame.x, y - frame.y, 20);
                  return;
               }
            }
         }
         break;
      }
      case 2: {
         // A clip is drawn only when its position lies no more than half a view width beyond the
         // view on any side, so with viewWidth 240, x must be between -120 and 360.
         int margin = viewWidth >> 1;
         if(x > -margin && x < viewWidth + margin && y > -margin && y < viewHeight + margin) {
            // Two signed offset bytes follow the position and are added with the shift, which in
            // the overlay pass is the view's screen origin.
            int clipX = x + (data[offset++] + shiftX);
            int clipY = y + (data[offset++] + shiftY);
            int length;
            // The name length is read unsigned.
            if((length = data[offset++]) < 0) {
               length += 256;
            }

            currentName = new String(data, offset, length);
            // clipNames is indexed by the layer's clipSet, the same table the layer's
            // clips were loaded from.
            AnimationClip.drawClip(graphics, currentName, clipNames[layer.clipSet], false, clipX, clipY, time, -1L, true, false);
            currentName = null;
         }
         break;
      }
      default:
         break;
      }
   }

   static {
      release();
      layerFrameSets = null;
      refCount = 0;
      // Overlays are drawn by default.
      overlayEnabled = true;
   }
}
