package yo.activity;

import android.content.Intent;

import yo.host.AppHost;

/**
 * The full version's subscription: check() reads the licence again from the billing
 * controller; open() shows the subscription screen, from a source (0 for the app itself).
 */
public class SubscriptionController {
    private final MainFragment fragment;

    public SubscriptionController(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starting reads the licence once; check() can run again later.
     */
    public void start() {
        check();
    }

    public void check() {
        AppHost.getInstance().getModel().getSettings().refresh();
    }

    public void open(int source) {
        Intent intent = new Intent(fragment.getActivity(), SubscriptionActivity.class);
        // The source travels as an int extra under the key "source".
        intent.putExtra("source", source);
        fragment.startActivity(intent);
    }

    public void dispose() {
    }
}
