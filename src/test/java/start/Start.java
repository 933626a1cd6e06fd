package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;

import app.location.server.YoServer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import stubs.server.StubServer;

/**
 * The README's start command. It plays the device's part and no more: it starts the stand-in
 * servers on this machine (location, weather and app data; comments with sign-in's token
 * endpoint), points the app's settings at them and runs {@link StartScreen} under Robolectric,
 * which creates the Application from the manifest and launches the main activity.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        // Port 0 takes any free port; getPort() reports the one bound.
        StubServer server = StubServer.start(0, Path.of("stubs/server/cities.json"));
        System.setProperty(YoServer.SETTING, "127.0.0.1:" + server.getPort());
        // Runs the comments server as a single-file source program on this same JDK, also on port
        // 0. Stderr is merged so the first line read is its output.
        Process comments = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/comments/CommentsServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, "listening on <port>", which is then cut
        // down to the port.
        String line = new BufferedReader(new InputStreamReader(comments.getInputStream())).readLine();
        String base = "http://127.0.0.1:" + line.substring("listening on ".length());
        System.setProperty("comments.apiUrl", base + "/api/");
        System.setProperty("google.tokenUrl", base + "/google/");

        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Both servers stop before exit; the exit code is 1 if any failure occurred.
        comments.destroy();
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
