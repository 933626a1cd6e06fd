package rs.lib.gl.ui;

import rs.lib.mp.display.Sprite;

/**
 * The base of widgets and stage parts. It lays itself out in doLayout(), once a frame while
 * invalid, or at once on apply(); its width and height are NaN until set. Its content is visible
 * while it is on a stage and visible with all its ancestors, and plays while visible.
 */
public class UiContainer extends Sprite {
    private boolean initialized;
    /**
     * Starts invalid so that the first validate lays out.
     */
    private boolean invalid = true;
    private boolean contentVisible;
    private boolean contentPlay;

    public UiContainer() {
        // NaN marks a size that has not been set.
        width = Float.NaN;
        height = Float.NaN;
    }

    /**
     * Builds the content, once.
     */
    public void init() {
        if (initialized) return;
        initialized = true;
        doInit();
    }

    protected void doInit() {
    }

    @Override
    public void invalidate() {
        invalid = true;
        super.invalidate();
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Lays out now if invalid.
     */
    public void apply() {
        if (!invalid) return;
        // Cleared before doLayout, so a doLayout that calls apply() does not run again. An
        // invalidate() inside doLayout is left for the next pass.
        invalid = false;
        doLayout();
    }

    protected void doLayout() {
    }

    @Override
    public void validate() {
        // Lays itself out before the base validation runs.
        apply();
        super.validate();
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    protected void setContentVisible(boolean value) {
        if (contentVisible == value) return;
        contentVisible = value;
        doContentVisible(value);
        // contentPlay follows contentVisible, and doContentPlay runs only when it changes.
        if (contentPlay != value) {
            contentPlay = value;
            doContentPlay(value);
        }
    }

    public boolean isContentPlay() {
        return contentPlay;
    }

    protected void doContentVisible(boolean value) {
    }

    protected void doContentPlay(boolean value) {
    }

    @Override
    protected void onWorldVisibilityChange() {
        // Off stage counts as hidden.
        setContentVisible(getStage() != null && isWorldVisible());
        super.onWorldVisibilityChange();
    }
}
