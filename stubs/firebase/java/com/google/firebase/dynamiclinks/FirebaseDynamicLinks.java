// Stand-in for Firebase Dynamic Links (Google Play services), which can't run here; see README.md.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links: a short link is the domain prefix and a short code made
 * from the long link (the same link gives the same code); the preview link is the short link
 * with "?d=1".
 */
public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    static Task<ShortDynamicLink> shorten(String domainUriPrefix, Uri link) {
        if (domainUriPrefix == null || link == null) {
            return Tasks.forException(new IllegalArgumentException("link and domain prefix are needed"));
        }
        // The code hashes the link; Firebase's server picks the suffix itself.
        String code = Long.toString(link.toString().hashCode() & 0xffffffffL, 36);
        Uri shortLink = Uri.parse(domainUriPrefix.replaceAll("/+$", "") + "/" + code);
        Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
        return Tasks.forResult(new ShortDynamicLink() {
            @Override
            public Uri getShortLink() {
                return shortLink;
            }

            @Override
            public Uri getPreviewLink() {
                return previewLink;
            }
        });
    }
}
