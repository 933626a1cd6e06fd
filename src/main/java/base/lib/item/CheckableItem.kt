package base.lib.item

/**
 * One row of a single-choice list.
 */
class CheckableItem(@JvmField var title: String, @JvmField var summary: String? = null) {
    @JvmField
    var checked = false
}
