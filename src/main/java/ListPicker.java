/*
 * Draws a horizontal selector that shows one string from a list between two arrow sprites, and
 * slides the old string out and the new one in over 400 ms when step changes the choice. step
 * records the previous index, the direction and a start time, and paint reads them on each frame
 * to work out the slide offset, ending the slide once 400 ms have passed. The sprite sheet and the
 * layout sizes are static, so loadResources must run before any constructor, and all instances
 * share the widths computed by the last one constructed.
 */
import javax.microedition.lcdui.Graphics;

public final class ListPicker {
    private String[] items;
    private int[] values;
    private int selected;
    private int previous;
    private TextRenderer textRenderer;
    private int textY;
    private int scrollStart;
    private boolean reverse;
    public int type;
    private static CacheEntry sprites;
    private static int viewWidth;
    private static int slotWidth;
    private static int centerY;

    public ListPicker(int type, String[] strings, int[] keys, int maxWidth, TextRenderer text) {
        items = new String[strings.length];
        System.arraycopy(strings, 0, items, 0, strings.length);
        values = new int[keys.length];
        System.arraycopy(keys, 0, values, 0, keys.length);
        this.type = type;
        viewWidth = maxWidth;
        // Takes the usable width less a 15-pixel margin and one end cap on each side, rounds it
        // down to whole middle tiles, then adds the two caps back; with maxWidth 200, cap width 10
        // and tile width 8 this gives (150/8)*8+20 = 164.
        slotWidth = (maxWidth - ((15 + sprites.frames[79].width) << 1)) / sprites.frames[81].width * sprites.frames[81].width + (sprites.frames[79].width << 1);
        textRenderer = text;
        centerY = sprites.frames[81].height >> 1;
        // Top offset that centers one text line in the row: half of row height minus line height.
        textY = sprites.frames[81].height;
        textY -= textRenderer.lineHeight;
        textY >>= 1;
        // -1 means no slide is running.
        scrollStart = -1;
    }

    public final void paint(Graphics g, int x, int y, int time) {
        int startX = x = (x + (viewWidth - slotWidth)) >> 1;
        int offset = (3 * viewWidth) >> 1;
        int scroll = 0;
        int i = selected;
        // Once 400 ms have passed the slide is over, and the selected item is drawn at rest.
        if(scrollStart >= 0 && time - scrollStart > 400) {
            scrollStart = -1;
        }
        if(scrollStart >= 0) {
            // scroll runs from 0 to twice offset over the slide; with viewWidth 200 at 300 ms it
            // is 600*75% = 450, past offset 300, so the new item is drawn 150 pixels from home and
            // still moving in, while in the first half the previous item moves out instead;
            // forward steps set reverse, so dir is -1.
            scroll = MathUtil.mulPercent(offset << 1, MathUtil.ratioPercent(time - scrollStart, 400));
            int dir = reverse ? -1 : 1;
            if(scroll > offset) {
                x += ((scroll - (offset << 1)) * dir);
            } else {
                x += (scroll * dir);
                i = previous;
            }
        }
        int row = y;
        for(int bx = sprites.frames[79].width; bx <= slotWidth - sprites.frames[79].width; bx += sprites.frames[81].width) {
            ImageCache.drawFrame(g, sprites, 81, false, startX + bx, row, startX + sprites.frames[79].width, row, slotWidth - (sprites.frames[79].width << 1), sprites.frames[79].height);
        }
        ImageCache.drawFrame(g, sprites, 79, false, startX, row);
        ImageCache.drawFrame(g, sprites, 79, true, startX + slotWidth - sprites.frames[79].width, row);
        if(scrollStart < 0) {
            // Arrows are hidden while a slide runs.
            ImageCache.drawFrame(g, sprites, 16, false, startX + 20, row + centerY - (sprites.frames[16].height >> 1) - 1);
            ImageCache.drawFrame(g, sprites, 16, true, (startX + slotWidth) - 20 - sprites.frames[16].width, row + centerY - (sprites.frames[16].height >> 1) - 1);
        }
        // + binds tighter than <<, so this is slotWidth minus 2*(21 + arrow width), the text width
        // between the arrows.
        int w = (slotWidth - (1 + 20 + sprites.frames[16].width << 1));
        int px = x + 1 + 20 + sprites.frames[16].width;
        if(scrollStart >= 0) {
            // During a slide the shifted text is clipped to the area between the caps, then the
            // earlier clip is restored.
            Binding old = ImageCache.getClip();
            ImageCache.setClip(startX + sprites.frames[79].width, y, slotWidth - sprites.frames[79].width - sprites.frames[79].width, sprites.frames[81].height);
            textRenderer.drawString(g, px, y + textY + 2 - 3, items[i]);
            ImageCache.setClip(old);
        } else {
            textRenderer.drawInBox(g, items[i], time, 20, true, true, px, y + textY + 2 - 3, w, textRenderer.lineHeight);
        }
    }

    public final int step(boolean fwd, int time) {
        // A step that arrives mid-slide changes nothing and just returns the current value.
        if(scrollStart < 0) {
            previous = selected;
            // Indexes wrap at both ends: with three items, forward from 2 goes to 0 and back from
            // 0 goes to 2.
            if(fwd && ++selected == items.length) {
                selected = 0;
            }
            if(!fwd && --selected < 0) {
                selected = items.length - 1;
            }
            scrollStart = time;
            reverse = fwd;
        }
        return values[selected];
    }

    public final int getValue() {
        return values[selected];
    }

    public static int getRowHeight() {
        return sprites.frames[81].height;
    }

    public static final void loadResources() {
        if(sprites == null) {
            sprites = ImageCache.getOrLoad("interface.obj", "interface.png");
            ImageCache.acquire(sprites);
        }
    }

    public static final void releaseResources() {
        if(sprites != null) {
            ImageCache.release(sprites);
            sprites = null;
        }
    }
}
