/*
 * Loads keyframed 2D animation clips from binary resources and draws them through Graphics. Every
 * loaded file is kept in static tables keyed by resource name, with a reference count. Each clip
 * stores element records in one byte array: image frames from a shared image-cache entry, calls
 * that draw another clip recursively through drawClip, and links that borrow an element of a
 * sibling clip from the same file. Positions come from per-element key tables, interpolated
 * linearly at 50 ms per frame. A caller runs loadDump to read the scene file and its list of
 * referenced files, then open to load the files a clip calls and set up its background, then
 * drawClip with the current time; unloadAll and close undo these steps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are created only by readClips, and apart from getDuration every method is static and
 * takes the clip as an argument.
 */
public final class AnimationClip {

  /**
   * Index of the last frame; frames run from 0 to lastFrame, 50 ms each.
   */
  private short                     lastFrame;

  /**
   * Element records and key tables. A record holds its type at byte 0, a big-endian source index
   * at 1-2, the x and y key-search cache at 3 and 4, a big-endian start offset in frames at 5-6,
   * and length-prefixed strings from byte 7.
   */
  private byte                      data[];
  /**
   * Two entries per element, giving the data positions of its x and y key tables; for a link they
   * instead point at the bytes holding a group index and an element index.
   */
  private short                     offsets[];
  /**
   * Per-element rows of frame bits, laid out as readValueAt reads them.
   */
  private byte                      visibility[];
  /**
   * One bit per element choosing whether a called clip is drawn mirrored; read only from version
   * 42 files, otherwise null, and calls then keep the caller's reverse flag.
   */
  private byte                      flags[]            =null;
  /**
   * Offset in data of each element record, in drawing order.
   */
  private short                     elements[];

  /**
   * Every clip read from the same file, shared so that link elements can reach their siblings by
   * index.
   */
  private AnimationClip             group[];

  /**
   * When true, key frames and values take two bytes each; otherwise one signed byte.
   */
  private boolean                   wide;

  /**
   * Time in ms from which animTime is measured; a negative value is replaced at the next
   * drawFrame.
   */
  public int                        elapsed;

  /**
   * Image-cache entry whose frames the image and link elements draw, shared by the whole group.
   */
  private CacheEntry                sheet;
  /**
   * Element whose position is drawn at the reference point; -1 means none.
   */
  private short                     anchorIndex        = -1;
  /**
   * Resource name to a Hashtable of clip name to clip.
   */
  private static Hashtable          clipsByName        = new Hashtable(10);
  /**
   * Resource name to the array of clips it holds, in file order.
   */
  private static Hashtable          groupsByName       = new Hashtable(10);
  /**
   * Resource name to a Byte load count, read as unsigned.
   */
  private static Hashtable          refCounts          = new Hashtable(10);
  /**
   * Referenced clip files from the dump, indexed by a call element's source index.
   */
  private static String             names[]            = {};
  /**
   * Parallel to names; marks the files open loaded, so that unloadAll releases exactly those.
   */
  private static boolean            loaded[]           = {};
  /**
   * Background image drawn behind the top-level clip when that clip has no scene.
   */
  private static Image              overlay;
  /**
   * True while SceneRenderer holds a scene background for the open clip.
   */
  private static boolean            active             = false;
  private static int                viewWidth, viewHeight;
  /**
   * Clip name to background name, read from the dump.
   */
  private static Hashtable          dumpNames          = new Hashtable(5);
  /**
   * Resource name of the loaded dump, or null.
   */
  private static String             currentPath        = null;
  /**
   * Name of the clip last passed to open, used by unloadAll to find its background.
   */
  private static String             currentKey         = "";

  /**
   * Reads the first text element's x key table as strings. The table is a count byte, then per
   * entry a key frame of one or two bytes, which is skipped, and a length-prefixed string. Returns
   * an empty array when there is no text element.
   */
  public static final String[]      getStrings( AnimationClip clip )
  {
    String strings[] = {};
    int textIndex;
    if ( ( textIndex=findTextElement( clip ) ) != -1 )
    {
      int dataOffset = clip.offsets[textIndex+textIndex];
      strings = new String[clip.data[dataOffset++]];
      int s;
      // s is overwritten inside the loop, but the condition recomputes it on each pass.
      for( int i = 0; i < ( s=strings.length ); i++ )
      {
        if ( clip.wide )
        {
          dataOffset += 2;
        }
        else
        {
          dataOffset++;
        }
        s = clip.data[dataOffset++];
        strings[i] = new String( clip.data, dataOffset, s );
        dataOffset += s;
      }
    }
    return strings;
  }

