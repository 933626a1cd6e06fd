// Stand-in for Firebase Dynamic Links (Google Play services), which can't run here; see README.md.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Made locally and returned as a finished task, whereas Firebase asks its service and
            // completes later.
            return FirebaseDynamicLinks.shorten(domainUriPrefix, link);
        }
    }
}
