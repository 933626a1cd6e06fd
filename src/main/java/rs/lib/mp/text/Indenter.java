package rs.lib.mp.text;

/**
 * Puts a prefix before every line of a text, for nested log output.
 */
public final class Indenter {
    public static final Indenter DEFAULT = new Indenter("    ");
    private final String prefix;

    public Indenter(String prefix) {
        this.prefix = prefix;
    }

    public String indent(String text) {
        // Every line gets the prefix, not only the first: "a\nb" gives "    a\n    b".
        return prefix + text.replace("\n", "\n" + prefix);
    }
}