  /**
   * Reads the same table as getStrings, but keeps the key frames scaled by 50 into ms and skips
   * each string; e.g. a key at frame 6 gives 300.
   */
  public static final int[] getInts( AnimationClip clip )
  {
    int ints[] = {};
    int textIndex;
    if ( ( textIndex=findTextElement( clip ) ) != -1 )
    {
      int dataOffset = clip.offsets[textIndex+textIndex];
      ints = new int[clip.data[dataOffset++]];
      int s;
      for( int i = 0; i < ( s=ints.length ); i++ )
      {
        if ( clip.wide )
        {
          ints[i] = ResourceLoader.readShortBigEndian( clip.data, dataOffset );
          dataOffset += 2;
        }
        else
        {
          ints[i] = clip.data[dataOffset];
          dataOffset++;
        }
        ints[i] *= 50;
        // Skips the string's length byte and its bytes.
        dataOffset += (s=clip.data[dataOffset]) + 1;
      }
    }
    return ints;
  }


  /**
   * Returns the element index, not the data offset, of the first type-4 element, or -1.
   */
  private static final int findTextElement( AnimationClip clip )
  {
    int textIndex = -1;
    for( int i = 0; i < clip.elements.length; i++ )
    {
      if ( clip.data[clip.elements[i]] == /*ELEMENT_TEXT*/4 )
      {
        textIndex = i;
        break;
      }
    }
    return textIndex;
  }


  /**
   * Returns the x or y position of the named element at animTime ms, or 0 when no element matches.
   */
  public static final int getValueByName( AnimationClip clip, boolean x, int animTime, String name, boolean dynamicOnly )
  {
    int returnValue = 0;
    int dataOffset;
    if ( ( dataOffset=findElement( clip, name, dynamicOnly ) ) >= 0 )
    {
      returnValue = getValueAt( clip, x, animTime, dataOffset );
    }
    return returnValue;
  }

  /**
   * Returns the index of the first matching element, or -1; the name is the length-prefixed string
   * at record byte 7.
   */
  private static int findElement( AnimationClip clip, String name, boolean dynamicOnly )
  {
    int element = -1;
    for( int i = 0, pos; i < clip.elements.length; i++ )
    {
      pos = clip.elements[i];
      // When dynamicOnly is set only dynamic elements are compared by name; otherwise every element
      // is.
      if ( !dynamicOnly || clip.data[pos] == /*ELEMENT_DYNAMIC*/2 )
      {
        pos += /*INDEX_DATA_POS1*/7;
        String elementName = new String( clip.data, pos + 1, clip.data[pos] );
        if ( elementName.equals( name ) )
        {
          element = i;
          break;
        }
      }
    }
    return element;
  }
  
  /**
   * dataOffset arrives as an element index i and becomes offsets index 2i for x or 2i+1 for y; the
   * x search cache is record byte 3 and y is byte 4. e.g. animTime 130 gives frame 2, subFrame 30.
   */
  private static int getValueAt( AnimationClip clip, boolean x, int animTime, int dataOffset )
  {
    int startPos = clip.elements[dataOffset];
    dataOffset += dataOffset + ( ( !x ) ? 1 : ( /*OFFSET_STARTPOS*/0 ) );
    return interpolate( clip.data, startPos + ( ( x ) ? 3 : 4 ), clip.offsets[dataOffset], animTime / 50, animTime % 50, clip.wide );
  }

  /**
   * Restarts a named clip by clearing its search caches and storing elapsed as its start; an
   * unloaded file or clip name ends in a NullPointerException.
   */
  public static final void setTime( String clipName, String animName, long elapsed )
  {
    setElementTime( (AnimationClip)((Hashtable)clipsByName.get( clipName )).get( animName ), elapsed );
  }

  private static void setGroupTime( String clipName, long elapsed )
  {
    AnimationClip clips[] = (AnimationClip[])groupsByName.get( clipName );
    for( int i = 0; i < clips.length; i++ )
    {
      setElementTime( clips[i], elapsed );
    }
  }

  /**
   * Zeroing bytes 3 and 4 makes the next interpolate search start again at the first key.
   */
  private static void setElementTime( AnimationClip clip, long elapsed )
  {
    for( int i = 0, pos; i < clip.elements.length; i++ )
    {
      clip.data[(pos=clip.elements[i])+3] = 0;
      clip.data[pos+4] = 0;
      clip.elapsed = (int)elapsed;
    }

  }

