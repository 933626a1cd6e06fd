package rs.lib.mp;

/**
 * An action to run later; a {@link java.lang.Runnable} under the library's own name.
 */
public interface Runnable extends java.lang.Runnable {
}
