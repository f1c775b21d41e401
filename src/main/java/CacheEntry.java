import javax.microedition.lcdui.Image;

/**
 * One image of an ImageCache group: the image (null while no reference holds it) and its frame
 * bindings by frame index.
 */
public final class CacheEntry {
	public Image image;
	/**
	 * Indexed by frame number; each Binding is that frame's area within image.
	 */
	public Binding[] frames;
	public String group;
	public String name;

	public CacheEntry(Image image, Binding[] frames, String group, String name) {
		this.image = image;
		this.frames = frames;
		this.group = group;
		this.name = name;
	}
}
