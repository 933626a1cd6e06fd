/*
 * Holds one category row of the landscape organizer: its id, its title, its display flags, a sort
 * order and the LandscapeViewItem list the row shows. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so the two must be changed together. deepCopy
 * starts from the shallow clone and then gives the copy its own list of copied items, so edits to
 * the copy's list do not reach the original.
 */
package yo.host.ui.landscape.view

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

class CategoryViewItem : Parcelable, Cloneable {
    @JvmField
    var categoryId: String
    @JvmField
    var title: String
    @JvmField
    var active: Boolean = true

    @JvmField
    var selected: Boolean = false

    @JvmField
    var visible: Boolean = true

    @JvmField
    var expanded: Boolean = false

    @JvmField
    var enabled: Boolean = false

    @JvmField
    var locked: Boolean = false

    @JvmField
    var premium: Boolean = false

    @JvmField
    var showNew: Boolean = false

    @JvmField
    var pinned: Boolean = false

    @JvmField
    var sortOrder: Int = 1

    @JvmField
    var hasUpdate: Boolean = false

    @JvmField
    var timestamp: Long = 0

    @JvmField
    var count: Int = 0

    /**
     * The default is the shared empty list from Collections, which rejects add. The Parcel
     * constructor and deepCopy both replace it with a new mutable list before adding to it.
     */
    @JvmField
    var items: MutableList<LandscapeViewItem> = Collections.emptyList()

    @JvmField
    var iconUrl: String? = null

    /**
     * The user may add and edit its landscapes (the author's category).
     */
    @JvmField
    var isEditable: Boolean = false

    /**
     * It has more landscapes than its row shows: its header opens them all.
     */
    @JvmField
    var hasMore: Boolean = false

    @JvmField
    var showCreateLink: Boolean = false

    /**
     * A row of placeholders shown while the categories load.
     */
    @JvmField
    var isStub: Boolean = false

    /**
     * 0: a two-row grid, 1: a one-row list.
     */
    @JvmField
    var layoutType: Int = 1

    /**
     * Every other field keeps its declared default, so a new category is active and visible,
     * sortOrder is 1 and layoutType is 1.
     */
    constructor(id: String, title: String) {
        categoryId = id
        this.title = title
    }

    internal constructor(parcel: Parcel) {
        // categoryId and title are non-null, so a null read means the parcel was not written by
        // writeToParcel, and reading fails at once.
        categoryId = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        title = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        visible = parcel.readByte() != 0.toByte()
        locked = parcel.readByte() != 0.toByte()
        premium = parcel.readByte() != 0.toByte()
        selected = parcel.readByte() != 0.toByte()
        expanded = parcel.readByte() != 0.toByte()
        showNew = parcel.readByte() != 0.toByte()
        pinned = parcel.readByte() != 0.toByte()
        sortOrder = parcel.readInt()
        hasUpdate = parcel.readByte() != 0.toByte()
        timestamp = parcel.readLong()
        count = parcel.readInt()
        iconUrl = parcel.readString()
        // A fresh list is needed here because the default list cannot be added to. Each array
        // element is read with LandscapeViewItem's class loader and cast back to that type.
        items = mutableListOf()
        for (o in (parcel.readParcelableArray(LandscapeViewItem::class.java.classLoader)
            ?: throw IllegalStateException("Required value was null."))) {
            items.add(o as LandscapeViewItem)
        }
        // active is read last because writeToParcel writes it last.
        active = parcel.readByte() != 0.toByte()
    }

    /**
     * clone copies the items reference, so without the new list the copy would share it with the
     * original. Each item is copied with LandscapeViewItem.copy, which is itself shallow, so each
     * item's landscapeInfo is still shared.
     */
    fun deepCopy(): CategoryViewItem {
        val result = this.clone() as CategoryViewItem
        result.items = mutableListOf()
        for (item in items) {
            result.items.add(item.copy())
        }
        return result
    }

    /**
     * Maps the fixed ids to 0 through 3 and any other id to 4. For example "near" gives 1 and
     * "myFavorites" gives 4.
     */
    fun getCategoryType(): Int {
        return when (categoryId) {
            "native" -> 0
            "near" -> 1
            "author" -> 2
            "recent" -> 3
            else -> 4
        }
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun toString(): String {
        return "CategoryViewItem: $categoryId"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * enabled, isEditable, hasMore, showCreateLink, isStub and layoutType are not written, so a
     * category read back from a parcel has these at their defaults.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(categoryId)
        parcel.writeString(title)
        parcel.writeByte(if (visible) 1 else 0)
        parcel.writeByte(if (locked) 1 else 0)
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeByte(if (expanded) 1 else 0)
        parcel.writeByte(if (showNew) 1 else 0)
        parcel.writeByte(if (pinned) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeByte(if (hasUpdate) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeInt(count)
        parcel.writeString(iconUrl)
        parcel.writeParcelableArray(items.toTypedArray(), 0)
        parcel.writeByte(if (active) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CategoryViewItem> {
        override fun createFromParcel(parcel: Parcel): CategoryViewItem {
            return CategoryViewItem(parcel)
        }

        override fun newArray(size: Int): Array<CategoryViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
