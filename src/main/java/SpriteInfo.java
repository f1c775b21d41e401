/**
 * Null and -1 mark fields that have not been set.
 */
public final class SpriteInfo {
    public byte[] pixels = null;
    public byte[] palette = null;
    public byte[] alpha = null;
    public byte pixelFormat = -1;
    public byte paletteFormat = -1;
    public byte alphaFormat = -1;
    public int colorKey = -1;
    public short frameWidth = -1;
    public short frameHeight = -1;
}
