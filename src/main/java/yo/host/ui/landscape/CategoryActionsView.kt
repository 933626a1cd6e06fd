/*
 * Shows the restore, add and edit buttons under a landscape category and switches their visibility
 * from the bound CategoryViewItem's selected, expanded and locked flags. bind stores the index,
 * item and view model, sets icons, labels and click handlers, and subscribes once to the view
 * model's category events so that updateButtons runs again on each change. Detaching saves onEdit
 * and unbinds, which drops the subscription. Attaching again rebinds from the stored state. item
 * and viewModel are lateinit, so bind must run before anything that reads them.
 */
package yo.host.ui.landscape

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import lib.core.AppLog
import kit.android.ui.util.DrawableUtils
import lib.android.ui.util.view.ViewUtil

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Listeners as EventListeners
import rs.lib.mp.locale.Localization

import yo.app.R
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.view.CategoryViewItem

class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
   private lateinit var viewModel:LandscapeOrganizerViewModel
   private lateinit var item:CategoryViewItem
   private var itemSubscription:EventListener<CategoryViewItem>? = null
   /**
    * A value of -1 means bind has never run; unbind and onAttachedToWindow check it before
    * touching the lateinit item and viewModel.
    */
   private var categoryIndex = -1
   /**
    * Runs after the edit button is clicked; unbind sets it back to null.
    */
   var onEdit:Function0<Unit>? = null

   init {
      this.inflateLayout()
   }

   private fun inflateLayout() {
      val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
   }

   private fun updateButtons() {
      // Invisible rather than gone while the add or edit button is shown
      val keepSpace:Boolean = this.item.expanded || this.item.locked
      // For example, expanded=true and selected=false make the find button INVISIBLE so it keeps
      // its slot, while all flags false make it GONE.
      val hiddenVisibility:Int = if(keepSpace) View.INVISIBLE else View.GONE
      this.getFind().setVisibility(if(this.item.selected) View.VISIBLE else hiddenVisibility)

      ViewUtil.setVisible(this.getAdd(), this.item.expanded)
      ViewUtil.setVisible(this.getEdit(), this.item.locked)
   }

   private fun getAdd():Button {
      return this.findViewById(R.id.add_button)
   }

   private fun getCategoryButtonsDivider():View? {
      return this.findViewById(R.id.category_buttons_divider)
   }

   private fun getFind():Button {
      return this.findViewById(R.id.find_button)
   }

   public fun bind(categoryIndex:Int, categoryItem:CategoryViewItem, viewModel:LandscapeOrganizerViewModel) {
      this.categoryIndex = categoryIndex
      this.item = categoryItem
      this.viewModel = viewModel
      // The divider is optional in the layout, so it is looked up as nullable; it starts hidden on
      // each bind and is shown further down only for selected rows.
      var divider:View? = this.getCategoryButtonsDivider()
      if(divider != null) {
         divider.setVisibility(View.GONE)
      }

      this.updateButtons()
      var drawable:Drawable? = DrawableUtils.tintWithColorResource(this.getContext(), R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color)
      this.getFind().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
      this.getFind().setCompoundDrawablePadding(this.getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin))
      this.getFind().setOnClickListener(FindClickListener(viewModel))
      this.getFind().setText(Localization.translate("Restore") + "...")
      drawable = DrawableUtils.tintWithColorResource(this.getContext(), R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color)
      this.getAdd().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
      this.getAdd().setCompoundDrawablePadding(this.getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin))
      this.getAdd().setOnClickListener(AddClickListener(viewModel))
      this.getAdd().setText(Localization.translate("Add") + "...")
      drawable = DrawableUtils.tintWithColorResource(this.getContext(), R.drawable.ic_edit_24dp, R.color.yobrand_text_color)
      this.getEdit().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
      this.getEdit().setText(Localization.translate("Edit") + "...")
      this.getEdit().setOnClickListener {
         viewModel.onEditClick()
         // The edit button is disabled before onEdit runs, and bind does not enable it again.
         this.getEdit().setEnabled(false)
         this.onEdit?.invoke()
      }
      // Example: selected and locked shows the divider, while selected alone leaves it GONE. This
      // is checked only here, not in updateButtons.
      if(this.item.locked && this.item.selected || this.item.expanded && this.item.selected) {
         divider = this.getCategoryButtonsDivider()
         if(divider != null) {
            divider.setVisibility(View.VISIBLE)
         }
      }

      // The null check keeps a rebind from adding a second listener while one is still registered.
      if(this.itemSubscription == null) {
         // Refresh the buttons whenever the view model reports a category change
         val listener:EventListener<CategoryViewItem> = EventListeners.create { _:CategoryViewItem -> this.updateButtons() }
         viewModel.getCategoryEvents().add(listener)
         this.itemSubscription = listener
      }
   }

   override fun onDetachedFromWindow() {
      // unbind clears onEdit, so it is saved first for onAttachedToWindow to put back.
      this.detachedOnEdit = this.onEdit
      this.unbind()
      super.onDetachedFromWindow()
   }

   /**
    * Holds the edit callback between a detach and the following attach.
    */
   private var detachedOnEdit:Function0<Unit>? = null

   /**
    * The list puts a row back from its cache without binding it again: what the detach dropped
    * comes back.
    */
   override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      // Runs only for a row that was bound and then detached; bind does not set onEdit, so the
      // saved callback is restored after it.
      if(this.categoryIndex != -1 && this.itemSubscription == null) {
         this.bind(this.categoryIndex, this.item, this.viewModel)
         this.onEdit = this.detachedOnEdit
      }
   }

   /**
    * The new buttons have no labels, icons or listeners until bind runs again.
    */
   fun reinflate() {
      AppLog.log("CategoryActionsView", "onOrientationChanged")
      this.removeAllViews()
      this.inflateLayout()
   }

   /**
    * categoryIndex and item are kept, which lets onAttachedToWindow rebind later.
    */
   public fun unbind() {
      this.onEdit = null
      if(this.categoryIndex == -1) {
         return
      }

      // A local copy lets the compiler smart-cast the nullable field.
      val subscription:EventListener<CategoryViewItem>? = this.itemSubscription
      if(subscription != null) {
         this.viewModel.getCategoryEvents().remove(subscription)
         this.itemSubscription = null
      }
   }

   fun getEdit():Button {
      return this.findViewById(R.id.edit_button)
   }

   private class AddClickListener(private val viewModel:LandscapeOrganizerViewModel) : android.view.View.OnClickListener {
      override fun onClick(v:View) {
         viewModel.onAddClick()
      }
   }

   private class FindClickListener(private val viewModel:LandscapeOrganizerViewModel) : android.view.View.OnClickListener {
      override fun onClick(v:View) {
         viewModel.onRestoreUserItems()
      }
   }
}
