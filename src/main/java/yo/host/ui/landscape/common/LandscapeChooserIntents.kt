package yo.host.ui.landscape.common

import android.content.Intent
import android.os.Bundle

object LandscapeChooserIntents {
    /**
     * Lets the user pick a landscape file of another app.
     */
    @JvmStatic
    fun createIntent(extras: Bundle?): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Any type is offered; OPENABLE limits the choice to items that can be opened as a stream.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Null extras are skipped.
        if (extras != null) intent.putExtras(extras)
        return intent
    }
}
