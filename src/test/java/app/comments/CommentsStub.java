/*
 * Launches a local comment server process at most once per JVM, reads its port from its first
 * output line, and points the app's comments API and Google token URLs at it through system
 * properties. call sends a GET, form POST or JSON POST and answers the body; field picks a string
 * value out of it; signIn and post chain these calls to make a signed-in commenter and seed
 * comments.
 */
package app.comments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import rs.lib.mp.net.HttpClientHolder;

/**
 * Starts the comment server stand-in (stubs/comments) once, points the app at it, and seeds
 * comments through its API.
 */
public final class CommentsStub {
    private static String base;

    private CommentsStub() {
    }

    public static synchronized void start() throws IOException {
        HttpClientHolder.client = new OkHttpClient();
        if (base == null) {
            // Runs the server's source file with the java launcher of the JVM running the tests,
            // its error output merged into the stream read below.
            Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/comments/CommentsServer.java", "0", "mod@example.com").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            base = "http://127.0.0.1:" + line.substring("listening on ".length());
        }
        System.setProperty("comments.apiUrl", base + "/api/");
        System.setProperty("google.tokenUrl", base + "/google/");
    }

    private static String call(String path, String form, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(base + path);
        // A form wins over JSON; with neither the request stays a GET.
        if (form != null) {
            request.post(RequestBody.create(form, MediaType.get("application/x-www-form-urlencoded")));
        } else if (json != null) {
            request.post(RequestBody.create(json, MediaType.get("application/json")));
        }
        try (okhttp3.Response response = HttpClientHolder.client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private static String field(String json, String name) {
        // The value starts name.length() + 4 characters after the match, past both quotes, the
        // colon and the opening quote, and ends at the next quote.
        int start = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(start, json.indexOf('"', start));
    }

    /** A commenter token signed in as the account, made the way the app does it. */
    static String signIn(String account) throws IOException {
        String token = field(call("/api/commenter/token/new", null, null), "commenterToken");
        String code = "4/" + Base64.getUrlEncoder().withoutPadding().encodeToString(account.getBytes()) + ".x";
        String access = field(call("/google/token", "code=" + code + "&redirect_uri=&grant_type=authorization_code", null), "access_token");
        // The callback's answer is not read; the token it names is what the caller gets back.
        call("/api/oauth/skyapp/callback?commenterToken=" + token + "&googleAccessToken=" + access, null, null);
        return token;
    }

    /** Posts a comment on the landscape's page and answers its hex. */
    static String post(String token, String landscapeId, String parentHex, String text) throws IOException {
        return field(call("/api/comment/new", null, "{\"commenterToken\":\"" + token + "\",\"domain\":\"landscape.example\",\"path\":\"/l/"
                + landscapeId + "\",\"parentHex\":\"" + parentHex + "\",\"markdown\":\"" + text + "\"}"), "commentHex");
    }
}
