/*
 * Runs CommentsViewModel against the local comment server on Robolectric: each test seeds comments
 * through CommentsStub under its own landscape id, loads a view model, and waits with await until
 * callbacks or LiveData reach the awaited state. The tests cover paging, expanding replies,
 * signing in on demand before posting and replying, logout, deleting with a refused second delete,
 * a silent debug log, and opening the thread of a reply with selection and sharing. sent collects
 * what onCommentSent reports for the sign-in tests.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.log.DebugLog;

import yo.host.ui.landscape.organizer.model.LoadState;
import yo.host.ui.landscape.result.LoadResult;
import yo.lib.gl.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class CommentsViewModelTest {
    private Application app;
    private final List<Object[]> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts the server only on the first call; later calls just set the client and URLs
        // again.
        CommentsStub.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times 10 ms apart, about ten seconds, idling the main looper each time
        // so posted work and LiveData updates run on this thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }

    private CommentsViewModel load(String landscapeId, String replyHex) throws InterruptedException {
        CommentsViewModel vm = new CommentsViewModel(app);
        vm.setLandscapeId(LandscapeInfo.NATIVE_PREFIX + landscapeId);
        vm.setPendingReplyId(replyHex);
        vm.loadInitial();
        // Status DEFAULT marks the first load as done.
        await(() -> vm.getStatus().getValue() == LoadState.DEFAULT);
        return vm;
    }

    /** Joins sign-in the way CommentsFragment does, and records what is sent. */
    private CommentsViewModel signedInOnDemand(CommentsViewModel vm) {
        SignInViewModel signIn = new SignInViewModel(app);
        // Needing sign-in starts SignInViewModel, and its success hands the token back, so a send
        // goes through without any screen.
        vm.setOnSignInRequired(() -> { signIn.signIn(); return null; });
        signIn.setOnSignedIn(token -> { vm.onSignInSuccess(token); return null; });
        vm.setOnCommentSent((index, item) -> { sent.add(new Object[]{index, item}); return null; });
        return vm;
    }

    @Test
    public void listsTheNewestCommentsAndPagesToTheRest() throws Exception {
        String token = CommentsStub.signIn("seed@example.com");
        for (int i = 0; i < 55; i++) {
            CommentsStub.post(token, "paged", "root", "c" + i);
        }
        CommentsViewModel vm = load("paged", null);
        List<CommentItem> items = vm.getComments().getValue();
        // Of 55 comments the first page holds 50, newest first, so c54 leads while the total
        // counts all 55.
        assertEquals(50, items.size());
        assertEquals("c54", items.get(0).getMarkdown().toString());
        assertEquals(55, vm.getCommentCount().getTotal());
        List<List<CommentItem>> pages = new ArrayList<>();
        vm.setOnCommentsLoaded(page -> { pages.add(page); return null; });

        // Showing the 50th item, the last loaded, asks for the next page, which brings the
        // remaining 5 and puts c0 last at 54.
        vm.onCommentShown(items.get(49));
        await(() -> !pages.isEmpty());

        assertEquals(5, pages.get(0).size());
        assertEquals(55, vm.getComments().getValue().size());
        assertEquals("c0", vm.getComments().getValue().get(54).getMarkdown().toString());
    }

    @Test
    public void expandsTheRepliesOfAComment() throws Exception {
        String token = CommentsStub.signIn("seed@example.com");
        String root = CommentsStub.post(token, "expand", "root", "root");
        String reply = CommentsStub.post(token, "expand", root, "reply");
        CommentsStub.post(token, "expand", reply, "deeper");
        CommentsViewModel vm = load("expand", null);
        CommentItem item = vm.getComments().getValue().get(0);
        assertTrue(item.hasReplies());
        // Replies are known to exist but are not loaded until loadMore.
        assertTrue(item.getChildren().isEmpty());
        List<LoadResult<List<CommentItem>>> results = new ArrayList<>();

        vm.loadMore(item, result -> { results.add(result); return null; });
        // loadMore reports twice: PROGRESS, then SUCCESS.
        await(() -> results.size() == 2);

        assertEquals(LoadState.PROGRESS, results.get(0).getState());
        assertEquals(LoadState.SUCCESS, results.get(1).getState());
        CommentItem first = item.getChildren().get(0);
        assertEquals("reply", first.getMarkdown().toString());
        assertEquals(2, first.getLevel());
        assertEquals("deeper", first.getChildren().get(0).getMarkdown().toString());
    }

    @Test
    public void signsInThenPostsAndReplies() throws Exception {
        CommentsViewModel vm = signedInOnDemand(load("post", null));
        assertFalse(vm.getSignedIn().getValue());

        // Not signed in yet, the send first runs the sign-in chain, then posts; a top-level
        // comment is reported at index -1.
        vm.sendCommentOrSignIn("hello");
        await(() -> sent.size() == 1);

        CommentItem posted = (CommentItem) sent.get(0)[1];
        assertEquals(-1, sent.get(0)[0]);
        assertEquals("hello", posted.getMarkdown().toString());
        assertSame(posted, vm.getComments().getValue().get(0));
        assertTrue(vm.getSignedIn().getValue());

        vm.replyToComment("and more", posted);
        await(() -> sent.size() == 2);

        // A reply is reported with the index of its parent, here 0.
        assertEquals(0, sent.get(1)[0]);
        assertEquals("and more", posted.getChildren().get(0).getMarkdown().toString());
        // A fresh load shows that the post and its reply were stored on the server.
        CommentItem reloaded = load("post", null).getComments().getValue().get(0);
        assertEquals("hello", reloaded.getMarkdown().toString());
        assertTrue(reloaded.hasReplies());

        vm.logout();
        assertFalse(vm.getSignedIn().getValue());
        // Logout holds for a new view model too.
        assertFalse(load("post", null).getSignedIn().getValue());
    }

    @Test
    public void aDisabledDebugLogWritesNothing() {
        CommentsViewModel vm = new CommentsViewModel(app);
        // Re-enabled in finally so later tests still log.
        DebugLog.instance.setEnabled(false);
        try {
            vm.logout();
        } finally {
            DebugLog.instance.setEnabled(true);
        }
        assertTrue(ShadowLog.getLogsForTag("CommentsRepository").isEmpty());
    }

    @Test
    public void deletesOwnCommentsAndReportsARefusal() throws Exception {
        CommentsStub.post(CommentsStub.signIn("eve@example.com"), "delete", "root", "theirs");
        CommentsViewModel vm = signedInOnDemand(load("delete", null));
        vm.sendCommentOrSignIn("mine");
        await(() -> sent.size() == 1);
        List<String> errors = new ArrayList<>();
        vm.setOnError((message, code) -> { errors.add(message); return null; });
        List<CommentItem> items = vm.getComments().getValue();
        assertEquals(2, vm.getCommentCount().getTotal());

        // Newest first, items[0] is "mine"; its deletion drops the total from 2 to 1.
        vm.deleteComment(items.get(0));
        await(() -> vm.getCommentCount().getTotal() == 1);
        // The remaining comment was posted by the other account, so this delete is refused and
        // reported through onError, and the total stays 1.
        vm.deleteComment(vm.getComments().getValue().get(0));
        await(() -> !errors.isEmpty());

        assertEquals(1, vm.getCommentCount().getTotal());
        List<CommentItem> left = load("delete", null).getComments().getValue();
        assertEquals(1, left.size());
        assertEquals("theirs", left.get(0).getMarkdown().toString());
    }

    @Test
    public void opensTheThreadOfACommentSelectsAndReportsIt() throws Exception {
        String token = CommentsStub.signIn("seed@example.com");
        String root = CommentsStub.post(token, "thread", "root", "root");
        String reply = CommentsStub.post(token, "thread", root, "reply");
        String deeper = CommentsStub.post(token, "thread", reply, "deeper");
        CommentsStub.post(token, "thread", "root", "other");
        List<Object[]> selected = new ArrayList<>();
        CommentsViewModel vm = new CommentsViewModel(app);
        vm.setOnItemSelected((position, item) -> { selected.add(new Object[]{position, item}); return null; });
        vm.setLandscapeId(LandscapeInfo.NATIVE_PREFIX + "thread");
        // A pending reply id makes the load open that comment's thread.
        vm.setPendingReplyId(deeper);

        vm.loadInitial();
        await(() -> !selected.isEmpty());

        // Only the thread's root is listed, so "other" is left out.
        assertEquals(1, vm.getComments().getValue().size());
        assertEquals(root, vm.getComments().getValue().get(0).getCommentHex());
        // Position 2 counts down the thread: root 0, reply 1, deeper 2.
        assertEquals(2, selected.get(0)[0]);
        assertEquals(deeper, ((CommentItem) selected.get(0)[1]).getCommentHex());

        List<String> shared = new ArrayList<>();
        vm.setOnShareRequested((subject, body) -> { shared.add(subject + "|" + body); return null; });
        vm.shareComment(2);
        // Sharing builds the subject "Bad comment" and a body quoting the text and linking the
        // comment's page with its commento- anchor.
        assertTrue(shared.get(0), shared.get(0).startsWith("Bad comment|\"deeper\""));
        assertTrue(shared.get(0), shared.get(0).contains("http://landscape.example/l/thread#commento-" + deeper));
    }
}
