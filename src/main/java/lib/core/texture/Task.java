package lib.core.texture;

import core.gl.display.Texture;

/**
 * A task that fills a texture with its pixels.
 */
public abstract class Task extends rs.lib.mp.task.Task {
    /**
     * Makes the task that loads a texture.
     */
    public abstract static class TaskBuilder {
        /**
         * Task here is this package's class, not rs.lib.mp.task.Task.
         */
        public abstract Task create();
    }

    /**
     * Set once, at construction.
     */
    protected final Texture texture;

    protected Task(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }
}
