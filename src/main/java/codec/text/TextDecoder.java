package codec.text;

import java.io.IOException;

/**
 * The decoder of the app's hidden strings. It decodes nothing: the hidden strings stay hidden,
 * and every call fails.
 */
public final class TextDecoder {
    private TextDecoder() {
    }

    public static byte[] decode(String text) throws IOException {
        // Every call throws, so every caller takes its IOException path.
        throw new IOException("Not decoded");
    }
}
