/*
 * Visibility, inflation and post-layout helpers. setVisible and showOrHide hide with GONE, so the
 * view gives up its space. isVisible counts INVISIBLE as hidden too.
 */
package lib.android.ui.util.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

/**
 * View visibility and layout helpers.
 */
object ViewUtil {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun showOrHide(view: View, show: Boolean) = setVisible(view, show)

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /**
     * Runs the block once, after the view's next layout.
     */
    @JvmStatic
    fun doAfterLayout(view: View, block: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the block run once, even if more layouts
                // follow.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                block()
            }
        })
        // Requesting a layout makes a pass happen, so the listener fires even if nothing else
        // changes.
        view.requestLayout()
    }
}
