/*
 * Builds a short, shareable link to a landscape's page with Firebase Dynamic Links. The returned
 * task completes asynchronously with the short link.
 */
package yo.activity

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import yo.landscape.catalog.LandscapeCatalog
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Short links to a landscape's page, to share it.
 */
object DynamicLinkCreator {
    private const val PAGE = "http://landscape.example/l/"
    private const val DOMAIN = "https://landscape.example/s"

    @JvmStatic
    fun createDynamicLink(info: LandscapeInfo): Task<ShortDynamicLink> {
        // A native id loses its native prefix. Any other id is parsed as a URI, and only its last
        // path segment is kept: a URI ending in /abc gives abc.
        val id = if (LandscapeInfo.isNative(info.id)) LandscapeCatalog.stripNativePrefix(info.id) else Uri.parse(info.id).lastPathSegment
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(PAGE + id))
            .setDomainUriPrefix(DOMAIN)
            .buildShortDynamicLink()
    }
}
