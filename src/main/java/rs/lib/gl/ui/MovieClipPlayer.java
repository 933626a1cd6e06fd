/*
 * Drives a MovieClip's frame from an Animator's elapsed time. setPlay and setFps restart the
 * animator from the clip's current frame, so a rate change continues from where the clip stands.
 */
package rs.lib.gl.ui;

import rs.lib.animator.Animator;
import rs.lib.mp.display.MovieClip;

/**
 * Plays a movie clip's frames at a frame rate, once or in a loop.
 */
public class MovieClipPlayer {
    private final MovieClip clip;
    private boolean loop;
    private int fps = 25;
    private boolean play;
    private int startFrame;

    private final Animator animator = new Animator() {
        @Override
        protected void doStep(long elapsedMs) {
            int count = clip.getFrameCount();
            if (count == 0) return;
            // The frame is counted from the frame at restart: from frame 2 at 25 fps, 200 ms gives
            // 2 + 5 = 7, which a five-frame loop shows as frame 2.
            int frame = startFrame + (int) (elapsedMs * fps / 1000);
            if (loop) {
                clip.setFrame(frame % count);
            } else {
                clip.setFrame(Math.min(frame, count - 1));
                // Without loop, the clip holds its last frame, and the player stops and finishes
                // once that frame is reached.
                if (frame >= count - 1) {
                    play = false;
                    finish();
                }
            }
        }
    };

    public MovieClipPlayer(MovieClip clip) {
        this.clip = clip;
        clip.setPlayer(this);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * A playing clip goes on from its current frame at the new rate.
     */
    public void setFps(int fps) {
        if (this.fps == fps) return;
        this.fps = fps;
        if (play) {
            restart();
        }
    }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        if (play) {
            restart();
        } else {
            animator.cancel();
        }
    }

    private void restart() {
        startFrame = clip.getFrame();
        animator.start();
    }

    public void dispose() {
        setPlay(false);
        clip.setPlayer(null);
    }
}