  /**
   * Draws one frame at animTime and returns true once a non-looping clip has run past its last
   * frame. Element positions are relative to refX/refY, minus the anchor element's position. Only
   * a top-level draw (setTime true) paints the background and interpolates between whole frames;
   * calls recurse through drawClip with setTime false.
   */
  private static boolean drawFrame(final Graphics g,
                               AnimationClip clip,
                               boolean reverse,
                               final int refX,
                               final int refY,
                               final long animTime,
                               final long clockOffset,
                               final boolean loop,
                               final boolean setTime )
  {
    boolean finished = false;
    int frame;
    int clockTime;

    // A top-level draw is never mirrored.
    if ( setTime && reverse )
    {
      reverse = false;
    }

    // A non-negative clockOffset overrides the clip's own start; calls pass their start offset in
    // ms here.
    clockTime = ( clockOffset < 0 ) ? clip.elapsed : (int)clockOffset;

    // On the first draw after a reset the current time becomes the start, so the clip begins at
    // frame 0.
    if ( clip.elapsed < 0 )
    {
      clip.elapsed = (int)animTime;
      if ( clockOffset < 0 )
      {
        clockTime = clip.elapsed;
      }
    }

    frame = (int)animTime - clockTime;
    int frns = frame;
    frame /= 50;

    int subFrame, elementLastFrame;
    // Nested draws snap to whole frames.
    subFrame = (setTime) ? (( frns ) % 50) : 0;

    // Time is in milliseconds with 50 per frame; past the last frame a looping clip wraps over
    // lastFrame+1 frames, while a non-looping one holds the last frame and reports it finished.
    if ( frns > ( clip.lastFrame * 50 ) )
    {  
      // e.g. lastFrame 10 at 600 ms gives frame 12, which wraps to 1.
      if ( loop )
      {
        frame %= ( clip.lastFrame + 1 );
      }
      else
      {
        frame = clip.lastFrame;
        finished = true;
      }
    }

    int anchorPointX = 0, anchorPointY = 0;
    // The anchor is interpolated at the same frame as the elements, so the clip stays pinned to
    // the reference point.
    if ( clip.anchorIndex >= 0 )
    {
      int elementOffset = clip.elements[clip.anchorIndex];
      int offsetIndex = ( clip.anchorIndex << 1 );
      int xoff = clip.offsets[offsetIndex];
      int yoff = clip.offsets[offsetIndex+1] ;

      anchorPointX = interpolate( clip.data, elementOffset+/*OFFSET_STARTPOS*/0+3, xoff, frame, subFrame, clip.wide );
      anchorPointY = interpolate( clip.data, elementOffset+/*OFFSET_STARTPOS*/0+4, yoff, frame, subFrame, clip.wide );

    }

    if ( setTime )
    {
      if ( overlay != null )
      {
        // The overlay shares the elements' origin, so it moves with the anchor.
        g.drawImage( overlay, refX-anchorPointX, refY-anchorPointY, /*TOP|LEFT*/20 );
      }
      else if ( active )
      {
        // For a scene, the anchor is clamped between half the view and the map size minus half the
        // view, then the scroll puts it at the view centre.
        int halfWidth = viewWidth >> 1;
        int halfHeight =viewHeight >> 1;
        anchorPointX = ResourceLoader.clamp( anchorPointX, halfWidth, SceneRenderer.mapWidth-halfWidth );
        anchorPointY = ResourceLoader.clamp( anchorPointY, halfHeight, SceneRenderer.mapHeight-halfHeight );
        SceneRenderer.scrollX = anchorPointX;
        SceneRenderer.scrollX -= halfWidth;
        SceneRenderer.scrollY = anchorPointY;
        SceneRenderer.scrollY -= halfHeight;
        SceneRenderer.paint( g, refX-halfWidth, refY-halfHeight, animTime );
      }
    }

    int bX,bY;
    bY = refY-anchorPointY;

    // When mirrored, the anchor offset is added, so that the flipped drawing keeps its anchor on
    // refX.
    if ( reverse )
    {
      bX = refX+anchorPointX;
    }
    else
    {
      bX = refX-anchorPointX;
    }

    // Only types 1, 3 and 5 are drawn; records of any other type, such as 2 or 4, are skipped.
    for( int i = 0, elementIndex, elementOffset, offsetIndex, xoff, yoff, elementX, elementY, endPos, type; i < clip.elements.length; i++ )
    {
      elementIndex = i;
      elementLastFrame = clip.lastFrame;
      elementOffset = clip.elements[elementIndex];
      byte data[] = clip.data;
      short offsets[] = clip.offsets;
      byte visibility[] = clip.visibility;
      boolean wide;
      AnimationClip linked;
      switch( type = clip.data[elementOffset] )
      {
        case /*ELEMENT_IMAGE*/1:
        case /*ELEMENT_CALL*/3:
          linked = null;
          wide = clip.wide;
        break;
        case /*ELEMENT_LINK*/5:
          // A link takes its visibility, positions, frame count and wide flag from element
          // data[offsets[2i+1]] of group clip data[offsets[2i]].
          offsetIndex = ( elementIndex+elementIndex );
          elementIndex = data[offsets[offsetIndex+1]];
          linked = clip.group[data[offsets[offsetIndex]]];
          wide = linked.wide;
          elementOffset = linked.elements[elementIndex];
          data =  linked.data;
          offsets =  linked.offsets;
          visibility = linked.visibility;
          elementLastFrame = linked.lastFrame;
        break;
        default:
        {
          continue;
        }
      }

      // visibility bitmap: one bit per frame, one row per element
      if ( frame > elementLastFrame || readValueAt( visibility, frame, elementIndex, elementLastFrame ) == 0 )
      {
        continue;
      }

      offsetIndex = ( elementIndex << 1 );
      xoff = offsets[offsetIndex];
      yoff = offsets[offsetIndex+1];
      elementX = interpolate( data, elementOffset+/*OFFSET_STARTPOS*/0+3, xoff, frame, subFrame, wide );
      elementY = interpolate( data, elementOffset+/*OFFSET_STARTPOS*/0+4, yoff, frame, subFrame, wide );

      // Only image entries are mirrored around bX; other entries are shifted, and calls mirror
      // through their own reverse flag.
      if( reverse && data[elementOffset] == /*ELEMENT_IMAGE*/1 )
      {
        elementX = bX - elementX;
      }
      else
      {
        elementX += bX;
      }
      elementY += bY;

      // The source frame always comes from this clip's own record, even for a link.
      frns = 0;
      if( linked == null )
      {
        frns = ( ( data[elementOffset+/*INDEX_SOURCE_POS*/1] & 0xFF ) << 8 ) | ( data[elementOffset+/*INDEX_SOURCE_POS*/1+1] & 0xFF );
      }
      else
      {
        elementOffset = clip.elements[i];
        frns = ( ( clip.data[elementOffset+/*INDEX_SOURCE_POS*/1] & 0xFF ) << 8 ) | ( clip.data[elementOffset+/*INDEX_SOURCE_POS*/1+1] & 0xFF );
      }

      switch( type )
      {
        case ( /*ELEMENT_IMAGE*/1 ):
        {
          if( reverse )
          {
            // A mirrored image is placed by its right edge, so its frame width is subtracted.
            elementX -= clip.sheet.frames[frns].width;
          }
          ImageCache.drawFrame( g, clip.sheet, frns, reverse, elementX, elementY );
        }
        break;
        case ( /*ELEMENT_CALL*/3 ):
        {
          // Record bytes 5-6 hold the call's start offset in frames, converted to ms; offsetIndex
          // is reused to hold it.
          offsetIndex = ( ( ( ( data[endPos=elementOffset+/*INDEX_INDEX_POS*/5] & 0xFF ) << 8 ) | ( data[endPos+1] & 0xFF ) ) * 50 );
          // The source index selects the called file from names.
          String clipName = names[frns];
          if ( clip.flags != null )
          {
            reverse = ( clip.flags[i>>3] & ResourceLoader.bitMask(i%8) ) != 0;
          }
          // Skips the element's own name to reach the called clip's name.
          endPos = elementOffset + /*INDEX_DATA_POS1*/7;
          endPos += data[endPos] + 1;
          // The callee gets the parent's frame time with the start offset as its clock, always
          // loops and paints no background; e.g. parent frame 8 with offset 3 gives 400-150 = 250
          // ms, frame 5.
          drawClip( g, new String( data, endPos + 1, data[endPos] ),
                    clipName, reverse, elementX, elementY, frame*50+subFrame, offsetIndex, true, false );
        }
        break;
        case ( /*ELEMENT_LINK*/5 ):
        {
          if( reverse )
          {
            elementX -= linked.sheet.frames[frns].width;
          }
          ImageCache.drawFrame( g, linked.sheet, frns, reverse, elementX, elementY );
        }
      }
    }
    return finished;

  }
  
