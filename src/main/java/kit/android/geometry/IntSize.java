/*
 * An immutable pair of int width and height; neither value is checked.
 */
package kit.android.geometry;

public final class IntSize {
    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
