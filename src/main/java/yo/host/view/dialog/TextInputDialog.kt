/*
 * Builds an alert dialog around a single-line text field that starts with the given value and
 * hint. OK passes the field's current text to onResult. Both the Cancel button and a cancel by
 * back or outside tap go to onCancel. A callback left null is skipped.
 */
package yo.host.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.EditText
import rs.lib.mp.locale.Localization

/**
 * A dialog that asks for one line of text: OK hands it to [onResult], a cancel calls [onCancel].
 */
class TextInputDialog(private val activity: Activity) {
    var onCancel: (() -> Unit)? = null
    var onResult: ((String) -> Unit)? = null

    fun create(title: String, hint: String, value: String): Dialog {
        val input = EditText(activity)
        input.hint = hint
        input.setSingleLine()
        input.setText(value)
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(Localization.get("OK")) { _, _ -> onResult?.invoke(input.text.toString()) }
            .setNegativeButton(Localization.get("Cancel")) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
