/*
 * Holds a rectangle as a top left corner plus a size, with the right and bottom edges derived as x
 * + width and y + height. contains counts the left and top edges as inside and the right and
 * bottom edges as outside, and intersect returns a new rectangle without changing either operand.
 */
package rs.lib.mp.display;

/**
 * An axis-aligned rectangle: x and y of its top left corner, width and height.
 */
public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getLeft() {
        return x;
    }

    public float getTop() {
        return y;
    }

    public float getRight() {
        return x + width;
    }

    public float getBottom() {
        return y + height;
    }

    /**
     * For [0, 0, 10, 10], (0, 0) is inside but (10, 5) is not, so two rectangles sharing an edge
     * never both contain a point on it.
     */
    public boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * Copies the four fields, so later changes to r do not reach this rectangle.
     */
    public void copyFrom(Rectangle r) {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }

    /**
     * The overlap of the two rectangles; empty (zero size) when they do not overlap.
     */
    public Rectangle intersect(Rectangle r) {
        float left = Math.max(x, r.x);
        float top = Math.max(y, r.y);
        float right = Math.min(getRight(), r.getRight());
        float bottom = Math.min(getBottom(), r.getBottom());
        // Touching or disjoint rectangles give an empty result at the clamped corner: [0, 0, 10,
        // 10] and [10, 0, 5, 5] give left 10 and right 10, so [10, 0, 0, 0].
        if (right <= left || bottom <= top) {
            return new Rectangle(left, top, 0, 0);
        }
        return new Rectangle(left, top, right - left, bottom - top);
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
