/*
 * A Kotlin Function0 callback that, when run, passes its message to the stage screen's toast, or
 * does nothing when the controller or its UI is absent.
 */
package yo.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shows a message over the stage, on the GL thread.
 */
public final class MessagePresenter implements Function0<Unit> {
    private final MainFragment fragment;
    private final String message;

    public MessagePresenter(MainFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public Unit invoke() {
        MainAppController controller = fragment.getAppController();
        // Either may be null, and then the message is dropped.
        if (controller != null && controller.getUi() != null) {
            controller.getUi().stageScreen.showToast(message);
        }
        return Unit.INSTANCE;
    }
}
