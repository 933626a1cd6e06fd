package platform.core.sound;

import java.util.ArrayList;

/**
 * The sounds one stage loaded into the sound manager's pool; dispose() unloads them.
 */
public class SoundPool {
    private final SoundManager manager;
    private final ArrayList<Integer> soundIds = new ArrayList<>();

    public SoundPool(SoundManager manager) {
        this.manager = manager;
    }

    public void dispose() {
        // Unloads only the ids this object recorded; the shared pool and other stages' sounds
        // remain.
        for (int id : soundIds) {
            manager.pool.unload(id);
        }
        // Cleared so a second dispose() unloads nothing again.
        soundIds.clear();
    }
}
