package yo.host.widgets;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The image loader the widgets and notifications share, made at start.
 */
public final class WidgetSync {
    private static Picasso picasso;

    private WidgetSync() {
    }

    public static void start(Context context) {
        // Later calls keep the first instance. getPicasso returns null until start runs.
        if (picasso == null) {
            // The application context keeps the loader from holding an activity.
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
    }

    public static Picasso getPicasso() {
        return picasso;
    }
}
