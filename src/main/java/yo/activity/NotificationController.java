package yo.activity;

/**
 * What the main screen tells the user of from its own controls: the overflow menu, opened from
 * the HUD's menu button, and the test alarm.
 */
public class NotificationController {
    private final MainFragment fragment;
    private OverflowMenuController menu;

    public NotificationController(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The menu exists only between start() and dispose(); clicks outside that time do nothing.
     */
    public void start() {
        menu = new OverflowMenuController(fragment);
        menu.initialize();
    }

    /**
     * The HUD's menu button was clicked.
     */
    public void onMenuClick() {
        if (menu != null) {
            menu.open();
        }
    }

    /**
     * Shows the screen as it is when an alarm rings.
     */
    public void showTestAlarm() {
        fragment.getMainActivity().enterAlarmMode();
    }

    /**
     * A second call does nothing, since the menu is cleared.
     */
    public void dispose() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
    }
}
