/*
 * Turns server Comment lists into CommentItem trees, looking up each comment's commenter by
 * commenterHex and throwing if it is missing. buildTree returns the top-level items of a page, and
 * buildReplies returns the subtree headed by an existing item; buildNewComment makes one item from
 * a create response. Both tree builders use one pass keyed by comment hex: each item goes into
 * itemsByHex, and each non-top item is added to a per-parent list in childrenByParentHex. That
 * same list object is installed as the parent's children, so later siblings appear in the parent
 * without further work. A child that comes before its parent gets no level from it and keeps level
 * 1.
 */
package app.comments;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

import rs.lib.mp.time.TimeUtil;

import yo.comments.api.commento.model.Comment;
import yo.comments.api.commento.model.Commenter;
import yo.comments.api.commento.model.NewCommentResponse;

import app.log.DebugLog;

public final class CommentTreeBuilder {
    /**
     * Bit value 4 of the mask selects rootHex's default of null; the marker is ignored. With mask
     * 4 any passed rootHex is discarded, and with mask 0 it is kept.
     */
    public static List buildTreeDefault(CommentTreeBuilder commentTreeBuilder, List list, Map map, String rootHex, int mask, Object marker) {
        if ((mask & 4) != 0) {
            rootHex = null;
        }
        return commentTreeBuilder.buildTree(list, map, rootHex);
    }

    private Commenter commenter;
    /**
     * Depth limit for buildTree; items whose level exceeds it are dropped. At Integer.MAX_VALUE
     * nothing is dropped.
     */
    private int maxLevel = Integer.MAX_VALUE;

