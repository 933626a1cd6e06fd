package yo.alarm.lib.model;

/**
 * An alarm, by id.
 */
public final class Alarm {
    /**
     * Identifies the alarm; fixed for its life.
     */
    public final long id;

    public Alarm(long id) {
        this.id = id;
    }
}
