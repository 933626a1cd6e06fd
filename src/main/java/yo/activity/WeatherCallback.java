package yo.activity;

/**
 * Hands the overflow menu, on the main thread, whether the sky is cloudy now; the surprises
 * offer "Amelie" then.
 */
public class WeatherCallback implements Runnable {
    private final OverflowMenuController menu;
    private final boolean cloudy;

    public WeatherCallback(OverflowMenuController menu, boolean cloudy) {
        this.menu = menu;
        this.cloudy = cloudy;
    }

    /**
     * Runs on the main thread, where the menu is updated.
     */
    @Override
    public void run() {
        menu.updateAmelie(cloudy);
    }
}
