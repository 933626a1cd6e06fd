// Stand-in for Firebase Dynamic Links (Google Play services), which can't run here; see README.md.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Lacks Firebase's getWarnings().
 */
public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
