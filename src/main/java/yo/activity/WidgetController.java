/*
 * Sends the standard APPWIDGET_UPDATE broadcast, limited to this app's package, so the app's
 * widget providers are asked to redraw.
 */
package yo.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the app's home-screen widgets to show the weather again.
 */
public class WidgetController {
    private MainFragment fragment;

    public WidgetController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void refresh() {
        Context context = fragment.getActivity();
        // getActivity() is null when the fragment is not attached, and then nothing is sent.
        if (context == null) return;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void dispose() {
        fragment = null;
    }
}
