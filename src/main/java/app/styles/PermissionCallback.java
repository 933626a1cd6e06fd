/*
 * Receives the grant results of one permission request, one entry per requested permission.
 */
package app.styles;

public abstract class PermissionCallback {

    /**
     * Delivers the result
     */
    public abstract void onResult(final int[] grantResults);
}
