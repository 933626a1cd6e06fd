package app.comments;

/**
 * The landscape's comment count: the total number of root comments, and whether the signed-in
 * commenter is a moderator there.
 */
public final class CommentCount {
    /**
     * Until the setters run, total reads 0 and moderator reads false, so a fresh count shows no
     * comments and no moderator rights.
     */
    private boolean moderator;
    private int total;

    public final int getTotal() {
        return this.total;
    }

    public final boolean isModerator() {
        return this.moderator;
    }

    public final void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public final void setTotal(int total) {
        this.total = total;
    }
}
