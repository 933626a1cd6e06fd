/*
 * Builds two intents for choosing a picture: an open through the document providers, limited to
 * openable items, and a plain pick. Both accept any image MIME type.
 */
package kit.android.ui.util;

import android.content.Intent;

/**
 * Intents that let the user pick a picture.
 */
public final class GalleryIntents {
    private GalleryIntents() {
    }

    public static Intent createOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the results to uris that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    public static Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }
}
