package app.db;

/**
 * A row of the locations database: a location id and the location's JSON.
 */
public final class LocationRecord {
    /**
     * Both fields mirror NOT NULL columns, and id is the primary key.
     */
    public final String id;
    public final String json;

    public LocationRecord(String id, String json) {
        this.id = id;
        this.json = json;
    }
}
