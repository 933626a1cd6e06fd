/*
 * Shows a popup menu of four location actions (change, delete, properties, set as home) with
 * forced icons, and reports the clicked action's position through selections. The caller passes
 * the positions to keep visible; show inflates the menu, hides the other entries and keeps the
 * popup helper in popup. On dismissal, shown, popup and every selections listener are cleared, so
 * listeners must be attached again before each show.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.app.R

class LocationPopupMenu {
    /**
     * Helper for the popup now on screen; null when none is showing.
     */
    private var popup: MenuPopupHelper? = null
    private var shown = false
    /**
     * Carries the menu position of the clicked entry, for example 3 when "Set as Home" is tapped.
     */
    val selections = Signal<Int>()

    // Maps a menu item id to the item's index in the menu
    private fun itemIndex(itemId: Int): Int {
        // Positions follow the menu order used in show, where properties comes before make_home.
        return when(itemId) {
            R.id.change -> 0
            R.id.delete -> 1
            R.id.make_home -> 3
            R.id.properties -> 2
            else -> throw IllegalArgumentException("Invalid arg $itemId")
        }
    }

    fun dispose() {
        selections.removeAll()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, itemIds: List<Int>) {
        // Any earlier popup is closed first, so the check below throws only if shown is still set
        // after that.
        popup?.dismiss()

        if (shown) throw IllegalStateException("Already shown")

        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.location_item_menu)

        val menu = popupMenu.menu

        // Entries are taken by position and entry n stays visible only if n is in itemIds; for
        // example, [0, 3] leaves just Change and Set as Home.
        val changeItem = menu.getItem(0)
        changeItem.title = Localization.translate("Change")
        changeItem.isVisible = 0 in itemIds
        changeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_search_grey_24dp)

        val deleteItem = menu.getItem(1)
        deleteItem.title = Localization.translate("Delete")
        deleteItem.isVisible = 1 in itemIds
        deleteItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24)

        val propertiesItem = menu.getItem(2)
        propertiesItem.title = Localization.translate("Properties")
        propertiesItem.isVisible = 2 in itemIds
        propertiesItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_edit_grey_24dp)

        val makeHomeItem = menu.getItem(3)
        makeHomeItem.title = Localization.translate("Set as Home")
        makeHomeItem.isVisible = 3 in itemIds
        makeHomeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_home_grey600_24dp)

        popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                selections.dispatch(itemIndex(item.itemId))
                return true
            }
        })
        val wrapper = MenuPopupHelper(activity, popupMenu.menu as MenuBuilder, anchor)
        // The popup hides item icons unless this is set.
        wrapper.setForceShowIcon(true)
        wrapper.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                selections.removeAll()
                // Resetting these lets the next show call go ahead.
                shown = false
                popup = null
            }
        })
        wrapper.show()
        popup = wrapper
        shown = true
    }
}