    // Root comments and the one matching rootHex become top-level items; the others are
    // attached to their parent's children, up to maxLevel.
    public final List<CommentItem> buildTree(List<Comment> list, Map<String, Commenter> map, String rootHex) {
        try {
            ArrayList result = new ArrayList();
            HashMap itemsByHex = new HashMap();
            HashMap childrenByParentHex = new HashMap();
            // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, local.
            // The 'Z' is matched as literal text, so the time is read in the formatter's default
            // time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            for (Comment comment : list) {
                Commenter commenter = map.get(comment.getCommenterHex());
                // The first comment with no entry in the map fails the whole call with
                // IllegalStateException; no partial list is returned.
                if (commenter != null) {
                    CommentItem item = new CommentItem();
                    item.setCommenter(commenter);
                    item.setMarkdown(comment.getMarkdown());
                    item.setCommentHex(comment.getCommentHex());
                    item.setRepliesCount(comment.getRepliesCount());
                    item.setModerator(commenter.isModerator());
                    // HTML is used only when markdown is empty; read in compact mode, then trimmed.
                    if (item.getMarkdown().length() == 0) {
                        int length = comment.getHtml().length();
                        if (length > 0) {
                            Spanned spanned = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                            item.setMarkdown(StringsKt.trim(spanned));
                        }
                    }
                    String commentHex = comment.getCommentHex();
                    // Registering before linking lets replies later in the list find this item as
                    // their parent.
                    itemsByHex.put(commentHex, item);
                    // A comment is top-level when the server marks it root, or when its hex equals
                    // rootHex, which lets a subtree's head stand as a root; with rootHex null only
                    // isRoot counts.
                    if (!comment.isRoot() && (rootHex == null || !Objects.equals(comment.getCommentHex(), rootHex))) {
                        item.setParentHex(comment.getParentHex());
                        String parentHex = comment.getParentHex();
                        // The list may already exist, filled by earlier siblings, including ones
                        // that came before the parent itself.
                        ArrayList siblings = (ArrayList) childrenByParentHex.get(parentHex);
                        if (siblings == null) {
                            siblings = new ArrayList();
                        }
                        // If the parent is not seen yet, the child keeps level 1, and the parent
                        // collects this list later when it arrives.
                        CommentItem parentItem = (CommentItem) itemsByHex.get(parentHex);
                        if (parentItem != null) {
                            item.setLevel(parentItem.getLevel() + 1);
                            // Example with maxLevel 3: a parent at level 2 gives its reply level
                            // 3, which is kept; that reply's own reply gets level 4 and is
                            // dropped.
                            if (item.getLevel() <= this.maxLevel) {
                                parentItem.setChildren(siblings);
                            }
                        }
                        // A dropped item still sits in itemsByHex, so its replies find it, get an
                        // even higher level and are dropped as well.
                        if (item.getLevel() <= this.maxLevel) {
                            siblings.add(item);
                            childrenByParentHex.put(parentHex, siblings);
                            // Picks up replies to this item that appeared earlier in the list.
                            ArrayList itemChildren = (ArrayList) childrenByParentHex.get(item.getCommentHex());
                            if (itemChildren != null) {
                                item.setChildren(itemChildren);
                            }
                        } else {
                            DebugLog.instance.log("CommentTreeBuilder", "build: filtering out " + item);
                        }
                    } else {
                        // Only top-level items get a creation time; an empty date leaves createdAt
                        // at 0. An unparsable date throws ParseException, which leaves through
                        // rethrow.
                        if (comment.getCreationDate().length() > 0) {
                            Date parse = dateFormat.parse(comment.getCreationDate());
                            if (parse == null) {
                                parse = new Date(TimeUtil.currentTimeMillis());
                            }
                            item.setCreatedAt(parse.getTime());
                        }
                        // Replies to this root that appeared earlier in the list.
                        ArrayList rootChildren = (ArrayList) childrenByParentHex.get(commentHex);
                        if (rootChildren != null) {
                            item.setChildren(rootChildren);
                        }
                        result.add(item);
                    }
                } else {
                    throw new IllegalStateException("Commenter NOT found");
                }
            }
            return result;
        } catch (Throwable undeclared) {
            // Passes any throwable on unchanged, including the checked ParseException, without
            // declaring it.
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a single item from a create response: the text comes only from the response HTML,
     * stays empty when that HTML is empty, and the time is the local clock. The item keeps level 1
     * and a null parentHex.
     */
    public final CommentItem buildNewComment(Commenter commenter, NewCommentResponse newCommentResponse) {
        CommentItem commentItem = new CommentItem();
        commentItem.setCommenter(commenter);
        commentItem.setCommentHex(newCommentResponse.getCommentHex());
        commentItem.setMarkdown("");
        if (newCommentResponse.getHtml().length() > 0) {
            Spanned spanned = HtmlCompat.fromHtml(newCommentResponse.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
            commentItem.setMarkdown(StringsKt.trim(spanned));
        }
        commentItem.setCreatedAt(TimeUtil.currentTimeMillis());
        return commentItem;
    }

    // The comment matching parent is returned at the parent's level; the others hang below it.
    public final List<CommentItem> buildReplies(CommentItem parent, List<Comment> list, Map<String, Commenter> map) {
        // Unlike buildTree, no depth limit applies here, and no comment is treated as root by its
        // isRoot flag.
        try {
            ArrayList result = new ArrayList();
            HashMap itemsByHex = new HashMap();
            HashMap childrenByParentHex = new HashMap();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            for (Comment comment : list) {
                Commenter commenter = map.get(comment.getCommenterHex());
                if (commenter != null) {
                    CommentItem item = new CommentItem();
                    item.setCommenter(commenter);
                    item.setMarkdown(comment.getMarkdown());
                    item.setCommentHex(comment.getCommentHex());
                    item.setRepliesCount(comment.getRepliesCount());
                    item.setModerator(commenter.isModerator());
                    if (item.getMarkdown().length() == 0) {
                        int length = comment.getHtml().length();
                        if (length > 0) {
                            Spanned spanned = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
                            item.setMarkdown(StringsKt.trim(spanned));
                        }
                    }
                    String commentHex = comment.getCommentHex();
                    itemsByHex.put(commentHex, item);
                    // The comment whose hex matches parent takes over the parent's level and
                    // parentHex so it can stand in the parent's place; if the list holds no such
                    // comment, the result is empty.
                    if (Objects.equals(comment.getCommentHex(), parent.getCommentHex())) {
                        item.setLevel(parent.getLevel());
                        item.setParentHex(parent.getParentHex());
                        if (comment.getCreationDate().length() > 0) {
                            Date parse = dateFormat.parse(comment.getCreationDate());
                            // Only the matching head gets a creation time; other replies keep 0.
                            item.setCreatedAt(parse != null ? parse.getTime() : 0);
                        }
                        ArrayList parentChildren = (ArrayList) childrenByParentHex.get(commentHex);
                        if (parentChildren != null) {
                            item.setChildren(parentChildren);
                        }
                        result.add(item);
                    } else {
                        item.setParentHex(comment.getParentHex());
                        String parentHex = comment.getParentHex();
                        ArrayList siblings = (ArrayList) childrenByParentHex.get(parentHex);
                        if (siblings == null) {
                            siblings = new ArrayList();
                        }
                        // A reply whose parent is not seen yet keeps level 1, as in buildTree.
                        CommentItem parentItem = (CommentItem) itemsByHex.get(parentHex);
                        if (parentItem != null) {
                            item.setLevel(parentItem.getLevel() + 1);
                            parentItem.setChildren(siblings);
                        }
                        siblings.add(item);
                        childrenByParentHex.put(parentHex, siblings);
                        ArrayList itemChildren = (ArrayList) childrenByParentHex.get(item.getCommentHex());
                        if (itemChildren != null) {
                            item.setChildren(itemChildren);
                        }
                    }
                } else {
                    throw new IllegalStateException("Commenter NOT found");
                }
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final Commenter getCommenter() {
        return this.commenter;
    }

    public final void setCommenter(Commenter commenter) {
        this.commenter = commenter;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so any throwable passes through unchanged; the return
        // type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
