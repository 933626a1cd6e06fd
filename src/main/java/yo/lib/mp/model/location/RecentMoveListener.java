package yo.lib.mp.model.location;

/**
 * Told where a recent location moved in the list.
 */
public interface RecentMoveListener {
    /**
     * id is the recent location that moved; fromIndex is its old position and toIndex its new one.
     */
    void onMoved(int fromIndex, int toIndex, String id);
}
