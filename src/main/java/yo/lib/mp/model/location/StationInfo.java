package yo.lib.mp.model.location;

/**
 * The weather station that reports a location's current weather, by its ICAO code.
 */
public final class StationInfo {
    /**
     * Kept as given; setId may replace it at any time.
     */
    private String id;

    public StationInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
