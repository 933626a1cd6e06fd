package rs.lib.mp.display;

import rs.lib.gl.ui.MovieClipPlayer;

/**
 * An animation whose frames are its children: only the current frame shows.
 */
public class MovieClip extends Container {
    private int frame;
    private MovieClipPlayer player;

    public int getFrameCount() {
        return getChildren().size();
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        // Every child but the one at the frame index is hidden. A frame outside 0 to
        // getFrameCount() - 1 hides them all.
        for (int i = 0; i < getChildren().size(); i++) {
            getChildren().get(i).setVisible(i == frame);
        }
    }

    public void setPlayer(MovieClipPlayer player) {
        this.player = player;
    }

    /**
     * Stays on the current frame.
     */
    public void stop() {
        if (player != null) {
            player.setPlay(false);
        }
    }
}