  private static final int readValueAt( byte bits[], int frame, int element, int lastFrame )
  {
    // Each element owns a row of ((lastFrame+1)>>3)+1 bytes with one bit per frame; e.g. lastFrame=10 gives
    // rows of 2 bytes, so frame 9 of element 3 is byte 7, bit 1.
    int byteOffset = ( ( ( lastFrame + 1 ) >> 3 ) + 1 ) * element;
    int bitOffset = frame%8;
    byteOffset += (frame>>3);
    return ( bits[byteOffset] & ResourceLoader.bitMask(bitOffset) );
  }

  /**
   * Returns the value of the key table at keys for frame plus subFrame ms. The table is a count
   * byte followed by (frame, value) pairs of one or two bytes each, assumed to be in rising frame
   * order. The scan stops at the first key whose frame is after the target.
   */
  private static final int interpolate( byte[] data, int cachePos, int keys, int frame, int subFrame, boolean wide )
  {
    int wideMulti, previousKey = 0, currentKey = 0;
    wideMulti = (( wide ) ? /*WIDE_MULTI1*/2 : 1);
    int previousDataPos = -1, currentDataPos = -1;
    int start = keys + 1;
    int end = start + ( data[keys] * 2 * wideMulti );
    int first = start;
    int returnValue = 0;

    // with more than 15 keys the search resumes at the key cached in data[cachePos]
    if ( data[keys] > 15 )
    {
      int range = data[cachePos] * 2 * wideMulti;
      int nextVal;
      if ( wide )
      {
        nextVal = ( ( data[start+range] & 0xFF ) << 8 ) | ( data[start+range+1] & 0xFF );
      }
      else
      {
        nextVal = data[start+range];
      }
      
      // the cached key is not after the frame, so the search may begin there
      if ( nextVal <= frame )
      {
        first += range;
      }
    }

    for( int i = first, bin; i < end; i += 2 * wideMulti )
    {
      if ( wide )
      {
        if ( frame < ( bin = ( ( data[i] & 0xFF ) << 8 ) | ( data[i+1] & 0xFF ) ) )
        {
          currentKey = bin;
          currentDataPos = i;
          break;
        }
        else
        {
          previousKey = bin;
        }
      }
      else
      {
        if ( frame < data[i] )
        {
          currentKey = data[i];
          currentDataPos = i;
          break;
        }
        else
        {
          previousKey = data[i];
        }
      }
      previousDataPos = i;
    }

    int keyPos;
    // With no keys the value is 0.
    if ( previousDataPos == -1 && currentDataPos == -1 )
    {
      return 0;
    }
    else if( previousDataPos != -1 && currentDataPos == -1 )
    {
      if ( wide )
      {
        returnValue = ResourceLoader.readShortBigEndian( data, previousDataPos + 2 );
      }
      else
      {
        returnValue = data[previousDataPos + 1];
      }
      keyPos = previousDataPos;
    }
    else if( previousDataPos == -1 && currentDataPos != -1 )
    {
      if ( wide )
      {
        returnValue = ResourceLoader.readShortBigEndian( data, currentDataPos + 2 );
      }
      else
      {
        returnValue = data[currentDataPos + 1];
      }
      keyPos = currentDataPos;
    }
    else
    {
      // Between two keys the value is linear in ms, in fixed point scaled by 1000 and rounded half
      // away from zero. e.g. keys (2,10) and (4,20) at frame 3, subFrame 0: 10*(50000/100)+10000 =
      // 15000, +500, /1000 = 15.
      int x1, x2;
      if ( wide )
      {
        x1 = ResourceLoader.readShortBigEndian( data, previousDataPos + 2 );
        x2 = ResourceLoader.readShortBigEndian( data, currentDataPos + 2 );
      }
      else
      {
        previousKey = data[previousDataPos];
        x1 = data[previousDataPos + 1];
        x2 = data[currentDataPos + 1];
      }

      previousKey *= 50;
      currentKey *= 50;      
      frame *= 50;
      frame += subFrame;
      returnValue = ( x2 - x1 ) * ( ( ( frame - previousKey ) * 1000 ) / ( currentKey - previousKey ) ) + x1 * 1000;
      if ( returnValue >= 0 )
      {
        returnValue += 500;
      }
      else
      {
        returnValue -= 500;
      }
      returnValue /= 1000;
      keyPos = previousDataPos;
    }
    // Stores the index of the key that begins the span, so the next search can resume there.
    if ( data[keys] > 15 )
    {
      data[cachePos] = (byte)( (( keyPos - start )) / ( 2 * wideMulti ) );
    }
    
    return returnValue;
  }

