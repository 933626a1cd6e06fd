package yo.host.options.ui;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

/**
 * The inspector's options: whether a vertical drag on the stage pulls the inspector folder open
 * or closed (the option "inspector"/"draggable", on unless the user's options switch it off).
 */
public final class InspectorOptions {
    private InspectorOptions() {
    }

    public static boolean isDraggable() {
        JSONObject inspector = Options.getRead().getJson().optJSONObject("inspector");
        // A missing "inspector" object or a missing "draggable" key both mean draggable; only a
        // stored false turns it off.
        return inspector == null || inspector.optBoolean("draggable", true);
    }
}
