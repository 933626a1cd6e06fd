/*
 * Describes a change to one landscape of a category list. The two factories set categoryId from
 * the item's own category and raise exactly one flag, so a receiver tells an update from a removal
 * by updated or removed.
 */
package yo.host.ui.landscape.organizer.model.list

import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * One item of a category's list changed (updated) or went (removed).
 */
class ItemListChange(val categoryId: String, @JvmField val position: Int) {
    @JvmField
    var updated = false

    @JvmField
    var removed = false

    @JvmField
    var item: LandscapeViewItem? = null

    companion object {
        /**
         * For example, itemChanged(3, item) gives position 3, updated true, removed false and the
         * item attached.
         */
        fun itemChanged(position: Int, item: LandscapeViewItem): ItemListChange {
            val change = ItemListChange(item.category, position)
            change.updated = true
            change.item = item
            return change
        }

        fun itemRemoved(position: Int, item: LandscapeViewItem): ItemListChange {
            val change = ItemListChange(item.category, position)
            change.removed = true
            change.item = item
            return change
        }
    }
}
