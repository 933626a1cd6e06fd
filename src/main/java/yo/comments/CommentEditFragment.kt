/*
 * attach() inflates the comment box into a container once, and skips it if the text field is
 * already there. Send trims the text, ignores it when blank, and passes it to CommentsViewModel,
 * which sends it or asks for sign-in.
 */
package yo.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentsViewModel
import yo.app.R
import yo.host.ui.landscape.organizer.model.LoadState

/** The new-comment box: sends a top-level comment, or asks for sign-in first. */
class CommentEditFragment : Fragment() {
    fun attach(container: View) {
        val group = container as ViewGroup
        if (group.findViewById<View>(R.id.comment_edit_text) != null) return
        val view = LayoutInflater.from(group.context).inflate(R.layout.comment_edit, group, false)
        group.addView(view)
        val edit = view.findViewById<EditText>(R.id.comment_edit_text)!!
        view.findViewById<View>(R.id.comment_send)!!.setOnClickListener {
            val text = edit.text.toString().trim()
            if (text.isNotEmpty()) {
                // Fetched from the activity on each click, so it is the view model that other
                // fragments of the same activity use; the send callback is set anew each time and
                // clears the box only on SUCCESS.
                val viewModel = ViewModelProvider(requireActivity())[CommentsViewModel::class.java]
                viewModel.setOnSendStateChanged { state ->
                    if (state == LoadState.SUCCESS) edit.setText("")
                }
                viewModel.sendCommentOrSignIn(text)
            }
        }
    }
}
