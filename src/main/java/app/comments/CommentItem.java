/*
 * Holds one node of a comment tree: the commenter, the comment's id hex and its parent's hex, a
 * nesting level, the text, the server's reply count, a moderator flag, a creation time and a list
 * of child items. The tree builder fills these through the setters and links nodes by sharing
 * child lists between items. addChild grows that list in place when it is mutable and otherwise
 * swaps in a mutable copy.
 */
package app.comments;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.TypeIntrinsics;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import yo.comments.api.commento.model.Commenter;

public final class CommentItem {
    public static final CommentItemCompanion companion = new CommentItemCompanion(null);
    private long createdAt;
    /**
     * Starts as Kotlin's read-only empty list, which TypeIntrinsics does not count as mutable, so
     * the first addChild copies it instead of adding to it.
     */
    private List<CommentItem> children = CollectionsKt.emptyList();
    /**
     * Default commenter; the tree builder always replaces it through setCommenter.
     */
    private Commenter commenter = new Commenter("Vasja Pupkin");
    private String commentHex = "";
    /**
     * Top-level items keep 1; the builder gives each child its parent's level plus one, so a reply
     * to a top-level comment gets 2.
     */
    private int level = 1;
    private CharSequence markdown = "";
    private boolean moderator;
    /**
     * Stays null for items the builder treats as top-level.
     */
    private String parentHex;
    private int repliesCount;

    public static final class CommentItemCompanion {
        private CommentItemCompanion() {
        }

        /**
         * Ignores the marker and delegates to the private constructor; the static companion field
         * is built through it with null.
         */
        public CommentItemCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Appends in place when the list is mutable; otherwise replaces it with a new list holding
     * the existing children and the new child.
     */
    public final void addChild(CommentItem commentItem) {
        List<CommentItem> list = this.children;
        // A list installed by setChildren, such as the builder's shared ArrayList, is appended to
        // directly, so every other holder of that list sees the new child as well.
        if (TypeIntrinsics.isMutableList(list)) {
            list.add(commentItem);
            return;
        }
        ArrayList<CommentItem> newChildren = new ArrayList<>(this.children);
        newChildren.add(commentItem);
        this.children = newChildren;
    }

    public final Commenter getCommenter() {
        return this.commenter;
    }

    public final List<CommentItem> getChildren() {
        return this.children;
    }

    public final boolean hasReplies() {
        // Reads the server's count, not the children list, so an item whose replies are not loaded
        // yet still reports true.
        return this.repliesCount > 0;
    }

    public final String getCommentHex() {
        return this.commentHex;
    }

    public final int getLevel() {
        return this.level;
    }

    public final CharSequence getMarkdown() {
        return this.markdown;
    }

    public final String getParentHex() {
        return this.parentHex;
    }

    @Override
    public int hashCode() {
        // Only commentHex, commenter and markdown feed the hash; level, children, time and flags
        // do not change it.
        return new HashCodeBuilder().append(this.commentHex).append(this.commenter).append(this.markdown).build();
    }

    public final boolean isModerator() {
        return this.moderator;
    }

    public final void setCommenter(Commenter commenter) {
        this.commenter = commenter;
    }

    public final void setChildren(List<CommentItem> children) {
        this.children = children;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final void setCommentHex(String commentHex) {
        this.commentHex = commentHex;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setMarkdown(CharSequence markdown) {
        this.markdown = markdown;
    }

    public final void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public final void setParentHex(String parentHex) {
        this.parentHex = parentHex;
    }

    public final int getRepliesCount() {
        return this.repliesCount;
    }

    public final void setRepliesCount(int repliesCount) {
        this.repliesCount = repliesCount;
    }

    @Override
    public String toString() {
        // The builder logs dropped items with this text.
        return "lvl=" + this.level + ", msg=" + this.markdown;
    }
}
