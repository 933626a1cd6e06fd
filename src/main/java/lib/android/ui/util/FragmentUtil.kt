package lib.android.ui.util

import androidx.fragment.app.FragmentManager

object FragmentUtil {
    /**
     * Removes the fragment with the tag, if there is one, at once.
     */
    @JvmStatic
    fun removeFragment(manager: FragmentManager, tag: String) {
        // No fragment with the tag means nothing to do.
        val fragment = manager.findFragmentByTag(tag) ?: return
        // commitNow removes it before returning.
        manager.beginTransaction().remove(fragment).commitNow()
    }
}
