package lib.android.system.location;

import android.location.Location;

import rs.lib.mp.task.Task;

/**
 * Asks the device for its last known location; location stays null when it has none.
 */
public abstract class LastLocationTask extends Task {
    private Location location;

    public Location getLocation() {
        return location;
    }

    /**
     * startRequest reads this when the task finishes successfully.
     */
    protected void setLocation(Location location) {
        this.location = location;
    }
}
