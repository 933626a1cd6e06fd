package lib.android.ui.util.view

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

object TextViewUtil {
    /**
     * Shows the text underlined, as a link that calls the listener.
     */
    @JvmStatic
    fun setLink(view: TextView, text: CharSequence, listener: View.OnClickListener) {
        val span = SpannableString(text)
        // Spans the whole text; the click goes to the whole view, not the span.
        span.setSpan(UnderlineSpan(), 0, span.length, 0)
        view.text = span
        view.setOnClickListener(listener)
    }
}
