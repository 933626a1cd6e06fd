/*
 * Drives the sign-in view model against a stub, then checks through CommentoWebClient that the
 * token it reported is accepted. The view model reports progress and the signed-in token through
 * callbacks, which the test collects into lists while pumping the main looper. A second test
 * expects an unknown code and a forged token to give null or false rather than a signed-in
 * commenter.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.comments.api.CommentoWebClient;
import app.comments.google.GoogleWebClient;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        // Each test relies on the stub being up before any request is made.
        CommentsStub.start();
    }

    @Test
    public void googleCodeBecomesATokenThatSignsTheCommenterIn() throws Exception {
        SignInViewModel signIn = new SignInViewModel(RuntimeEnvironment.getApplication());
        List<Boolean> progress = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        signIn.setOnProgress(p -> { progress.add(p); return null; });
        signIn.setOnSignedIn(t -> { tokens.add(t); return null; });

        signIn.signIn();
        // Polls up to 500 times, 10 ms apart, about five seconds in all, idling the main looper
        // each time so that callbacks posted to it run; it stops as soon as a token arrives.
        for (int i = 0; i < 500 && tokens.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Progress must be reported exactly twice: on, then off.
        assertEquals(List.of(true, false), progress);
        CommentoWebClient api = new CommentoWebClient();
        // A fresh commenter token is needed first; authenticate then binds the signed-in token to
        // it.
        String commenterToken = api.requestNewToken().getCommenterToken();
        assertTrue(api.authenticate(commenterToken, tokens.get(0)));
        assertEquals("user", api.getSelf(commenterToken).getCommenter().getName());
    }

    @Test
    public void refusedCodesAndTokensSignNobodyIn() {
        // An unknown code exchanges to null rather than throwing.
        assertNull(new GoogleWebClient().exchangeCode("id", "secret", "not-a-code"));
        CommentoWebClient api = new CommentoWebClient();
        String commenterToken = api.requestNewToken().getCommenterToken();
        assertNotNull(commenterToken);
        assertFalse(api.authenticate(commenterToken, "ya29.forged"));
        // A commenter token that failed to authenticate gets no self record.
        assertNull(api.getSelf(commenterToken));
    }
}
