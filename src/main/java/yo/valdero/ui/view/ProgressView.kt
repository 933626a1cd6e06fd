/*
 * Lays out a spinner, a text line and a Cancel button in a centred vertical column; setText fills
 * the text, and setCancelable shows or removes the button, whose click dispatches onCancel with
 * this view.
 */
package yo.valdero.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization

/**
 * A blocking progress overlay: a spinner, a text and, when cancelable, a Cancel button (onCancel).
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @JvmField
    val onCancel = Signal<Any>()
    private val textView = TextView(context)
    private val cancelButton = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Being clickable, the overlay takes the touches, so the views beneath it get none.
        isClickable = true
        addView(ProgressBar(context))
        addView(textView)
        cancelButton.text = Localization.translate("Cancel")
        cancelButton.setOnClickListener { onCancel.dispatch(this) }
        addView(cancelButton)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        // GONE, unlike INVISIBLE, frees the button's room too.
        cancelButton.visibility = if (cancelable) VISIBLE else GONE
    }
}
