package core.android.view;

import android.os.Build;
import android.widget.PopupWindow;

/**
 * PopupWindow helpers.
 */
public final class PopupUtils {
    private PopupUtils() {
    }

    /**
     * The popup's shadow; before API 21 popups have none.
     */
    public static void setElevation(PopupWindow popup, float elevation) {
        // PopupWindow.setElevation exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(elevation);
        }
    }
}