  /**
   * Time in ms at which the last frame begins; drawFrame reports a non-looping clip finished once
   * past it.
   */
  public final int getDuration()
  {
    return this.lastFrame * 50;
  }

  /**
   * Returns null when the file or the clip is not loaded.
   */
  public static final AnimationClip getClip( String clipName, String animName )
  {
    Hashtable table;
    AnimationClip clip = null;
    if ( ( table=(Hashtable)clipsByName.get( clipName ) ) != null )
    {
      clip = (AnimationClip)table.get( animName );
    }
    return clip;
  }

  /**
   * Unlike getClip, this throws when the file is not loaded, and it takes animName before
   * clipName.
   */
  public static final boolean drawClip( final Graphics g,
                             final String animName,
                             final String clipName,
                                   boolean reverse,
                             final int refX,
                             final int refY,
                             final long animTime,
                             final long clockTime,
                             final boolean loop,
                             final boolean setTime )
  {
    Hashtable table =(Hashtable)clipsByName.get( clipName );
    return drawFrame( g, (AnimationClip)table.get( animName), reverse, refX, refY, animTime, clockTime, loop, setTime );
  }

  /**
   * Counts a reference to the clip file and reads the file only on the first one. After reading,
   * every clip in it gets start time -1, so it begins at its first draw.
   */
  public static final void load( final String clipName )
  {
    int  count= getRefCount( clipName ) + 1;
    if( count == 1 )
    {
      DataInputStream dis = ResourceLoader.openResource( clipName );

      try
      {
        int version;
        // checkVersion throws for newer files, and that is caught below like read errors.
        checkVersion( version = ResourceLoader.readIntLittle( dis ) );
        readClips( dis, clipName, version );
        setGroupTime( clipName, -1 );
      }
      catch( Exception e )
      {
        // A clip file that could not be read takes no reference, so a later load tries again.
        count = 0;
      }
      finally
      {
        if( dis != null )
        {
          try
          {
            dis.close();
          }
          catch( IOException ioe )
          {
          }
        }
      }
    }
    // The count is stored even when unchanged, so a failed first load leaves 0.
    refCounts.put( clipName, new Byte( (byte)count ) );
  }

