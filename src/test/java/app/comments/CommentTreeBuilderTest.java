/*
 * Feeds CommentTreeBuilder flat comment lists and checks the tree it builds: replies under their
 * parents whatever the list order, levels counted from 1 at the roots, commenters and moderator
 * flags from the map, text from the HTML, and a failure when a commenter is missing.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.comments.api.commento.model.Comment;
import yo.comments.api.commento.model.Commenter;

@RunWith(RobolectricTestRunner.class)
public class CommentTreeBuilderTest {
    /**
     * Ann's entry carries the flag that makes her comments report isModerator; Bob's does not.
     */
    private static final Map<String, Commenter> COMMENTERS = Map.of("ann", new Commenter("Ann", true), "bob", new Commenter("Bob"));

    private static Comment comment(String hex, String parentHex, String commenterHex, String markdown) {
        // The HTML wraps the hex, so each item's text is predictable, and the root flag is true
        // only when the parent is "root"; Comment takes the commenter before the parent, unlike
        // this helper.
        return new Comment(hex, commenterHex, parentHex, markdown, "<p> " + hex + " html </p>", "2020-01-02T03:04:05.678Z", 0, "root".equals(parentHex));
    }

    @Test
    public void buildsRootsWithTheirRepliesUnderTheirParents() {
        // a reply listed before its parent still lands under it
        List<Comment> list = Arrays.asList(
                comment("b1", "a", "bob", "to a, early"),
                comment("a", "root", "ann", "first"),
                comment("a1", "a", "bob", "to a"),
                comment("a11", "a1", "ann", ""),
                comment("z", "root", "bob", "second"));

        List<CommentItem> roots = new CommentTreeBuilder().buildTree(list, COMMENTERS, null);

        assertEquals(2, roots.size());
        CommentItem a = roots.get(0);
        assertEquals("a", a.getCommentHex());
        assertTrue(a.isModerator());
        // Children keep list order, so b1, listed even before a, still comes first.
        assertEquals(Arrays.asList("b1", "a1"), Arrays.asList(a.getChildren().get(0).getCommentHex(), a.getChildren().get(1).getCommentHex()));
        CommentItem a1 = a.getChildren().get(1);
        assertEquals(2, a1.getLevel());
        CommentItem a11 = a1.getChildren().get(0);
        assertEquals(3, a11.getLevel());
        assertEquals("a1", a11.getParentHex());
        // a11 has empty markdown, yet its text is "a11 html": the tags and edge spaces of the HTML
        // are gone.
        assertEquals("a11 html", a11.getMarkdown().toString());
        assertEquals("z", roots.get(1).getCommentHex());
        assertEquals("Bob", roots.get(1).getCommenter().getName());
    }

    @Test
    public void repliesOfAnExpandedCommentHangBelowItsLevel() {
        CommentItem parent = new CommentItem();
        parent.setCommentHex("a1");
        parent.setLevel(2);
        parent.setParentHex("a");
        List<Comment> list = Arrays.asList(comment("a1", "a", "bob", "to a"), comment("a11", "a1", "ann", "deeper"));

        List<CommentItem> result = new CommentTreeBuilder().buildReplies(parent, list, COMMENTERS);

        assertEquals(1, result.size());
        // The list repeats a1 itself, so the result is a1 at its given level 2 and parent "a",
        // with a11 one level deeper at 3.
        assertEquals(2, result.get(0).getLevel());
        assertEquals("a", result.get(0).getParentHex());
        assertEquals(3, result.get(0).getChildren().get(0).getLevel());
    }

    @Test
    public void repliesReadTheServersDatesWhateverTheDevicesLocale() {
        CommentItem parent = new CommentItem();
        parent.setCommentHex("a");
        List<Comment> list = Arrays.asList(comment("a", "root", "ann", "first"));
        long createdAt = new CommentTreeBuilder().buildTree(list, COMMENTERS, null).get(0).getCreatedAt();
        Locale locale = Locale.getDefault();
        // th-TH uses the Buddhist calendar by default, so parsing that followed the default locale
        // would shift the year.
        Locale.setDefault(new Locale("th", "TH"));
        try {
            assertEquals(createdAt, new CommentTreeBuilder().buildReplies(parent, list, COMMENTERS).get(0).getCreatedAt());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCommentWithoutItsCommenterFailsTheBuild() {
        List<Comment> list = Arrays.asList(comment("a", "root", "nobody", "x"));
        // "nobody" is not a key of COMMENTERS.
        assertThrows(IllegalStateException.class, () -> new CommentTreeBuilder().buildTree(list, COMMENTERS, null));
    }
}
