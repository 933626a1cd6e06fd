package rs.lib.gl.ui.layout;

/**
 * How a display container lines up its children in a row: the space between them, where the
 * row sits in a wider container (0 start, 1 centre, 2 end), and whether the container takes the
 * row's size (wrap).
 */
public class ContainerOptions {
    /**
     * All three default to 0, 0 and false: start alignment, no gap, no wrap.
     */
    public int align;
    public float gap;
    public boolean wrap;

    public void setAlign(int align) {
        this.align = align;
    }

    public void setGap(float gap) {
        this.gap = gap;
    }
}
