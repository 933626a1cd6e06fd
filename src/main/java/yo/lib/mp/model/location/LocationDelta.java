package yo.lib.mp.model.location;

/**
 * What changed about the locations: the manager's home, selection and recents, or one location
 * (id) of LocationInfoCollection.
 */
public final class LocationDelta {
    public String id;
    public boolean all;
    public boolean home;
    public boolean homeInfoChanged;
    public boolean recentsChanged;
    public boolean recentRemoved;

    public LocationDelta() {
    }

    public LocationDelta(String id) {
        this.id = id;
    }

    public void setAll(boolean value) {
        all = value;
    }

    public void setHomeInfoChanged(boolean value) {
        homeInfoChanged = value;
    }

    public void setRecentsChanged(boolean value) {
        recentsChanged = value;
    }

    public void setRecentRemoved(boolean value) {
        recentRemoved = value;
    }

    @Override
    public String toString() {
        return "id=" + id + ", all=" + all + ", home=" + home + ", homeInfoChanged=" + homeInfoChanged
                + ", recentsChanged=" + recentsChanged + ", recentRemoved=" + recentRemoved;
    }
}
