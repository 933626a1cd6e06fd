package yo.activity;

/**
 * The subscription screen, in its plainest form.
 */
public class SubscriptionActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        // A Localization key, translated by PlainActivity.
        return "Get Full Version";
    }
}