  /**
   * Version 42 is the newest accepted, and readClips reads flags only at version 42.
   */
  private static final void checkVersion( int version )
  {
    if ( version > 42 )
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Reads one file's clip group and registers it under clipName. The header strings name an
   * image-cache set and bitmap; if either is empty, a placeholder entry with no bindings is used
   * and nothing is acquired.
   */
  private static final void readClips( final DataInputStream dis, final String clipName, int version ) throws IOException
  {
    Hashtable table;

    if( ( table=(Hashtable)clipsByName.get( clipName ) ) == null )
    {
      table = new Hashtable( 30 );
    }

    AnimationClip clip = null;
    String bitmapSet = ResourceLoader.readString( dis );
    String bitmap = ResourceLoader.readString( dis );
    CacheEntry aEntry = new CacheEntry( null, new Binding[0], bitmapSet, bitmap );
    // The set is loaded only when the bitmap is not already in the cache, and one reference is
    // acquired either way; release and close drop it.
    if( bitmapSet.length() != 0 && bitmap.length() != 0 )
    {
      if( ( aEntry = ImageCache.find( bitmapSet, bitmap ) ) == null )
      {
        ImageCache.loadGroup( bitmapSet );
        aEntry = ImageCache.find( bitmapSet, bitmap );
      }

      ImageCache.acquire( bitmapSet, bitmap );
    }

    AnimationClip[] group;
    // The count byte is read unsigned, so there are at most 255 clips.
    group = new AnimationClip[dis.readByte() & 0xFF];
    for( int i = 0; i < group.length; i++ )
    {
      clip = group[i] = new AnimationClip();
      clip.group =  group;
      clip.sheet =  aEntry;
      table.put( ResourceLoader.readString( dis ), clip );
      clip.lastFrame     = ResourceLoader.readShortLittle( dis );
      // A signed byte, so 255 in the file gives -1, meaning no anchor.
      clip.anchorIndex = (short)dis.readByte();
      clip.wide        = dis.readByte() != 0;
      clip.data = new byte[ResourceLoader.readIntLittle( dis )];
      ResourceLoader.readFully( clip.data, dis );

      clip.elements  = new short[ResourceLoader.readIntLittle( dis )];
      for( int e = 0; e < clip.elements.length; e++ )
      {
        clip.elements[e] = ResourceLoader.readShortLittle( dis );

      }
      clip.visibility  = new byte[ResourceLoader.readIntLittle( dis )];
      ResourceLoader.readFully( clip.visibility, dis );

      clip.offsets   = new short[ResourceLoader.readIntLittle( dis )];
      for( int c = 0; c < clip.offsets.length; c++ )
      {
        clip.offsets[c] = ResourceLoader.readShortLittle( dis );
      }
      if ( version > 41 )
      {
        clip.flags  = new byte[ResourceLoader.readIntLittle( dis )];
        ResourceLoader.readFully( clip.flags, dis );
      }

    }
    // Both maps are updated only after every clip has been read.
    groupsByName.put( clipName, group );
    clipsByName.put( clipName, table );

  }

  /**
   * Restarts the named clip and each clip named by its call elements, one level deep.
   */
  private static void resetTime( String clipName, String animName, long animTime )
  {
    resetElementTime( (AnimationClip)((Hashtable)clipsByName.get( clipName )).get( animName ), animTime );
  }

  private static void resetElementTime( AnimationClip clip, long elapsed )
  {
    setElementTime( clip, elapsed );
    for( int i = 0, pos, endPos; i < clip.elements.length; i++ )
    {
      pos      = clip.elements[i];
      if ( clip.data[pos] == /*ELEMENT_CALL*/3 )
      {
        // Record bytes 1-2 index names, as in drawFrame.
        String clipName = names[ ResourceLoader.readShortBigEndian( clip.data, pos+/*INDEX_SOURCE_POS*/1 ) ];
        endPos = pos + /*INDEX_DATA_POS1*/7;
        endPos += clip.data[endPos] + 1;
        setTime( clipName, new String( clip.data, endPos + 1, clip.data[endPos] ), elapsed );
        
      }
    }
  }

  /**
   * Makes clipName from the dump current. It releases what the previous open loaded, loads each
   * file the clip's calls reference, restarts the clip and its callees, and sets up its
   * background. Requires a successful loadDump, since currentPath names the clip table.
   */
  public static final void open( String clipName, int width, int height )
  {
    unloadAll();

    AnimationClip clip = getClip( currentPath, clipName );
    active = false;
    // Sized to names, so each referenced file is counted once here however many calls use it.
    loaded = new boolean[names.length];

    for( int i = 0, pos; i < clip.elements.length; i++ )
    {
      pos    = clip.elements[i];
      if ( clip.data[pos] == /*ELEMENT_CALL*/3 )
      {
        byte data[] = clip.data;
        int imageId = ( ( ( data[pos+/*INDEX_SOURCE_POS*/1]&0xFF ) ) << 8 ) |
                ( ( data[pos+/*INDEX_SOURCE_POS*/1+1]&0xFF ) );

        if ( !loaded[imageId] )
        {
          loaded[imageId] = true;
          load( names[imageId] );
        }
      }
    }
    // Must follow the loads, because resetTime looks the called clips up in their files.
    resetTime( currentPath, clipName, -1 );

    // A background name ending in .dmp is a SceneRenderer scene, and any other name is an overlay
    // image; names of four characters or fewer give no background.
    String frameName = ( String )dumpNames.get( clipName );
    currentKey = clipName;

    if ( frameName != null && frameName.length() > 4 )
    {
      String tmp = frameName.substring( frameName.length()-4, frameName.length() );

      if ( tmp.equals( ".dmp" ) )
      {
        try
        {
          // The scene resource is the name with 2 appended.
          SceneRenderer.load( "/" + frameName + "2" );
          SceneRenderer.animate( -1 );
          SceneRenderer.setViewSize( width, height );
          // The view is centred on the dynamic LOCATOR element at time 0, then kept inside the
          // map; e.g. map width 300, view 176 and locator x 250 give 162, reduced to 124.
          int targetX = getValueByName( clip, true, 0, "LOCATOR", true ) - ( width / 2 );
          int targetY = getValueByName( clip, false, 0, "LOCATOR", true ) - ( height / 2 );
          if ( targetX < 0 )
          {
            targetX = 0;
          }
          else if( targetX + width > SceneRenderer.mapWidth )
          {
            targetX = SceneRenderer.mapWidth - width;
          }
          if ( targetY < 0 )
          {
            targetY = 0;
          }
          else if( targetY + height > SceneRenderer.mapHeight )
          {
            targetY = SceneRenderer.mapHeight - height;
          }
          SceneRenderer.setScroll( targetX, targetY );
          viewWidth  = width;
          viewHeight = height;

        }
        catch( IOException e )
        {

        }
        active = true;
      }
      else
      {
        overlay = null;
        overlay = ImageCache.loadImage( frameName );
      }
    }
  }

  /**
   * Drops one reference; at zero it releases the image acquired by readClips and forgets the
   * file's clips. A count already at 0 stays at 0.
   */
  public static final void release( String clipName )
  {
    int count;
    if ( ( count = getRefCount( clipName ) ) > 0 && --count == 0 )
    {
      AnimationClip group[] = (AnimationClip[])groupsByName.get( clipName );
      if ( group.length != 0 )
      {
        ImageCache.release( group[0].sheet.group, group[0].sheet.name );
      }
      clipsByName.remove( clipName );
      groupsByName.remove( clipName );
    }
    refCounts.put( clipName, new Byte( (byte)count ) );
  }

  /**
   * A name never counted reads as 0.
   */
  private static final int getRefCount( String clipName )
  {
    Byte b = (Byte)refCounts.get( clipName );
    return ( b == null) ? (0) : ResourceLoader.unsignedByte( b.byteValue());
  }

  /**
   * Replaces the current dump by closing the old one, then reading its clip group, the
   * background-name table and the referenced file names, each suffixed with '3'. currentPath is
   * set only when all of this was read. An IOException leaves currentPath null, while the version
   * check's IllegalArgumentException propagates after the stream is closed.
   */
  public static final void loadDump( final String dumpPath )
  {
    close();

    DataInputStream dis = ResourceLoader.openResource( dumpPath );

    try
    {
      int version;
      checkVersion( version = ResourceLoader.readIntLittle( dis ) );
      readClips( dis, dumpPath, version );
      dumpNames = null;
      dumpNames = ResourceLoader.readHashtable( dis, new String() );
      names = new String[ResourceLoader.unsignedByte( dis.readByte() )];
      for( int i = 0; i < names.length; i++ )
      {
        names[i] = ResourceLoader.readString( dis ) + '3';
      }
      currentPath = dumpPath;
    }
    catch( IOException ioe )
    {
    }
    finally
    {
      if( dis != null )
      {
        try
        {
          dis.close();
        }
        catch( IOException ioe )
        {
        }
      }
    }
  }

  /**
   * Undoes open by releasing each file it loaded and dropping the background; does nothing when no
   * dump is loaded.
   */
  public static final void unloadAll()
  {
    if ( currentPath == null || currentPath.length() == 0 )
    {
      return;
    }
    for( int i = 0; i < loaded.length; i++ )
    {
      if ( loaded[i] )
      {
        release( names[i] );
      }
    }
    loaded = new boolean[0];

    String frameName = ( String )dumpNames.get( currentKey );
    currentKey = "";

    // Uses the same length test as open.
    if ( frameName != null && frameName.length() >= 5 )
    {
      if ( active )
      {
        SceneRenderer.release();
        active = false;
      }
      overlay = null;
    }
  }

  public static final void close()
  {
    if ( currentPath == null )
    {
      return;
    }
    unloadAll();
    // The dump's own clips were read directly and never reference-counted, so they are removed
    // here instead of through release, and the image that loadDump acquired is released.
    AnimationClip group[] = (AnimationClip[])groupsByName.get( currentPath );
    if ( group.length != 0 )
    {
      ImageCache.release( group[0].sheet.group, group[0].sheet.name );
    }
    clipsByName.remove( currentPath );
    groupsByName.remove( currentPath );
    // After these resets, later close and unloadAll calls return at once.
    currentPath = null;
    names       = new String[0];
    loaded      = new boolean[0];
  }
  
  public static final String getCurrentPath()
  {
    // Never returns null.
    return ( currentPath != null ) ? currentPath : "";
  }
  
}
