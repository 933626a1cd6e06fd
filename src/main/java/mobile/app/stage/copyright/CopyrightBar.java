package mobile.app.stage.copyright;

import rs.lib.mp.display.text.TextField;
import yo.stage.hud.StageScreen;

/**
 * The line at the stage screen's bottom that credits the landscape's picture: the landscapes
 * here credit nobody, so it stays empty.
 */
public class CopyrightBar {
    private final TextField text = new TextField();

    public CopyrightBar(StageScreen screen) {
        // The field never gets text, so this adds an empty line to the screen.
        screen.addChild(text);
    }
}
