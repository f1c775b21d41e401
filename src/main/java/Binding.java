/**
 * A rectangle: a frame's place in its image, or an area of the screen.
 */
public final class Binding {
	/**
	 * Public and mutable; x and y are the top left corner, and callers change them in place.
	 */
	public int x, y, width, height;

	public Binding(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
