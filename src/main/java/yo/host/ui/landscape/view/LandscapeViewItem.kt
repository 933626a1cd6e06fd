/*
 * Holds one landscape cell of the organizer: its category, its landscape id, an optional
 * LandscapeInfo and its display flags. name starts out equal to the id, and info, id, title and
 * isPremium are views onto the backing fields. Parceling writes and reads the fields in one fixed
 * order. landscapeInfo, isNew, flagged and isPlaceholder are not parceled, so they come back as
 * null or false. Two items are equal when their landscapeId hashes match and special, hidden and
 * sortKey agree, and then their LandscapeInfo ids match, or their landscapeIds match when either
 * info is null.
 */
package yo.host.ui.landscape.view

import android.os.Parcel
import android.os.Parcelable
import yo.lib.gl.stage.landscape.LandscapeInfo

open class LandscapeViewItem : Parcelable, Cloneable {
    @JvmField
    var category: String
    @JvmField
    var landscapeId: String
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    @JvmField
    var name: String? = null

    @JvmField
    var favorite: Boolean = false

    @JvmField
    var hidden: Boolean = false

    @JvmField
    var special: Boolean = false

    /**
     * This is private but has explicit accessors, isEnabled and setEnabled. It starts true and is
     * parceled.
     */
    private var enabled: Boolean = true

    @JvmField
    var selected: Boolean = false

    @JvmField
    var visibleFlag: Boolean = false

    @JvmField
    var premium: Boolean = false

    @JvmField
    var showNew: Boolean = false

    @JvmField
    var flagged: Boolean = false

    @JvmField
    var locked: Boolean = false

    @JvmField
    var unlocked: Boolean = false

    @JvmField
    var updatedAt: Long = 0

    @JvmField
    var pinned: Boolean = false

    @JvmField
    var isNew: Boolean = false

    @JvmField
    var hasUpdate: Boolean = false

    @JvmField
    var description: String? = null

    @JvmField
    var thumbnailUrl: String? = null

    /**
     * This can only be set through setSortKey. It takes part in equals and in parceling, so two
     * items that differ only in sortKey are not equal.
     */
    private var sortKey: Long = 0L

    @JvmField
    var expanded: Boolean = false

    /**
     * A cell shown while the category's items load, not a landscape.
     */
    @JvmField
    var isPlaceholder: Boolean = false

    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) {
            landscapeInfo = value
        }

    val id: String
        get() = landscapeId

    val title: String?
        get() = name

    val isPremium: Boolean
        get() = premium

    /**
     * false both for a null name and for an empty name.
     */
    val isTitleVisible: Boolean
        get() = !name.isNullOrEmpty()

    /**
     * Bundled and server landscapes have comments; the user's own files have none.
     */
    fun isCommentsEnabled(): Boolean = LandscapeInfo.isNative(landscapeId) || LandscapeInfo.isRemote(landscapeId)

    /**
     * name is set to the id, so title is non-null until something sets name to null.
     */
    constructor(category: String, landscapeId: String) {
        this.category = category
        this.landscapeId = landscapeId
        this.name = landscapeId
    }

    internal constructor(parcel: Parcel) {
        category = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        landscapeId = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        visibleFlag = parcel.readByte() != 0.toByte()
        locked = parcel.readByte() != 0.toByte()
        updatedAt = parcel.readLong()
        selected = parcel.readByte() != 0.toByte()
        premium = parcel.readByte() != 0.toByte()
        showNew = parcel.readByte() != 0.toByte()
        thumbnailUrl = parcel.readString()
        pinned = parcel.readByte() != 0.toByte()
        hasUpdate = parcel.readByte() != 0.toByte()
        unlocked = parcel.readByte() != 0.toByte()
        description = parcel.readString()
        expanded = parcel.readByte() != 0.toByte()
        favorite = parcel.readByte() != 0.toByte()
        hidden = parcel.readByte() != 0.toByte()
        special = parcel.readByte() != 0.toByte()
        // Reading throws if name was written as null, so name must be non-null whenever the item
        // is parceled.
        name = parcel.readString() ?: throw IllegalStateException("Required value was null.")
        enabled = parcel.readByte() != 0.toByte()
        sortKey = parcel.readLong()
    }

    /**
     * This is a shallow field copy, so landscapeInfo and the strings are shared with the original.
     */
    fun copy(): LandscapeViewItem {
        return super.clone() as LandscapeViewItem
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setSortKey(value: Long) {
        sortKey = value
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The hash check compares landscapeId hashes first, so most pairs with different ids fail
     * fast. For example, two items with id "a" and sortKeys 1 and 2 are not equal. When both items
     * have a LandscapeInfo, their info ids decide the result in place of the landscapeIds.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false

        if (hashCode() != other.hashCode()) return false
        if (special != other.special) return false
        if (hidden != other.hidden) return false
        if (sortKey != other.sortKey) return false
        val info = landscapeInfo
        val otherInfo = other.landscapeInfo
        if (info != null && otherInfo != null) {
            if (info.id != otherInfo.id) {
                return false
            }
        } else if (landscapeId != other.landscapeId) {
            return false
        }

        return true
    }

    /**
     * This uses only landscapeId, so it agrees with equals, which first requires the hashes to
     * match.
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }


    override fun toString(): String {
        return "LandscapeViewItem: cat=${category} id=$landscapeId, unlocked=$unlocked"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match the Parcel constructor field for field. Adding a field means adding it
     * at the same spot in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeString(landscapeId)
        parcel.writeByte(if (visibleFlag) 1 else 0)
        parcel.writeByte(if (locked) 1 else 0)
        parcel.writeLong(updatedAt)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeByte(if (showNew) 1 else 0)
        parcel.writeString(thumbnailUrl)
        parcel.writeByte(if (pinned) 1 else 0)
        parcel.writeByte(if (hasUpdate) 1 else 0)
        parcel.writeByte(if (unlocked) 1 else 0)
        parcel.writeString(description)
        parcel.writeByte(if (expanded) 1 else 0)
        parcel.writeByte(if (favorite) 1 else 0)
        parcel.writeByte(if (hidden) 1 else 0)
        parcel.writeByte(if (special) 1 else 0)
        parcel.writeString(name)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeLong(sortKey)
    }

    companion object CREATOR : Parcelable.Creator<LandscapeViewItem> {
        override fun createFromParcel(parcel: Parcel): LandscapeViewItem {
            return LandscapeViewItem(parcel)
        }

        override fun newArray(size: Int): Array<LandscapeViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
