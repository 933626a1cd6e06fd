/*
 * Mutable change record that LocationInfo creates on edits and hands to listeners; dirty marks
 * that a setter flagged it.
 */
package yo.lib.mp.model.location.info;

public final class ChangeFlag {
    public boolean dirty;
}
