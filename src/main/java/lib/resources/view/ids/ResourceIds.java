/*
 * Holds four integer resource identifiers as compile-time constants for use by other code.
 */
package lib.resources.view.ids;

public final class ResourceIds {
    public static final int idFirst = 2131362013;
    public static final int idSecond = 2131362781;
    public static final int idThird = 2131362783;
    public static final int idFourth = 2131362791;
}
