package app.comments;

/**
 * Per-node display state: whether the node is collapsed and its depth in the tree.
 */
public final class TreeNodeState {
    private boolean collapsed;
    private int depth;

    public final int getDepth() {
        return this.depth;
    }

    public final boolean isCollapsed() {
        return this.collapsed;
    }

    public final boolean getCollapsed() {
        return this.collapsed;
    }

    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }
}
