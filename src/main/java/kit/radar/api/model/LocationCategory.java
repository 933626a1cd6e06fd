package kit.radar.api.model;

/**
 * The radar's region kinds, which pick its map source.
 */
public enum LocationCategory {
    /**
     * Each id is given explicitly, so it doesn't follow declaration order.
     */
    OTHER(0), UNITED_STATES(1), EU(2), JAPAN(3), AUSTRALIA(4);

    private final int id;

    LocationCategory(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
