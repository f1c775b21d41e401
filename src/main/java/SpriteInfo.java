/**
 * One layer of a SceneRenderer scene. Null and -1 mark fields that have not been set.
 */
public final class SpriteInfo {
    public byte[] entries = null;
    public byte[] entryOffsets = null;
    public byte[] cells = null;
    public byte frameSet = -1;
    public byte clipSet = -1;
    public byte type = -1;
    public int gridStep = -1;
    public short cellWidth = -1;
    public short cellHeight = -1;
}
